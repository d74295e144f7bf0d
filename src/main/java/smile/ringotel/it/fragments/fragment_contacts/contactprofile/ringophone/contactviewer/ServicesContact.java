/*
 * Base screen for viewing and editing one contact, with shared behaviour for its subclasses.
 * Saving, deleting and merging go through the ClientSingleton client connector. A
 * RedirectionException opens a web view, and when that screen returns, the service contact update
 * or delete is sent and the screen either closes or reopens the editor. The editor and merge
 * screens get contactInfo through the singleton's parcel slot and report back through
 * onActivityResult request codes. It also builds editable detail rows in a LinearLayout, picked
 * from a tag dialog and keyed by contact type in a Hashtable, reads them back as value/label/id
 * triples, and shows user and custom tags as rounded spans.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.MyPair;
import smile.android.api.util.diffutils.MyPairPlus;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact.MergeContactActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileConstants;
import smile.ringotel.it.utils.RoundedBackgroundColorSpan;
import smile.util.RedirectionException;

public abstract class ServicesContact extends PermissionRequestActivity {

    /**
     * Request codes for the web view opened by requestWebView: one after a failed save, one after
     * a failed delete.
     */
    private final int SERVICE_CONTACT_CODE = 2020;
    private final int SERVICE_CONTACT_DEL_CODE = 2021;
    /**
     * Request codes for the editor and the merge picker. They are protected so that subclasses can
     * start these screens with the same codes.
     */
    protected final int UPDATE_CONTACT_INFO = 10110;
    protected final int MERGE_CONTACT_INFO  = 10120;
    /**
     * The contact that every connector call here works on. The web view result handlers set it to
     * null on a pool thread after sending.
     */
    protected ContactInfo contactInfo;
    private RelativeLayout progressBar;
    /**
     * Set by setContactInfo(boolean) before a save. When the redirect web view returns, close()
     * reads it to decide between reopening the editor and finishing.
     */
    private boolean isRequestEditor = false;
    /**
     * Once setWithNotClose() sets this, close() does nothing and the screen stays open after the
     * web view returns.
     */
    private boolean withNotClose = false;
    protected AlertDialog menuAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(getClass().getSimpleName()
                , "onActivityResult requestCode="+requestCode
                        +" resultCode="+resultCode);
        // Every request code falls through to super.onActivityResult after its own handling.
        switch (requestCode) {
            case SERVICE_CONTACT_CODE :
                // close() runs whatever the result code is. It may post finish() or reopen the
                // editor while the service contact call is still running on the pool thread.
                close();
                if (resultCode == RESULT_OK){
                    if(contactInfo != null) {
                        // The connector call runs off the UI thread. Any exception is dropped, and
                        // contactInfo is cleared whether the call worked or not.
                        ThreadPoolManager.getInstance().execute(() -> {
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector()
                                        .setServiceContact(contactInfo);
                            }
                            catch(Exception e){
                            }
                            contactInfo = null;
                        });
                    }
                }
                break;
            case SERVICE_CONTACT_DEL_CODE :
                close();
                if (resultCode == RESULT_OK){
                    if(contactInfo != null) {
                        ThreadPoolManager.getInstance().execute(() -> {
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector()
                                        .deleteServiceContact(contactInfo);
                            }
                            catch(Exception e){ }
                            contactInfo = null;
                        });
                    }
                }
                break;
            case UPDATE_CONTACT_INFO:
                // Runs after the editor returns, whatever its result code. The hook is empty here
                // and subclasses may override it.
                updateProfile();
                break;
            case MERGE_CONTACT_INFO:
                if(resultCode == RESULT_OK){
                    // The merge picker leaves the chosen contacts in the singleton's parcel slot.
                    // Only the first one is merged into contactInfo.
                    final List<ContactInfo> parsel = ClientSingleton.getClassSingleton().getParsel();
                    if(parsel != null && !parsel.isEmpty()) {
                        setProgressBarVisibility(View.VISIBLE);
                        // The merge runs on a pool thread while the bar shows, and the screen
                        // closes on the UI thread. If it throws, contactInfo keeps its previous
                        // value.
                        ThreadPoolManager.getInstance().execute(() -> {
                            try {
                                contactInfo = ClientSingleton.getClassSingleton().getClientConnector()
                                        .mergeContacts(parsel.get(0), contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(() -> {
                                setProgressBarVisibility(View.GONE);
                                ClientSingleton.getClassSingleton().setParsel(null);
                                Intent i = new Intent();
                                // The first chosen contact's user ID goes back to the caller under
                                // "contactId", with result code 29. The parcel slot is cleared
                                // first so that the next merge starts empty.
                                i.putExtra("contactId", parsel.get(0).getUserID());
                                setResult(29, i);
                                finish();
                            });
                        });
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called after a web view result. If withNotClose is set, it does nothing. If a save was
     * started with requestEditor=true, the flag is cleared and the editor opens again. Otherwise
     * the screen finishes 100 ms later on the main looper.
     */
    private void close() {
        if(withNotClose)
            return;
        if(isRequestEditor) {
            isRequestEditor = false;
            requestEditor();
        }
        else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 100);
        }
    }

    /**
     * Empty hooks here. Subclasses may override them to refresh the profile, apply field changes
     * or show their own progress indicator.
     */
    public void updateProfile() { }

    public void setInfo(ArrayList<MyPairPlus<String, String, Integer>> changeList) { }

    public void setMainProgressBarVisible(int visibility) { }

    /**
     * Sends contactInfo and its avatar flag on a pool thread. Errors are only printed, and the
     * caller gets no result.
     */
    public void setUserInfo(){
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector()
                        .setUserInfo(contactInfo, contactInfo.hasAvatar());
            }
            catch (Exception e){ e.printStackTrace(); }
        });
    }

    public void setContactInfo(ContactInfo contactInfo){
        this.contactInfo = contactInfo;
    }

    public boolean setContactInfo() {
        return setContactInfo(false);
    }

    /**
     * Stores the editor flag before the connector call, so close() can read it later if a redirect
     * sends the user to the web view. Returns true only if the call did not throw. A
     * RedirectionException opens its location with the save request code. Any other exception
     * returns false without a web view.
     */
    public boolean setContactInfo(boolean requestEditor) {
        boolean ok = false;
        try {
            isRequestEditor = requestEditor;
            ClientSingleton.getClassSingleton().getClientConnector()
                    .setContactInfo(contactInfo, contactInfo.hasAvatar());
            ok = true;
        } catch (RedirectionException e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error setContactInfo : "+e.getMessage());
            requestWebView(e.getLocation(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    public boolean deleteContactInfo(){
        return deleteContactInfo(null);
    }

    /**
     * A null info keeps the current contactInfo. Returns true only if deleteContact did not throw.
     * A redirect opens the web view with the delete request code, so its result runs
     * deleteServiceContact.
     */
    public boolean deleteContactInfo(ContactInfo info){
        try {
            if (info != null) {
                contactInfo = info;
            }
            ClientSingleton.getClassSingleton().getClientConnector()
                    .deleteContact(contactInfo);
            return true;
        } catch (RedirectionException e) {
            e.printStackTrace();
            requestWebView(e.getLocation(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void requestEditor() {
        requestEditor(null);
    }

    /**
     * Posted to the main looper so that it can be called from a pool thread. The contact goes
     * through the singleton's parcel slot rather than the intent. The UPDATE_CONTACT_INFO code
     * makes onActivityResult call updateProfile when the editor returns.
     */
    public void requestEditor(ContactInfo info) {
        if(info != null) {
            contactInfo = info;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
            Intent intent = new Intent(ServicesContact.this, RingoContactProfileEditorActivity.class);
            startActivityForResult(intent, UPDATE_CONTACT_INFO);
            setProgressBarVisibility(View.GONE);
        });
    }

    /**
     * Hands contactInfo to the merge picker through the parcel slot, like requestEditor. The
     * MERGE_CONTACT_INFO code routes the result to the merge branch of onActivityResult.
     */
    public void requestContactsList(){
        new Handler(Looper.getMainLooper()).post(() -> {
            ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
            Intent intent = new Intent(ServicesContact.this, MergeContactActivity.class);
            startActivityForResult(intent, MERGE_CONTACT_INFO);
        });
    }

    /**
     * The delete flag decides which request code is used, and so whether the web view result sends
     * setServiceContact or deleteServiceContact.
     */
    private void requestWebView(String url, boolean delete) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title"
                , getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info")));
        startActivityForResult(intent, !delete ? SERVICE_CONTACT_CODE : SERVICE_CONTACT_DEL_CODE);
    }

    public void setWithNotClose() {
        withNotClose = true;
    }

    public void setProgressBar(RelativeLayout progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Does nothing until setProgressBar has been called with a non-null layout.
     */
    public void setProgressBarVisibility(int visibility){
        if(progressBar != null)
            progressBar.setVisibility(visibility);
    }

    /**
     * Shows the contact-type picker. The window is sized to ImageCache.maxImageSize wide and 70%
     * of the screen height, so 2000 px gives 1400 px. The size is applied after show(), once the
     * dialog window exists.
     */
    protected void makeDataDialog(final Hashtable<String, View> contactData, final LinearLayout parent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle);
        ScrollView sv = getMenuScrollView(contactData, parent);
        builder.setView(sv);
        menuAlertDialog = builder.create();

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(menuAlertDialog.getWindow().getAttributes());
        int width = ImageCache.maxImageSize;
        int height = (int)(getResources().getDisplayMetrics().heightPixels * .7);
        wmlp.width=width;
        wmlp.height=height;

        menuAlertDialog.show();
        menuAlertDialog.getWindow().setAttributes(wmlp);
    }

    private ScrollView getMenuScrollView(final Hashtable<String, View> contactData
            , final LinearLayout parent) {
        String stringResource;
        final int height = getResources().getDimensionPixelSize(R.dimen.record_detail);
        ScrollView sv = new ScrollView(this);
        sv.setPadding(15,15,15,15);
        sv.setBackground(ContextCompat.getDrawable(this, R.drawable.menu_item_selector));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        sv.setLayoutParams(layoutParams);

        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(getResources().getColor(R.color.tabColor));
        int menuItemHeight = getResources().getDimensionPixelSize(R.dimen.con_item_second_line_);
        // Builds one entry for each of the 24 string resources "menu_contact_tag_1" to
        // "menu_contact_tag_24".
        for (int i = 1; i <= 24; i++) {
            stringResource = "menu_contact_tag_"+i;
            // Two-step lookup: the first resource's text is itself used as a resource name, and
            // that second resource gives the label shown. The tag keeps the first text, and
            // getPairByTag maps it to a contact type.
            String resString = getString(ClientSingleton.getClassSingleton().getStringResourceId(stringResource));
            TextView tv = new TextView(this);
            tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_title, null));
            tv.setTextSize(16);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, menuItemHeight));
            tv.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId(resString)));
            tv.setTag(getString(ClientSingleton.getClassSingleton().getStringResourceId(stringResource)));
            tv.setGravity(Gravity.CENTER);
            tv.setBackground(getResources().getDrawable(R.drawable.clickable, getTheme()));
            // A click adds a focused row for that type, makes the container visible and closes the
            // picker.
            tv.setOnClickListener(view -> {
                String tag = (String)view.getTag();
                addContactLine(contactData, parent, getPairByTag(tag), true);
                if(parent.getVisibility() == View.GONE) {
                    parent.setVisibility(View.VISIBLE);
                }
                menuAlertDialog.dismiss();
            });
            ll.addView(tv);
        }
        sv.addView(ll);
        return sv;
    }

    private MyPair<String, Integer> getPairByTag(String tag) {
        return ProfileConstants.getContactType(tag);
    }

    /**
     * Builds one detail row: a remove icon, then a column holding a label, an EditText and a 2 px
     * divider. The row, icon and label are all tagged with the type string, so removeDataView can
     * find them. The EditText is tagged with the label's Integer resource ID, which getStateList
     * reads back.
     */
    protected View addContactLine(final Hashtable<String, View> contactData
            , final LinearLayout parent, final MyPair<String, Integer> pair, boolean focus){
        int itemH1 = getResources().getDimensionPixelSize(R.dimen.con_item_first_line);
        int itemH2 = getResources().getDimensionPixelSize(R.dimen.con_item_second_line_);
        int horizontalMarginStart = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        int horizontalMarginEnd = getResources().getDimensionPixelSize(R.dimen.horizontal_margin_end);

        final String ct = pair.getFirst();
        TextView tv;
        EditText et;
        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mainLayout.setTag(ct);
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout.LayoutParams) layoutParams).setMargins(0, 5, 0, 10);

        MyImageView imageView = new MyImageView(this);
        imageView.setImageBitmap(MobileApplication.getInstance().getImageCache()
                .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_remove_detail")));
        imageView.setBackgroundColor(getResources().getColor(R.color.tabColor));
        imageView.setLayoutParams(new LinearLayout.LayoutParams(horizontalMarginStart, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setPadding(10, 0, 0, 0);
        imageView.setTag(ct);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon's tag is the type string, so the click removes the views and the
                // contactData entry for that type only.
                removeDataView(contactData, parent, (String) view.getTag());
            }
        });
        mainLayout.addView(imageView);

        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(ll2);

        LinearLayout l1 = new LinearLayout(this);
        ViewGroup.LayoutParams lParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemH1);
        ((LinearLayout.LayoutParams) lParams1).setMargins(10, 0, 0, 0);
        l1.setLayoutParams(lParams1);
        l1.setOrientation(LinearLayout.HORIZONTAL);

        tv = new TextView(this);
        tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_subject, null));
        tv.setTextSize(14);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setText(getString(pair.getSecond()));
        tv.setTag(pair.getFirst());
        tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        if(isRtl)
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
        tv.setPadding(0, 5, 0 ,5);

        l1.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.tabColor, null));
        l1.addView(tv);
        ll2.addView(l1);
        ll2.setPadding(0, 5, horizontalMarginEnd, 0);

        LinearLayout l2 = new LinearLayout(this);
        ViewGroup.LayoutParams lParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemH2);
        ((LinearLayout.LayoutParams) lParams2).setMargins(10, 0, 0, 0);
        l2.setLayoutParams(lParams2);
        l2.setOrientation(LinearLayout.HORIZONTAL);

        et = new EditText(this);
        et.setTag(pair.getSecond());
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        et.setMinHeight(itemH2);
        et.setHintTextColor(getResources().getColor(R.color.hint));
        et.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_title, null));
        et.setTextSize(14);
        et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        if(isRtl)
            et.setTextDirection(View.TEXT_DIRECTION_RTL);
        et.setPadding(10, 0, 0, 0);
        et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        et.setBackgroundColor(getResources().getColor(R.color.listsColor));
        et.setIncludeFontPadding(false);
        // Only the "About" type gets a three-line field. Every other type is single-line.
        if(ct.equals("About")){
            Log.e(getClass().getSimpleName(), "tag = "+ct);
            et.setLines(3);
        }
        else {
            et.setSingleLine();
        }

        l2.addView(et);
        ll2.addView(l2);

        View v = new View(this);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        v.setBackgroundColor(getResources().getColor(R.color.dividerListColor));
        ll2.addView(v);

        // When focus is true, as it is from the picker, the new field takes focus and the keyboard
        // opens so the user can type at once.
        if(focus) {
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, 0);
        }
        // Hashtable.put replaces any earlier entry for the same type key.
        contactData.put(ct, mainLayout);
        if (parent.getVisibility() != View.VISIBLE) {
            parent.setVisibility(View.VISIBLE);
        }
        parent.addView(mainLayout);
        return mainLayout;
    }

    /**
     * Returns one triple per child row: first is the EditText text, second is the label text,
     * third is the EditText's Integer tag. EditText is checked before TextView because EditText is
     * a subclass of TextView. A row with no matching child leaves that part unset.
     */
    protected ArrayList<MyPairPlus<String, String, Integer>> getStateList(final LinearLayout container) {
        final ArrayList<MyPairPlus<String, String, Integer>> myPlusList = new ArrayList<>();
        for(int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            ArrayList<View> childrens =MobileApplication.getInstance().getAllChildren(v);
            MyPairPlus<String, String, Integer> pair = new MyPairPlus<>();
            for (View vn : childrens) {
                if (vn instanceof EditText) {
                    EditText et = (EditText) vn;
                    pair.setThird((Integer) et.getTag());
                    pair.setFirst(et.getText().toString());
                } else if (vn instanceof TextView) {
                    TextView tv = (TextView) vn;
                    pair.setSecond(tv.getText().toString());
                }
            }
            myPlusList.add(pair);
        }
        return myPlusList;
    }

    private void removeDataView(final Hashtable<String, View> contactData,
                                final LinearLayout linearLayout, String tag) {
        // Two passes over the views returned by getAllChildren. Each pass removes the first view
        // whose tag equals the type string from the given layout, so one click removes at most two
        // views.
        for (int i =0; i<=1; i++ ) {
            ArrayList<View> list = MobileApplication.getInstance().getAllChildren(linearLayout);
            for (View v : list) {
                if (tag.equals(v.getTag())) {
                    linearLayout.removeView(v);
                    contactData.remove(tag);
                    break;
                }
            }
        }
    }

    /**
     * Joins user tags and custom tags. The tags area is hidden when both lists are null or empty.
     */
    protected void setTags() {
        List<String> tags = new ArrayList<>();
        if(contactInfo.getUserTags() != null)
            tags.addAll(contactInfo.getUserTags());
        if(contactInfo.getCustomTags() != null)
            tags.addAll(contactInfo.getCustomTags());
        if(tags.isEmpty()) {
            findViewById(R.id.llTags).setVisibility(View.GONE);
        }
        else {
            StringBuffer strBuff = new StringBuffer();
            List<MyPair<Integer, Integer> > mList = new ArrayList<>();
            for (String tag : tags) {
                // Each tag becomes " #tag " and gets its own span, followed by a single space
                // outside the span. For "a" then "bc", the spans are (0,4) and (5,10), in a
                // 11-character buffer.
                tag = " #"+tag+" ";
                mList.add(new MyPair<>(strBuff.length(), strBuff.length()+tag.length() ));
                strBuff.append(tag).append(" ");
            }
            if(strBuff.length() > 0) {
                Spannable spannable = new SpannableString(strBuff);
                for (final MyPair<Integer, Integer> pair : mList) {
                    spannable.setSpan(new RoundedBackgroundColorSpan(),
                            pair.getFirst(), pair.getSecond(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((TextView)findViewById(R.id.tvTags)).setText(spannable, TextView.BufferType.SPANNABLE);
                if(findViewById(R.id.tvTags).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.tvTags).setVisibility(View.VISIBLE);
                }
            }
            else {
                findViewById(R.id.llTags).setVisibility(View.GONE);
            }
        }
    }
}
