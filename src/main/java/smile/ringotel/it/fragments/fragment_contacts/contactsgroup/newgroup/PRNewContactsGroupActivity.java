/*
 * Creates a new contacts group from the name the user typed and the members collected by the base
 * screen. On create it hides the search row and sets its own title. createGroup rejects an empty
 * name with an alert, then sends the name and each member's user ID to the client connector on a
 * pool thread. The isSendRequest flag blocks a second request while one is pending, and is cleared
 * when the request fails or returns.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class PRNewContactsGroupActivity extends PRNewContactsGroupBaseActivity {

    /**
     * Set while a create request is in flight. A second createGroup call returns without sending
     * while it is true. It is reset after the connector call returns or throws.
     */
    boolean isSendRequest = false;

    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout's search row has no use on this screen.
        this.findViewById(R.id.llSearch).setVisibility(View.GONE);
        ((TextView) this.findViewById(R.id.tvTitle))
                .setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings_"));
    }

    @Override
    public void createGroup() {
        String name = ((EditText) this.findViewById(R.id.etGroupName)).getText().toString();
        // Only a zero-length name is rejected. A name of spaces has length above zero and is sent.
        if (name.length() == 0) {
            ClientSingleton.showAlert(this,
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")),
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "Create group name=" + name + " parties=" + parties +
                " isSendRequest=" + isSendRequest);

        // The guard comes after the log line, so repeated taps are still logged but send nothing.
        if (isSendRequest) {
            return;
        }
        isSendRequest = true;

        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // Each ContactInfo in parties is mapped to its user ID. An empty parties list
                // sends an empty ID list.
                ClientSingleton.getClassSingleton().getClientConnector().createContactList(name,
                        parties.stream()
                                .map(mPartyInfo -> ClientSingleton.getClassSingleton().getUserID(mPartyInfo))
                                .collect(Collectors.toList()));
            } catch (Exception e) {
                // On failure the exception message is shown and the flag is reset so the user can
                // retry. The screen stays open.
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")),
                        null).show();
                MobileApplication.errorToLog(e);
                isSendRequest = false;
                return;
            }
            // The screen then closes with RESULT_OK after 200 ms on the main looper.
            isSendRequest = false;
            new Handler(this.getMainLooper()).postDelayed(() -> {
                setResult(RESULT_OK, new Intent());
                finish();
            }, 200);
        });
    }
}
