package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

/**
 * One row of the contact profile list. type -5 opens a section and -10 closes it; other values
 * name the row's source: 0 phones, 1 jobs, 2 addresses, -1 a labelled field.
 */
public class Detail {

    public int type;
    public String typeName;
    public String value;
    /**
     * Rows of an administrator's profile offer no SMS.
     */
    public boolean isAdmin;

    public Detail(int type, String typeName, String value) {
        this.type = type;
        this.typeName = typeName;
        this.value = value;
    }

    @Override
    public String toString() {
        return typeName + " : " + value;
    }
}
