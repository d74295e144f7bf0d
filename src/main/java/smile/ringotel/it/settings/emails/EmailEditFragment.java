/*
 * Edits one email account and lets the user delete it, using a form that setEmailSettings fills
 * from a settings map or clears for a new entry. The SSL option is a tappable image, and its state
 * is the identity of the bitmap in currentSSL. save checks the required fields, then sends the
 * account and an optional signature to the client connector on a pool thread. The signature is
 * also loaded on a pool thread and posted back through a Handler. Deletion is handed to the host
 * activity through OnFragmentInteractionListener, which onAttach requires.
 */
package smile.ringotel.it.settings.emails;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class EmailEditFragment extends Fragment {

    private EditText etName;
    private EditText etPassword;
    private EditText etAddress;
    private EditText etMailServer;
    private EditText etSignature;
    /**
     * Image used as a checkbox; whether SSL is on is read by comparing currentSSL with check, not
     * from any widget state.
     */
    private MyImageView cb_ssl;
    private RadioButton rb_imap;
    private RadioButton rb_pop3;
    private Bitmap currentSSL;
    private Bitmap check;
    private Bitmap uncheck;
    private FloatingActionButton fab;
    private String oid;

    private OnFragmentInteractionListener mListener;

    public static EmailEditFragment newInstance() {
        return new EmailEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.emailedit, container, false);
        etName = v.findViewById(R.id.etName);
        etPassword = v.findViewById(R.id.etPassword);
        etAddress = v.findViewById(R.id.etAddress);
        etMailServer = v.findViewById(R.id.etMailServer);
        etSignature = v.findViewById(R.id.etSignature);
        rb_imap = v.findViewById(R.id.rb_imap);
        rb_pop3 = v.findViewById(R.id.rb_pop3);
        cb_ssl = v.findViewById(R.id.ivSSL);
        // Toggles the SSL checkbox image
        cb_ssl.setOnClickListener((view) -> {
            // Reference comparison works because both bitmaps are fetched once below, before any
            // click can happen, and currentSSL only ever holds one of them.
            currentSSL = currentSSL == check ? uncheck : check;
            cb_ssl.setImageBitmap(currentSSL);
        });
        check = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_check"));
        // SSL starts as off until setEmailSettings or a tap changes it.
        currentSSL = uncheck = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_uncheck"));

        fab = v.findViewById(R.id.fab);
        Bitmap btnBitmap = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("delete_night"), false);
        fab.setImageBitmap(btnBitmap);
        fab.setOnClickListener((view) -> {
            // oid is set only when an existing account was loaded, so the button does nothing for
            // a new, unsaved entry.
            if (oid == null) {
                return;
            }

            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_error")))
                    .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l4")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only the positive button acts; the negative one just closes
                                    // the dialog.
                                    mListener.onEmailDelete(oid);
                                }
                            }).create().show();
        });


        return v;
    }

    /**
     * Must be called after onCreateView, because every view field is assigned there. A null map
     * resets the form to defaults for a new account: empty text, SSL off, POP3 selected and the
     * delete button hidden.
     */
    public void setEmailSettings(final Map emailSettings) {
        if (emailSettings == null) {
            etName.setText("");
            etMailServer.setText("");
            etAddress.setText("");
            currentSSL = uncheck;
            cb_ssl.setImageBitmap(currentSSL);
            rb_imap.setChecked(false);
            rb_pop3.setChecked(true);
            etSignature.setText("");
            etPassword.setText("");

            fab.hide();
            return;
        }

        fab.show();

        // Remembered so that the delete button can name this account to the listener.
        String value = (String)emailSettings.get("oid");
        oid = value;

        value = (String)emailSettings.get("name");
        etName.setText(value);

        value = (String)emailSettings.get("hostname");
        etMailServer.setText(value);

        value = (String)emailSettings.get("profileid");
        // The profileid is shown in the address field, and save later sends that field as
        // "username".
        etAddress.setText(value);

        // A missing "usessl" entry counts as false; a present one must be a Boolean.
        currentSSL = emailSettings.get("usessl") != null && ((Boolean) emailSettings.get("usessl")) ? check : uncheck;
        cb_ssl.setImageBitmap(currentSSL);

        value = (String)emailSettings.get("protocol");
        // A protocol value other than "imap" or "pop3" leaves both radio buttons unchecked.
        rb_imap.setChecked("imap".equals(value));
        rb_pop3.setChecked("pop3".equals(value));

        // Cleared first so that a signature from an earlier account does not stay visible while
        // the new one loads.
        etSignature.setText("");
        // Created on the calling thread, so results posted to it run on that thread; this depends
        // on the call being made from the UI thread.
        final Handler handler = new Handler();
        // Loads the signature in the background and shows it on the UI thread
        final Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    final String signature = ClientSingleton.getClassSingleton().getClientConnector().getEmailSignature(etAddress.getText().toString());
                    Log.e(getClass().getSimpleName(), "signature=" + signature);

                    // A null signature leaves the field empty; errors are only printed.
                    if (signature != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                etSignature.setText(signature);
                            }
                        });
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getInstance().execute(r);

    }

    /**
     * Returns false and shows an alert when the name, address, password or mail server is empty;
     * the signature is optional. True means the save was queued, not that it succeeded, because
     * failures on the pool thread are only printed.
     */
    public boolean save() {
        if (etName.getText().toString().isEmpty() || etAddress.getText().toString().isEmpty()
                || etPassword.getText().toString().isEmpty() || etMailServer.getText().toString().isEmpty())
        {
            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_error")))
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l4")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create().show();

            return false;
        }

        final Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    final Map<String, Object> params = new HashMap<>();
                    params.put("name", etName.getText().toString());
                    params.put("hostname", etMailServer.getText().toString());
                    // IMAP is chosen only when its button is checked; otherwise POP3 is sent, even
                    // when neither button is checked.
                    params.put("protocol", rb_imap.isChecked() ? "imap" : "pop3");
                    params.put("username", etAddress.getText().toString());
                    params.put("password", etPassword.getText().toString());
                    params.put("usessl", currentSSL == check);

                    ClientSingleton.getClassSingleton().getClientConnector().setEmailChannel(params);

                    // An empty signature is not sent, so clearing the field does not remove a
                    // stored signature.
                    if (!etSignature.getText().toString().isEmpty()) {
                        ClientSingleton.getClassSingleton().getClientConnector().setEmailSignature(etAddress.getText().toString(), etSignature.getText().toString());
                    }

                    // Runs only after the channel call returns without throwing.
                    MobileApplication.setEmailAddressesMap();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getInstance().execute(r);

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at attach time instead of at
        // the first delete.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        try {
            // Hides the soft keyboard if a view still has focus; any failure here is ignored.
            View view = getActivity().getCurrentFocus();
            Log.e(getClass().getSimpleName(), "onDetach view=" + view);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception e) {}

    }

    public interface OnFragmentInteractionListener {
        void onEmailDelete(String oid);
    }
}
