package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.util.HashMap;
import java.util.Map;

/**
 * A SIP line (trunk) of the user, as the server describes it: name, provider, phone, domain,
 * state and balance.
 */
public class Trunk {

    private final Map trunk;

    public Trunk(Map trunk) {
        this.trunk = trunk == null ? new HashMap() : trunk;
    }

    @Override
    public String toString() {
        Object name = trunk.get("name");
        return name == null ? "" : name.toString();
    }
}
