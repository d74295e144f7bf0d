/*
 * Collects the user's existing phone number for the registration flow, fetches the provider's
 * offer in the background to fill in the terms text and link, and passes the number to the host
 * activity once the usage checkbox is ticked. onAttach takes the host as listener and context.
 * onCreate restores the ProviderHeader from the arguments. onCreateView wires the input and button
 * and starts asProvider. That task reads the header's id and stores the fetched Provider back on
 * the header. Both submit paths strip spaces and the letter X before calling onRequestPressed.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Provider;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

public class EnterOldNumberFragment extends Fragment implements View.OnClickListener{

    /**
     * Argument key written by newInstance and read back by onCreate, so both must use this same
     * constant.
     */
    private static final String PROVIDER_HEADER = "providerHeader";
    private View mView;
    private EditText inputNumber;
    /**
     * Read from the arguments in onCreate. asProvider both reads its id and attaches the fetched
     * Provider to it.
     */
    private ProviderHeader providerHeader;
    /**
     * Host context saved in onAttach and used for the keyboard service, strings and colours.
     * setUrl and onPostExecute skip their work while it is null.
     */
    private Context context;
    /**
     * Present only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;
    public EnterOldNumberFragment() {
        // Required empty public constructor
    }


    /**
     * The header goes into the arguments Bundle rather than a field, so onCreate can read it back
     * through getArguments.
     */
    public static EnterOldNumberFragment newInstance(ProviderHeader ph) {
        EnterOldNumberFragment fragment = new EnterOldNumberFragment();
        Bundle args = new Bundle();
        args.putSerializable(PROVIDER_HEADER, ph);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            providerHeader = (ProviderHeader) getArguments().getSerializable(PROVIDER_HEADER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         // attachToRoot is false because the fragment manager adds the returned view to the
         // container itself.
         mView = inflater.inflate(R.layout.create_sip_it_old_number, container, false);
        inputNumber = mView.findViewById(R.id.etData);
        inputNumber.requestFocus();


        // Done submits only while the usage checkbox is ticked, and sends the text with the same
        // space and X stripping the button does. Otherwise it toggles the soft keyboard and drops
        // focus. Returning true keeps the default IME action from also running.
        inputNumber.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Log.e(getClass().getSimpleName(), "inputNumber.getText().toString()=" + inputNumber.getText().toString());
                if (((CheckBox)mView.findViewById(R.id.cbUssageInfo)).isChecked()) {
                    mListener.onRequestPressed(inputNumber.getText().toString().replace(" ", "").replace("X", ""));
                } else {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputNumber.clearFocus();

                }
                handled = true;
            }
            return handled;
        });

        // The provider block stays hidden. The terms text is filled only after the offer arrives.
        mView.findViewById(R.id.llITProvider).setVisibility(View.GONE);
        mView.findViewById(R.id.bRequestNumber).setOnClickListener(this);

        // A new fetch starts each time the view is created. The progress bar stays visible until
        // onPostExecute runs.
        new asProvider().execute();

        return mView;
    }

    /**
     * Lets the host reset the field, for example after a failed request, without recreating the
     * fragment.
     */
    public void clearInput() {
        inputNumber.setText("");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bRequestNumber) {
            // With the box unticked, a warning is shown and nothing is sent to the listener.
            if (!((CheckBox) mView.findViewById(R.id.cbUssageInfo)).isChecked())
                ClientSingleton.showAlert(getContext(), context.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_message4_warrning")), context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
            else {
                // Cleaning example: an input of "055 12X" becomes "05512" after both replacements.
                String number = inputNumber.getText().toString();
                number = number.replace(" ", "");
                number = number.replace("X", "");
                MobileApplication.toLog(getClass().getSimpleName(), "send to registration number=" + number);
                mListener.onRequestPressed(number);
            }
        }
    }

    /**
     * The host activity must implement this, otherwise onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        void onRequestPressed(String number);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Fails as soon as the fragment attaches, rather than on the first submit with a null
        // listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * The whole phrase is wrapped in both a URLSpan and a colour span. A TextView only opens
     * URLSpans when it uses LinkMovementMethod, so that is set when missing.
     */
    private void setUrl(TextView view, String urlString,String phrase) throws Exception{
        if (context==null) return;
        SpannableString ss = new SpannableString(phrase);
        URLSpan span = new URLSpan(urlString);
        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.textColor)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ss);
        if (view.getMovementMethod() instanceof LinkMovementMethod == false){
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * onPreExecute shows the progress bar on the UI thread, doInBackground fetches the offer off
     * it, and onPostExecute hides the bar and fills the terms views.
     */
    class asProvider extends AsyncTask<Void, Void, Provider> {
        Provider provider;
        @Override
        protected Provider doInBackground(Void... values) {

            // Any failure leaves provider null, so onPostExecute only hides the progress bar and
            // the terms stay empty.
            try {
                MobileApplication.toLog(getClass().getSimpleName(), "asProvider get offer");
                Map<String, Object> offer = ClientSingleton.getClassSingleton().getClientConnector().getOffer(providerHeader.id);
                MobileApplication.toLog(getClass().getSimpleName(), "offer =" + offer);
                provider = new Provider(offer);
                providerHeader.setProvider(provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return provider;
        }
        @Override
        protected void onPreExecute() {
            mView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(Provider provider) {
            mView.findViewById(R.id.progressBar).setVisibility(View.GONE);

            // context is null after onDetach, which guards against filling views of a fragment
            // that has left its host.
            if (provider != null && context != null) {

                ((TextView) mView.findViewById(R.id.tvTermsWarning)).setText(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_message5")));
                ((TextView) mView.findViewById(R.id.tvTermsText)).setText(provider.terms_text);
                // A failure in setUrl is caught here, so the terms warning and text set just above
                // still remain.
                try {
                    setUrl((TextView) mView.findViewById(R.id.tvUssageInfo), provider.terms_url, " " + context.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_message4_")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
