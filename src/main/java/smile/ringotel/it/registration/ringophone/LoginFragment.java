/*
 * Runs the sign-in screen. The user fills in domain, login, password and proxy by hand, or from a
 * scanned QR code, and a background sign-in call then reports success or a coded failure. The
 * screen has four modes: login form, domain form, and two QR scanner modes. Each mode change is
 * posted as a message to a main-looper Handler, whose callback sets view visibility and records
 * currentLayout. onClick, canExit and isQRLayout read currentLayout to route button and back
 * presses. The camera is built only after the scanner layout's first global layout, a detected
 * barcode goes to the host activity, and setRegistrationData takes decoded text back to fill the
 * fields and submit. The host must implement OnFragmentInteractionListener, or onAttach throws.
 */
package smile.ringotel.it.registration.ringophone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.MainActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeGraphicTracker;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSource;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSourcePreview;

/**
 * The fragment is its own click, touch, global-layout and barcode listener, so each of those
 * callbacks below is reached from views or trackers that were given this instance.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, BarcodeGraphicTracker.BarcodeDetectorListener {

    public static final String BarcodeObject = "Barcode";
    /**
     * Request code passed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;

    public Activity activity;

    /**
     * Copied from the input fields each time pressedOK runs, and read later by the background
     * sign-in step.
     */
    private String userName = "";
    private String password = "";


    /**
     * Whether credentials are kept. It starts from the connector's savepass property (true when
     * the connector or property is absent), is flipped by the save checkbox, and is passed to
     * signInOnLogin.
     */
    private boolean isSaveParams = false;
    /**
     * Set on each submit and reset to false once a failed attempt has been shown to the user.
     */
    private boolean buttonPraeesd = false;



    private EditText inputLogin;
    private EditText inputPassword;
    private EditText inputDomain;
    private EditText inputProxy;

    private final boolean initiated = false;

    private OnFragmentInteractionListener mListener;


    private ImageView loginLandscapeBackgroundImage;

    public View mView;

    private MainActivity mActivity;

    Disposable disposable;

    /**
     * Domain text taken from the domain field at submit time.
     */
    private String domen;

    private final Handler handler = new Handler();
    private boolean isShowPassword = false;
    /**
     * The four screen modes stored in currentLayout. Its int default is 0, so a new fragment
     * counts as LOGIN_LAYOUT before the first layout message runs.
     */
    private final int LOGIN_LAYOUT = 0;
    private final int DOMAIN_LAYOUT = 1;
    private final int QR_CODE_D_LAYOUT = 2;
    private final int QR_CODE_L_LAYOUT = 3;
    private int currentLayout;

    private CameraSource mQRCameraSource;
    private CameraSourcePreview mQRPreview;
    private BarcodeDetector barcodeDetector;
    private MultiProcessor multiProcessor;
    /**
     * Latch that lets only the first detected barcode through after each camera start;
     * startCameraSource clears it.
     */
    private boolean isBarCodeReceived;
    /**
     * autoFocus selects continuous-picture focus in createCameraSource, and useFlash being false
     * leaves the flash mode null.
     */
    private final boolean autoFocus = true;
    private final boolean useFlash = false;
    private final boolean autoCapture = true;
    private MyMenu registrationQRMethod;

    /**
     * Action codes carried in Message.arg1 to LayoutHandlerCallback. They are a separate number
     * space from the *_LAYOUT values, even where the numbers match.
     */
    private final int ACTION_QR_READER = 0;
    private final int ACTION_LOGIN = 1;
    private final int ACTION_DOMAIN = 2;
    /**
     * Bound to the main looper, so layout switches always run on the UI thread. sendMessage only
     * queues the switch, so it takes effect after the current callback returns.
     */
    private final Handler mLayoutHandler = new Handler(Looper.getMainLooper(), new LayoutHandlerCallback());
    private boolean isDismissDialog;
    private boolean showKeyBoardLogin;
    private boolean showKeyBoardPassword;
    private boolean showKeyBoardDomain;
    /**
     * Set by the keypad-height check in the global layout listener below.
     */
    private boolean showKeyBoard;
    /**
     * Reused by the global layout check to receive the window's visible display frame; it must
     * exist before that listener first fires.
     */
    private Rect rect;
    private TextView tvWork;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_login_ringo, container, false);
        // When the reported orientation is not 1, the landscape background is inserted. This runs
        // after inflation because onChangeDisplayOrientation looks up children of mView.
        if (ClientSingleton.getClassSingleton().getDisplayOrientation() != 1) {
            onChangeDisplayOrientation();
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any setup failure is only printed, so the view still appears but may be left partly
        // wired.
        try {
            initOnCreated();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initOnCreated() {
        rect = new Rect();
        setLogoBitmap();

        final ImageCache cache = MobileApplication.getInstance().getImageCache();
        final MyImageView ivDQRReader = mView.findViewById(R.id.ivDQRReader);
        ivDQRReader.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("qr_code")));
        ivDQRReader.setOnClickListener(this);
        final MyImageView ivQRReader = mView.findViewById(R.id.ivQRReader);
        ivQRReader.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("qr_code")));
        ivQRReader.setOnClickListener(this);
        // A long press on the domain-screen QR icon skips the scanner menu and goes straight to
        // the image chooser, via the storage permission check.
        ivDQRReader.setOnLongClickListener(view -> {
            Log.e(getClass().getSimpleName(), "ivQRReader was pressed");
            showImageFileChooser();
            return true;
        });
        mView.findViewById(R.id.llBack).setOnClickListener(this);
        final MyImageView ibPreferences = mView.findViewById(R.id.ibPreferences);
        ibPreferences.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_menu_setting")));
        ibPreferences.setOnClickListener(this);
        final MyImageView ibBack = mView.findViewById(R.id.ibBack);
        // The theme flag selects the light or night variant of the back arrow.
        ibBack.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ?
                "nav_back" : "nav_back_night")));
        final MyImageView ivShowPassword = mView.findViewById(R.id.ivShowPassword);
        ivShowPassword.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("eye")));
        ivShowPassword.setOnClickListener(this);
        MyImageView ivSave = mView.findViewById(R.id.ivSave);
        MobileApplication.setSvgToView(ivSave, ClientSingleton.getClassSingleton().getRawResourceId("ic_check_on_v2"));
        ivSave.setOnClickListener(this);
        mView.findViewById(R.id.tvSave).setOnClickListener(this);
        inputLogin = mView.findViewById(R.id.etLogin);
        inputPassword = mView.findViewById(R.id.etPassword);
        final ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        // A missing connector or property means true; any other value is cast to boolean.
        this.isSaveParams = connector != null && connector.getProperty("savepass") != null ? (boolean) connector.getProperty("savepass") : true;
        MobileApplication.setSvgToView(mView.findViewById(R.id.ivSave), isSaveParams ?
                ClientSingleton.getClassSingleton().getRawResourceId("ic_check_on_v2") :
                ClientSingleton.getClassSingleton().getRawResourceId("ic_check_off"));
        // Stored login and password are filled in only when saving is on. The password is kept as
        // a char array and turned into a String on the UI thread.
        if (isSaveParams && connector != null) {

            final String user = connector.getProperty("login") != null ? (String) connector.getProperty("login") : null;
            if (user != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> inputLogin.setText(user));
            }
            final char[] password = connector.getProperty("password") != null ? (char[]) connector.getProperty("password") : null;
            if (password != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    final String passwd = String.valueOf(password);
                    inputPassword.setText(passwd);
                    mView.findViewById(R.id.ivShowPassword).setVisibility(passwd.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }
        }
        inputDomain = mView.findViewById(R.id.etDomain);
        // The stored server address, empty when unset, is cut down to a bare domain for the domain
        // field.
        String address = ClientSingleton.getClassSingleton().getStringProperty("server", "").replace("", "");
        // A resource id of 0 means no default server name exists, so no suffix is stripped.
        int serverId = ClientSingleton.getClassSingleton().getStringResourceId("default_server_name");
        if (serverId != 0)
            address = address.replace("." + ClientSingleton.getApplicationContext().getString(serverId), "");
        MobileApplication.toLog(this.toString(), "LoginDialogActivity address=" + address);
        // The port is dropped. Example: "office.srv.net:5061" with default server name "srv.net"
        // first becomes "office:5061", then "office".
        if (address.contains(":"))
            address = address.substring(0, address.indexOf(":"));
        if (!address.isEmpty()) {
            String fixed = address;
            TimerExecutor.getInstance().runOnUiThread(() -> inputDomain.setText(fixed));
        }
        inputProxy = mView.findViewById(R.id.etProxy);
        String proxy = ClientSingleton.getClassSingleton().getStringProperty("proxy", "");
        TimerExecutor.getInstance().runOnUiThread(() -> inputProxy.setText(proxy));
        // Any edit to the password makes the show-password eye icon visible.
        inputPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mView.findViewById(R.id.ivShowPassword).getVisibility() != View.VISIBLE)
                    mView.findViewById(R.id.ivShowPassword).setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // The keyboard's Go action validates and submits the same way the main button does. It
        // returns true even when validation fails, so the editor action counts as handled.
        inputPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (validateForm()) {
                    pressedOK();
                }
                return true;
            }
            return false;
        });
        inputLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                MobileApplication.toLog(this.toString(), "onFocusChange hasFocus=" + hasFocus);
                showKeyBoardLogin = hasFocus;
            }
        });
        final LinearLayout lLogin = mView.findViewById(R.id.lLogin);
        lLogin.setOnTouchListener(this);
        // Every layout pass schedules a check 200 ms later on the GUI thread. The keypad counts as
        // open when the hidden part of the root height exceeds 15%. Example: root 2000 px and
        // rect.bottom 1200 give 800 > 300, so the logo, button, save row and footer are hidden.
        lLogin.getViewTreeObserver().addOnGlobalLayoutListener(() -> TimerExecutor.getInstance().setMyAction(() -> {
            lLogin.getWindowVisibleDisplayFrame(rect);
            int screenHeight = lLogin.getRootView().getHeight();
            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            double keypadHeight = screenHeight - rect.bottom;
            try {
                if (keypadHeight > screenHeight * 0.15) {
                    mView.findViewById(R.id.logoAvatarLayout).setVisibility(View.GONE);
                    mView.findViewById(R.id.llButton).setVisibility(View.GONE);
                    mView.findViewById(R.id.llSave).setVisibility(View.GONE);
                    mView.findViewById(R.id.logoBottomLayout).setVisibility(View.GONE);
                    showKeyBoard = true;
                } else {
                    mView.findViewById(R.id.logoAvatarLayout).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llButton).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llSave).setVisibility(View.VISIBLE);
                    // The footer is restored only on non-mini displays, because setLogoBitmap
                    // hides it on mini displays.
                    if (!ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay()) {
                        mView.findViewById(R.id.logoBottomLayout).setVisibility(View.VISIBLE);
                    }
                    // On small display classes the logo is sized again once the keypad closes.
                    if (ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay() || ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay())
                        setLogoBitmap();
                    showKeyBoard = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).startWithDelayInGUIThread(200)
       );
        mView.findViewById(R.id.llButton).setOnClickListener(this);
        // INVISIBLE keeps the footer's space in the layout while hiding its content.
        if (MobileApplication.isHidePane()) {
            mView.findViewById(R.id.logoBottomLayout).setVisibility(View.INVISIBLE);
        }
        // Only logged here; the same newInstall flag selects the domain-screen button label in
        // LayoutHandlerCallback.
        final boolean registrationMode = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(this.toString(), "LoginDialogActivity registrationMode=" + registrationMode);
        // Queues the switch to the login form as the first screen.
        initLoginLayout();
    }

    /**
     * Picks logo size by display class. Mini uses avatar_sp_image_size and hides the footer and
     * preferences row, middle or small uses button_big_size, and the rest use the call logo at its
     * own size. The footer logo is set in every case.
     */
    private void setLogoBitmap() {
        final ImageCache cache = MobileApplication.getInstance().getImageCache();
        MyImageView mIvLogo = mView.findViewById(R.id.ivLogo);
        Bitmap logo;
        if (cache.isMiniCallDisplay()) {
            logo = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a"), R.dimen.avatar_sp_image_size);
            int sz = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.avatar_sp_image_size);
            mIvLogo.getLayoutParams().width = sz;
            mIvLogo.getLayoutParams().height = sz;
            mView.findViewById(R.id.logoAvatarLayout).getLayoutParams().height = sz;
            mView.findViewById(R.id.logoBottomLayout).setVisibility(View.GONE);
            mView.findViewById(R.id.lPreferences).setVisibility(View.GONE);
        } else if (cache.isMiddleOrSmallDisplay()) {
            logo = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a"), R.dimen.button_big_size);
            int sz = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.button_big_size);
            mIvLogo.getLayoutParams().width = sz;
            mIvLogo.getLayoutParams().height = sz;
            mView.findViewById(R.id.logoAvatarLayout).getLayoutParams().height = sz;
        } else {
            logo = cache.getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a"));
        }
        mIvLogo.setImageBitmap(logo);
        final ImageView ivBottomLogo = mView.findViewById(R.id.ivBottomLogo);
        ivBottomLogo.setImageBitmap(cache.getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_footer")));
        Log.e(getClass().getSimpleName(), "setLogoBitmap done ");
    }

    /**
     * Posts ACTION_LOGIN so the handler shows the login form and sets currentLayout to
     * LOGIN_LAYOUT.
     */
    private void initLoginLayout() {
        Message message = mLayoutHandler.obtainMessage();
        message.arg1 = ACTION_LOGIN;
        mLayoutHandler.sendMessage(message);
    }

    /**
     * Reads the fields, hides this view behind the main progress bar, and 200 ms later runs
     * sign-in on Rx's single scheduler. Results map to 1 for success and 0 when sign-in returns
     * false. Exceptions map to -4 (untrusted certificate), -1 (forbidden), -2 (registration limit)
     * or -3 (any other message), and stay 0 when the message is null. The code is handled on the
     * main thread.
     */
    private void pressedOK() {
        softKeyDown();
        if (!buttonPraeesd)
            buttonPraeesd = true;
        userName = ((EditText) mView.findViewById(R.id.etLogin)).getText().toString();
        password = this.inputPassword.getText().toString();
        domen = this.inputDomain.getText().toString();
        // An empty domain or user returns before the view is hidden, without an alert, so callers
        // run validateForm first.
        if ((domen != null && domen.isEmpty()) || (userName != null && userName.isEmpty()))
            return;
        MobileApplication.toLog(this.toString(), "LoginDialogActivity pressedOK");
        TimerExecutor.getInstance().runOnUiThread(() -> {
            mView.setVisibility(View.GONE);
            mActivity.setMainProgressBarVisible(View.VISIBLE);
        });
        // The disposable is assigned inside the delayed action, and the completion handler
        // disposes it.
        TimerExecutor.getInstance().setMyAction(() -> disposable = Observable.just(true).observeOn(Schedulers.single())
                .flatMap(s -> {
                    int result = 0;
                    // newInstall is cleared before the attempt and set back to true after a
                    // failure.
                    ClientSettings.setLocalParameter("newInstall", false);
                    try {
                        String proxyAddress = ((EditText) mView.findViewById(R.id.etProxy)).getText().toString();
                        // Domain and user are trimmed but the password is passed as typed. The
                        // proxy is stored as a property only after a successful sign-in.
                        if (MobileApplication.getInstance().signInOnLogin(domen.trim(), userName.trim(), password, proxyAddress, isSaveParams)) {
                            ClientSingleton.getClassSingleton().setProperty("proxy", proxyAddress);
                            result = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Substrings are checked in this order, so a message holding both
                        // "Untrusted certificate" and "Forbidden" counts as -4.
                        if (e.getMessage() != null) {
                            if (e.getMessage().contains("Untrusted certificate")) {
                                result = -4;
                            } else if (e.getMessage().contains("Forbidden")) {
                                result = -1;
                            } else if (e.getMessage().contains("Registration limit reached")) {
                                result = -2;
                            } else
                                result = -3;
                        }

                    }
                    return Observable.just(result);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    MobileApplication.toLog("LoginFragment", "registration " + String.valueOf(o));
                    softKeyDown();
                    // Any result of 0 or below restores the login form, shows the view again and
                    // hides the progress bar before the user is told why.
                    if (o <= 0) {
                        initLoginLayout();
                        mView.setVisibility(View.VISIBLE);
                        mActivity.setMainProgressBarVisible(View.GONE);
                        mView.findViewById(R.id.lLogin).setVisibility(View.VISIBLE);

                        if (o == -4) {
                            // The warning resource is split on newlines: the first line is the
                            // dialog title and the second the body, so it needs at least two
                            // lines. Confirming turns off certificate checks, both as a system
                            // property and as a stored setting, and then retries pressedOK.
                            String[] warnings = getString(ClientSingleton.getClassSingleton().getStringResourceId("untrusted_connection_message")).split("\n");
                            ClientSingleton.getClassSingleton().showDialog(mActivity, warnings[0], -1, warnings[1], () -> {
                                System.setProperty("noverifycert", "true");
                                ClientSettings.setLocalParameter("setnoverifycert", "true");
                                pressedOK();
                            });
                        } else {
                            String message;
                            if (o == -1)
                                message = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_forbidden_warning"));
                            else if (o == -2)
                                message = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_reg_limit_warning"));
                            else {
                                // The generic failure message wraps the typed domain in quotes
                                // between two resource strings.
                                message = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_connected_warning")) +
                                        " \"" + inputDomain.getText() + "\"" +
                                        getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_connected_warning1"));
                            }
                            ClientSingleton.showAlert(mActivity, message, "Error", false, true);
                        }
                        // Restores the newInstall flag on a TimerExecutor task after the failure
                        // has been reported.
                        TimerExecutor.getInstance().start(() -> ClientSettings.setLocalParameter("newInstall", true));
                        buttonPraeesd = false;
                    } else if (mListener != null) {
                        if (o == 1)
                            mListener.onLoginOk(false);
                        else
                            mListener.onExit();
                    }
                }, throwable -> ClientSingleton.errorToLog(throwable),
                        () -> disposable.dispose())).startWithDelay(200);
    }

    /**
     * Touching the login container drops the keypad. Returning false lets the touch continue to
     * other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.lLogin) {
            softKeyDown();
        }
        return false;
    }

    /**
     * Checks domain, then login, then password. The first failure shows an alert and stops the
     * rest.
     */
    private boolean validateForm() {
        if (!validateLogin()) {
            return false;
        }
        if (!validatePassword()) {
            return false;
        }
        return true;
    }

    private boolean validateLogin() {
        // The domain field lives on the domain screen, so an empty domain switches to that screen
        // instead of focusing the field.
        if (inputDomain.getText().toString().trim().isEmpty()) {
            showAlert(ClientSingleton.getClassSingleton().getStringResourceId("regDomainWarning"));
            initDomainLayout();
            return false;
        } else if (inputLogin.getText().toString().trim().isEmpty()) {
            showAlert(ClientSingleton.getClassSingleton().getStringResourceId("regLoginWarning"));
            requestFocus(inputLogin);
            return false;
        }

        return true;
    }

    /**
     * Whitespace-only passwords count as empty, although pressedOK sends the password untrimmed.
     */
    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            showAlert(ClientSingleton.getClassSingleton().getStringResourceId("regPasswordWarning"));
            requestFocus(inputPassword);
            return false;
        }
        return true;
    }


    /**
     * Posts ACTION_DOMAIN so the handler shows the domain form and sets currentLayout to
     * DOMAIN_LAYOUT.
     */
    private void initDomainLayout() {
        Message message = mLayoutHandler.obtainMessage();
        message.arg1 = ACTION_DOMAIN;
        mLayoutHandler.sendMessage(message);
    }

    /**
     * Returns false and shows a warning if the domain field is empty
     */
    private boolean validateDomain() {
        // Trimmed text must be non-empty. On failure the alert shows and the domain field gets
        // focus.
        String address = inputDomain.getText().toString().trim();
        if (address.isEmpty()) {
            showAlert(ClientSingleton.getClassSingleton().getStringResourceId("regDomainWarning"));
            requestFocus(inputDomain);
            return false;
        }
        if (!address.contains(".")) {
            address += "";
        }
        Log.e(this.toString(), "address address=" + address);
        return true;
    }


    /**
     * When the view takes focus, the window's soft input is forced visible. The keyboard is then
     * asked for implicitly whether or not focus was taken.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Delegates to the singleton to hide the keypad for this fragment's view.
     */
    private void softKeyDown() {
        ClientSingleton.getClassSingleton().moveKeyPadDown(mView);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatches on the clicked view's id. The main button and back buttons act differently
     * depending on currentLayout.
     */
    @Override
    public void onClick(View v) {
        MobileApplication.toLog("LoginDialogActivity", "onClick v=" + v.getId());
        switch (v.getId()) {
            case R.id.tvSave:
            case R.id.ivSave:
                // Flips the save flag and swaps the checkbox icon to match.
                this.isSaveParams = !isSaveParams;
                final MyImageView ivSave = mView.findViewById(R.id.ivSave);
                MobileApplication.setSvgToView(ivSave, isSaveParams ? ClientSingleton.getClassSingleton().getRawResourceId("ic_check_on_v2") :
                        ClientSingleton.getClassSingleton().getRawResourceId("ic_check_off"));
                ivSave.setOnClickListener(this);
                break;
            case R.id.ibPreferences:
                initDomainLayout();
                break;
            case R.id.ivDQRReader:
                switchToQRCodeLayout(QR_CODE_D_LAYOUT);
                break;
            case R.id.ivQRReader:
                switchToQRCodeLayout(QR_CODE_L_LAYOUT);
                break;
            case R.id.llShowPassword:
            case R.id.ivShowPassword:
                // A PasswordTransformationMethod masks the text and a null method shows it as
                // plain text. The eye icon is flipped to match the new state.
                if (isShowPassword) {
                    inputPassword.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    inputPassword.setTransformationMethod(null);
                }
                isShowPassword = !isShowPassword;
                final MyImageView ivShow = mView.findViewById(R.id.ivShowPassword);
                ImageCache cache = MobileApplication.getInstance().getImageCache();
                ivShow.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(isShowPassword ? "eye_closed" : "eye")));
                break;
            // On the domain screen the main button returns to login. In a QR mode it closes the
            // scanner, returns to the screen that opened it and releases the preview. On the login
            // screen it validates and submits.
            case R.id.llButton:
                if (currentLayout == DOMAIN_LAYOUT) {
                    softKeyDown();
                    initLoginLayout();
                } else if (currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT) {
                    mView.findViewById(R.id.llQRReader).setVisibility(View.GONE);
                    if (currentLayout == QR_CODE_D_LAYOUT)
                        initDomainLayout();
                    else
                        initLoginLayout();
                    releaseQR();
                } else if (validateForm()) {
                    pressedOK();
                }
                break;
            case R.id.ibBack:
            case R.id.llBack:
                // Back leaves a QR mode the same way, or returns from the domain screen to login;
                // on the login screen it does nothing.
                if (currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT) {
                    switchFromGRCodeLayout();
                } else if (currentLayout == DOMAIN_LAYOUT) {
                    softKeyDown();
                    initLoginLayout();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the scanner and goes back to the domain screen if the scanner was opened from there,
     * otherwise to login, then releases the preview.
     */
    private void switchFromGRCodeLayout() {
        mView.findViewById(R.id.llQRReader).setVisibility(View.GONE);
        if (currentLayout == QR_CODE_D_LAYOUT)
            initDomainLayout();
        else
            initLoginLayout();
        releaseQR();
    }

    /**
     * Used for back handling by the host. In a QR mode it leaves the scanner itself and returns
     * false; otherwise it returns true.
     */
    public boolean canExit() {
        if (currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT) {
            switchFromGRCodeLayout();
            return false;
        }
        return true;
    }

    /**
     * Builds a two-item menu: live scanner or scan from image. currentLayout is set to the QR mode
     * before the user picks, so button and back presses route as QR mode from here on.
     */
    private void switchToQRCodeLayout(int layout) {
        final List<MenuItemValue> items = new ArrayList<>();
        MenuItemValue scannerItem = new MenuItemValue(getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_scanner")));
        scannerItem.setId("qr_code_scanner");
        scannerItem.setCustomItemColor(ClientSingleton.getClassSingleton().getColorResourceId("login_menu_item"));
        items.add(scannerItem);
        MenuItemValue readerItem = new MenuItemValue(getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("scan_from_image")));
        readerItem.setId("scan_from_image");
        readerItem.setCustomItemColor(ClientSingleton.getClassSingleton().getColorResourceId("login_menu_item"));
        items.add(readerItem);
        currentLayout = layout;
        registrationQRMethod = MyMenu.getInstance(getContext())
                .setMenuTitleLabel(new MenuItemValue(getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_title"))))
                .setItemTitles(items)
                .setOnItemClickListener(view -> {
                    final MenuItemValue itemValue = (MenuItemValue) view.getTag();
                    // The scanner item opens the camera path, and the other item asks for media
                    // permission and then opens the activity's image chooser. Either way the menu
                    // is dismissed.
                    if ("qr_code_scanner".equals(itemValue.getId())) {
                        initQRReader();
                    } else {
                        if (mActivity != null)
                            mActivity.showReadImageMediaPermission(mActivity::showImageFileChooser);
                    }
                    registrationQRMethod.dismiss();
                })
                .build()
                .show();

    }

    public boolean isQRLayout() {
        return currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT;
    }

    /**
     * Does nothing unless an activity is attached and camera permission is already held. Otherwise
     * it drops the keypad and queues ACTION_QR_READER.
     */
    public void initQRReader() {
        if (mActivity != null && mActivity.checkCameraPermission()) {
            softKeyDown();
            Message message = mLayoutHandler.obtainMessage();
            message.arg1 = ACTION_QR_READER;
            mLayoutHandler.sendMessage(message);
        }
    }

    /**
     * Registered when the scanner is shown, and removed first so the camera is built only once
     * each time the scanner opens. Building it after layout means the root view's size, used for
     * the preview, is known.
     */
    @Override
    public void onGlobalLayout() {
        mView.findViewById(R.id.llQRReader).getViewTreeObserver().removeOnGlobalLayoutListener(this);      //for removing onGlobalLayout
        createCameraSource();                                                                              //createCameraSource will create camera
    }

    /**
     * Runs on the main looper and reads arg1 for the target screen. Unknown codes are ignored, and
     * every message counts as handled.
     */
    class LayoutHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                // Hides the login and domain content and shows back. The layout listener is added
                // before the scanner is made visible, so that visibility change triggers
                // onGlobalLayout. The button takes the chat_change_name_no string.
                case ACTION_QR_READER:
                    mView.findViewById(R.id.llBack).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.ibPreferences).setVisibility(View.GONE);
                    mView.findViewById(R.id.llDomainContent).setVisibility(View.GONE);
                    mView.findViewById(R.id.llLoginContent).setVisibility(View.GONE);
                    mQRPreview = mView.findViewById(R.id.rtCameraView);
                    mView.findViewById(R.id.llQRReader).getViewTreeObserver().addOnGlobalLayoutListener(LoginFragment.this);  //adding listener
                    mView.findViewById(R.id.llQRReader).setVisibility(View.VISIBLE);
                    ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no"));

                    break;
                // Restores the login form, hides the scanner and domain content if shown, and sets
                // the button to the start label.
                case ACTION_LOGIN:
                    mView.findViewById(R.id.ibPreferences).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llBack).setVisibility(View.GONE);
                    mView.findViewById(R.id.llLoginContent).setVisibility(View.VISIBLE);
                    if (mView.findViewById(R.id.llQRReader).getVisibility() != View.GONE)
                        mView.findViewById(R.id.llQRReader).setVisibility(View.GONE);
                    if (mView.findViewById(R.id.llDomainContent).getVisibility() != View.GONE)
                        mView.findViewById(R.id.llDomainContent).setVisibility(View.GONE);
                    ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("start_button_labe12"));
                    currentLayout = LOGIN_LAYOUT;

                    View preferences = mView.findViewById(R.id.ibPreferences);
                    if (preferences.getVisibility() != View.VISIBLE)
                        preferences.setVisibility(View.VISIBLE);
                    preferences.setOnClickListener(LoginFragment.this);
                    inputLogin = mView.findViewById(R.id.etLogin);
                    break;
                // The button label depends on newInstall: siptvnext while registering, otherwise
                // chat_change_name_yes.
                case ACTION_DOMAIN:
                    mView.findViewById(R.id.ibPreferences).setVisibility(View.GONE);
                    mView.findViewById(R.id.llBack).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llLoginContent).setVisibility(View.GONE);
                    mView.findViewById(R.id.llDomainContent).setVisibility(View.VISIBLE);
                    currentLayout = DOMAIN_LAYOUT;
                    boolean registrationMode = ClientSettings.getLocalBoolean("newInstall", true);
                    if (!registrationMode)
                        ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes"));
                    else
                        ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("siptvnext"));
                    // The field is null only if initOnCreated never got that far. Only then is the
                    // domain focus listener attached here.
                    if (inputDomain == null) {
                        inputDomain = mView.findViewById(R.id.etDomain);
                        inputDomain.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                MobileApplication.toLog(this.toString(), "onFocusChange hasFocus=" + hasFocus);
                                showKeyBoardDomain = hasFocus;

                            }
                        });
                    }

                    if (!registrationMode)
                        ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes"));
                    break;
                default:
            }
            return true;
        }
    }

    /**
     * Builds a barcode detector whose multi-processor makes trackers that call back into
     * onObjectDetected. If the detector is not operational and a low-storage broadcast is present,
     * a toast shows and the screen returns to login after 2 s. The camera is built anyway:
     * back-facing, root height then width as the requested preview size, 30 fps.
     */
    private void createCameraSource() {
        barcodeDetector = new BarcodeDetector.Builder(mActivity).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        multiProcessor = new MultiProcessor.Builder<>(barcodeFactory).build();
        barcodeDetector.setProcessor(multiProcessor);
        if (!barcodeDetector.isOperational()) {
            Log.w(getClass().getSimpleName(), "Detector dependencies are not yet available.");
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registering a null receiver only returns the current sticky low-storage intent,
                // which is non-null when storage is low. From Tiramisu on, an export flag is
                // required.
                hasLowStorage = mActivity.registerReceiver(null, lowstorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {
                hasLowStorage = mActivity.registerReceiver(null, lowstorageFilter) != null;
            }
            if (hasLowStorage) {
                Toast.makeText(mActivity, ClientSingleton.getClassSingleton().getStringResourceId("low_storage_error"), Toast.LENGTH_LONG).show();
                Log.w(getClass().getSimpleName(), getString(ClientSingleton.getClassSingleton().getStringResourceId("low_storage_error")));
                mView.postDelayed(() -> {
                    initLoginLayout();
                    releaseQR();
                }, 2000);
            }
        }
        CameraSource.Builder builder = new CameraSource.Builder(mActivity, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(mView.findViewById(R.id.llQRReader).getRootView().getHeight(), mView.findViewById(R.id.llQRReader).getRootView().getWidth())
                .setRequestedFps(30.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        mQRCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
        startCameraSource();
    }

    /**
     * Clears the barcode latch, then shows Play services' error dialog if the services are
     * unavailable, but still tries to start. If start fails, the source is released and nulled, so
     * nothing runs until createCameraSource builds a new one.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        isBarCodeReceived = false;
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(mActivity, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mQRCameraSource != null) {
            try {
                if (mQRPreview == null)
                    mQRPreview = mView.findViewById(R.id.rtCameraView);
                mQRPreview.start(mQRCameraSource);
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Unable to start camera source." + e);
                mQRCameraSource.release();
                mQRCameraSource = null;
            }
        }
    }

    /**
     * Only the first barcode after each start reaches the host, with a tone played first. Later
     * detections are dropped until startCameraSource clears the latch.
     */
    @Override
    public void onObjectDetected(Barcode barcode) {
        if (mListener != null && !isBarCodeReceived) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onObjectDetected isBarCodeReceived=" + isBarCodeReceived);
            isBarCodeReceived = true;
            ClientSingleton.getClassSingleton().singleTone();
            mListener.onQRCodeObject(barcode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the preview without releasing it; releaseQR and onDetach do the release.
        if (mQRPreview != null)
            mQRPreview.stop();
    }

    /**
     * Requires the words domain, username and password in the text before parsing, otherwise a QR
     * error alert shows. Bad JSON gives the same alert. Example:
     * {"domain":"d","username":"u","password":"p"} fills three fields, leaves the proxy unchanged,
     * and submits if validation passes.
     */
    public void setRegistrationData(String barCode) {
        try {
            if (!barCode.contains("domain") || !barCode.contains("username") || !barCode.contains("password")) {
                ClientSingleton.showAlert(mActivity, getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")), "Error", false, true);
                return;
            }
            JSONObject jsonObject = new JSONObject(barCode);
            TimerExecutor.getInstance().runOnUiThread(() -> {
                try {
                    String domain = jsonObject.getString("domain");
                    String userName = jsonObject.getString("username");
                    String password = jsonObject.getString("password");
                    String proxyServer = null;
                    if (jsonObject.has("proxy")) {
                        proxyServer = jsonObject.getString("proxy");
                    }

                    inputDomain.setText(domain);
                    inputLogin.setText(userName);
                    inputPassword.setText(password);
                    if (proxyServer != null) {
                        inputProxy.setText(proxyServer);
                    }
                    // Fields are filled on the UI thread before validation. If a check fails, its
                    // alert shows and the filled values stay for the user to correct.
                    validateDomain();
                    if (validateForm()) {
                        pressedOK();
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error json:" + barCode);
            ClientSingleton.errorToLog(e);
            ClientSingleton.showAlert(mActivity, getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")), "Error", false, true);

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to MainActivity before the listener check, so a context of another
        // type throws ClassCastException from this line.
        mActivity = (MainActivity) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Nulling the preview makes startCameraSource look up the view again next time.
     */
    public void releaseQR() {
        if (mQRPreview != null) {
            mQRPreview.release();
            mQRPreview = null;
        }
    }

    /**
     * Clears the host references; the barcode and post-sign-in paths check mListener before
     * calling the host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mListener = null;
        releaseQR();
    }

    /**
     * Callbacks to the host: a detected barcode, a successful login with a refresh flag, and exit.
     */
    public interface OnFragmentInteractionListener {
        void onQRCodeObject(Barcode barcode);

        void onLoginOk(boolean refresh);

        void onExit();

    }

    /**
     * Reached by a long press on the domain-screen QR icon; it asks for storage permission and
     * then opens the activity's image chooser.
     */
    private void showImageFileChooser() {
        mActivity.showExternalStoragePermission(mActivity::showImageFileChooser);
    }

    /**
     * Turns a string resource id into text and shows it in an alert titled "Error".
     */
    private void showAlert(int message) {
        ClientSingleton.showAlert(mActivity, getString(message), "Error", false, true);
    }


    /**
     * The landscape background view is made once and cached. It is always removed, then added at
     * index 0, behind the other children, only when the orientation is not 1, so repeated calls
     * never stack copies.
     */
    public void onChangeDisplayOrientation() {
        if (loginLandscapeBackgroundImage == null)
            loginLandscapeBackgroundImage = ClientSingleton.getClassSingleton().getImageCache().getBackgroundImageView("android_login_background_h");
        RelativeLayout frameLayout = mView.findViewById(R.id.lFrameLayout);
        frameLayout.removeView(loginLandscapeBackgroundImage);
        if (ClientSingleton.getClassSingleton().getDisplayOrientation() != 1) {
            frameLayout.addView(loginLandscapeBackgroundImage, 0);
        }
    }
}
