package smile.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Country calling codes by ISO 3166 country code, and display formatting of numbers.
 */
public class CountryCodes {

    private static final String[] TABLE = {
        "AD", "376", "AE", "971", "AF", "93", "AL", "355", "AM", "374", "AO", "244", "AR", "54",
        "AT", "43", "AU", "61", "AZ", "994", "BA", "387", "BD", "880", "BE", "32", "BG", "359",
        "BH", "973", "BO", "591", "BR", "55", "BY", "375", "BZ", "501", "CA", "1", "CH", "41",
        "CL", "56", "CN", "86", "CO", "57", "CR", "506", "CU", "53", "CY", "357", "CZ", "420",
        "DE", "49", "DK", "45", "DO", "1", "DZ", "213", "EC", "593", "EE", "372", "EG", "20",
        "ES", "34", "ET", "251", "FI", "358", "FR", "33", "GB", "44", "GE", "995", "GH", "233",
        "GR", "30", "GT", "502", "HK", "852", "HN", "504", "HR", "385", "HU", "36", "ID", "62",
        "IE", "353", "IL", "972", "IN", "91", "IQ", "964", "IR", "98", "IS", "354", "IT", "39",
        "JM", "1", "JO", "962", "JP", "81", "KE", "254", "KG", "996", "KH", "855", "KR", "82",
        "KW", "965", "KZ", "7", "LB", "961", "LI", "423", "LK", "94", "LT", "370", "LU", "352",
        "LV", "371", "LY", "218", "MA", "212", "MC", "377", "MD", "373", "ME", "382", "MK", "389",
        "MN", "976", "MT", "356", "MX", "52", "MY", "60", "NG", "234", "NI", "505", "NL", "31",
        "NO", "47", "NP", "977", "NZ", "64", "OM", "968", "PA", "507", "PE", "51", "PH", "63",
        "PK", "92", "PL", "48", "PR", "1", "PT", "351", "PY", "595", "QA", "974", "RO", "40",
        "RS", "381", "RU", "7", "SA", "966", "SE", "46", "SG", "65", "SI", "386", "SK", "421",
        "SV", "503", "SY", "963", "TH", "66", "TJ", "992", "TM", "993", "TN", "216", "TR", "90",
        "TW", "886", "TZ", "255", "UA", "380", "UG", "256", "US", "1", "UY", "598", "UZ", "998",
        "VE", "58", "VN", "84", "YE", "967", "ZA", "27", "ZM", "260", "ZW", "263",
    };

    private static final Map codes = new HashMap();

    static {
        for (int i = 0; i < TABLE.length; i += 2) {
            codes.put(TABLE[i], TABLE[i + 1]);
        }
    }

    /**
     * Calling code of a country: "UA" gives "380". A code made of digits is returned as it is;
     * an unknown or null country gives null.
     */
    public static String getCallingCode(String country) {
        if (country == null || country.length() == 0) {
            return null;
        }
        country = country.trim();
        if (country.startsWith("+")) {
            country = country.substring(1);
        }
        boolean digits = country.length() > 0;
        for (int i = 0; i < country.length(); i++) {
            if (!Character.isDigit(country.charAt(i))) {
                digits = false;
                break;
            }
        }
        if (digits) {
            return country;
        }
        return (String) codes.get(country.toUpperCase());
    }

    /**
     * Format a normalized number for display. A number of the given country is shown with its
     * calling code apart and the national part in groups: "+380441234567" with "UA" gives
     * "+380 44 123 4567". Other numbers are returned as they are.
     */
    public static String formatToString(String number, String country) {
        String code = getCallingCode(country);
        if (number == null || code == null || !number.startsWith("+" + code)) {
            return number;
        }
        String national = number.substring(code.length() + 1);
        if (national.length() < 7) {
            return number;
        }
        // The last 7 digits go as 3 + 4, anything before them forms the area part.
        int split = national.length() - 7;
        StringBuilder sb = new StringBuilder("+").append(code).append(' ');
        if (split > 0) {
            sb.append(national, 0, split).append(' ');
        }
        sb.append(national, split, split + 3).append(' ').append(national.substring(split + 3));
        return sb.toString();
    }
}
