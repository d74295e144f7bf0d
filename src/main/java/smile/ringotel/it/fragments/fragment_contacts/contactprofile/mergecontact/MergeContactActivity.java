/*
 * Lets the user pick contacts through a hosted GetSelContactsFragment and returns the choice to
 * the caller. On confirm, the fragment's static checked list is copied into a new list and stored
 * with ClientSingleton.setParsel, the static list is cleared, and RESULT_OK is set and the
 * activity finished 200 ms later. Home and back set RESULT_CANCELED. A search line toggled from
 * the menu filters the fragment's adapter on every text change, and hiding it clears the text and
 * closes the keyboard after a short delay.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

public class MergeContactActivity extends AppCompatActivity {

    private Menu currentMenu;
    private GetSelContactsFragment getSelContactsFragment;
    /**
     * True while the search line is shown; it decides which way the search menu action toggles and
     * whether that action stays visible.
     */
    private boolean isSearchLayoutVisibility = false;

    /**
     * Read from ClientSingleton's shared parcel object when the activity is created.
     */
    private ContactInfo contactInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ClientSingleton.getClassSingleton().getStringResourceId("choice_contact"));

        contactInfo = (ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        getSelContactsFragment = GetSelContactsFragment.newInstance(false, null, true, false, true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container_body, getSelContactsFragment, "getSelContactsFragment");
        // commitAllowingStateLoss lets the commit go through even after state is saved, at the
        // cost of possibly losing it on restore.
        ft.commitAllowingStateLoss();

        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, true);

        MobileApplication.setSvgToView((MyImageView)findViewById(R.id.ibExitSearch), ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));
        findViewById(R.id.llExitSearch).setOnClickListener((view)->{
            setSearchVisibility(View.GONE);
        });
        findViewById(R.id.tvSearch).setEnabled(false);
        EditText etSearch = (EditText)findViewById(R.id.etSearch);
        etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts")));
        etSearch.addTextChangedListener(new SearchContactsWatcher());

        // Phones are locked to portrait, while tablets keep free rotation.
        if(!ClientSingleton.getClassSingleton().getImageCache().isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_ok:
                // checkedItems is a static list on the fragment, so it is copied before being
                // cleared below; otherwise the list handed to setParsel would end up empty. With
                // nothing checked, the shared parcel is left unchanged.
                List<ContactInfo> selItems = GetSelContactsFragment.checkedItems;
                if(!selItems.isEmpty()){
                    List<ContactInfo> lstSel = new ArrayList<ContactInfo>();
                    for( ContactInfo item1 : selItems){
                        lstSel.add(item1);
                    }
                    ClientSingleton.getClassSingleton().setParsel(lstSel);
                }
                GetSelContactsFragment.checkedItems.clear();

                // The result is set and the activity finished only after a 200 ms delay on this
                // thread's Handler.
                new Handler().postDelayed(() -> {
                    setResult(RESULT_OK);
                    finish();
                }, 200);
                break;
            case R.id.action_search:
                setSearchVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
                break;
        }

        // Every handled case still falls through to the superclass after its break.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Depends on currentMenu, so it must not run before onCreateOptionsMenu has stored the menu.
     */
    private void setSearchVisibility(int visibility){
        isSearchLayoutVisibility = visibility == View.VISIBLE;
        findViewById(R.id.search_line).setVisibility(visibility);
        if(!isSearchLayoutVisibility) {
            ((EditText)findViewById(R.id.etSearch)).setText("");
            closeSoftKey();
        }else {
            ((EditText) findViewById(R.id.etSearch)).requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED is used so the keyboard opens together with the newly shown search
            // field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        currentMenu.findItem(R.id.action_search).setVisible(!isSearchLayoutVisibility);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);
        // Kept so setSearchVisibility can hide or show the search action later.
        currentMenu = menu;

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap bm;
        MenuItem mItemReady = menu.findItem(R.id.action_ok);
        // Each toolbar icon has a light and a night variant, chosen by
        // ClientSingleton.IS_DARK_THEME.
        bm = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"), false);
        mItemReady.setIcon(new BitmapDrawable(getResources(), bm));
        mItemReady.setVisible(true);

        MenuItem mItemSearch = menu.findItem(R.id.action_search);
        bm = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search") : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"), false);
        mItemSearch.setIcon(new BitmapDrawable(getResources(), bm));

        return true;
    }

    class SearchContactsWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The filter is lowercased and sent to the fragment's adapter after every edit; an
            // empty field passes "".
            String filter = editable.toString().toLowerCase();
            filter = editable == null ? "" : filter;
            getSelContactsFragment.getAddToChatAdapter().updateData(null, filter);
        }
    }


    /**
     * Created without a Looper, so it posts to the thread that builds the activity.
     */
    Handler mKeyHandler = new Handler();
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sftKeyDwon();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Drops any other queued runs of this runnable, so several closeSoftKey calls in quick
            // succession hide the keyboard only once.
            mKeyHandler.removeCallbacks(this);
        }
    };

    public void closeSoftKey() {
        // The 200 ms delay lets the search line finish hiding before the keyboard is dismissed.
        mKeyHandler.postDelayed(mRunnable, 200);
    }

    /**
     * Hides the keyboard through the window token of the etChatMessage view; when called from
     * mRunnable, any exception is caught and printed.
     */
    public void sftKeyDwon() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.etChatMessage).getWindowToken(), 0);
    }

}
