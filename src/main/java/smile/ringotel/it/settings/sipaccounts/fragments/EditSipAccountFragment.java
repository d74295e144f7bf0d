/*
 * Edits one SIP trunk held as a raw map with the keys name, user, domain, auth, pass and an
 * optional Integer adm. setTrunk must run before the view is created, because onCreateView fills
 * the form from the map. getTrunk reads the current text back into the same map and needs the view
 * to exist. A non-zero adm locks every field except the name. A small toggle switches the password
 * between masked and plain text.
 */
package smile.ringotel.it.settings.sipaccounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditSipAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditSipAccountFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    /**
     * The map is stored by reference, so getTrunk writes the edits into the map the caller passed
     * in, except in the empty case below.
     */
    private Map trunk = new HashMap();

    private View mView;

    /**
     * Starts as false, so the password is masked and the icon shows "eye" on first display.
     */
    private boolean isShowPassword = false;


    public EditSipAccountFragment() {
        // Required empty public constructor
    }

    public static EditSipAccountFragment newInstance() {
        return new EditSipAccountFragment();
    }

    public void setTrunk(Map trunk) {
        this.trunk = trunk;
        // Passing null leads to an empty map, which onCreateView treats as a new trunk with a
        // blank form.
        if (this.trunk == null) this.trunk = new HashMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_edit_sip_account, container, false);

        // populate data from trunk
        Log.e(getClass().getSimpleName(), "trunk keys=" + (trunk != null ? trunk.keySet() : null));
        // Each value is cast to String, so these keys must hold Strings or null. A missing key
        // shows as empty text.
        if (trunk != null && !trunk.isEmpty()) {
            ((AppCompatEditText) mView.findViewById(R.id.etName)).setText((String) trunk.get("name"));
            ((AppCompatEditText) mView.findViewById(R.id.etUser)).setText((String) trunk.get("user"));
            ((AppCompatEditText) mView.findViewById(R.id.etDomain)).setText((String) trunk.get("domain"));
            ((AppCompatEditText) mView.findViewById(R.id.etAuth)).setText((String) trunk.get("auth"));
            ((AppCompatEditText) mView.findViewById(R.id.etPassword)).setText((String) trunk.get("pass"));

            // admin-managed trunks keep only the name editable
            if ((trunk.get("adm") != null) && (((Integer) trunk.get("adm")) != 0)) {
                // The adm value is cast to Integer. When it is non-zero the credential fields are
                // disabled and only the name stays editable.
                mView.findViewById(R.id.etUser).setEnabled(false);
                mView.findViewById(R.id.etDomain).setEnabled(false);
                mView.findViewById(R.id.etAuth).setEnabled(false);
                mView.findViewById(R.id.etAuth).setEnabled(false);
                mView.findViewById(R.id.etPassword).setEnabled(false);
            }
        } else {
            // An empty map passed by the caller is replaced here, so getTrunk then returns a new
            // map rather than the caller's.
            trunk = new HashMap();
            ((AppCompatEditText) mView.findViewById(R.id.etName)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etUser)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etDomain)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etAuth)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etPassword)).setText("");
        }

        mView.findViewById(R.id.etName).requestFocus();

        MyImageView ibShowPassword = (MyImageView) mView.findViewById(R.id.ibShowPassword);

        ((EditText) mView.findViewById(R.id.etPassword)).setTransformationMethod(new PasswordTransformationMethod());

        ibShowPassword.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId(isShowPassword ? "eye_crossed_dark" : "eye")
        ));

        mView.findViewById(R.id.llShowPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null transformation shows the password as plain text. The flag flips before
                // the icon is chosen, so the icon matches the new state.
                if (isShowPassword)
                    ((EditText) mView.findViewById(R.id.etPassword)).setTransformationMethod(new PasswordTransformationMethod());
                else
                    ((EditText) mView.findViewById(R.id.etPassword)).setTransformationMethod(null);
                isShowPassword = !isShowPassword;
                ((MyImageView) mView.findViewById(R.id.ibShowPassword)).setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId(isShowPassword ? "eye_crossed_dark" : "eye")
                ));
            }
        });

        return mView;
    }

    /**
     * This needs onCreateView to have run, since it reads from mView. It overwrites the five text
     * keys, keeps others such as adm, and stores "" for empty fields.
     */
    public Map getTrunk() {

        trunk.isEmpty();

        trunk.put("name", ((AppCompatEditText) mView.findViewById(R.id.etName)).getText().toString());
        trunk.put("user", ((AppCompatEditText) mView.findViewById(R.id.etUser)).getText().toString());
        trunk.put("domain", ((AppCompatEditText) mView.findViewById(R.id.etDomain)).getText().toString());
        trunk.put("auth", ((AppCompatEditText) mView.findViewById(R.id.etAuth)).getText().toString());
        trunk.put("pass", ((AppCompatEditText) mView.findViewById(R.id.etPassword)).getText().toString());

        return trunk;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
