/*
 * With the first-run flag cleared and alice signed in, the main screen must drop its progress bar
 * and show the tool bar and tab bar. The pager must hold pages up to LOGIN_TAB. Pressing each of
 * the five tab indicators in turn must make that index current, with its fragment resumed and its
 * page shown with content.
 */
package smile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import android.widget.LinearLayout;
import java.util.Optional;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSettings;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {
    @Test
    public void signedInUserSeesTabs() throws Exception {
        // the sign-in screens clear the first-run flag when they sign in
        ClientSettings.setLocalParameter("newInstall", false);
        MainActivity main = AppTestSupport.signedIn("alice");

        // the start logo goes; tool bar, pager and tab bar show
        ScreenWait.until("the main screen", () -> main.findViewById(R.id.mainProgressBar) == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llAppBar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomLayout).getVisibility());
        // The ViewPager2 is taken as the first child of ll_view_pager.
        ViewPager2 pager = (ViewPager2) ((LinearLayout) main.findViewById(R.id.ll_view_pager)).getChildAt(0);
        // One page for each index from 0 through LOGIN_TAB.
        assertEquals(MainActivity.LOGIN_TAB + 1, pager.getAdapter().getItemCount());

        // The order matters: position i must be the indicator for tab index i, matching the
        // getters chosen below.
        int[] tabs = {R.id.tab_menu_indicator, R.id.tab_contacts_indicator, R.id.tab_session_indicator,
                R.id.tab_calls_indicator, R.id.tab_dial_indicator};
        for (int i = 0; i < tabs.length; i++) {
            TabsTestSupport.press(main.findViewById(tabs[i]));
            // A final copy of i, because the lambda cannot capture the changing loop variable.
            int tab = i;
            ScreenWait.until("tab " + i, () -> {
                Optional<? extends Fragment> page = tab == 0 ? main.getMenuTab() : tab == 1 ? main.getContactsTab()
                        : tab == 2 ? main.getSessionsTab() : tab == 3 ? main.getCallsTab() : main.getDialTab();
                // the page's fragment is up and its view is what the pager shows
                RecyclerView.ViewHolder shown = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(tab);
                return pager.getCurrentItem() == tab && page.isPresent() && page.get().isResumed() && shown != null
                        && shown.itemView.isShown() && ((ViewGroup) shown.itemView).getChildCount() > 0;
            });
            assertEquals(i, main.getCurrentTab());
        }
    }
}
