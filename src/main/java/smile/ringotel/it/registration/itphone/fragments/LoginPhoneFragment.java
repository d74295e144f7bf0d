/*
 * Builds the login start screen and forwards its two button taps to the host activity.
 * onCreateView inflates the layout, draws SVG logos from the application image cache, sets the
 * button labels from string resources and makes this fragment the click handler for both buttons.
 * onAttach requires the host to implement OnFragmentInteractionListener. The create-account button
 * hands over whatever number was typed, while the Google button passes no data. Public helpers let
 * the host clear the number field or show and hide the logo, bottom icons and progress bar, and
 * they rely on the views that onCreateView stores.
 */
package smile.ringotel.it.registration.itphone.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class LoginPhoneFragment extends Fragment implements View.OnClickListener {
    private EditText inputNumber;
    private OnFragmentInteractionListener mListener;
    private boolean showKeyBoardLogin;
    private MyImageView ivLogo;
    private View mView;

    public LoginPhoneFragment() {
        // Required empty public constructor
    }

    public static LoginPhoneFragment newInstance() {
        return new LoginPhoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in mView because later helpers look up the progress bar and
        // the bottom icon row through it.
        mView = inflater.inflate(R.layout.start_activity, container, false);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        ivLogo = mView.findViewById(R.id.ivLogo);
        // Each logo is an SVG raw resource looked up by name and rendered to a bitmap by the
        // shared image cache.
        Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("it_phone_logo"));
        ivLogo.setImageBitmap(bitmap);

        MobileApplication.setSvgToView((MyImageView) mView.findViewById(R.id.ivGoogle),
                ClientSingleton.getClassSingleton().getRawResourceId("google_icon"));

        bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("it_logo_ua"));
        ((MyImageView) mView.findViewById(R.id.ivTopLogo)).setImageBitmap(bitmap);

        bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ringotel_logo"));
        ((MyImageView) mView.findViewById(R.id.ivBottomLogo)).setImageBitmap(bitmap);

        inputNumber = mView.findViewById(R.id.etDAta);

        // Records whether the number field has focus, updating the flag on every focus change.
        inputNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showKeyBoardLogin = hasFocus;
            }
        });

        ((TextView) mView.findViewById(R.id.bCreateAccount)).setText(getString(
                ClientSingleton.getClassSingleton().getStringResourceId("start_button_labe12")).toUpperCase());
        ((TextView) mView.findViewById(R.id.bLoginViaGoogle)).setText(getString(
                ClientSingleton.getClassSingleton().getStringResourceId("start_button_labe12_")));

        // Both buttons share this fragment's onClick, which tells them apart by view id.
        mView.findViewById(R.id.bCreateAccount).setOnClickListener(this);
        mView.findViewById(R.id.bLoginViaGoogle).setOnClickListener(this);
        return mView;
    }

    public void clearInput() {
        inputNumber.setText("");
    }

    /**
     * Applies the same visibility value to both the main logo and the bottom icon row.
     */
    public void logImageVisibility(int visibility) {
        ivLogo.setVisibility(visibility);
        mView.findViewById(R.id.llBottomIcon).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bCreateAccount) {
            // The raw text of the number field is passed without trimming or validation, and
            // viaPhone is always true from this screen.
            mListener.onRegistrationPressed(inputNumber.getText().toString(), true);
        } else if (id == R.id.bLoginViaGoogle) {
            mListener.onRegistrationViaGoogle();
        }
    }

    public void progressBarVisibility(int visibility) {
        mView.findViewById(R.id.progressBar).setVisibility(visibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, and any other host fails at attach time
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference after detach stops the fragment from holding the activity, so a
        // click arriving after this point finds no listener.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRegistrationPressed(String number, boolean viaPhone);

        void onRegistrationViaGoogle();
    }
}
