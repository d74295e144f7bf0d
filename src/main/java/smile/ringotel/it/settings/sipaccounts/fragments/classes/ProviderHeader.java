package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * A number provider in the list of providers the server names. Its offer (provider) is loaded
 * when needed. The header with id "-1" stands for setting up an account by hand.
 */
public class ProviderHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String id;
    private final String name;
    public Provider provider;

    /**
     * The header for setting up an account by hand.
     */
    public ProviderHeader() {
        id = "-1";
        name = ClientSingleton.getApplicationContext().getString(
                ClientSingleton.getClassSingleton().getStringResourceId("create_sip_connect_b"));
    }

    /**
     * A provider of the server's list, a map with its "id" and "name".
     */
    public ProviderHeader(Map map) {
        id = String.valueOf(map.get("id"));
        name = map.get("name") == null ? id : String.valueOf(map.get("name"));
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        return name;
    }
}
