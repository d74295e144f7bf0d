/*
 * Lets the user edit a contact's profile, or their own, and save it back through the client
 * connector: name, avatar, tags, detail lines and an About text. onCreate hands the contact to
 * initComponents, which fills the form through setInfo. A one-shot layout listener waits for the
 * app bar size and then loads the avatar in SetCurrentAvatar. CollectTags fetches known tags and
 * then builds the tag popup. Camera, gallery and remove actions all set pictureImagePath and
 * avatarEdited. update() later sends that file, the rebuilt details, the tags and the name from a
 * Timer thread. Each read and write goes to user details and tags when the contact's user id
 * equals the connector's own id, and to custom details and tags otherwise.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.DetailValue;
import smile.android.api.util.contactdetails.TypeConstantsRT;
import smile.android.api.util.diffutils.MyPair;
import smile.android.api.util.diffutils.MyPairPlus;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileConstants;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileDetailAdapter;

/**
 * Activity that owns the form; the contact, the progress bar and the detail-line helpers it calls
 * come from ServicesContact.
 */
public class RingoContactProfileEditorActivity extends ServicesContact implements View.OnClickListener, PermissionRequestCallback {
	/**
	 * Application-wide image cache, used here for the back-arrow icon.
	 */
	private final ImageCache imageCache = MobileApplication.getInstance().getImageCache();
	/**
	 * Request code for the camera intent started in openFrontCamera and checked in
	 * onActivityResult.
	 */
	private final int PHOTO_SELECT_CODE = 41;
	/**
	 * Dialog id for the birthday picker in onCreateDialog; dialog ids and activity request codes
	 * are separate, so it can share the number 41 with PHOTO_SELECT_CODE.
	 */
	private final int DIALOG_DATE = 41;
	private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
	private AppBarLayout appBarLayout;
	private MyImageView imageViewAvatar;
	/**
	 * Bound to the main looper because the activity is built on the UI thread; background work
	 * posts avatar UI changes and the delayed permission request through it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set when the take-photo menu item is tapped and cleared in onActivityResult once the camera
	 * returns.
	 */
	private boolean takePhotoPressed = false;
	private boolean takeFilePressed = false;
	private TextView tvConnectionLost;
	private StateBroadcastReceiver stateBroadcastReceiver;
	/**
	 * Stays -1 until the app bar's first global layout; it and appHeight are the target size for
	 * every avatar decode.
	 */
	private int appWidth = -1;
	private int appHeight = -1;
	/**
	 * The avatar file that update() passes to setAvatar. It is filled by the stored avatar, the
	 * camera or the picker, and set to null by removeUserIcon.
	 */
	private File pictureImagePath = null;
	/**
	 * Becomes true once the user takes, picks or removes a picture, so a late SetCurrentAvatar
	 * result cannot overwrite that choice.
	 */
	private boolean avatarEdited = false;
	/**
	 * Kept current by the layout listener on llBackground; softKeyDwon only hides the keyboard
	 * when this is true.
	 */
	private boolean showKeyBoard;
	private LinearLayout llContacts;
	private EditText etTags;
	private AlertDialog tagsPopup;
	private AlertDialog menuAlertDialog;
	/**
	 * Loads the contact's stored avatar off the UI thread and falls back to the profile_ava SVG
	 * placeholder when there is none or loading fails.
	 */
	class SetCurrentAvatar extends  AsyncTask<Void, Void, Bitmap>{
		private File currentAvatar;
		@Override
		protected void onPreExecute() {}
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = null;
			// The server is only asked when the contact reports an avatar; any exception is
			// printed and leaves bmp null, so the placeholder is used.
			if(contactInfo.hasAvatar()) {
				try {
					currentAvatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
					bmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(currentAvatar, appWidth, appHeight);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			if(bmp==null){
				bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// This runs on the UI thread after the user may already have chosen a new image;
			// returning here keeps both the image view and pictureImagePath on the user's choice.
			if(avatarEdited) return;
			// Storing the fetched file means a save without avatar changes sends the existing
			// avatar again; it stays null when the contact has no avatar.
			pictureImagePath = currentAvatar;
			if(bmp!=null){
				imageViewAvatar.setImageBitmap(bmp);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putSerializable("StateList", getStateList(llContacts));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<MyPairPlus<String, String, Integer>> list;
		setContentView(R.layout.profile_edit_contactinfo_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The contact is handed over through the application object rather than the intent;
		// without one the screen closes at once.
		contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
		if(contactInfo!=null){
			// An empty list tells setInfo to build the lines from the contact's stored details,
			// not from saved state.
			if(savedInstanceState!=null && savedInstanceState.getSerializable("StateList")!=null) {
				list = (ArrayList<MyPairPlus<String, String, Integer>>) savedInstanceState.getSerializable("StateList");
			}else{
				list = new ArrayList<>();
			}
			Log.e(getClass().getSimpleName(), "start");
			initComponents(list);
			// Images returned by the media picker are decoded and stored by SetUriAvatar.
			setActionForPickMedia(uri -> new SetUriAvatar().execute(uri));
			Log.e(getClass().getSimpleName(), "done");
		}else{
			finish();
		}
	}
	/**
	 * One-shot listener: the avatar cannot be scaled until the app bar has a real size. It removes
	 * itself after the first pass so the avatar is not reloaded on every layout. The older removal
	 * method is only used on API 15 and below.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			appWidth = appBarLayout.getWidth();
			appHeight = appBarLayout.getHeight();
			new SetCurrentAvatar().execute();
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			else
				appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}};
	/**
	 * Wires all views, picks own-profile or contact mode, starts the tag fetch and fills the form,
	 * all on the UI thread during onCreate.
	 */
	private void initComponents(ArrayList<MyPairPlus<String, String, Integer>> savedDetails) {
		appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
		imageViewAvatar = (MyImageView)findViewById(R.id.ivProfileAvatar);
		appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

		setProgressBar((RelativeLayout) findViewById(R.id.progressBar));
		MobileApplication.toLog(getClass().getSimpleName(), " contactInfo.toString() " + contactInfo.toString()+" name="+contactInfo.getName()+" userid="+ClientSingleton.getClassSingleton().getUserID(contactInfo)+" state="+contactInfo.getState()+" status="+MobileApplication.getContactStatus(contactInfo)+"\ngetCustomDetails=="+contactInfo.getCustomDetails()+" getUserDetailList="+contactInfo.getUserDetails()+" contactInfo.hasAvatar()="+contactInfo.hasAvatar());
		ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
		// The user's own profile is detected by matching user ids; only the title changes here,
		// while the detail and tag routing makes the same check elsewhere.
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(connector.getUserId())){
			TextView title = (TextView)findViewById(R.id.tvTitle);
			title.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("my_profile")));
		}
		// With isUserProfile the avatar button is hidden and the display name cannot be edited;
		// otherwise the floating button opens the avatar menu.
		boolean isUserProfile = getIntent().getBooleanExtra("isUserProfile", false);
		Log.e(getClass().getSimpleName(), "isUserProfile "+isUserProfile);
		MyImageView imgBack = (MyImageView)findViewById(R.id.ivProfileHome);
		int id = !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night");
		Bitmap bitmapBack = imageCache.getSvgBitmap(id);
		imgBack.setImageBitmap(bitmapBack);
		imgBack.setOnClickListener(this);
		setPermissionRequestCallback(this);

		if(isUserProfile){
			findViewById(R.id.fab).setVisibility(View.GONE);
			findViewById(R.id.etDisplayName).setEnabled(false);
		}else{
			FloatingActionButton btnFloating = (FloatingActionButton)findViewById(R.id.fab);
			btnFloating.setOnClickListener(this);
			Bitmap btnPlusBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"), false);
			btnFloating.setImageBitmap(btnPlusBitmap);
			btnFloating.show();
		}
		Log.e(getClass().getSimpleName(), "show ");
		(findViewById(R.id.llBackground)).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				(findViewById(R.id.llBackground)).getWindowVisibleDisplayFrame(r);
				int screenHeight = (findViewById(R.id.llBackground)).getRootView().getHeight();
				// The soft keyboard is considered open when it hides more than 15% of the screen
				int keypadHeight = screenHeight - r.bottom;
				showKeyBoard = keypadHeight > screenHeight * 0.15;
			}
		});

