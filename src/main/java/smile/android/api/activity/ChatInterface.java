package smile.android.api.activity;

/**
 * A screen with a list of chat messages.
 */
public interface ChatInterface {

    void goToBottomOfList(String data);
}
