package smile.android.api.util.contactdetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.cti.client.ContactInfo;

/**
 * Turns contact details into profile rows. Types: 0 phone, 1 e-mail, 2 web or link, 3 address,
 * 4 anything else.
 */
public class TypeConstantsRT {

    /**
     * Hidden details and details without a value are left out. A phone given as a map shows its
     * "value". Labels are the keys split at their capitals: "BusinessPhone" shows as "Business
     * phone".
     */
    public static List<DetailValue> getDetails(List<ContactInfo.Detail> details, ContactInfo contactInfo) {
        List<DetailValue> values = new ArrayList<>();
        if (details == null) {
            return values;
        }
        for (ContactInfo.Detail detail : details) {
            if (detail == null || detail.isHidden() || detail.getValue() == null) {
                continue;
            }
            Object raw = detail.getValue();
            Object inner = raw instanceof Map ? ((Map) raw).get("value") : raw;
            String value = inner == null ? "" : inner.toString();
            if (value.isEmpty()) {
                continue;
            }
            DetailValue detailValue = new DetailValue(detail.getLabel());
            detailValue.setLabel(getLabel(detail.getLabel()));
            detailValue.setValue(value);
            detailValue.setDetailType(getType(detail.getLabel()));
            values.add(detailValue);
        }
        return values;
    }

    private static int getType(String key) {
        if (TypeConstantsIT.contains(key, TypeConstantsIT.CONTACT_ADDRESSES) != null) {
            return 3;
        }
        String lower = key.toLowerCase();
        if (lower.contains("email")) {
            return 1;
        }
        if (lower.contains("web") || lower.contains("link") || lower.equals("sip")) {
            return 2;
        }
        if (lower.contains("phone") || lower.contains("mobile") || lower.contains("fax")) {
            return 0;
        }
        return 4;
    }

    private static String getLabel(String key) {
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(key.charAt(i - 1))) {
                label.append(' ').append(Character.toLowerCase(c));
            } else {
                label.append(c);
            }
        }
        return label.toString();
    }
}
