package smile.ringotel.it.settings.sipaccounts.fragments.classes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A tariff package of a number provider, as the provider's offer lists it. Fees are whole units of
 * the provider's currency.
 */
public class Package implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> packageMap = new HashMap<>();

    public Package(Map map) {
        if (map != null) {
            for (Object key : map.keySet()) {
                packageMap.put(String.valueOf(key), map.get(key));
            }
        }
    }

    public Map getPackageMap() {
        return packageMap;
    }

    public String getId() {
        return getString("id");
    }

    public String getPackageName() {
        return getString("name");
    }

    public String getTariff() {
        return getString("tariff");
    }

    public int getSubscriptionFee() {
        return getInt("subscription_fee");
    }

    public int getInstall_fee() {
        return getInt("install_fee");
    }

    /**
     * "0" a month, "1" thirty days, anything else a day.
     */
    public String getSubscriptionFeePeriod() {
        return getString("subscription_fee_period");
    }

    /**
     * The fee per day while the package is unpaid, "" when there is none.
     */
    public String getSubscriptionDailyFee() {
        return getString("subscription_daily_fee");
    }

    public String getExternalCallsMin() {
        return getString("external_calls_min");
    }

    public String getExternal_sms() {
        return getString("external_sms");
    }

    public String getDetailsLink() {
        return getString("details_link");
    }

    public String getTariffInfo() {
        return getString("tariff_info");
    }

    public String getTariffBonus() {
        return getString("tariff_bonus");
    }

    private String getString(String key) {
        Object value = packageMap.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private int getInt(String key) {
        Object value = packageMap.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : (int) Math.round(Double.parseDouble(value.toString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The name shown in the tariff box.
     */
    @Override
    public String toString() {
        return getPackageName();
    }
}
