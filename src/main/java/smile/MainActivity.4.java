package smile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class MainActivity extends ServicesContact
        implements SessionsFragment.OnListFragmentInteractionListener, IContactGroupInterface,
        PermissionExtRequestCallback, PermissionRequestCallback, PermissionCameraCallback, AudioCallInterface,
        LoginFragment.OnFragmentInteractionListener, OnSpeedDialFragmentInteractionListener {
    private final String TAG = "MainActivity hc." + hashCode();
    private SearchEditViewController searchEditViewController;
    private int currentMenu;
    private Menu curMenu;

    private LoginFragment loginBlankFragment;

    /**
     * Any failure here, including an unreadable stream, a non-image URI or a ZXing decode that
     * finds no code, lands in the catch and is only logged, so the user sees no message. The alert
     * is shown only when a code decodes but lacks the expected fields.
     */
    private void readQRCodeImage(Uri uri) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (null == bitmap) {
                throw new Exception("uri is not a bitmap," + uri);
            }
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // The pixel buffer is width × height ints. A 4000×3000 photo needs 12,000,000 ints,
            // about 48 MB, on top of the bitmap itself.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap can be recycled here because its pixels were already copied into the
            // array that the luminance source reads.
            bitmap.recycle();
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            Result result = reader.decode(bBitmap);
            String res = result.toString();
            // The payload is accepted only when its text contains all three keys. It is matched by
            // substring and not parsed, so the login fragment must handle the full text itself.
            if (res.contains("domain") && res.contains("username") && res.contains("password")) {
                loginBlankFragment.setRegistrationData(result.toString());
            } else {
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")), "Error", false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestFirstPermissions() {
        ClientSingleton.toLog(TAG, "loginBlankFragment requestFirstPermissions");
        if (!isFirstCallPermission) isFirstCallPermission = true;
        // The delays stagger the work: analytics starts after 1 s and the first video call
        // permission prompt after 2 s. The prompt is posted to the GUI thread because it shows a
        // dialog.
        TimerExecutor.getInstance().setMyAction(() -> showFirstVideoCallPermission(null))
                .startWithDelayInGUIThread(2000);
        TimerExecutor.getInstance().setMyAction(() -> MobileApplication.startGoogleAnalytics(this)).startWithDelay(1000);
    }

    private void setChangeOrientation(int updateConfig) {
        setRequestedOrientation(updateConfig);
    }

    private boolean isFirstCallPermission;

    private void initLoginFrame() throws IllegalStateException {
        ClientSingleton.toLog(TAG, "initLoginFrame loginBlankFragment=" + loginBlankFragment);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, R.color.call_layout_status_bar, true);
        setProgressBarVisibility(View.GONE);
        setConnectionLost();
        setMainProgressBarVisible(View.GONE);

        // With no stored value, the flag defaults to true, so a first launch always opens the
        // phone login scene.
        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        Log.e(TAG, "initLoginFrame FLAG_ACTIVITY_REORDER_TO_FRONT newInstall = " + newInstall);
        if (newInstall) {
            Intent intent = new Intent(this, LoginPhoneSceneActivity.class);
            // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a
            // second one. The result comes back with request code 10001.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("newInstall", newInstall);
            startActivityForResult(intent, 10001);
        }
    }

    private boolean isSearchLayoutVisibility;

    private void setViewPagerVisibility() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            // The bottom bar is shown only once the main progress bar is gone from the view
            // hierarchy. Each view is changed only when its visibility differs, which avoids
            // redundant updates.
            if (findViewById(R.id.mainProgressBar) == null
                    && findViewById(R.id.bottomLayout).getVisibility() != View.VISIBLE)
                setBottomLayoutVisibility(View.VISIBLE);
            if (findViewById(R.id.llAppBar).getVisibility() != View.VISIBLE)
                findViewById(R.id.llAppBar).setVisibility(View.VISIBLE);
            if (findViewById(R.id.ll_view_pager).getVisibility() != View.VISIBLE)
                findViewById(R.id.ll_view_pager).setVisibility(View.VISIBLE);
        });
    }

    /* UI Actions and callbacks */
    @Override
    public void onAvatarPressed(SessionInfo item) {
        // A session with status 0 opens the profile of its first party, so that first party must
        // be a ContactInfo. Any other status opens the chat.
        if (item.getStatus() == 0) {
            if (isSearchLayoutVisibility) makeAction(View.GONE, View.GONE);
            MobileApplication.callViewProfile(this, (ContactInfo) item.getParties().get(0));
        } else {
            onListFragmentInteraction(item);
        }
    }

    //переход к чату
    @Override
    public void onListFragmentInteraction(SessionInfo item) {
        MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item) getText = " + searchEditViewController.getText());

        Intent intent = new Intent(this, RingotelChatActivity.class);
        intent.putExtra("sessionId", item.getSessionId());
        startActivityForResult(intent, 10005);
    }

    //переход к чату и к сообщению
    @Override
    public void onListFragmentInteraction(SessionInfo item, MessageInfo itemMessage) {
        MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item)");
        if (isSearchLayoutVisibility) makeAction(View.GONE, View.GONE);

        Intent intent = new Intent(this, RingotelChatActivity.class);
        intent.putExtra("sessionId", item.getSessionId());
        // From API 33 the whole MessageInfo is sent as an extra; older versions send only its id.
        // RingotelChatActivity must accept either the "messageInfo" or the "messageId" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.putExtra("messageInfo", itemMessage);
        else intent.putExtra("messageId", itemMessage.getId());
        startActivityForResult(intent, 10005);
    }

    public void onListLongPressed(SessionInfo sessionInfo, int i) {
        // Sessions with status -1 cannot be deleted, so no dialog is offered for them. The
        // parameter i is the string resource for the dialog message.
        if (sessionInfo.getStatus() == -1) return;

        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(i))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog, id) -> {
                    try {
                        // If deletion fails, the exception is only logged and the dialog gives no
                        // feedback.
                        ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).create().show();
    }

    /*Contact List callback*/
    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean self) {
        MobileApplication.toLog(this.toString(), "isSearchLayoutVisibility=" + isSearchLayoutVisibility + " vis=" + findViewById(R.id.search_line).getVisibility() + " onContactItemInteraction=" + contactInfo.toString() + " state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo) + "\ncontactInfo.isCustom()=" + contactInfo.isCustom() + " contactInfo.isUser()=" + contactInfo.isUser() + "\nid=" + contactInfo.getId() + " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));

        // Status is checked before slot handling: 2 opens the profile and 1 opens a chat with the
        // user. A slot reacts only in state 8, where it offers to retrieve the parked call, and
        // does nothing in any other state.
        if (MobileApplication.getContactStatus(contactInfo) == 2) {
            MobileApplication.callViewProfile(this, contactInfo);
        } else if (MobileApplication.getContactStatus(contactInfo) == 1) {
            openChatByUserId(contactInfo.getUserID());
        } else if (contactInfo.isSlot()) {
            if (contactInfo.getState() == 8) {
                onRetrieveParkingDialog(contactInfo);
            }
        } else {
            MobileApplication.callViewProfile(this, contactInfo);
        }
    }

    @Override
    public void contactBookImportAction(ContactInfoObject itemObj) {
        // The phone book entry asks for contacts permission before import. Any other non-null tag
        // is treated as a service id and imported without that check. A null tag does nothing.
        if ("contact_phones".equals(itemObj.getTag())) {
            showContactPermissionMessage(1, () -> {
                Intent intent = new Intent(this, ContactBookImportActivity.class);
                intent.putExtra("withDownLoad", true);
                startActivityForResult(intent, 10004);
            });
        } else if (itemObj.getTag() != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Call serviceid=" + itemObj.getTag());
            Intent intent = new Intent(ClientSingleton.getApplicationContext(), ContactBookImportActivity.class);
            intent.putExtra("withDownLoad", true);
            intent.putExtra("serviceId", itemObj.getTag());
            intent.putExtra("title", itemObj.toString());
            startActivityForResult(intent, 10004);
        }
    }

    @Override
    public void callContactsGroupAction(ContactInfoObject itemObj) {
        // The group is handed over through the singleton rather than intent extras, so it must be
        // set before the activity starts.
        ClientSingleton.getClassSingleton().setObjectParsel(itemObj);
        Intent intent = new Intent(ClientSingleton.getApplicationContext(), ViewContactsActivity.class);
        startActivityForResult(intent, 10004);
    }

    private void onRetrieveParkingDialog(ContactInfo contactInfo) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("retrive_parking_call")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MobileApplication.makeAudioCall(contactInfo);
                    }
                }).create().show();
    }

    @Override
    public void onListLongClickFragmentInteraction(final ContactInfo contactInfo) {
        // Admin and system contacts never get the remove dialog.
        if (!(contactInfo.isAdmin() || contactInfo.isSystem())) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                    .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setProgressBarVisibility(View.VISIBLE);
                            // A single-shot Timer runs the delete 200 ms later, off the UI thread.
                            // It cancels itself so its thread does not linger.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    timer.purge();
                                    // The FAB is hidden, on the UI thread, only when the delete
                                    // reports success.
                                    if (deleteContactInfo(contactInfo)) {
                                        TimerExecutor.getInstance().runOnUiThread(() -> setMainFabVisibility(View.GONE));
                                    }
                                }
                            }, 200L);
                        }
                    }).create().show();
        }
    }

    @Override
    public void onInviteContact() {
        MobileApplication.getInstance().shareString(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("add_invite")));
    }

    @Override
    public void onMakeCallInteraction(String phone) {
        showOutgoingCallPermission(() -> {
            MobileApplication.makeAudioCall(MainActivity.this, phone, false, null);
        });
    }

    /*
     * Speed dial Fragment callback
     */
    @Override
    public void onMakeSpeedDialCall(ContactInfo contactInfo) {
        String phone = contactInfo.getSpeedDialNumber();
        boolean isEmergency = contactInfo.isEmergencyNumber();
        // Emergency numbers are dialed at once, without the outgoing call permission flow or the
        // null check that apply to normal speed dials.
        if (isEmergency)
            MobileApplication.makeEmergencyCall(phone);
        else {
            if (phone == null) return;
            showOutgoingCallPermission(() -> {
                MobileApplication.makeAudioCall(phone);
                // The tab refreshes 1 s after the call starts, so the speed dial can show its new
                // state.
                TimerExecutor.getInstance().setMyAction(() -> getSpeedDialTab().ifPresent(SpeedDialFragment::stateChanged))
                        .startWithDelayInGUIThread(1000);
            });
        }
    }

    @Override
    public void onLongPressSpeedDial(ContactInfo contactInfo) {
        //show entry menu and allow delete for custom speed dials
        List trunkInfos = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(null);
        // A trunk choice is offered only when more than one trunk exists. With zero or one trunk,
        // or a null list, a long press only offers deletion, and only for custom speed dials.
        if (trunkInfos != null && trunkInfos.size() > 1) {
            List trunks = (List) trunkInfos.stream().map(trunkInfo -> new MenuItemValue(trunkInfo)).collect(Collectors.toList());
            if (!contactInfo.isCustomSpeedDial()) {
                AudioCaller.showTrunkMenuForCall(MainActivity.this, trunks, contactInfo.getSpeedDialNumber(), true, contactInfo.toString(), false);
            } else {
                String delete = getString(ClientSingleton.getClassSingleton().getStringResourceId("message_delete"));
                String dialAs = getString(ClientSingleton.getClassSingleton().getStringResourceId("action_dial_as"));
                List<MenuItemValue> items = new ArrayList<>();
                items.add(new MenuItemValue(dialAs));
                items.add(new MenuItemValue(delete));
                adSpeedDial = MyMenu.getInstance(this).setMenuTitleLabel(new MenuItemValue(contactInfo.toString()))
                        .setItemTitles(items).setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER).withBottom(false)
                        .setOnItemClickListener(v -> {
                            // The selection is matched by its label text, so the "Dial as" and
                            // "Delete" strings must stay distinct. The handler runs on a pool
                            // thread, so the delete dialog is posted back to the UI thread.
                            MenuItemValue selected = (MenuItemValue) v.getTag();
                            ThreadPoolManager.getInstance().execute(() -> {
                                if (selected.getValue().equals(dialAs))
                                    AudioCaller.showTrunkMenuForCall(MainActivity.this, trunks, contactInfo.getSpeedDialNumber(), true, contactInfo.toString(), false);
                                else TimerExecutor.getInstance().runOnUiThread(() -> deleteSpeedDial(contactInfo));
                            });
                            // adSpeedDial is read when the item is clicked, so by then the field
                            // already holds the menu built below.
                            adSpeedDial.dismiss();
                        }).build(true);
                try {
                    adSpeedDial.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (contactInfo.isCustomSpeedDial()) {
                deleteSpeedDial(contactInfo);
            }
        }
    }

    private void deleteSpeedDial(ContactInfo contactInfo) {
        new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog1, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog11, id) -> {
                    Log.e(TAG, contactInfo.hashCode() + " contactInfo delete speeddial=" + contactInfo);
                    // The server delete runs on the event pool. The fragment refresh is posted
                    // back to the UI thread.
                    EventThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().deleteSpeedDialContact(contactInfo);
                            getSpeedDialTab().ifPresent(speedDialFragment ->
                                    TimerExecutor.getInstance().runOnUiThread(speedDialFragment::updateFragment));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }).create().show();
    }

    /*
     * onCreateOptionsMenu() - Добавляет иконки action bar если они есть
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // currentMenu must hold a valid menu resource before the menu is invalidated. curMenu is
        // kept so removeFilterLayout can reach the items later.
        getMenuInflater().inflate(currentMenu, menu);
        curMenu = menu;

        if (currentMenu == R.menu.menu_main || currentMenu == R.menu.menu_main_calls) {
            MenuItem item = menu.findItem(R.id.action_search);
            Bitmap bitmap = MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search")
                            : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"), false);
            item.setIcon(new BitmapDrawable(getResources(), bitmap));
            // Returning false lets normal menu item handling continue after the action.
            item.setOnMenuItemClickListener(menuItem -> {
                makeAction(View.GONE, View.VISIBLE);
                return false;
            });

            if (currentMenu == R.menu.menu_main) {
                // On tab 1, the filter icon uses the opposite theme variant, so it contrasts with
                // the toolbar.
                if (getCurrentTab() == 1) {
                    Bitmap bitmapFilter = MobileApplication.getInstance().getImageCache()
                            .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("dark_filters")
                                    : ClientSingleton.getClassSingleton().getRawResourceId("light_filters"), false);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapFilter);
                    MenuItem filterItem = curMenu.findItem(R.id.action_filter);
                    filterItem.setIcon(drawable);
                    filterItem.setOnMenuItemClickListener(menuItem -> {
                        makeAction(9);
                        return false;
                    });
                } else if (getCurrentTab() == 4) {
                    //показываем добавление контакта на numpad
                    Bitmap bitmapNew = MobileApplication.getInstance().getImageCache()
                            .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact_night")
                                    : ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact"), false);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapNew);
                    MenuItem filterItem = curMenu.findItem(R.id.action_filter);
                    filterItem.setIcon(drawable);
                    filterItem.setOnMenuItemClickListener(menuItem -> {
                        makeAction(11);
                        return false;
                    });
                    MenuItem searchItem = curMenu.findItem(R.id.action_search);
                    if (searchItem != null && searchItem.isVisible()) searchItem.setVisible(false);
                } else {
                    removeFilterLayout();
                }
            } else removeFilterLayout();
            if (currentMenu == R.menu.menu_main_calls) {
                // The remove calls action is always hidden when this menu is created.
                curMenu.findItem(R.id.action_remove_calls).setVisible(false);
            }
        } else if (currentMenu == R.menu.menu_main_calls_ext) {
            MenuItem item = menu.findItem(R.id.action_email);
            Bitmap bitmap = MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"), false);
            item.setIcon(new BitmapDrawable(getResources(), bitmap));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(MainActivity.this, EmailReplyActivity.class);
                    startActivity(intent);
                    return false;
                }
            });
            MenuItem searchItem = menu.findItem(R.id.action_search);
            Bitmap bitmapSearch = MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search")
                            : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"), false);
            searchItem.setIcon(new BitmapDrawable(getResources(), bitmapSearch));
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    makeAction(View.GONE, View.VISIBLE);
                    return false;
                }
            });

            removeFilterLayout();
        } else removeFilterLayout();
        // Returning true makes the inflated menu show.
        return true;
    }

    private MyMenu adSpeedDial;

    private void removeFilterLayout() {
        // This relies on curMenu being set, so it must run only after onCreateOptionsMenu. The
        // null checks cover menus that lack these items. llFilter, however, must exist in the
        // layout.
        MenuItem filterItem = curMenu.findItem(R.id.action_filter);
        if (filterItem != null) filterItem.setVisible(false);
        MenuItem searchItem = curMenu.findItem(R.id.action_search);
        if (searchItem != null && !searchItem.isVisible()) searchItem.setVisible(true);
        if (findViewById(R.id.llFilter).getVisibility() != View.GONE)
            findViewById(R.id.llFilter).setVisibility(View.GONE);
    }
}
