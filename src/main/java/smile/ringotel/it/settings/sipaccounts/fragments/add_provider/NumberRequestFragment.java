/*
 * Lets the user pick a phone number and a tariff package from a provider offer, request that
 * number, and then open the payment page that comes back. newInstance puts a ProviderHeader into
 * the arguments and onCreate reads it back. onCreateView builds two combo boxes, then either uses
 * the header's provider or fetches an offer on a worker thread; showProviderData then fills the
 * combos, the price and bonus labels and the terms link. The request button runs requestNumber's
 * checks, asNumberRequest calls getPhoneNumber off the main thread, and postExecute opens the
 * payment URL and asks the host to close. onAttach must run before onCreateView because it stores
 * the context that the combos and strings use, and the host must implement
 * OnNumberRequestClickListener.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Provider;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.tariff_details.SipTariffDetails;
import smile.ringotel.it.utils.combobox.ComboBox;

public class NumberRequestFragment extends Fragment implements ComboBox.OnPropDownClickListener {
    /**
     * Holds the runtime simple class name; asNumberRequest uses it as its log tag.
     */
    private final String TAG= this.getClass().getSimpleName();
    /**
     * Bundle key under which newInstance stores the serialized ProviderHeader and onCreate reads
     * it back.
     */
    private static final String PROVIDER_HEADER= "providerHeader";
    private OnNumberRequestClickListener mListener;
    private ComboBox cbNumber;
    private ComboBox cbTariff;
    private ProviderHeader providerHeader;
    /**
     * Stays null until it is taken from the header or built from a fetched offer; while it is
     * null, the request button does nothing.
     */
    private Provider provider=null;
    private View mView;
    private Context context;

    /**
     * Host callback that postExecute and showAlert call once the payment step has been handed off,
     * so the host can close this screen.
     */
    public interface OnNumberRequestClickListener {
        void onCloseClickListener();
    }

    /**
     * Passing the header through arguments rather than a field lets the fragment rebuild it when
     * the system recreates the fragment.
     */
    public static NumberRequestFragment newInstance(ProviderHeader providerHeader) {
        NumberRequestFragment fragment = new NumberRequestFragment();
        Bundle args = new Bundle();
        args.putSerializable(PROVIDER_HEADER, providerHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            providerHeader = (ProviderHeader) getArguments().getSerializable(PROVIDER_HEADER);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The click listener reads cbNumber and cbTariff only when the button is tapped, so it can
        // be set before the combos are created below.
        mView= inflater.inflate(R.layout.create_sip_number_fr, container, false);
        mView.findViewById(R.id.bRequestNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(provider!=null){
                    MobileApplication.toLog(getClass().getSimpleName(), "number=" + cbNumber.getSelectionItem());
                    // Number is cast to String and the tariff to Package; with no tariff selected,
                    // both the package id and the price string are null, and requestNumber then
                    // shows the sip_warning_5 alert. The price string is the summed fee, e.g. 150
                    // becomes "150".
                    requestNumber( provider.id,
                            cbNumber.getSelectionItem()!=null?((String)cbNumber.getSelectionItem()):null,
                            cbTariff.getSelectionItem()!=null?((smile.ringotel.it.settings.sipaccounts.fragments.classes.Package) cbTariff.getSelectionItem()).getId():null,
                            cbTariff.getSelectionItem()!=null?(getSubscriptionTariff((smile.ringotel.it.settings.sipaccounts.fragments.classes.Package) cbTariff.getSelectionItem())+""):null);
                }

            }
        });
        cbNumber = getComboBox();
        LinearLayout ll = mView.findViewById(R.id.llPhone);
        ll.addView(cbNumber);
        cbNumber.setListener( this);
        cbNumber.getAutoCompleteTextView().setHintTextColor(getResources().getColor(R.color.textColor));
        // Hint texts are looked up by resource name through getStringResourceId and resolved with
        // the context saved in onAttach.
        cbNumber.getAutoCompleteTextView().setHint(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_choice_number")));
        cbTariff = getComboBox();
        cbTariff.getAutoCompleteTextView().setHintTextColor(getResources().getColor(R.color.textColor));
        cbTariff.getAutoCompleteTextView().setHint(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_choice_tariff")));
        // Every text change in the tariff field schedules a price refresh through TimerExecutor
        // with a delay of 200, so the labels follow whatever package ends up selected.
        cbTariff.getAutoCompleteTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                TimerExecutor.getInstance().setMyAction(new Runnable() {
                    @Override
                    public void run() {

                        // Reads the selection when the task runs, not when the text changed; with
                        // no selection, the labels keep their old values.
                        Object ob = cbTariff.getSelectionItem();
                        Log.e(getClass().getSimpleName(), "onTextChanged tariff=" + ob);
                        if (ob != null) {
                            smile.ringotel.it.settings.sipaccounts.fragments.classes.Package selectedPack = (smile.ringotel.it.settings.sipaccounts.fragments.classes.Package) ob;
                            String packId= selectedPack.getId();
                            final int totalPrice = getSubscriptionTariff(selectedPack);
                            Log.e(getClass().getSimpleName(), "onTextChanged SubscriptionFee=" + selectedPack.getSubscriptionFee() + " Install_fee=" + selectedPack.getInstall_fee());

                            TextView tv = mView.findViewById(R.id.tvTariffPrice);
                            // post runs the setText on the TextView's UI thread, whatever thread
                            // this task runs on.
                            tv.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows the summed fee with a fixed currency suffix, e.g.
                                    // subscription 100 plus install 50 gives "150 UAH".
                                    String s = totalPrice + " UAH";
                                    tv.setText(s);
                                }
                            });
                            String tariffBonus=getTariffBonus(selectedPack);
                            Log.e(getClass().getSimpleName(),"onTextChanged bonus="+tariffBonus);
                            TextView bonus = mView.findViewById(R.id.tvBonusPrice);
                            bonus.post(new Runnable() {
                                @Override
                                public void run() {
                                    String s = tariffBonus + " UAH";
                                    bonus.setText(s);
                                }
                            });
                        }                    }

                }).startWithDelay(200);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ll = mView.findViewById(R.id.llTariff);
        ll.addView(cbTariff);
        // Needs providerHeader to have been read from the arguments in onCreate; the request
        // button becomes active only once provider is non-null.
        provider = providerHeader.provider;

        Log.e(getClass().getSimpleName(), "providerHeader=" + providerHeader + " providerHeader.provider=" + providerHeader.provider);

        // Without a preloaded provider, the offer is fetched and the progress bar stays visible
        // until showProviderData runs.
        if (provider == null) {
            getOffer();
        } else {
            showProviderData();
        }

        mView.findViewById(R.id.llITProvider).setVisibility(View.GONE);
        mView.findViewById(R.id.llITProvider).setVisibility(View.GONE);
        return mView;
    }

    private void requestNumber(String providerId, String number, String tariff, String tariffValue) {

        ContactInfo cInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        if(cInfo==null){
            return;
        }
        // Reads the user's existing trunks from the profile; without user info or a trunk list,
        // the request stops silently.
        List tr= (List)cInfo.getProperty("trunks");
        if(tr==null){
            return;
        }
        MobileApplication.toLog(getClass().getSimpleName(),"OnNumberRequestClickListener it trunks="+tr);
        // Five or more existing trunks (size above 4) block the request with the max_sip_accaunts
        // dialog, whose close button only dismisses it.
        if(tr!=null && !tr.isEmpty() && tr.size()>4) {
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("max_sip_accaunts")))
                    .setPositiveButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("close")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
            return;
        }

       // The checks run in order: number, then tariff, then terms checkbox; only the first failing
       // check shows its alert.
       if(number==null || number.isEmpty()){
            ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_4")),
                    context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
            return;
        }
        if(tariff==null){
            ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_5")),
                    context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
            return;
        }
        // The terms-of-use checkbox must be ticked before any network request is made.
        CheckBox cb = mView.findViewById(R.id.cbUssageInfo);
        if(!cb.isChecked()){

            ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_message4_warrning")),
                    context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
            return;
        }else {
            asNumberRequest as = new asNumberRequest();
            // A single row is passed, so doInBackground reads strings[0], with provider id, number
            // and tariff id at indexes 0 to 2 and the price at index 3.
            as.execute(new String[][]{{providerId, number, tariff, tariffValue}});
        }
    }


    private ComboBox getComboBox() {
        // Built with the context saved in onAttach; weight 1 lets each combo fill the remaining
        // width of its LinearLayout row.
        ComboBox cb = new ComboBox(context);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        par.weight = 1;
        cb.setLayoutParams(par);
        return cb;
    }

    private void getOffer() {
        mView.findViewById(R.id.sipProgressBar).setVisibility(View.VISIBLE);

        Log.e(getClass().getSimpleName(), "getOffer");
        // The getOffer call runs on a plain worker thread so the main thread is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(getClass().getSimpleName(), "send request providerHeader.id=" + providerHeader.id);
                    Map offer = ClientSingleton.getClassSingleton().getClientConnector().getOffer(providerHeader.id);
                    Log.e(getClass().getSimpleName(), "offer=" + offer);
                    // On success, both this fragment and the shared header get the new provider;
                    // if the call throws, provider keeps its previous value, which is null on this
                    // path.
                    provider = new Provider(offer);
                    providerHeader.setProvider(provider);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted to the main looper after a 500 ms delay whether or not the fetch worked;
                // showProviderData then hides the progress bar and returns early when provider is
                // still null.
                new Handler(Looper.getMainLooper()).postDelayed(()->{showProviderData();},500);
            }
        }).start();
    }

    private void showProviderData() {

        // The progress bar is hidden first so that it disappears even when there is no provider to
        // show.
        mView.findViewById(R.id.sipProgressBar).setVisibility(View.GONE);
        if (provider == null) {
            return;
        }

        TextView tv = mView.findViewById(R.id.tvTariffInfo);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        String s = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_message3"));
        tv.setText(s);
        // Tapping the underlined text opens the details for the currently selected package;
        // nothing happens when none is selected.
        tv.setOnClickListener(v -> {

            Object ob = cbTariff.getSelectionItem();
            if (ob != null) {
                SipTariffDetails tariffInfo = new SipTariffDetails(context, (smile.ringotel.it.settings.sipaccounts.fragments.classes.Package) ob);
                tariffInfo.show();
            }
        });
        try {
            tv = mView.findViewById(R.id.tvUssageInfo);
            // setUrl turns the whole label into a link to terms_url; if that throws, the catch
            // below instead wires a click that opens the same URL in a viewer activity.
            setUrl(tv, provider.terms_url, " " + context.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_message4_")));
        }catch(Exception ex){

            mView.findViewById(R.id.tvUssageInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(provider.terms_url));
                    startActivity(intent);
                }
            });
        }

        // Loads the offer's numbers and packages and selects index 0 in each, so the first number
        // and first package are chosen by default.
        cbNumber.setSuggestionSource(provider.numbers);
        cbNumber.setSelectedPosition(0);
        cbTariff.setSuggestionSource(provider.packages);
        cbTariff.setSelectedPosition(0);

        Object ob = cbTariff.getSelectionItem();
        if (ob != null) {
            smile.ringotel.it.settings.sipaccounts.fragments.classes.Package selectedPack = (smile.ringotel.it.settings.sipaccounts.fragments.classes.Package) ob;
            String packId= selectedPack.getId();
            int totalPrice = getSubscriptionTariff(selectedPack);
            tv = mView.findViewById(R.id.tvTariffPrice);
            // Sets the price directly here; only the bonus label goes through post.
            tv.setText(totalPrice + " UAH");
            final String tariffBonus=getTariffBonus(selectedPack);

            TextView bonus = mView.findViewById(R.id.tvBonusPrice);
            bonus.post(new Runnable() {
                @Override
                public void run() {
                    String s = tariffBonus + " UAH";
                    bonus.setText(s);
                }
            });

        }
    }

   /**
    * Total shown and sent as the price: subscription fee plus install fee, e.g. 100 + 50 = 150.
    */
   private int getSubscriptionTariff(smile.ringotel.it.settings.sipaccounts.fragments.classes.Package selectedPack){

        return selectedPack.getSubscriptionFee()+selectedPack.getInstall_fee();
    }
    /**
     * Returns the package's bonus string as it is; the callers append the currency suffix.
     */
    private String getTariffBonus (smile.ringotel.it.settings.sipaccounts.fragments.classes.Package selectedPack ){
        return selectedPack.getTariffBonus();
    }

    /**
     * The drop-down click callback registered on cbNumber needs no action here.
     */
    @Override
    public void onPropDownClickListener() {

    }

    /**
     * Runs getPhoneNumber in doInBackground and handles the reply on the main thread, where the
     * progress bar is toggled.
     */
    class asNumberRequest extends AsyncTask<String[], Void, Map> {
        /**
         * Set in doInBackground from params[3] and read in onPostExecute, so the price the request
         * was built with travels to the payment URL.
         */
        String price = "";

        @Override
        protected Map doInBackground(String[]... strings) {
            // If the call throws, a map with a non-zero "code" and the exception message as
            // "text" is returned, so postExecute shows it as an error.
            Map<String, Object> ret = new HashMap<>();
            try {
                String[] params = strings[0];
                price = params[3];
                // Only the first three values are sent; the price is kept locally for the URL.
                ret = ClientSingleton.getClassSingleton().getClientConnector().getPhoneNumber(params[0], params[1], params[2]);
                MobileApplication.toLog(TAG, "asNumberRequest request=" + ret);
            } catch (Exception ex) {
                ex.printStackTrace();
                ret = new HashMap<>();
                ret.put("code", "-1");
                ret.put("text", String.valueOf(ex.getMessage()));
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {

            mView.findViewById(R.id.sipProgressBar).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Map response) {
            mView.findViewById(R.id.sipProgressBar).setVisibility(View.GONE);
            try {
                // Any exception from postExecute, e.g. a missing or non-numeric "code", ends up as
                // an error alert with the exception message.
                postExecute(price, response);
            } catch (Exception ex) {
                ex.printStackTrace();
                ClientSingleton.showAlert(context, String.valueOf(ex.getMessage()), context.getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            }
        }
    }

    private void postExecute(String price, Map response) throws Exception {
        // "code" must be a numeric string; any value other than 0 shows the server's "text" as an
        // error and keeps the screen open.
        if (Integer.parseInt((String) response.get("code")) != 0) {
            String err = (String) response.get("text");
            ClientSingleton.showAlert(context, err, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
        } else {
            String url = (String) response.get("payment_url");
            try {
                // Appends the price as a query parameter, e.g. a payment_url U and a price "150"
                // give U&amount=150.
                if(price!=null && !price.isEmpty()) {
                    url+="&amount="+price;
                }
                Log.e(getClass().getSimpleName(),"url="+url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting the activity from the stored context opens the payment page in a
                // browser; if none can handle it, the no_browser alert is shown instead.
                context.startActivity(intent);
            } catch (Exception ex) {
                ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("no_browser")),
                        context.getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            }
            // Runs after the browser attempt whether it worked or not, so a successful request
            // always asks the host to close.
            mListener.onCloseClickListener();
        }
    }

    private void setUrl(TextView textView, String url, String str) {
        SpannableString spannableString = new SpannableString(str);
        URLSpan urlSpan = new URLSpan(url);
        // Both spans cover the full text, so the whole label is clickable and keeps the text
        // colour instead of the default link colour.
        spannableString.setSpan(urlSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColor)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        MovementMethod m = textView.getMovementMethod();
        // A URLSpan reacts to taps only with LinkMovementMethod; it is set only when a different
        // movement method is in place.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        // Hosts that do not implement the callback fail at attach time rather than later, when
        // postExecute calls mListener.
        if (context instanceof OnNumberRequestClickListener) {
            mListener = (OnNumberRequestClickListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops the reference to the host activity once the fragment is
        // detached.
        mListener = null;
    }

    private void showAlert(final String message, String paymentUrl) {
        // Posting to the main looper lets the dialog be built from any thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")))
                        .setMessage(message)
                        .setPositiveButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Log.e(getClass().getSimpleName(),"url="+paymentUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
                                    context.startActivity(intent);
                                } catch (Exception ex) {
                                    ClientSingleton.showAlert(context, getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("no_browser")),
                                            getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                                }
                                // Closes through the host whether or not the browser could be
                                // opened.
                                mListener.onCloseClickListener();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Restyles the positive button once it exists, giving it side margins from
                        // alertdialog_margin and the item_title colour.
                        Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                        LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int dpDim = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        positiveButtonLL.setMargins(dpDim, 0, dpDim, 0);
                        button.setLayoutParams(positiveButtonLL);
                        button.setTextColor(ContextCompat.getColor(context, R.color.item_title));
                    }
                });
                // An exception from show is caught and ignored, so no dialog appears and the
                // caller is not told.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }
}
