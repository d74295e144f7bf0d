/*
 * Collects a four-character verification code in four single-character boxes and passes it to the
 * host activity. newInstance packs the mode, number and an optional code into arguments, and
 * onCreate unpacks them. onCreateView then builds the boxes, moves focus forward as each box fills
 * and back as it empties, fills the labels for the mode and pre-fills any given code. Submission
 * goes through checkCode, which the next button, the keyboard Done action or a character in the
 * last box can reach. It calls OnRegistration1Listener only when all four boxes are non-empty, and
 * the host-facing helpers setCode, clearCode and keyDelPressed act on the same four boxes.
 */
package smile.ringotel.it.registration.itphone.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Register1Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Register1Fragment extends Fragment {
    /**
     * The mode values select which pair of label strings initLabels shows; only EMAIL_MODE makes
     * tvLabel1 visible and lets logImageVisibility change the logo.
     */
    public static final int AUTO_PHONE_MODE = 0;
    public static final int HANDLE_PHONE_MODE = 1;
    public static final int EMAIL_MODE = 2;
    private OnRegistration1Listener mListener;
    private String number;
    private String code;
    private int mode;
    private View mView;
    private MyImageView ivLogo;

    private EditText et1;
    private EditText et2;
    private EditText et3;
    private EditText et4;

    public Register1Fragment() {
        // Required empty public constructor
    }

    /**
     * code may be null, in which case no code key is stored, onCreate leaves the code field null
     * and onCreateView skips pre-filling.
     */
    public static Register1Fragment newInstance(int mode, String number, String code) {
        Register1Fragment fragment = new Register1Fragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("number", number);
        if (code != null) {
            args.putString("code", code);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. If there are no arguments, mode stays 0
        // (AUTO_PHONE_MODE) and number and code stay null.
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            this.number = getArguments().getString("number");
            if (getArguments().getString("code") != null) {
                this.code = getArguments().getString("code");
            }
        }
        super.onCreate(savedInstanceState);
    }

    public String getNumber() {
        return number;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_activity_reg1, container, false);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        ivLogo = mView.findViewById(R.id.ivLogo);
        Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("it_phone_logo"));
        ivLogo.setImageBitmap(bitmap);

        ((MyImageView) mView.findViewById(R.id.ivNext)).setImageBitmap(imageCache.getSvgBitmap(ClientSingleton
                .getClassSingleton().getRawResourceId("reg_next")));
        // The next button checks the code only once the last box has a character and does nothing
        // while it is empty, so a tap here reaches the checkCode warning only when an earlier box
        // is blank.
        mView.findViewById(R.id.llNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!et4.getText().toString().isEmpty()) {
                    checkCode();
                }
            }
        });


        et1 = (EditText) mView.findViewById(R.id.et1);
        et2 = (EditText) mView.findViewById(R.id.et2);
        et3 = (EditText) mView.findViewById(R.id.et3);
        et4 = (EditText) mView.findViewById(R.id.et4);

        // One shared LengthFilter of 1 limits every box to a single character, which the watchers
        // below rely on when they test for length 1 or 0.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1);

        et1.setFilters(filterArray);
        et2.setFilters(filterArray);
        et3.setFilters(filterArray);
        et4.setFilters(filterArray);

        // Typing into the first box moves focus to the second; this box has no backward move
        // because no box comes before it.
        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText et = (EditText) mView.findViewById(R.id.et1);
                if (et.getText().toString().length() == 1) {
                    (mView.findViewById(R.id.et2)).requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // A middle box moves focus forward when filled and back to the previous box when cleared,
        // so deleting the digit in box 2 returns focus to box 1.
        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText et = (EditText) mView.findViewById(R.id.et2);
                if (et.getText().toString().length() == 1) {
                    (mView.findViewById(R.id.et3)).requestFocus();
                } else if (et.getText().toString().length() == 0) {
                    et1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText et = (EditText) mView.findViewById(R.id.et3);
                if (et.getText().toString().length() == 1) {
                    (mView.findViewById(R.id.et4)).requestFocus();
                } else if (et.getText().toString().length() == 0) {
                    et2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText et = (EditText) mView.findViewById(R.id.et2);
                if (et.getText().toString().length() == 1) {
                    (mView.findViewById(R.id.et3)).requestFocus();
                } else if (et.getText().toString().length() == 0) {
                    et1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText et = (EditText) mView.findViewById(R.id.et3);
                if (et.getText().toString().length() == 1) {
                    (mView.findViewById(R.id.et4)).requestFocus();
                } else if (et.getText().toString().length() == 0) {
                    et2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The last box submits instead of moving on: once it holds one character, checkCode
            // runs, whether the character was typed or set by setCode.
            @Override
            public void afterTextChanged(Editable editable) {
                EditText et = (EditText) mView.findViewById(R.id.et4);
                if (et.getText().toString().length() == 1) {
                    checkCode();
                } else if (et.getText().toString().length() == 0) {
                    et3.requestFocus();
                }
            }
        });

        // The keyboard Done action on the last box also submits, and returning true marks the
        // action as handled.
        et4.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE){
                checkCode();
                return true;
            }
            return false;
        });
        // Labels and the pre-filled code are applied after the watchers are attached. A pre-filled
        // code therefore walks focus through the boxes, and its last character triggers
        // submission.
        initLabels(number, mode);
        if (code != null) {
            setCode(code);
        }
        return mView;
    }

    /**
     * Also overwrites the stored mode and number, so a host can switch modes on an existing view;
     * a mode outside the three constants updates only the number text.
     */
    public void initLabels(String number, int mode) {
        this.mode = mode;
        this.number = number;

        ((TextView) mView.findViewById(R.id.tvNumber)).setText(this.number);
        switch (mode) {
            case AUTO_PHONE_MODE:
                mView.findViewById(R.id.tvLabel1).setVisibility(View.GONE);
                ((TextView) mView.findViewById(R.id.tvLabel1)).setText(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("registration_label_1")));
                ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("registration_label_11")));
                break;
            case HANDLE_PHONE_MODE:
                mView.findViewById(R.id.tvLabel1).setVisibility(View.GONE);
                ((TextView) mView.findViewById(R.id.tvLabel1)).setText(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("registration_label_2")));
                ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("registration_label_22")));
                break;
            case EMAIL_MODE:
                mView.findViewById(R.id.tvLabel1).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.tvLabel1)).setText(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("registration_label_3")));
                ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("registration_label_33")));
                break;
        }

    }

    /**
     * Outside EMAIL_MODE the logo is left unchanged, whatever visibility is requested.
     */
    public void logImageVisibility(int visibility) {
        if (mode == Register1Fragment.EMAIL_MODE) {
            ivLogo.setVisibility(visibility);
        }
    }

    /**
     * The change is posted to the UI thread so callers on other threads can use it; before
     * onCreateView has set mView, the call does nothing.
     */
    public void progressBarVisibility(int visibility) {
        if (mView != null) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                mView.findViewById(R.id.progressBarReg).setVisibility(visibility);
            });
        }
    }

    /**
     * Clearing each box fires its watcher, and focus is then set on the first box explicitly so
     * entry restarts from the left.
     */
    public void clearCode() {
        et1.setText("");
        et2.setText("");
        et3.setText("");
        et4.setText("");
        et1.requestFocus();
    }

    /**
     * Fills the boxes from the last four characters of code, one per box, so "A-1234" gives 1, 2,
     * 3 and 4; a string shorter than four characters throws an index exception. Setting the last
     * box fires its watcher, which calls checkCode and submits.
     */
    public void setCode(String code) {
        MobileApplication.toLog("CODE", "code received");
        et1.setText(String.valueOf(code.toCharArray()[code.length()-4]));
        et2.setText(String.valueOf(code.toCharArray()[code.length()-3]));
        et3.setText(String.valueOf(code.toCharArray()[code.length()-2]));
        et4.setText(String.valueOf(code.toCharArray()[code.length()-1]));
    }

    /**
     * Joins the boxes in order; an empty box adds nothing, so the result can be shorter than four
     * characters.
     */
    public String getCode() {
        return (et1.getText().toString() + et2.getText().toString() + et3.getText().toString() + et4.getText().toString());
    }

    private void checkCode() {
        String code = et1.getText().toString() + et2.getText().toString() + et3.getText().toString()
                + et4.getText().toString() ;
        // Every box must hold a character; otherwise an alert built from the reg5_warning2 and
        // error_warning strings is shown and the listener is not called.
        if (!et1.getText().toString().isEmpty() && !et2.getText().toString().isEmpty()
            && !et3.getText().toString().isEmpty() && !et4.getText().toString().isEmpty()) {
            // mListener is set only between onAttach and onDetach.
            mListener.onReg1NextPressed(code);
        } else {
            ClientSingleton.showAlert(getContext(), getString(ClientSingleton.getClassSingleton().getStringResourceId("reg5_warning2")),
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(this.getClass().getSimpleName(), "Registration onAttach");
        // The host must implement OnRegistration1Listener, or attaching throws a RuntimeException.
        if (context instanceof OnRegistration1Listener) {
            mListener = (OnRegistration1Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(this.getClass().getSimpleName(), "Registration onDetach");
        mListener = null;
    }

    /**
     * Handles a delete in a box that is already empty, which changes no text and so fires no
     * watcher: the previous box is cleared and focused. Checks run from the last box backward and
     * act only on the focused empty box, so with focus on an empty box 3, box 2 is cleared and
     * focused.
     */
    public void keyDelPressed() {
        if (et4.getText().toString().isEmpty() && et4.isFocused()) {
            et3.setText("");
            et3.requestFocus();
        } else if (et3.getText().toString().isEmpty() && et3.isFocused()) {
            et2.setText("");
            et2.requestFocus();
        } else if (et2.getText().toString().isEmpty() && et2.isFocused()) {
            et1.setText("");
            et1.requestFocus();
        }
    }

    public interface OnRegistration1Listener {
        void onReg1NextPressed(String code);
    }
}
