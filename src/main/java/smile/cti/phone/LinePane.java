package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

/**
 * The view of a phone line: shows the state of a {@link Line} and its menus. The menu texts are
 * given per language: MENU_ITEMS_n[i] belongs to LANGS[i].
 */
public interface LinePane {

	String[] LANGS = { "en" };

	/** The menu of an idle line */
	String[][] MENU_ITEMS_0 = { { "Activate" } };

	/** The menu of a ringing line; a forward item is the text of item 3 followed by the number */
	String[][] MENU_ITEMS_1 = { { "Answer", "Drop", "Answer on hold", "Forward to ", "Answering machine" } };

	/** The menu of a line in a call */
	String[][] MENU_ITEMS_2 = { { "Activate", "Drop", "Hold", "Resume", "Split", "Transfer", "Conference", "Park", "Join", "Swap" } };

	/** The menu of a conference line (texts of MENU_ITEMS_2) */
	String[][] MENU_ITEMS_3 = { { "Activate", "Drop", "Join" } };

	void setState(int state);

	void setState(int state, String description);

	void setStateDescription(String description);

	void setActive(boolean active);

	void setCallProperties(Map properties);

	void setVideo(boolean video);

	boolean isConference();

	void fireAction(String command);

	void showActionMenu(int x, int y, Vector items);

	void showAnswerActionMenu(int x, int y, Vector items);
}
