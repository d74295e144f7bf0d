package smile.android.api.util.contactdetails;

/**
 * One row of a contact profile: the detail key as the contact stores it ("Mobile",
 * "BusinessEmail"), the label shown for it, its value as text and a type (see TypeConstantsRT;
 * -10 marks a page link).
 */
public class DetailValue {
    private final String key;
    private String label;
    private String value;
    private int detailType;

    /**
     * The key also serves as label until another is set.
     */
    public DetailValue(String key) {
        this.key = key;
        this.label = key;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDetailType() {
        return detailType;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    @Override
    public String toString() {
        return label + " : " + value;
    }
}
