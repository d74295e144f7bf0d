/*
 * Turns a getOffer answer map into a fixed record. Plain values become strings, and a missing one
 * gives "", except the id. The "numbers" list becomes strings, and each map in "packages" becomes
 * a Package. A "numbers" or "packages" value that is not a list is skipped, and so is a package
 * entry that is not a map. A null offer yields a provider with no numbers or packages.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The offer of a number provider (the getOffer answer): its terms, the numbers it has free and
 * its tariff packages.
 */
public class Provider implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String id;
    public final String name;
    public final String terms_text;
    public final String terms_url;
    /**
     * The phone numbers on offer, as strings.
     */
    public final List<String> numbers = new ArrayList<>();
    public final List<Package> packages = new ArrayList<>();

    public Provider(Map offer) {
        // Only the id falls back to null rather than "" when the key is absent or the offer is
        // null.
        id = offer == null || offer.get("id") == null ? null : String.valueOf(offer.get("id"));
        name = offer == null || offer.get("name") == null ? "" : String.valueOf(offer.get("name"));
        terms_text = offer == null || offer.get("terms_text") == null ? "" : String.valueOf(offer.get("terms_text"));
        terms_url = offer == null || offer.get("terms_url") == null ? "" : String.valueOf(offer.get("terms_url"));
        Object numberList = offer == null ? null : offer.get("numbers");
        if (numberList instanceof List) {
            for (Object number : (List) numberList) {
                numbers.add(String.valueOf(number));
            }
        }
        Object packageList = offer == null ? null : offer.get("packages");
        if (packageList instanceof List) {
            for (Object item : (List) packageList) {
                // An entry that is not a map is dropped, so packages can be shorter than the
                // offer's list.
                if (item instanceof Map) {
                    packages.add(new Package((Map) item));
                }
            }
        }
    }

    @Override
    public String toString() {
        // Never null, since a missing name was stored as "".
        return name;
    }
}
