package smile.ringotel.it;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import smile.MainActivity;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.registration.ringophone.LoginFragment;

/**
 * The pages of the main screen: 0 menu, 1 contacts, 2 chats, 3 calls, 4 dial pad, 5 speed dial
 * and 6 (MainActivity.LOGIN_TAB) the login page.
 */
public class ViewPager2Adapter extends FragmentStateAdapter {

    private static final int PAGES = MainActivity.LOGIN_TAB + 1;

    private final MainActivity mainActivity;
    private final Fragment[] fragments = new Fragment[PAGES];

    public ViewPager2Adapter(@NonNull MainActivity mainActivity) {
        super(mainActivity);
        this.mainActivity = mainActivity;
    }

    /**
     * A page made earlier by this method and not shown yet is handed out again, so a page
     * prepared before it is shown is the one the pager shows.
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        synchronized (fragments) {
            Fragment fragment = fragments[position];
            if (fragment != null && !fragment.isAdded()) {
                return fragment;
            }
            switch (position) {
                case MainActivity.MENU_TAB:
                    fragment = MenuFragment.newInstance();
                    break;
                case MainActivity.CONTACTS_TAB:
                    fragment = ContactsFragment.newInstance();
                    break;
                case MainActivity.SESSIONS_TAB:
                    fragment = SessionsFragment.newInstance();
                    break;
                case MainActivity.CALLS_TAB:
                    fragment = CallsFragment.newInstance(false);
                    break;
                case MainActivity.DIAL_TAB:
                    fragment = DialFragment.newInstance(false);
                    break;
                case MainActivity.SPEED_DIAL_TAB:
                    fragment = SpeedDialFragment.newInstance();
                    break;
                case MainActivity.LOGIN_TAB:
                    fragment = LoginFragment.newInstance();
                    break;
                default:
                    throw new IllegalArgumentException("no page " + position);
            }
            fragments[position] = fragment;
            return fragment;
        }
    }

    @Override
    public int getItemCount() {
        return PAGES;
    }

    /**
     * The fragment of the page while it is attached, otherwise null.
     */
    public Fragment getCurrentItem(int position) {
        if (position < 0 || position >= PAGES) {
            return null;
        }
        Fragment fragment;
        synchronized (fragments) {
            fragment = fragments[position];
        }
        if (fragment == null || !fragment.isAdded()) {
            // After the activity was recreated the pager restores its pages under the tag
            // "f" + item id.
            fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
        }
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    public void updateFragment(int position) {
        Fragment fragment = getCurrentItem(position);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateFragment();
        }
    }

    /**
     * The soft keyboard was closed: the list of the page is laid out again for the larger room.
     */
    public void keyBoardWasDown(int position) {
        Fragment fragment = getCurrentItem(position);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).refreshView();
        }
    }
}
