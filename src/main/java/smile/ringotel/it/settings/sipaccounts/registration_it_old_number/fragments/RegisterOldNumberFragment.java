/*
 * A four-box entry screen for the code that confirms an existing number. Each box holds one
 * character. Typing moves focus forward, emptying a box moves it back, and filling the last box
 * submits. checkCode joins the boxes and hands the code to the host listener. onCreate reads the
 * mode, number and optional code from the arguments. onCreateView attaches the watchers, then
 * applies initLabels and setCode. The public methods the host calls use the views, so they need
 * onCreateView to have run first. The et4 watcher is kept in a field so setCode can detach it and
 * clearCode can reattach it.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class RegisterOldNumberFragment extends Fragment {
    /**
     * Of these modes, only HANDLE_PHONE_MODE changes anything here: it swaps one label in
     * initLabels.
     */
    public static final int EMAIL_MODE = 2;
    public static final int HANDLE_PHONE_MODE = 1;
    public static final int AUTO_PHONE_MODE = 0;

    private View mView;
    private EditText et1,et2, et3, et4;
    /**
     * Kept as a field so setCode and clearCode can detach and reattach this same listener on et4.
     */
    private TextWatcher  textWatcher;
    private int mode;
    private String number, code;
    private OnRegistration1Listener mListener;


    /**
     * When code is null no key is stored, so onCreate leaves code null and onCreateView skips
     * prefilling.
     */
    public static RegisterOldNumberFragment newInstance(int mode, String number, String code) {
        RegisterOldNumberFragment fragment = new RegisterOldNumberFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("number", number);
        if (code != null) args.putString("code", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            number = getArguments().getString("number");
            if (getArguments().getString("code") != null) code = getArguments().getString("code");

        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.create_sip_registration, container, false);

        // The button acts only when the last box has a character. checkCode still checks all four
        // boxes.
        mView.findViewById(R.id.bRequestNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = et4.getText().toString();
                if (!code.isEmpty()) checkCode();
            }
        });

        et1 = ((EditText) mView.findViewById(R.id.et1));
        et2 = ((EditText) mView.findViewById(R.id.et2));
        et3 = ((EditText) mView.findViewById(R.id.et3));
        et4 = ((EditText) mView.findViewById(R.id.et4));
        // A one-character limit on every box is what makes the watchers' length==1 test mean that
        // the box is full.
        et1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        et2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        et3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        et4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });

        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // et1 is the first box, so it only moves forward and never back.
                String w = ((EditText) mView.findViewById(R.id.et1)).getText().toString();
                if (w.length() == 1) {
                    mView.findViewById(R.id.et2).requestFocus();

                }

            }


            @Override
            public void afterTextChanged(Editable editable) {

            }

        });


        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String w = ((EditText) mView.findViewById(R.id.et2)).getText().toString();
                if (w.length() == 1) {
                    mView.findViewById(R.id.et3).requestFocus();
                }
               else
                if (w.length()==0) {
                    et1.requestFocus();
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        et3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String w = ((EditText) mView.findViewById(R.id.et3)).getText().toString();
                if (w.length() == 1) {
                    mView.findViewById(R.id.et4).requestFocus();
                }
                else
                if (w.length()==0) {
                    et2.requestFocus();
                }


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        // Unlike the other three, this watcher works in afterTextChanged, and filling et4 submits
        // at once instead of moving focus.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String w = ((EditText) mView.findViewById(R.id.et4)).getText().toString();
                // Typing 1, 2, 3, 4 across the boxes fires checkCode on the 4, which calls
                // onReg1NextPressed("1234").
                if (w.length() == 1) {
                    checkCode();
                }else
                if (w.length()==0) {
                    et3.requestFocus();
                }

            }
        };
        et4.addTextChangedListener(textWatcher);

        initLabels(number, mode);
        if (code != null) setCode(code);
        return mView;
    }

    /**
     * Also updates the fields, so a later call from the host replaces both the shown number and
     * the mode.
     */
    public void initLabels(String number, int mode) {
        this.mode = mode;
        this.number = number;
        ((TextView) mView.findViewById(R.id.tvPhoneNumber)).setText(this.number);
        if (this.mode == HANDLE_PHONE_MODE) {
            ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("registration_label_22")) );

        }
    }

    /**
     * Posting to the view's queue runs the change on the UI thread, so callers on other threads
     * can use it. value is a View visibility constant such as View.GONE.
     */
    public void progressBarVisibility(int value) {
        mView.post(new Runnable() {
            @Override
            public void run() {
                mView.findViewById(R.id.progressBarReg).setVisibility(value);
            }
        });
    }


    /**
     * Clearing et4 with the watcher attached moves focus to et3, so et1 takes focus last. Removing
     * before adding makes sure the watcher ends up attached exactly once, even after setCode
     * detached it.
     */
    public void clearCode() {
        et1.setText("");
        et2.setText("");
        et3.setText("");
        et4.setText("");
        et4.removeTextChangedListener(textWatcher);
        et4.addTextChangedListener(textWatcher);
        et1.requestFocus();

    }

    /**
     * The et4 watcher is detached first, so a prefill does not submit through checkCode. It stays
     * detached until clearCode reattaches it. The code must have at least four characters, and
     * only its last four are used: "123456" fills the boxes with 3, 4, 5, 6.
     */
    public void setCode(String code) {
        MobileApplication.toLog("CODE", "code=" + code);
        et4.removeTextChangedListener(textWatcher);
        et1.setText(String.valueOf(code.toCharArray()[code.length()-4 ]));
        et2.setText(String.valueOf(code.toCharArray()[code.length()-3 ]));
        et3.setText(String.valueOf(code.toCharArray()[code.length()-2 ]));
        et4.setText(String.valueOf(code.toCharArray()[code.length()-1 ]));
    }
    /**
     * Empty boxes add nothing, so the result can be shorter than four characters.
     */
    public String getCode() {
        return et1.getText().toString() + et2.getText().toString() + et3.getText().toString() +et4.getText().toString();

    }
    /**
     * If any box is empty an alert is shown and nothing is sent. Otherwise the joined code goes to
     * the listener.
     */
    private void checkCode() {
        String code = et1.getText().toString() + et2.getText().toString() + et3.getText().toString() +et4.getText().toString();
        if (et1.getText().toString().isEmpty() || et2.getText().toString().isEmpty() ||
                et3.getText().toString().isEmpty() ||  et4.getText().toString().isEmpty()) {
            ClientSingleton.showAlert(getContext(), getString(ClientSingleton.getClassSingleton().getStringResourceId("reg5_warning2")),
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
        } else mListener.onReg1NextPressed(code);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(getClass().getSimpleName(),"Registration onAttach");
        if (context instanceof OnRegistration1Listener) {
            mListener = (OnRegistration1Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(getClass().getSimpleName(),"Registration onDetach");
        mListener = null;
    }

    /**
     * Handles the delete key for an already empty, focused box by clearing the previous box and
     * moving focus there. For example, with et4 empty and focused, clearing et3 fires its watcher,
     * which focuses et2. Then et3.requestFocus takes focus back. When et1 is focused nothing
     * happens.
     */
    public void keyDelPressed() {
        if (et4.getText().toString().isEmpty() && et4.isFocused()) {
            et3.setText("");
            et3.requestFocus();
        } else
            if (et3.getText().toString().isEmpty() && et3.isFocused()) {
                et2.setText("");
                et2.requestFocus();
            } else
                if (et2.getText().toString().isEmpty() && et2.isFocused()) {
                    et1.setText("");
                    et1.requestFocus();
                }
    }

    /**
     * Implemented by the host activity, which receives the joined code from checkCode.
     */
    public interface OnRegistration1Listener {
        void onReg1NextPressed(String code);
    }


}
