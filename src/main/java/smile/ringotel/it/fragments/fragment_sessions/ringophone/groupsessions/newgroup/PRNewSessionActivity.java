/*
 * Base screen for creating a group or public chat. It inflates the shared layout, seeds parties
 * with the first contact from the singleton's parcel, and wires the done action, back, avatar and
 * add-contact controls. It also holds the parties and admins lists that subclasses read in
 * createGroup. Editing members or admins starts PRAddContactActivity with CHAT_EDIT_PARTIES. The
 * result replaces one of the two lists and reloads the member adapter. The base createGroup does
 * nothing, so subclasses supply the actual creation. The isPublicChannel intent extra switches the
 * description row, a switch label and the title.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter;

public class PRNewSessionActivity extends BaseActivity implements View.OnClickListener, PermissionRequestCallback {

      /**
       * Request code for both add-contact launches. onActivityResult matches on it to apply the
       * returned list.
       */
      public static final int CHAT_EDIT_PARTIES = 45003 ;
      private RecyclerView recyclerView;
      private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;

      protected ProfileImageView ivProfileAvatar;
      private LinearLayout llFabs;
      protected boolean isFavorite;
      protected boolean isPublicChannel;
      private AppBarLayout appBarLayout;
      private MyImageView ivFavorite;
      private final int appWidth = ViewGroup.LayoutParams.MATCH_PARENT;
      private final int appHeight = ViewGroup.LayoutParams.MATCH_PARENT;

      /**
       * Holds ContactInfo objects, while admins holds user id strings produced by getUserID or the
       * connector.
       */
      protected List<ContactInfo> parties = new ArrayList<>();
      protected List<String> admins = new ArrayList<>();
      private final int ADD_CONTACT_ACTIVITY = 45001;
      /**
       * Its result sets the avatar from each returned clip item.
       */
      private final int FILE_SELECT_CODE = 45002;
      private final Handler mHandler = new Handler();
      private final boolean dismissPause = false;

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.rp_group_session_scrolling_activity);
            Intent intent = getIntent();
            // Read only when the extra is present. Otherwise the field keeps its default of false.
            if (intent.hasExtra("isPublicChannel"))
                  isPublicChannel = intent.getBooleanExtra("isPublicChannel", false);
            // Only the first contact in the parcel is used. A null or empty parcel leaves parties
            // empty.
            List<ContactInfo> list = ClientSingleton.getClassSingleton().getParsel();
            if (list != null && !list.isEmpty()) {
                  ContactInfo contactInfo = list.get(0);
                  parties.add(contactInfo);
            }
            ImageCache imageCache = MobileApplication.getInstance().getImageCache();
            findViewById(R.id.ivAction).setVisibility(View.GONE);
            findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
            findViewById(R.id.tvAction).setOnClickListener(this);
            // onDown returns true, so createGroup runs as soon as a finger touches the done text,
            // not on release. Subclasses must tolerate repeated calls.
            GestureDetector gestureDetector = new GestureDetector(getBaseContext(), new GestureDetector.SimpleOnGestureListener(){
                  @Override
                  public boolean onDown(MotionEvent e){
                        createGroup();
                        return true;
                  }

                  @Override
                  public boolean onDoubleTap(MotionEvent e) {
                        return true;
                  }

            });
            findViewById(R.id.tvAction).setOnTouchListener((view1, event) -> gestureDetector.onTouchEvent(event));
            ((TextView)findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId("done"));
            MyImageView home = findViewById(R.id.ivHome);
            home.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
            home.setOnClickListener(this);
            // Keeps the keyboard closed when the screen opens, even though the name field exists.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            findViewById(R.id.llFavorite).setVisibility(View.VISIBLE);
            findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
            // For non-public chats the first switch label is hidden. The public subclass hides it
            // separately after this runs.
            if (!isPublicChannel)
                  findViewById(R.id.llSwLabel1).setVisibility(View.GONE);

            recyclerView = findViewById(R.id.group_member_info);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
            recyclerView.setAdapter(sessionsRecyclerViewAdapter);

            setPermissionRequestCallback(this);
            ivProfileAvatar = findViewById(R.id.ivAvatar);
            // No session exists yet, so the avatar view is given null session info.
            ivProfileAvatar.setSessionInfo(null);
            ivProfileAvatar.setOnClickListener(this);

            ivFavorite = findViewById(R.id.ivFavorite);
            ivFavorite.setOnClickListener(this);
            // Despite the field name, this view shows the add-contact icon, and its click opens
            // the add-contact screen.
            ivFavorite.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_add_contact")));
            findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText(getString(isPublicChannel ? ClientSingleton.getClassSingleton().getStringResourceId("new_public_chat") : ClientSingleton.getClassSingleton().getStringResourceId("new_group_chat")));
            ClientSingleton.getClassSingleton().setCursorColor(((EditText) findViewById(R.id.etGroupName)), ContextCompat.getColor(this, R.color.white));
            // A picked media URI only updates the avatar view. Subclasses later read it back as a
            // file through getAvatarFile.
            setActionForPickMedia(uri -> ivProfileAvatar.setUri(uri));
      }

      public boolean isPublicChannel(){
            return isPublicChannel;
      }

      @Override
      public void makeCall(String number){

      }

      @Override
      public void onClick(View view){
            switch(view.getId()){
                  case R.id.tvAction:
                        createGroup();
                        break;
                  case R.id.ivHome:
                        // Back reports RESULT_CANCELED to the caller before closing.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                  case R.id.ivAvatar:
                        openGallery();
                        break;
                  case R.id.ivFavorite:
                        try{
                              // Only the current user's id is sent as the "parties" extra. The
                              // chosen contacts come back through CHAT_EDIT_PARTIES in
                              // onActivityResult.
                              List<String> l = new ArrayList<>();
                              l.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                              MyParsel<String> parsel = new MyParsel<>();
                              parsel.setList(l);
                              Intent intent = new Intent(PRNewSessionActivity.this, PRAddContactActivity.class);
                              intent.putExtra("parties", parsel);
                              startActivityForResult(intent, CHAT_EDIT_PARTIES);
                        }
                        catch (Exception e){
                              MobileApplication.errorToLog(e);
                        }
                        break;
            }

      }

      public List<ContactInfo> getItems(){
            return parties;
      }

      public List<String> getAdmins() {
            return admins;
      }

      /**
       * Hook called from the done tap and click. Here it has an empty body, so this class alone
       * creates nothing.
       */
      protected void createGroup(){

      }

      @Override
      public void makeVideoCall(Object param){

      }

      @Override
      public void makeAudioCall(Object param){

      }

      @Override
      public void sendSms(String contactID){

      }

      @Override
      public void getMobileCallLog(){

      }

      @Override
      public void openCamera(){

      }

      @Override
      public void openFileChooser(){

      }

      /**
       * The avatar tap path ends here and opens the media chooser.
       */
      @Override
      public void openGallery(){
            showPicMediaChooser();
      }

      @Override
      public void openMessageRecorder(){

      }

      @Override
      public void sendLocation(){

      }

      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data){
            switch(requestCode){
                  case CHAT_EDIT_PARTIES:
                        if (resultCode == RESULT_OK){
                              if(data == null) return;
                              if (resultCode == RESULT_OK) {
                                    // The "admins" extra decides which list the returned contacts
                                    // replace. For example, three contacts with admins=false make
                                    // parties exactly those three and leave admins untouched. With
                                    // admins=true, admins becomes their three user ids.
                                    boolean addAdministrators = data.getBooleanExtra("admins", false);
                                    Serializable serializable = data.getSerializableExtra("parties");
                                    // The "parties" extra must hold a MyParsel of ContactInfo. Any
                                    // other type makes this cast throw.
                                    List<ContactInfo> list = ((MyParsel<ContactInfo>) serializable).getList();
                                    MobileApplication.toLog(toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);
                                    // An empty result leaves both lists unchanged and shows the
                                    // empty-selection alert.
                                    if (list.size() > 0) {
                                          if (addAdministrators)
                                                admins.clear();
                                          else
                                                parties.clear();
                                          for (int n = 0; n < list.size(); n++) {
                                                ContactInfo contactInfo = list.get(n);
                                                if (addAdministrators)
                                                      admins.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                                else
                                                      parties.add(contactInfo);
                                          }
                                          // The members section starts hidden and is shown on the
                                          // first non-empty result.
                                          if (findViewById(R.id.group_members_info).getVisibility() == View.GONE) {
                                                findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

                                          }
                                          // Called after the list change, so the adapter reloads
                                          // from the updated lists.
                                          sessionsRecyclerViewAdapter.loadItems();
                                    }
                                    else{
                                          showAlert();
                                    }

                              }
                        }
                        break;
                  case FILE_SELECT_CODE:
                        if (resultCode == RESULT_OK) {
                              if(data == null) return;
                              // Only results carrying ClipData are read. Each item overwrites the
                              // avatar URI, so the last item wins, with a 50 ms sleep on the
                              // calling thread between items.
                              if (data.getClipData() != null) {
                                    ClipData clipData = data.getClipData();
                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                          ClipData.Item item = clipData.getItemAt(i);
                                          Uri uri = item.getUri();
                                          ivProfileAvatar.setUri(uri);
                                          try {
                                                Thread.sleep(50);
                                          } catch (InterruptedException e) {
                                                e.printStackTrace();
                                          }
                                    }
                              }

                        }
                        break;
            }
            // Reached on every path except the early returns for null data, which skip the super
            // call.
            super.onActivityResult(requestCode, resultCode, data);
      }

      /**
       * Warns that nothing was selected. The positive button has an empty handler, so it only
       * dismisses the dialog.
       */
      public void showAlert(){
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1"))).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning"))).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface arg0, int arg1){
                  }
            }).create();

            // The positive button exists only once the dialog is shown, so its margins and text
            // colour are set in the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                  @Override
                  public void onShow(DialogInterface dialogInterface) {

                        Button positive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        int left = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        layoutParams.setMargins(left, 0, left, 0);
                        positive.setLayoutParams(layoutParams);
                        positive.setTextColor(ContextCompat.getColor(PRNewSessionActivity.this, R.color.item_title));
                  }
            });
            dialog.show();
      }

      public RecyclerView getRecyclerView(){
            return recyclerView;
      }

      /**
       * Opens the contact picker in the given mode. It sends the current admin ids and the party
       * user ids as two parcels, and the result comes back through CHAT_EDIT_PARTIES.
       */
      public void onListFragmentInteraction(boolean addAdministrators){

            try{
                  Log.e(getClass().getSimpleName(), "addAdministrators mode="+addAdministrators);
                  Intent intent = new Intent(PRNewSessionActivity.this, PRAddContactActivity.class);
                  intent.putExtra("mode", addAdministrators);
                  MyParsel<String> adminIds = new MyParsel<>();
                  for(String userID:admins){
                        adminIds.addObject(userID);
                  }
                  intent.putExtra("admins", adminIds);
                  MyParsel<String> partyIds = new MyParsel<>();
                  for(ContactInfo contactInfo:parties){
                        // Parties are stored as contacts, so each one is converted to a user id to
                        // match the admin parcel's form.
                        partyIds.addObject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                  }
                  intent.putExtra("parties", partyIds);
                  Log.e(getClass().getSimpleName(), String.valueOf(adminIds.getList()));
                  startActivityForResult(intent, CHAT_EDIT_PARTIES);
            }
            catch(Exception e){
                  MobileApplication.errorToLog(e);
            }

      }

}