		tvConnectionLost = (TextView)findViewById(R.id.tvConnectionLost);
		// User state 0 shows the connection-lost banner; StateBroadcastReceiver updates it
		// whenever the client state changes.
		tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
		Log.e(getClass().getSimpleName(), "v1 ");
		llContacts = findViewById(R.id.llContacts);
		etTags = findViewById(R.id.etTags);
		findViewById(R.id.llAddDetails).setOnClickListener(this);
		findViewById(R.id.tvSave).setOnClickListener(this);
		MobileApplication.getInstance().setCursorColor(etTags, getResources().getColor(R.color.cursorColor));
		Log.e(getClass().getSimpleName(), "v2 ");
		findViewById(R.id.ivProfileHome).setOnClickListener(this);
		id = !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night");
		Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(id, false);
		((MyImageView)findViewById(R.id.ivArrowDown)).setImageBitmap(bmp);
		Log.e(getClass().getSimpleName(), "v3 ");
		bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"), false);
		((MyImageView)findViewById(R.id.ivPlus)).setImageBitmap(bmp);

		// The tag fetch runs in the background while setInfo fills the form; the tag popup only
		// exists after CollectTags finishes.
		new CollectTags().execute();
		Log.e(getClass().getSimpleName(), "set ");
		setInfo(savedDetails);
		systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatAppBarColor");
		super.setStatusBarColor(true);
	}

	/**
	 * Fetches the server's tag list. If there are any, it appends them to tags and lets the arrow
	 * open the popup; if not, it hides the arrow. initPopup runs in both cases, so tagsPopup is
	 * set before any arrow click.
	 */
	class CollectTags extends AsyncTask<Void, Void, List<String>>{

		@Override
		protected List<String> doInBackground(Void... params) {
			return ClientSingleton.getClassSingleton().getClientConnector().getTags();
		}

		@Override
		protected void onPostExecute(List<String> listStr) {
			if(listStr!=null && !listStr.isEmpty()){
				tags.addAll(listStr);
				findViewById(R.id.ivArrowDown).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!tagsPopup.isShowing()){
							tagsPopup.show();
							WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
							layoutParams.copyFrom(tagsPopup.getWindow().getAttributes());
							// The popup window is forced to a square of ImageCache.maxImageSize on
							// both sides, matching the list size set in initPopup.
							layoutParams.width = ImageCache.maxImageSize;
							layoutParams.height = ImageCache.maxImageSize;
							tagsPopup.getWindow().setAttributes(layoutParams);
						}
					}
				});
			}else{
				tags = new ArrayList<>();
				findViewById(R.id.ivArrowDown).setVisibility(View.GONE);
			}
			initPopup();
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode){
			case PHOTO_SELECT_CODE:
				takePhotoPressed = false;
				if(resultCode==RESULT_OK){
					new SetPhotoAvatar().execute();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Decodes the photo that the camera wrote into pictureImagePath; errors, including
	 * out-of-memory, are caught and replaced by the placeholder.
	 */
	class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap>{
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = null;
			if(pictureImagePath!=null && pictureImagePath.exists()) {
				try {
					// The rotated file replaces pictureImagePath, so update() uploads the rotated
					// image, not the raw capture.
					pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
					bmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
				} catch (OutOfMemoryError|Exception e) {
					try {
						e.printStackTrace();
					}catch (Exception ex){
						ClientApplication.errorToLog(ex);
					}
				}
			}
			if(bmp==null){
				bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if(bmp!=null){
				imageViewAvatar.setImageBitmap(bmp);
			}
		}
	}


	@Override
	public void onDestroy() {
		// The receiver is registered in onResume and removed only here; the null check covers an
		// activity destroyed before its first resume.
		if(stateBroadcastReceiver!=null)unregisterReceiver(stateBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume(){
		// initReceiver registers only once, because later resumes find the field already set.
		initReceiver();
		super.onResume();
	}

	class StateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
	private void initReceiver(){
		if(stateBroadcastReceiver==null) {
			IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
			stateBroadcastReceiver = new StateBroadcastReceiver();
			// From API 33 the three-argument overload takes an explicit export flag; older
			// versions use the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				registerReceiver(stateBroadcastReceiver, intentFilter, RECEIVER_EXPORTED);
			} else{
				registerReceiver(stateBroadcastReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard before the default back handling closes the screen.
		softKeyDwon();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivProfileHome:
				// The back arrow reports RESULT_OK without saving; finish is posted 50 ms later
				// instead of being called directly.
				softKeyDwon();
				setResult(RESULT_OK);
				new Handler().postDelayed(() -> finish(), 50);
				break;
			case R.id.fab:
				makeAvatarDialog();
				break;
			case R.id.tvSave:
				update();
				break;
			case R.id.llAddDetails:
				// Adds a new empty detail line to llContacts and registers it in views, where
				// updateDetails will find it.
				makeDataDialog(views, llContacts);
				break;
			default:
				break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DATE) {

			String etB = ((TextView)findViewById(R.id.etBirthday)).getText().toString();

			StringTokenizer st = new StringTokenizer(etB, ".");
			int day = 0, month = 0, year = 0;
			if(st.hasMoreElements()){
				day = Integer.parseInt(st.nextToken());
			}
			if(st.hasMoreElements()){
				month = Integer.parseInt((String)st.nextElement())-1;
			}
			if(st.hasMoreElements()){
				year = Integer.parseInt((String)st.nextElement());
			}
			DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
				// Writes the picked date back as two-digit day and month: dayOfMonth 7 and
				// monthOfYear 2 become "07.03." followed by the year.
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					StringBuffer stringBuffer = new StringBuffer();
					String month = String.valueOf(monthOfYear+1);
					if(month.length()==1){
						month = "0"+month;
					}
					String day = String.valueOf(dayOfMonth);
					if(day.length()==1){
						day = "0"+day;
					}
					stringBuffer.append(day+".").append(month + ".").append(year);
					((TextView)findViewById(R.id.etBirthday)).setText(stringBuffer.toString());
				}};
			return new DatePickerDialog(this, myCallBack, year, month, day);
		}
		return super.onCreateDialog(id);
	}
	/**
	 * Shows the progress bar and then does the save once, 500 ms later, on a Timer thread. The
	 * order is: rebuild details, upload the avatar, then tags and name, then send the user or
	 * contact info. An avatar failure stops the rest and hides the progress bar.
	 */
	public void update(){
		setProgressBarVisibility(View.VISIBLE);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer is only needed for this one run, so it is cancelled at the start to
				// let its thread end.
				timer.cancel();
				timer.purge();
				updateDetails();
				ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
				try {
					// After removeUserIcon this sends null as the file.
					connector.setAvatar(contactInfo, pictureImagePath);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(() -> setProgressBarVisibility(View.GONE));
					return;
				}
				List<String> tagList = new ArrayList<>();
				if(!etTags.getText().toString().isEmpty()){
					// Example: "#work #home" splits into "", "work " and "home", and trimming and
					// dropping empty parts leaves work and home. Text without '#' becomes one tag.
					String[] tagsExt = etTags.getText().toString().split("#");
					for(int i=0; i<tagsExt.length; i++){
						String tag = tagsExt[i].trim();
						if(tag.length()>0){
							tagList.add(tag);
						}
					}
				}
				if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(connector.getUserId())){
					contactInfo.setUserTags(tagList);
				}else{
					contactInfo.setCustomTags(tagList);
				}
				String name = ((EditText)findViewById(R.id.etDisplayName)).getText().toString();
				contactInfo.setName(name);
				if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(connector.getUserId())){
					setUserInfo();
					setResult(RESULT_OK);
					// run() is on the Timer thread, so finish is posted to the main looper.
					new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 50);
				}else if(setContactInfo()){
					setResult(RESULT_OK);
					new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 50);
				}else{
					// If setContactInfo reports failure, the screen stays open with the user's
					// edits and the progress bar goes away.
					runOnUiThread(() -> setProgressBarVisibility(View.GONE));
				}
			}
		}, 500l);
	}
	/**
	 * Replaces the contact's details with the form contents. Every existing detail except the
	 * "phone-sc" label is removed. Then each line in views is read back, and a detail is added
	 * only when both key and value are non-empty.
	 */
	private void updateDetails(){
		// Iterates over a copy because removeDetail changes the list that getDetails returns.
		List<ContactInfo.Detail> detailsClone = new ArrayList<>(getDetails());
		for(ContactInfo.Detail detail : detailsClone) {
			Log.e(getClass().getSimpleName(), "detailValues detail=" + detail.getLabel() + " " + detail.getValue());
			if ("phone-sc".equals(detail.getLabel()))continue;
			removeDetail(detail);
		}
		Enumeration<View> enumeration = views.elements();
		while(enumeration.hasMoreElements()){
			View view = enumeration.nextElement();
			ArrayList<View> list = MobileApplication.getInstance().getAllChildren(view);
			String value = "";
			String key = "";
			for(int i=0; i<list.size(); i++){
				View child = list.get(i);
				// The EditText test must come first: EditText is a TextView subclass and would
				// otherwise be read as the key holder, whose tag gives the detail label.
				if(child instanceof EditText){
					EditText etValue = ((EditText)child);
					value = etValue.getText().toString();
				}else if(child instanceof TextView){
					key = (String)child.getTag();
				}
			}
			if(!value.isEmpty() && key!=null && key.length()!=0){
				addDetail(key, value);
			}
		}
		// About is kept as its own custom detail from the etAbout field, and is written only when
		// that field is not empty.
		String about = ((TextView)findViewById(R.id.etAbout)).getText().toString();
		if(!about.isEmpty()){
			contactInfo.setCustomDetail("About", about);
		}
	}
	private void softKeyDwon(){
		// Skipped when the layout listener has not seen the keyboard open.
		if(showKeyBoard) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
		}
	}

	/**
	 * Shows the avatar menu: take photo, choose image, and remove image only when the contact has
	 * an avatar. The dialog is as wide as ImageCache.maxImageSize and as tall as its content.
	 */
	private void makeAvatarDialog(){
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.menu_avatar, (ViewGroup) findViewById(R.id.llMenuAvatar));
		dialogView.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(v -> {
			takePhotoPressed = true;
			// The permission check runs 100 ms after the tap; openFrontCamera is called when it
			// passes.
			mHandler.postDelayed(()-> {
				showPhotoPermission(this::openFrontCamera, "null.ringotel.it.documents");
			}, 100);
			if(menuAlertDialog !=null || menuAlertDialog.isShowing()){menuAlertDialog.dismiss();}
		});
		dialogView.findViewById(R.id.tvMenuChooseImage).setOnClickListener(v -> {
			takeFilePressed = true;
			if(menuAlertDialog !=null || menuAlertDialog.isShowing()){menuAlertDialog.dismiss();}
			openGallery();
		});
		boolean hasAvatar = contactInfo!=null && contactInfo.hasAvatar();
		if(!hasAvatar){
			dialogView.findViewById(R.id.tvMenuRemoveImage).setVisibility(View.GONE);
		}else{
			dialogView.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(v -> {
				removeUserIcon();
				if(menuAlertDialog !=null || menuAlertDialog.isShowing()){menuAlertDialog.hide();}
			});
		}
		menuAlertDialog = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle).setView(dialogView).create();
		menuAlertDialog.show();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(menuAlertDialog.getWindow().getAttributes());
		layoutParams.width = ImageCache.maxImageSize;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		menuAlertDialog.getWindow().setAttributes(layoutParams);
	}
	/**
	 * Creates an empty JPEG file and asks a camera app to write the photo into it. API 29 and
	 * later use the app's own Pictures folder, and older versions use the external storage root.
	 * The cache directory is the fallback, and without any file nothing starts. avatarEdited is
	 * set first so a pending stored-avatar load is ignored.
	 */
	public void openFrontCamera() {
		// The name is IMG_ plus the current time; createTempFile adds random characters before the
		// .jpg suffix so names do not collide.
		@SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		avatarEdited = true;

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(pictureImagePath==null){
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(pictureImagePath==null){return;}
		Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath "+pictureImagePath);
		Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() "+pictureImagePath.exists());

		Uri photoURI;
		try {
			photoURI = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// These extras only ask camera apps for the front lens; apps that ignore them use
			// their own default.
			takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
			takePictureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
			// With EXTRA_OUTPUT the camera writes the full-size image to the file, and
			// SetPhotoAvatar reads it from pictureImagePath.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			startActivityForResult(takePictureIntent, PHOTO_SELECT_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The generic camera callback also opens the front camera.
	 */
	@Override
	public void openCamera() {
		openFrontCamera();
	}

	@Override
	public void openGallery() {
		showPicMediaChooser();
	}

	/**
	 * This and the remaining callback methods up to sendLocation have no work on this screen and
	 * do nothing.
	 */
	@Override
	public void getMobileCallLog() {

	}

	@Override
	public void openFileChooser() {

	}

	@Override
	public void openMessageRecorder() {

	}

	@Override
	public void makeCall(String number) {

	}

	@Override
	public void makeAudioCall(Object param) {

	}

	@Override
	public void makeVideoCall(Object param) {

	}

	@Override
	public void sendSms(String number) {

	}

	@Override
	public void sendLocation() {

	}
	/**
	 * Turns a picked image URI into a thumbnail and a local file for upload, then rotates the file
	 * and drops the contact's cached avatar.
	 */
	class SetUriAvatar extends  AsyncTask<Uri, Void, Bitmap>{
		@Override
		protected void onPreExecute() {avatarEdited = true;}
		@Override
		protected Bitmap doInBackground(Uri... str) {
			Bitmap bmp = null;
			Uri img = str[0];
			// URIs from these two providers are read through the content stream, which is decoded
			// into a thumbnail and copied to a local file.
			if(img.toString().startsWith("content://com.google.android.apps.photos.content")||img.toString().startsWith("content://com.google.android.apps.docs.storage")){
				bmp = ScalingUtilities.extractThumbnail(img, appWidth, appHeight);
				try {
					InputStream inputStream = getContentResolver().openInputStream(img);
					pictureImagePath = FileUtils.getFileFromInputStream(inputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				String file = null;
				if ("content".equalsIgnoreCase(img.getScheme())) {
					Cursor cursor = null;
					try {
						// Other content URIs are mapped to a file path through the DATA column; a
						// null cursor or an exception leaves file null for the FileUtils fallback
						// below.
						String[] projection = {MediaStore.Images.Media.DATA};
						cursor = getContentResolver().query(img, projection, null, null, null);
						if(cursor!=null) {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if (cursor.moveToFirst()) {
								file = cursor.getString(column_index);
							}
						}
					}catch (Exception e){}finally {
						// Closing is attempted even when the query failed; a null cursor's
						// exception is swallowed.
						try {
							cursor.close();
						}catch (Exception e){}
					}
				}else if ("file".equalsIgnoreCase(img.getScheme())) {
					file = img.getPath();
				}
				try{
					if(file==null) {
						file = FileUtils.getPath(RingoContactProfileEditorActivity.this, img);
					}
				}catch (Exception e){
					ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: "+file+"\nex: "+ClientApplication.errorToString(e));
				}
				if(file!=null) {
					try {
						bmp = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);
						// pictureImagePath changes only when the thumbnail decode succeeds, so a
						// failed pick keeps the previous file.
						pictureImagePath = new File(file);
					} catch (Exception e) {
						ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(e));
					}
				}
			}
			try {
				if(pictureImagePath!=null)
					pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(bmp==null){
				bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
			}
			try {
				// The cached copy of the old avatar is removed; a failure here is rethrown
				// unchecked instead of being logged.
				ClientSingleton.getClassSingleton().getImageCache().removeAvatar(contactInfo);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap bmp) {
			if(bmp!=null){
				imageViewAvatar.setImageBitmap(bmp);
			}
		}
	}
	/**
	 * Shows the placeholder and clears pictureImagePath so the next save sends no file.
	 * avatarEdited stops a stored-avatar load that is still running from bringing the old image
	 * back.
	 */
	private void removeUserIcon(){
		avatarEdited = true;
		new Thread(() -> {
			mHandler.post(() -> {
				Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
				imageViewAvatar.setImageBitmap(bmp);
				pictureImagePath = null;
			});
			pictureImagePath = null;
		}).start();
	}

	@Override
	public void setInfo(ArrayList<MyPairPlus<String, String, Integer>> detailValues) {
		runOnUiThread(() -> {
			((EditText)findViewById(R.id.etDisplayName)).setText(contactInfo.toString());
			ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
			if(!ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(connector.getUserId())){
				List<DetailValue> userDetailValues = TypeConstantsRT.getDetails(contactInfo.getUserDetails(), contactInfo);
				RecyclerView rvDetails = ((RecyclerView)findViewById(R.id.listUserDetail));
				if(userDetailValues.isEmpty()) {
					findViewById(R.id.llUserDetailList).setVisibility(View.GONE);
					rvDetails.setVisibility(View.GONE);
				}else{
					findViewById(R.id.llUserDetailList).setVisibility(View.VISIBLE);
					rvDetails.setVisibility(View.VISIBLE);
					ProfileDetailAdapter detailAdapter = new ProfileDetailAdapter(this, userDetailValues, contactInfo);
					rvDetails.setLayoutManager(new LinearLayoutManager(this));
					rvDetails.setAdapter(detailAdapter);
				}
			}
			List<ContactInfo.Detail> contactDetails = getDetails();
			String tagsStr = "";
			List<String> tags = ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(connector.getUserId()) ? contactInfo.getUserTags() : contactInfo.getCustomTags();
			if(tags!=null && !tags.isEmpty()){
				for(String tag : tags){
					// Example: tags work and home give "#work #home", the same form that update()
					// splits back into tags.
					tagsStr += "#"+tag+" ";
				}
				tagsStr = tagsStr.trim();
			}
			etTags.setText(tagsStr);
			if(detailValues.isEmpty()) {
				setContactsInfo(contactDetails);
			}else{
				setContactInfoSavedDetails(detailValues);
			}
			ContactInfo.Detail about = contactInfo.getCustomDetail("About");
			TextView tvAbout = ((TextView)findViewById(R.id.etAbout));
			if(about!=null && about.getValue()!=null && !about.getValue().toString().isEmpty()){
				tvAbout.setText(about.getValue().toString());
			}
		});
	}

	/**
	 * Rebuilds lines from saved state: the second and third parts name the line type, and the
	 * first part is put into the line's text field. Entries that are not valid are skipped.
	 */
	private void setContactInfoSavedDetails(ArrayList<MyPairPlus<String, String, Integer>> detailValues){
		detailValues.forEach(myPairPlus -> {
			MyPair<String, Integer> stringIntegerPair = new MyPair<>(myPairPlus.getSecond(), myPairPlus.getThird());
			Log.e(getClass().getSimpleName(), "setContactInfoSavedDetails myPairPlus = "+myPairPlus+" "+myPairPlus.isValid());
			if(myPairPlus.isValid()) {
				View view = addContactLine(views, llContacts, stringIntegerPair, false);
				ArrayList<View> list = MobileApplication.getInstance().getAllChildren(view);
				for (int i = 0, listSize = list.size(); i < listSize; i++) {
					View child = list.get(i);
					if (child instanceof EditText) {
						EditText etValue = ((EditText) child);
						etValue.setText(myPairPlus.getFirst());
					}
				}
			}
		});
	}
	/**
	 * Adds a line for each stored detail whose label matches a known type, ignoring case. About is
	 * shown in its own field, and a speed-dial contact's speed-dial number is left out. Labels
	 * without a matching type get no line, so updateDetails does not add them back on save.
	 */
	private void setContactsInfo(List<ContactInfo.Detail> contactDetails){
		List<MyPair<String, Integer>> contactContactTypes = ProfileConstants.CONTACT_CONTACT_TYPES();
		contactDetails.forEach(detail -> {
			contactContactTypes.stream().filter(stringIntegerPair -> (detail.getLabel().equalsIgnoreCase(stringIntegerPair.getFirst()) && !detail.getLabel().equalsIgnoreCase("About"))).findAny().ifPresent(stringIntegerPair2 -> {
				Log.e(getClass().getSimpleName(), "setContactsInfo stringIntegerPair2 = "+stringIntegerPair2);
				if(!contactInfo.isSpeedDial() || contactInfo.getSpeedDialNumber()==null || !detail.getValue().equals(contactInfo.getSpeedDialNumber())) {
					View view = addContactLine(views, llContacts, stringIntegerPair2, false);
					Log.e(getClass().getSimpleName(), "setContactsInfo view = "+view);
					ArrayList<View> list = MobileApplication.getInstance().getAllChildren(view);
					for (int i = 0, listSize = list.size(); i < listSize; i++) {
						View child = list.get(i);
						if (child instanceof EditText) {
							EditText etValue = ((EditText) child);
							etValue.setText(detail.getValue().toString());
						}
					}
				}
			});
		});
	}

	/**
	 * Builds the tag chooser dialog. Its list reads the live tags field through TagsAdapter and is
	 * the same square size that the arrow click gives the window.
	 */
	private void initPopup(){
		final LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = mLayoutInflater.inflate(R.layout.tags_list, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ImageCache.maxImageSize, ImageCache.maxImageSize));
		RecyclerView listTags = view.findViewById(R.id.detailList);
		MyLinearLayoutManager myLinearLayoutManager = new MyLinearLayoutManager(this);
		listTags.setLayoutManager(myLinearLayoutManager);
		listTags.getLayoutParams().width = ImageCache.maxImageSize;
		listTags.getLayoutParams().height = ImageCache.maxImageSize;
		listTags.setAdapter(new RingoContactProfileEditorActivity.TagsAdapter());
		tagsPopup = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle).setView(view).create();
	}

	private final boolean namePoolDown = false;
	/**
	 * Own profile writes user details; any other contact writes custom details.
	 */
	private void addDetail(String str, String value){
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
			contactInfo.addUserDetail(str, value);
		}else{
			contactInfo.addCustomDetail(str, value);
		}

	}
	/**
	 * Returns the live list that setContactsInfo shows and updateDetails clears, chosen by the
	 * same own-profile test.
	 */
	private List<ContactInfo.Detail> getDetails(){
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
			return contactInfo.getUserDetails();
		}else{
			return contactInfo.getCustomDetails();
		}

	}
	/**
	 * Removes from the same list that getDetails returns for this contact.
	 */
	private void removeDetail(ContactInfo.Detail detail){
		if(ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
			contactInfo.removeUserDetail(detail);
		}else{
			contactInfo.removeCustomDetail(detail);
		}
	}

	/**
	 * Detail line views that addContactLine and makeDataDialog put here; updateDetails reads them
	 * through a Hashtable enumeration, whose order is not insertion order.
	 */
	private final Hashtable<String, View> views = new Hashtable<>();
	private final int CONTACT_MODE = 0;
	private final int JOB_MODE = 1;

	/**
	 * Lists each known tag as "#tag"; tapping one appends it to etTags and closes the popup.
	 */
	class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagHolder> {

		public TagsAdapter() {
			super();
		}

		@Override
		public void onBindViewHolder(TagHolder holder, int i) {
			holder.bind(tags.get(i));
		}

		@Override
		public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.mentions_item, parent, false);

			return new TagHolder(itemView);
		}

		@Override
		public int getItemCount() {
			return tags.size();
		}

		class TagHolder extends RecyclerView.ViewHolder  {
			TextView title;

			public TagHolder(View itemView) {
				super(itemView);
				title = itemView.findViewById(R.id.tvMentionsItem);
			}

			public void bind(String tag){
				title.setText("#"+tag);
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String tagsText = etTags.getText().toString();
						// Text of at most one character counts as empty. For example, "" becomes
						// "#work ", and "#home" becomes "#home #work ".
						int lenghtStr = tagsText.length()<=1 ? 0 : tagsText.length();
						tagsText = (lenghtStr==0 ? "" : tagsText+" ")+title.getText().toString()+" ";
						etTags.setText(tagsText);
						// Keeps the cursor at the end so the user can keep typing after the
						// inserted tag.
						etTags.setSelection(etTags.getText().length());
						tagsPopup.dismiss();
					}
				});
			}
		}
	}
	/**
	 * Read by TagsAdapter; CollectTags adds to it, or replaces it with an empty list when
	 * there are none.
	 */
	private List<String> tags = new ArrayList<>();
}
