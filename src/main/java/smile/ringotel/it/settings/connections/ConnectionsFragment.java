/*
 * Shows the saved connection settings in a read-only way: it inflates the settings layout and
 * fills the server field and the proxy field from the stored client properties. The server value
 * is cut down to its host part before it is shown.
 */
package smile.ringotel.it.settings.connections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

public class ConnectionsFragment extends Fragment {

    private View mView;
    private Context context;

    /**
     * Attaches an empty arguments Bundle, so the fragment needs no parameters to be created.
     */
    public static ConnectionsFragment newInstance() {
        final ConnectionsFragment fragment = new ConnectionsFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_settings_connection, container, false);

        String serverAddress = ClientSingleton.getClassSingleton().getStringProperty("server", "");
        serverAddress = serverAddress.replace("", "");

        // Show the host only, without the port
        if (serverAddress.contains(":")) {
            // For example, a stored "host.example:5060" is shown as "host.example"; only the first
            // colon counts, so anything after it is dropped.
            serverAddress = serverAddress.substring(0, serverAddress.indexOf(":"));
        }
        ((EditText)mView.findViewById(R.id.etServerAddress)).setText(serverAddress);

        // The proxy is shown exactly as stored, with no port stripping.
        final String proxy = ClientSingleton.getClassSingleton().getStringProperty("proxy", "");
        ((EditText)mView.findViewById(R.id.etServerProxy)).setText(proxy);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
