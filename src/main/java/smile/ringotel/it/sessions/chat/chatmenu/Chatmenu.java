/*
 * Controls the chat attachment menu, a slide-in panel of the chat activity with photo, gallery,
 * file and location actions. The constructor finds the panel and hides it. It routes clicks on all
 * of the panel's descendants to this listener and loads theme-dependent icons. onClick dispatches
 * on the clicked view id to an action, then always closes the panel. chatmenuUpDown toggles the
 * panel with slide animations, and isChatmenuShown records the state that chatmenuDown and the
 * toggle rely on.
 */
package smile.ringotel.it.sessions.chat.chatmenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class Chatmenu implements View.OnClickListener {
    private final int screenHeight = 0;
    private final RingotelChatActivity context;
    private final ViewGroup llChatMenuLayout;
    /**
     * Set to true when the slide-in starts and to false as soon as hiding begins, not when the
     * slide-out ends.
     */
    private boolean isChatmenuShown;
    private final Handler mHandler = new Handler();

    public Chatmenu(RingotelChatActivity context) {
        this.context = context;
        this.llChatMenuLayout = context.findViewById(R.id.llChatMenuLayout);
        // Starts hidden so the first chatmenuUp call takes the show branch.
        this.llChatMenuLayout.setVisibility(View.GONE);
        isChatmenuShown = false;

        // Every descendant gets this listener, so taps on views without a matching case fall to
        // the default branch and only close the panel.
        setOnClickListeners(llChatMenuLayout);

        //back
        MyImageView ibBackAttachment = llChatMenuLayout.findViewById(R.id.ibBackAttachment);
        ibBackAttachment.setOnClickListener(this);
        // Icons are loaded from raw resources by name; the other entries below pick a night
        // variant when IS_DARK_THEME is set.
        MobileApplication.setSvgToView(ibBackAttachment, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

        //take photo
        MyImageView ibPhotoAttachment = llChatMenuLayout.findViewById(R.id.ibPhotoAttachment);
        llChatMenuLayout.findViewById(R.id.tvPhotoAttachment).setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.llPhotoAttachment).setOnClickListener(this);
        ibPhotoAttachment.setOnClickListener(this);
        MobileApplication.setSvgToView(ibPhotoAttachment, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "chat_menu_photo" : "chat_menu_photo_night"));

        //choose photo
        MyImageView ibGalleryAttachment = llChatMenuLayout.findViewById(R.id.ibGalleryAttachment);
        ibGalleryAttachment.setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.tvGalleryAttachment).setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.llGalleryAttachment).setOnClickListener(this);
        MobileApplication.setSvgToView(ibGalleryAttachment, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "chat_menu_gallery" : "chat_menu_gallery_night"));

        //choose file
        MyImageView ibFileAttachment = llChatMenuLayout.findViewById(R.id.ibFileAttachment);
        ibFileAttachment.setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.tvFileAttachment).setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.llFileAttachment).setOnClickListener(this);
        MobileApplication.setSvgToView(ibFileAttachment, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "chat_menu_folder" : "chat_menu_folder_night"));

        //location
        MyImageView ibLocationAttachment = llChatMenuLayout.findViewById(R.id.ibLocationAttachment);
        ibLocationAttachment.setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.tvLocationAttachment).setOnClickListener(this);
        llChatMenuLayout.findViewById(R.id.llLocationAttachment).setOnClickListener(this);
        MobileApplication.setSvgToView(ibLocationAttachment, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "chat_menu_loc" : "chat_menu_loc_night"));

    }

    public boolean isChatmenuShown() {
        return isChatmenuShown;
    }

    @Override
    public void onClick(View v) {
        // Icon, label and row of each entry map to the same action; the back button has no case of
        // its own and closes the panel through the default branch.
        switch (v.getId()) {
            case R.id.tvPhotoAttachment:
            case R.id.ibPhotoAttachment:
            case R.id.llPhotoAttachment:
                showPhotoCapture();
                break;

            case R.id.tvGalleryAttachment:
            case R.id.ibGalleryAttachment:
            case R.id.llGalleryAttachment:
                showImageFileChooser();
                break;

            case R.id.tvFileAttachment:
            case R.id.ibFileAttachment:
            case R.id.llFileAttachment:
                showFileChooser();
                break;

            case R.id.tvLocationAttachment:
            case R.id.ibLocationAttachment:
            case R.id.llLocationAttachment:
                sendLocation();
                break;

            default:
                break;
        }

        //hide menu
        chatmenuDown();
    }

    public void sendLocation() {
        // The map opens only after the location permission callback fires. It receives the current
        // message type and session id, or the session itself while a new chat has no id yet.
        context.showLocationPermission(() -> {
            Intent intent = new Intent(context, GoogleMapActivity.class);
            intent.putExtra("messageType", context.getCurrentMessageType());
            intent.putExtra("sessionId", context.getSessionInfo().getSessionId());
            // A new chat has no session id yet, so the session object is handed over through the
            // singleton while the intent still carries a null sessionId.
            if (context.getSessionInfo().getSessionId() == null) {
                ClientSingleton.getClassSingleton().setObjectParsel(context.getSessionInfo());
            }

            context.startActivity(intent);
        });
    }

    private void showPhotoCapture() {
        // The camera opens only from the callback passed to the photo permission request.
        context.showPhotoPermission(context::openBackCamera, "null.ringotel.it.documents");
    }

    public void showFileChooser() {
        Log.d(getClass().getSimpleName(), "showFileChooser");
        // The file chooser opens only once the external storage permission callback runs.
        context.showExternalStoragePermission(context::showFileChooser);
    }

    public void showImageFileChooser() {
        // The gallery opens directly, with no permission step here.
        context.openGallery();
    }

    private void showSettingsAlert() {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("service_denide")))
                .setNegativeButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    /**
     * Both overloads just toggle the panel, and the int argument is ignored; calling either while
     * the panel is shown hides it.
     */
    public void chatmenuUp() {
        chatmenuUpDown();
    }

    public void chatmenuUp(int i) {
        chatmenuUpDown();
    }

    public void chatmenuDown() {
        // The guard keeps repeated calls from restarting the slide-out animation on a panel that
        // is already hidden.
        if (isChatmenuShown) {
            hideChatmenu();
        }
    }

    private void hideChatmenu() {
        // The flag is cleared before animating, while the view itself becomes GONE only when the
        // slide-out ends.
        isChatmenuShown = false;
        MobileApplication.toLog(toString(), "chatmenuUpDown hideChatmenu=" + isChatmenuShown);

        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isChatmenuShown = false;
                llChatMenuLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        llChatMenuLayout.startAnimation(animation);
    }

    public void chatmenuUpDown() {
        if (!isChatmenuShown) {
            MobileApplication.toLog(toString(), "chatmenuUpDown isChatmenuShown=" + isChatmenuShown);
            // The keyboard is dismissed first, and the panel is made visible before its slide-in
            // starts, because an animation on a GONE view is not drawn.
            context.setKeyBoardDown();
            llChatMenuLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            llChatMenuLayout.startAnimation(animation);
            isChatmenuShown = true;
        } else {
            hideChatmenu();
        }
    }

    /**
     * getAllChildren may return null, in which case no listeners are attached here and only the
     * ones set explicitly in the constructor remain.
     */
    private void setOnClickListeners(View v) {
        ArrayList<View> viewArrayList = MobileApplication.getInstance().getAllChildren(v);
        if (viewArrayList != null) {
            for (View view : viewArrayList) {
                view.setOnClickListener(this);
            }
        }
    }
}
