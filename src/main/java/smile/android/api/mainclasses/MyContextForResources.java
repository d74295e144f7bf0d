package smile.android.api.mainclasses;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds resources of the application by name. Each lookup goes through
 * Resources.getIdentifier against the application package and returns 0 for an unknown name.
 */
public class MyContextForResources extends ContextWrapper {

    public MyContextForResources(Context base) {
        super(base);
    }

    private int getIdentifier(String name, String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public int getRawResourceId(String resName) {
        return getIdentifier(resName, "raw");
    }

    public int getStringResourceId(String resName) {
        return getIdentifier(resName, "string");
    }

    public int getColorResourceId(String resName) {
        return getIdentifier(resName, "color");
    }

    /**
     * The id of a view or other "id" resource.
     */
    public int getResourceId(String resName) {
        return getIdentifier(resName, "id");
    }

    public int getDimenResourceId(String dimenResName) {
        return getIdentifier(dimenResName, "dimen");
    }

    public int getDrawableResourceId(String drawableResName) {
        return getIdentifier(drawableResName, "drawable");
    }

    /**
     * The dimension converted to whole pixels for the current display, or 0 for an unknown name.
     */
    public int getPixelsFromDimen(String dimenResName) {
        int id = getDimenResourceId(dimenResName);
        return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
    }
}
