package smile.android.api.util.menu;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * One row of a MyMenu: the text shown (title), the value handed back to the click listener
 * through the row's tag, and an optional id of any type (a service id, a LineInfo, an audio
 * route). MyMenu sets the index, the row's position in the list it was given.
 */
public class MenuItemValue {
    private final String title;
    private final String value;
    private Object id;
    private int index = -1;
    private String image;
    private int itemBorder = -1;
    private int customItemColor;

    /**
     * Title and value are both the object's text; null stays null.
     */
    public MenuItemValue(Object title) {
        this(title == null ? null : title.toString(), title == null ? null : title.toString());
    }

    public MenuItemValue(String title, String value) {
        this.title = title;
        this.value = value;
    }

    /**
     * The value is the text of a string resource.
     */
    public MenuItemValue(String title, int valueResId) {
        this(title, ClientSingleton.getApplicationContext().getString(valueResId));
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public String getImage() {
        return image;
    }

    /**
     * The name of a raw SVG resource drawn in front of the text.
     */
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * -1 (the default) leaves the border to the menu's item type.
     */
    public int getItemBorder() {
        return itemBorder;
    }

    public void setItemBorder(int itemBorder) {
        this.itemBorder = itemBorder;
    }

    public int getCustomItemColor() {
        return customItemColor;
    }

    /**
     * A color resource id for the text; 0 keeps the default color.
     */
    public void setCustomItemColor(int customItemColor) {
        this.customItemColor = customItemColor;
    }

    @Override
    public String toString() {
        return title;
    }
}
