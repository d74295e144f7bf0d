/*
 * Shows one SIP account's settings in an editable form and turns the edited form back into a
 * ConnectionInfo. The account arrives through newInstance as a serialized argument and is restored
 * in onCreate. setInfo copies it into the fields while the view is inflated, and getConnectionInfo
 * reads the form back, writing every field into the same held object. Because getConnectionInfo
 * looks up views in mView and strings through the activity, it only works after onCreateView has
 * run and while the fragment is attached.
 */
package smile.ringotel.it.fragments.sipaccount;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.util.ConnectionInfo;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SipAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SipAccountFragment extends Fragment {

    /**
     * Bundle key under which the account is passed from newInstance to onCreate.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Account being edited: filled from the arguments, replaced by an empty ConnectionInfo in
     * setInfo when none was given, and mutated in place by getConnectionInfo.
     */
    private ConnectionInfo connectionInfo;
    private View mView;


    public SipAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SipAccountFragment.
     */
    public static SipAccountFragment newInstance(ConnectionInfo connectionInfo) {
        SipAccountFragment fragment = new SipAccountFragment();
        Bundle args = new Bundle();
        // A null account is simply left out of the bundle, so onCreate reads null and setInfo
        // later starts a blank account.
        if (connectionInfo != null)
            args.putSerializable(ARG_PARAM1, connectionInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getSerializable gives null when the key is absent, which is the new-account case
            // handled in setInfo.
            connectionInfo = (ConnectionInfo) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_sip_account, container, false);
        // Filling the form right after inflation is what gives getConnectionInfo a populated mView
        // to read later.
        setInfo();
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setInfo() {
        // With no account given, a blank ConnectionInfo is created for getConnectionInfo to fill.
        // Every field, radio button and switch then keeps its layout default.
        if (connectionInfo == null) {
            connectionInfo = new ConnectionInfo();
            return;
        }
        // An account without a name shows its toString text, so saving without edits stores that
        // text as the name.
        if (connectionInfo.getName() != null)
            ((TextInputEditText) mView.findViewById(R.id.etName)).setText(
                    connectionInfo.getName());
        else
            ((TextInputEditText) mView.findViewById(R.id.etName)).setText(
                    connectionInfo.toString());

        MobileApplication.toLog(this.toString(),
                "connectionInfo.getTransport()=" + connectionInfo.getTransport());
        // Only the exact string "TLS" selects the TLS button; any other transport, including null,
        // falls back to UDP.
        if ("TLS".equals(connectionInfo.getTransport())) {
            ((AppCompatRadioButton) mView.findViewById(R.id.radio_tls)).setChecked(true);
        } else {
            ((AppCompatRadioButton) mView.findViewById(R.id.radio_udp)).setChecked(true);
        }

        if (connectionInfo.getServer() != null)
            ((TextInputEditText) mView.findViewById(R.id.etDomain)).setText(
                    connectionInfo.getServer());

        if (connectionInfo.getUserName() != null)
            ((TextInputEditText) mView.findViewById(R.id.etUserName)).setText(
                    connectionInfo.getUserName());

        if (connectionInfo.getAuthName() != null)
            ((TextInputEditText) mView.findViewById(R.id.etAuthName)).setText(
                    connectionInfo.getAuthName());

        if (connectionInfo.getPassword() != null)
            ((TextInputEditText) mView.findViewById(R.id.etPassword)).setText(
                    connectionInfo.getPassword());

        // Any exception while filling the expiry field is swallowed so the remaining fields are
        // still set.
        try {
            ((TextInputEditText) mView.findViewById(R.id.etExpires)).setText(
                    connectionInfo.getExpires());
        } catch (Exception e) {
        }

        if (connectionInfo.getProxy() != null)
        ((TextInputEditText) mView.findViewById(R.id.etProxy)).setText(
                connectionInfo.getProxy());

        ((SwitchCompat) mView.findViewById(R.id.switch_enable)).setChecked(
                connectionInfo.isEnabled());
        ((SwitchCompat) mView.findViewById(R.id.switch_default)).setChecked(
                connectionInfo.isDefault());
    }

    public ConnectionInfo getConnectionInfo() {
        // Read first so the transport string can be chosen from the radio group below.
        boolean secured =
                ((AppCompatRadioButton) mView.findViewById(R.id.radio_tls)).isChecked();
        // Text fields are copied as they stand, so a cleared field stores an empty string.
        connectionInfo.setName(((TextInputEditText) mView.findViewById(R.id.etName)).getText().
                toString());
        // The stored transport is the text of a string resource looked up by name rather than a
        // fixed literal. getActivity must be non-null here.
        connectionInfo.setTransport(secured
                ? getActivity().getString(
                        ClientSingleton.getClassSingleton().getStringResourceId(
                                "sip_secure_tls"))
                : getActivity().getString(
                        ClientSingleton.getClassSingleton().getStringResourceId(
                                "sip_secure_udp")));
        connectionInfo.setServer(((TextInputEditText) mView.findViewById(R.id.etDomain)).
                getText().toString());
        connectionInfo.setUserName(((TextInputEditText)mView.findViewById(R.id.etUserName)).
                getText().toString());
        connectionInfo.setAuthName(((TextInputEditText)mView.findViewById(R.id.etAuthName)).
                getText().toString());
        connectionInfo.setPassword(((TextInputEditText) mView.findViewById(R.id.etPassword)).
                getText().toString());
        // An empty expiry field leaves the previous value in place. Otherwise the text goes
        // through Integer.parseInt, so "3600" becomes 3600.
        if (((TextInputEditText) mView.findViewById(R.id.etExpires)).getText().length() != 0)
            connectionInfo.setTExpires(Integer.parseInt(((TextInputEditText)mView.findViewById(
                    R.id.etExpires)).getText().toString()));
        connectionInfo.setProxy(((TextInputEditText)mView.findViewById(R.id.etProxy)).getText().
                toString());
        connectionInfo.setEnabled(((SwitchCompat)mView.findViewById(R.id.switch_enable)).
                isChecked());
        connectionInfo.setDefault(((SwitchCompat)mView.findViewById(R.id.switch_default)).
                isChecked());

        // Returns the same object the fragment holds, so later calls keep editing it.
        return connectionInfo;
    }
}
