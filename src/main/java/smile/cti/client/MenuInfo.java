package smile.cti.client;

import java.util.List;
import java.util.Map;

/**
 * A bot menu (type 17). Its content is a JSON object: "title", "menu" (a list of items, each a map
 * with "label", "text" to send and "image"), "columns", "rows", "rowHeight" and "fontSize". The
 * menu is offered only until a newer message arrives in the session, which calls removeMenu.
 */
public class MenuInfo extends MessageInfo {
	final static long serialVersionUID = -6168420795306411782L;

	private boolean removed;

	public MenuInfo(String id, String senderId, String content, int type, int status, long time) {
		super(id, senderId, content, type, status, time);
	}

	/**
	 * The "title", or the whole content when it is not a JSON object.
	 */
	public String getTitle() {
		String title = getString("title");
		if (title == null && getJson().isEmpty()) return getContent();
		return title;
	}

	/**
	 * The items, or null when there are none or the menu was removed.
	 */
	public List<Map> getMenu() {
		Object menu = getJson().get("menu");
		return removed || !(menu instanceof List) ? null : (List<Map>) menu;
	}

	public void removeMenu() {
		removed = true;
	}

	/**
	 * At least 1.
	 */
	public int getColumns() {
		return Math.max(1, getInt("columns", 1));
	}

	/**
	 * As given, else as many as the items need.
	 */
	public int getRows() {
		List<Map> menu = getMenu();
		int n = menu == null ? 0 : menu.size();
		return getInt("rows", (n + getColumns() - 1) / getColumns());
	}

	public int getRowHeight() {
		return getInt("rowHeight", 0);
	}

	public int getFontSize() {
		return getInt("fontSize", 14);
	}
}
