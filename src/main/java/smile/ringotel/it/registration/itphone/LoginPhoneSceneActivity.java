/*
 * Runs the sign-in and sign-up flow by showing either a login fragment or a registration fragment
 * in one container, with currentFragment recording which one is on screen. The login fragment
 * passes a phone number or email to onRegistrationPressed, which sends a first signUp request on a
 * background thread. The verification code can come from the registration fragment, from a local
 * broadcast, or from a stored activation code. In each case onPhoneSignUp sends it with signUp,
 * then pressedOK calls signIn, and onRegistrationResult either finishes with REGISTRATION_OK or
 * returns to the login screen. A Google path opens a web view and confirms with an "oauth" signUp.
 * The fields registration and registrationMode carry the entered identifier and the
 * login-or-register choice between these steps.
 */
package smile.ringotel.it.registration.itphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Connectivity;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.fragments.LoginPhoneFragment;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;

/**
 * Основной Активный класс начального окна приложения 
 * 
 */
public class LoginPhoneSceneActivity extends AppCompatActivity
        implements
        LoginPhoneFragment.OnFragmentInteractionListener,
        Register1Fragment.OnRegistration1Listener {

    /**
     * Created and registered in initReceiver by each onResume that finds no stored activation
     * code. It is unregistered in onPause and onDestroy, and any exception from those calls is
     * ignored.
     */
    private CodeBroadcastReceiver codeBroadcastReceiver;

    /**
     * стартовый экран
     */
    private LoginPhoneFragment loginPhoneFragment;

    /**
     * первое регистрационное окно
     */
    private Register1Fragment register1Fragment;

    /**
     * признак открытой клавиатуры
     */
    private boolean showKeyBoard;

    /**
     * контейнер фрагментов разного типа
     */
    private FrameLayout mainScreen;

    /**
     * флаг текущего фрагмента
     */
    private int currentFragment;
    /**
     * The values currentFragment can hold. They are saved and restored with instance state, and
     * onBackPressed and the keyboard layout listener use them to pick the fragment to act on.
     */
    private final int LOGIN_FRAGMENT = 0, REGISTRATION_FRAGMENT = 1;

    /**
     * хендлер для очереди фоновой обработки выполнения UI событий
     */
    private final Handler mHandler = new Handler();

    /**
     * признак того, что клавиатура уже отображалась
     */
    private boolean wasVisible;
    /**
     * номер телефона или email, введённый пользователем для процесса регистрации
     */
    private String registration = "";

    /**
     * Holds the number entered while checkPhoneCallPermission had to ask for permissions, so
     * onRequestPermissionsResult can resume that registration. It stays null if no request was
     * ever deferred.
     */
    private String phoneRequested = null;
    /**
     * признак режима регистрации
     */
    private final int REGISTRATION_MODE = 0, LOGIN_MODE = 1;
    /**
     * Starts at -1, becomes LOGIN_MODE or REGISTRATION_MODE once input is accepted or an OAuth
     * sign-up succeeds, and is reset to -1 whenever the login fragment is shown.
     * onRegistrationResult reports a new registration only when the value equals
     * REGISTRATION_MODE.
     */
    private int registrationMode = -1;

    /**
     * Limits how many phone code submissions in onPhoneSignUp may throw before the generic error
     * alert is shown.
     */
    private final int TRY_COUNT = 3;

    /**
     * тег данной Активити
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * признак успешного завершения регистрации
     */
    private final int DONE = 100;

    /**
     * Sets the layout and shows the login fragment. It then adds a global layout listener that
     * decides whether the soft keyboard is open from how much of the root view the visible window
     * frame leaves uncovered, and hides or shows the current fragment's logo to match.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_start_blank);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
        // On this first call showKeyBoard is still false, so the keyboard-hiding step inside
        // setFragment does nothing and never reads the focused view.
        setFragment(LOGIN_FRAGMENT);
        mainScreen = findViewById(R.id.content_body);
        final ViewTreeObserver viewTreeObserver = mainScreen.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainScreen.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainScreen.getRootView().getHeight();
                // Example: a root height of 2000 with a visible frame bottom of 1400 gives 600,
                // which is above 15% (300), so the keyboard counts as shown. A bottom of 1900
                // gives 100, which counts as hidden.
                int keypadHeight = screenHeight - r.bottom;
                showKeyBoard = keypadHeight > screenHeight * 0.15;

                // wasVisible is only ever set to true in this class. onRegistrationPressed relies
                // on it to tell whether the user has opened the keyboard at least once.
                if (!wasVisible && showKeyBoard)
                    wasVisible = true;

                // Only the fragment named by currentFragment is updated. A null fragment field is
                // skipped, so a layout pass before a fragment exists does nothing here.
                switch (currentFragment) {
                    case LOGIN_FRAGMENT:
                        if (loginPhoneFragment != null)
                            loginPhoneFragment.logImageVisibility((showKeyBoard) ? View.GONE : View.VISIBLE);
                        break;

                    case REGISTRATION_FRAGMENT:
                        if (register1Fragment != null)
                            register1Fragment.logImageVisibility((showKeyBoard) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Has an empty body, so calling it with any view has no effect.
     */
    public void preventClicks(View view) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Logs the code of every key event, then passes the event on unchanged.
        Log.i("key pressed", String.valueOf(event.getKeyCode()));
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Phones are locked to portrait. Devices the image cache reports as tablets keep whatever
        // orientation they had.
        if (!ClientSingleton.getClassSingleton().getImageCache().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A locally stored activation code is read with "" as the default. A non-empty value is
        // removed at once, so it is applied on one resume only.
        String activateCode = ClientSettings.getLocalString(ClientSingleton.ACTIVATION_CODE, "");

        // The code broadcast receiver and the phone-call receiver are enabled only when no
        // activation code is waiting. On the other branch the stored code is submitted directly
        // instead.
        if (activateCode.isEmpty()) {
            initReceiver();
        } else {
            ClientSettings.removeParameter(ClientSingleton.ACTIVATION_CODE);
            // If the registration screen already exists, the code is filled in and submitted at
            // once. Otherwise the registration screen is opened in AUTO_PHONE_MODE with the code
            // already set.
            if (register1Fragment != null) {
                register1Fragment.setCode(activateCode);
                onReg1NextPressed(register1Fragment.getCode());
            } else {
                int mode = Register1Fragment.AUTO_PHONE_MODE;
                setFragment(REGISTRATION_FRAGMENT, "", mode, activateCode);
            }
        }
    }

    /**
     * On Android 6.0 (M) and later, this collects every missing permission: CALL_PHONE,
     * READ_PHONE_STATE and, from Android 9 (P), READ_CALL_LOG. If any are missing it requests them
     * all in one dialog under PERMISSIONS_REQUEST_CALL_STATE and returns false, so the caller
     * postpones its work until onRequestPermissionsResult. Below M, or when all are granted, it
     * returns true.
     */
    public boolean checkPhoneCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int permissionPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (permission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int permissionCallLog = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                if (permissionCallLog != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }
            ClientSingleton.toLog("checkPhoneCallPermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);

            if (!listPermissionsNeeded.isEmpty()) {
                // Only the missing permissions are requested, so the result arrays may hold fewer
                // entries than the three checked here.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
        }
        return true;
    }

    /**
     * Код запроса разрешений на звонки и состояние телефона.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;

    /**
     * Merges the request result into a permission map, chooses the registration fragment mode, and
     * resumes the phone registration that registrationDialog deferred.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make a collection of all permissions requested.
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        // Both permissions default to granted, so one left out of the request because it was
        // already granted still counts as granted. Entries present in the result overwrite these
        // defaults.
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
            // permissions and grantResults are parallel arrays: grantResults[i] is the outcome for
            // permissions[i].
            perms.put(permissions[i], grantResults[i]);
        }

        Log.e("Permissions : ", "perms=" + perms);
        if (requestCode == PERMISSIONS_REQUEST_CALL_STATE) {
            int mode = Register1Fragment.AUTO_PHONE_MODE;
            // HANDLE_PHONE_MODE is chosen when either the call or the phone-state permission was
            // denied. READ_CALL_LOG does not affect the mode.
            if (perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                mode = Register1Fragment.HANDLE_PHONE_MODE;
            // Example: CALL_PHONE granted but READ_PHONE_STATE denied gives HANDLE_PHONE_MODE.
            // Either way the registration fragment is rebuilt with the remembered number and the
            // first sign-up is sent. If phoneRequested is null, the answer changes nothing.
            if (phoneRequested != null) {
                setFragment(REGISTRATION_FRAGMENT, phoneRequested, mode,  null);
                onPhoneRegistration(phoneRequested);
            }
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so codes are received only while
     * the activity is in the foreground. The empty catch also covers a resume that skipped
     * registration because an activation code was waiting.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Saves the current fragment index. For the registration screen it also saves that fragment's
     * number, mode and, when present, its code, so onRestoreInstanceState can rebuild the fragment
     * with the same arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Добавление текущего фрагмента
        outState.putInt("currentFragment", currentFragment);
        Log.e(TAG, "onSaveInstanceState currentFragment=" + currentFragment);
        //Добавление аргументов фрагмента
        switch (currentFragment) {
            case LOGIN_FRAGMENT:
                break;
            case REGISTRATION_FRAGMENT:
                if (register1Fragment != null) {
                    outState.putString("number", register1Fragment.getNumber());
                    outState.putInt("mode", register1Fragment.getMode());
                    Log.e(TAG, "onSaveInstanceState register1Fragment.getNumber()=" + register1Fragment.getNumber() + " register1Fragment.getMode()=" + register1Fragment.getMode());
                    // The "code" key is written only for a non-null code. On restore a missing key
                    // is read as null.
                    if (register1Fragment.getCode() != null) {
                        outState.putString("code", register1Fragment.getCode());
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds the saved screen with fallbacks: a missing "mode" becomes AUTO_PHONE_MODE, a
     * missing "number" becomes "", and a code that is blank after trimming, such as "   ", becomes
     * null.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int cFragment = savedInstanceState.getInt("currentFragment");
        String code = savedInstanceState.containsKey("code") ? savedInstanceState.getString("code") : null;
        if (code != null && code.trim().isEmpty())
            code = null;
        String number = savedInstanceState.containsKey("number") ? savedInstanceState.getString("number") : "";
        //Добавление аргументов фрагмента
        int mode = savedInstanceState.containsKey("mode") ? savedInstanceState.getInt("mode") : Register1Fragment.AUTO_PHONE_MODE;
        Log.e(TAG, "onRestoreInstanceState number=" + number + " mode=" + mode);
        // registration is replaced only when a number was saved, because onPhoneSignUp later uses
        // it to choose between the phone and email paths.
        if (savedInstanceState.containsKey("number"))
            registration = number;
        // For LOGIN_FRAGMENT the number, mode and code are ignored and the login fragment is
        // shown.
        setFragment(cFragment, number, mode, code);
    }

    /**
     * установывает новый фрагмент на основной экран приложения
     *
     * @param fragmentIndex - индекс фрагмента
     */
    private void setFragment(int fragmentIndex) {
        // Uses an empty number, AUTO_PHONE_MODE and no code. These arguments matter only when the
        // registration fragment is built.
        setFragment(fragmentIndex, "", Register1Fragment.AUTO_PHONE_MODE, null);
    }

    /**
     * установывает новый фрагмент на основной экран приложения
     *
     * @param fragmentIndex - индекс фрагмента
     * @param number        - введённый для регистрации номер
     * @param code          - полученный код
     */
    private void setFragment(int fragmentIndex, String number, int mode, String code) {
        // Updated before the switch below, which reads this field rather than the parameter.
        currentFragment = fragmentIndex;//Обновление текущего фрагмента
        FragmentTransaction fttransaction = getSupportFragmentManager().beginTransaction();
        try {
            // Hides the keyboard before the swap. An exception while hiding it, for instance when
            // no view has focus, is printed and the swap continues.
            sftKeyDwon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (currentFragment) {

            case LOGIN_FRAGMENT://стартовый экран
                // Showing the login screen clears the login-or-register choice, so a later success
                // reports it only if it is set again.
                registrationMode = -1;
                // The login fragment instance is created once and reused on later visits.
                if (loginPhoneFragment == null) {
                    loginPhoneFragment = LoginPhoneFragment.newInstance();
                }
                fttransaction.replace(R.id.content_body, loginPhoneFragment);
                break;

            case REGISTRATION_FRAGMENT://регистрационный экран
                // A new registration fragment is built on every visit with the given mode, number
                // and code, so register1Fragment always refers to the latest one.
                register1Fragment = Register1Fragment.newInstance(mode, number, code);
                fttransaction.replace(R.id.content_body, register1Fragment);
                break;

        }
        // commitAllowingStateLoss lets the swap go ahead even after state has been saved, for
        // example when it is called from onRestoreInstanceState or a runOnUiThread callback. Such
        // a commit may be lost if the activity is recreated.
        fttransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters again. The exception raised when onPause has already unregistered the
            // receiver is ignored.
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // On the registration screen, back returns to the login screen instead of closing. On the
        // login screen it asks for confirmation before leaving the application.
        switch (currentFragment) {

            case REGISTRATION_FRAGMENT:
                setFragment(LOGIN_FRAGMENT);
                break;

            default://выход из приложения
                onExitDialog(LoginPhoneSceneActivity.this);
        }
    }

    /**
     * диалоговый метод для юзера -  принятие решения о дальнейших действиях
     *
     * @param context - текущая Активити
     */
    //Диалог при выходе из приложения
    public void onExitDialog(Context context) {
        // Title, message and button texts are looked up by resource name through
        // getStringResourceId. The negative button only closes the dialog, and the positive one
        // calls MobileApplication.onExit.
        new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("onExitMessage")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {//нет
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //пустое действие
                    }
                }).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {//да

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobileApplication.getInstance().onExit();
                        //выход из приложения
                    }

                }).create().show();

    }

    /**
     * регистрация новых юзеров по адресу электронной почты
     *
     * @param email - введённый юзером адрес электронной почты
     */
    private void onEmailRegistration(final String email) {
        // The email sign-up runs on a new thread because signUp is a network call. Any exception
        // hides the progress bar and shows the generic alert_dialog_message4 alert from that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("email", email);
                try {
                    tryEmailSignUp(map, email);
                } catch (Exception e) {
                    e.printStackTrace();
                    register1Fragment.progressBarVisibility(View.GONE);
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                }
            }
        }).start();
    }

    /**
     * Shows progress, sends the single "email" entry with signUp, and passes the reply to
     * checkResultForError with isEmail true whenever the email is non-empty. The returned boolean
     * is not used, so a successful reply just leaves the screen waiting for a code.
     */
    private void tryEmailSignUp(Map map, String email) throws Exception {
        register1Fragment.progressBarVisibility(View.VISIBLE);
        MobileApplication.toLog(TAG, "onSendLoginPassword tryEmailSignUp map=" + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this));
        Map<String, Object> result = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
        checkResultForError(!email.isEmpty(), result);
    }

    /**
     * Treats only a positive "code" as an error. A missing code becomes -1 and, like 0, counts as
     * success. Example: {code=3, message="Invalid phone number"} with isEmail true shows "Invalid
     * email" after 40 ms and returns false, and {code=3} with no message shows "Код ошибки:3". UI
     * work is posted to mHandler because callers run on worker threads.
     */
    private boolean checkResultForError(boolean isEmail, Map<String, Object> result) {
        int code = result.get("code") != null ? (Integer) result.get("code") : -1;
        if (code > 0) {
            String message = result.get("message") != null ? (String) result.get("message") : "Код ошибки:" + code;
            if (message != null && isEmail)
                message = message.replace("phone number", "email");
            if (message != null) {
                final String alertMessage = message;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (register1Fragment != null)
                            register1Fragment.progressBarVisibility(View.GONE);
                        try {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, alertMessage, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                        // Removes any further queued posting of this same runnable. The run
                        // already in progress is not affected.
                        mHandler.removeCallbacks(this);
                    }
                }, 40);
            }
            return false;
        } else {
            // On success the progress bar is hidden on the main thread and true is returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (register1Fragment != null)
                        register1Fragment.progressBarVisibility(View.GONE);
                    mHandler.removeCallbacks(this);
                }
            });
            return true;
        }
    }

    /**
     * Shows progress 50 ms later and runs the first phone sign-up on the shared thread pool.
     * Progress is hidden again 50 ms after the attempt ends, whether it succeeded, was rejected or
     * threw.
     */
    private void onPhoneRegistration(final String phone) {
        mHandler.postDelayed(() -> register1Fragment.progressBarVisibility(View.VISIBLE), 50);
        ThreadPoolManager.getInstance().execute(() -> {
            Map<String, String> map = new HashMap<>();
            map.put("phone", phone);
            try {
                tryToFirstSignUp(map);
            } catch (Exception e) {
                e.printStackTrace();
                // Inside this lambda, this refers to the activity, so the alert is shown against
                // it.
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
            }
            mHandler.postDelayed(() -> register1Fragment.progressBarVisibility(View.GONE), 50);
        });

    }

    /**
     * Unlike checkResultForError, any code other than 0 is an error here, including the -1 used
     * for a missing code. The server message is shown after 40 ms. On success nothing is shown,
     * and the registration screen waits for the code.
     */
    private void tryToFirstSignUp(Map map) throws Exception {
        MobileApplication.toLog(TAG, "tryToFirstSignUp send map=" + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this));
        Map<String, Object> result = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
        MobileApplication.toLog(TAG, "tryToFirstSignUp map=" + map);
        int code = result.get("code") != null ? (Integer) result.get("code") : -1;
        if (code != 0) {
            final String message = result.get("message") != null ? (String) result.get("message") : "Код ошибки:" + code;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    register1Fragment.progressBarVisibility(View.GONE);
                    try {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, message, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.removeCallbacks(this);
                }
            }, 40);
        }
    }

    /**
     * конечная стадия регистрации новых юзеров - ввод полученного пинкода из разговорной сессии, СМС (PUSH) уведомления или датчика звонка смартфона
     *
     * @param code полученный пин-код
     */
    private void onPhoneSignUp(final String code) {
        // Shows progress, then on a new thread builds the code check from the stored registration
        // identifier and submits it. An identifier containing "@" takes the email path with a
        // single attempt, and anything else takes the phone path with network waits and retries.
        setProgressBarVisibility(View.VISIBLE);

        (new Thread(() -> {

            final Map<String, String> map = new HashMap();
            MobileApplication.toLog(TAG, "registration = " + registration);
            if (!registration.contains("@")) {
                boolean connectedMobile = Connectivity.isConnectedMobile(LoginPhoneSceneActivity.this);
                MobileApplication.toLog(TAG, "tryToLastSignUpConnectivity.isConnectedMobile(LoginPhoneSceneActivity.this) = " + connectedMobile);

                //Ожидание 5 секунд для запуска фоновой передачи данных
                if (connectedMobile) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked again after the wait only so the state can be logged.
                connectedMobile = Connectivity.isConnectedMobile(LoginPhoneSceneActivity.this);
                MobileApplication.toLog(TAG, "tryToLastSignUpConnectivity.isConnectedMobile(LoginPhoneSceneActivity.this) = " + connectedMobile);

                boolean isNetworkAvailable = Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this);
                // Starting at -1 allows up to 11 more network checks, each followed by a 500 ms
                // sleep, so about 5.5 s at most. The loop stops as soon as a network is reported,
                // and the code is submitted whether or not one was found.
                int tryCount = -1;
                MobileApplication.toLog(TAG, "tryToLastSignUp Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) = " + isNetworkAvailable + " tryCount=" + tryCount);
                while (!isNetworkAvailable && tryCount < 10) {
                    MobileApplication.toLog(TAG, "Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) tryCount=" + tryCount);
                    tryCount++;
                    isNetworkAvailable = Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                map.put("phone", registration);
                // Phone codes keep only their last four characters: "123456" becomes "3456", while
                // "12" stays "12". Email codes are sent unchanged.
                map.put("code", (code.length() > 4) ? code.substring(code.length() - 4) : code);
            } else {
                map.put("email", registration);
                map.put("code", code);
            }
            // Never changed below, so a successful code check always stores newInstall as false
            // before signing in.
            Boolean need_service_update = false;

            int i = 0;
            if (!registration.contains("@")) {
                // Phone sign-up makes up to TRY_COUNT attempts with 1.5 seconds between them. Only
                // a thrown exception counts as a failed attempt. Success sets i to the DONE
                // sentinel (100), which can never be reached by counting, so "i == DONE" means
                // success and "i >= TRY_COUNT" means every attempt threw; a code the server
                // rejects ends the attempts with neither.
                while (i < TRY_COUNT) {
                    try {
                        if (tryToLastSignUp(map, i))
                            i = DONE;
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) {
                            MobileApplication.errorToLog(e1);
                        }
                        i++;
                        continue;
                    }
                    // Reached when an attempt returns without throwing. Example trace: the first
                    // attempt throws (i becomes 1), then the second is rejected and the loop
                    // breaks with i = 1. No generic alert follows, because tryToLastSignUp has
                    // already shown the rejection.
                    break;
                }
                MobileApplication.toLog(TAG, "tryToLastSignUp DONE=" + DONE + " i=" + i);
                if (i == DONE) {
                    ClientSettings.setLocalParameter("newInstall", need_service_update);
                    // pressedOK runs on this same worker thread, so its 1.5 s sleep and the signIn
                    // network call stay off the main thread.
                    pressedOK();
                } else {
                    if (i >= TRY_COUNT)
                        ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                }
                // Progress is hidden after every phone outcome, including after pressedOK returns.
                setProgressBarVisibility(View.GONE);
            } else {
                // The email path makes one attempt with no retry. An exception shows the generic
                // alert and hides progress, and a rejection is reported inside tryToLastSignUp.
                try {
                    if (tryToLastSignUp(map, 0))
                        i = DONE;
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                    setProgressBarVisibility(View.GONE);
                }
                if (i == DONE) {
                    ClientSettings.setLocalParameter("newInstall", need_service_update);
                    pressedOK();
                }
            }

        })).start();
    }

    /**
     * Logs only the map's keys, so the code value does not reach the log. It returns true only for
     * code 0, and a missing code becomes -1 and fails. On failure it hides progress and, after 40
     * ms, clears the entered code so it can be typed again. trySign is used only in the log line.
     */
    private boolean tryToLastSignUp(Map map, int trySign) throws Exception {
        MobileApplication.toLog(TAG, "tryToLastSignUp send map=" + map.keySet() + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) + " trySign=" + trySign);
        Map<String, Object> result = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
        MobileApplication.toLog(TAG, "tryToLastSignUp result=" + result);
        int code = result.get("code") != null ? (Integer) result.get("code") : -1;
        if (code != 0) {
            final String message = result.get("message") != null ? (String) result.get("message") : "Код ошибки:" + code;
            setProgressBarVisibility(View.GONE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e(getClass().getSimpleName(), "registration code=" + message);
                        // A message of exactly "InvalidCode" is replaced by the localized
                        // alert_dialog_message2 text. Any other server message is shown as
                        // received.
                        if ("InvalidCode".equals(message)) {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message2")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        } else {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, message, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        }
                        if (register1Fragment != null)
                            register1Fragment.clearCode();
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    mHandler.removeCallbacks(this);
                }
            }, 40);
        }
        return code == 0;
    }


    /**
     * метод предупреждает юзера об использовании своих текущих SIM-карточек и мобильных номеров телефонов для регистрации.
     */
    @SuppressWarnings("unused")
    private void messageDialog() {
        // Builds a warning dialog with one negative button that only dismisses it. Touching
        // outside does not close it.
        String rec_text_warning = getString(ClientSingleton.getClassSingleton().getStringResourceId("rec_text_warning"));
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(LoginPhoneSceneActivity.this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(rec_text_warning)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //пустое действие
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @SuppressWarnings("deprecation")
            public void onShow(DialogInterface dialog) {
                // Styled in the show listener because AlertDialog.getButton returns the button
                // only once the dialog has been shown. The button gets side margins from
                // alertdialog_margin and the item_title color.
                Button button = (((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int padding = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(padding, 0, padding, 0);
                button.setLayoutParams(params);
                button.setTextColor(ContextCompat.getColor(LoginPhoneSceneActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    /**
     * Проверяет разрешения на звонки и запускает регистрацию по номеру телефона.
     *
     * @param number - введённый юзером номер мобильного телефона
     */
    private void registrationDialog(final String number) {

        // When permissions must be requested, the number is kept in phoneRequested and the flow
        // stops here. onRequestPermissionsResult resumes it with a mode based on the answer. When
        // everything is already granted, registration starts at once in AUTO_PHONE_MODE.
        if(
                !checkPhoneCallPermission()
        ){
            phoneRequested = number;
            return;
        }
        setFragment(REGISTRATION_FRAGMENT, number, Register1Fragment.AUTO_PHONE_MODE, null);
        onPhoneRegistration(number);

    }

    /**
     * Expected to run on a worker thread, either from onPhoneSignUp or from the OAuth result.
     * Keyboard hiding is posted to the main thread, and this thread sleeps 1.5 s before calling
     * signIn. An exception leaves reg false, so onRegistrationResult takes the failure branch
     * after the alert.
     */
    private void pressedOK() {

        // скрываем клавиатуру
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sftKeyDwon();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        setProgressBarVisibility(View.VISIBLE);

        boolean reg = false;
        try {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                MobileApplication.errorToLog(e);
            }
            MobileApplication.toLog("PHONE", "pressedOK signIn()");
            reg = ClientSingleton.getClassSingleton().getClientConnector().signIn();
            MobileApplication.toLog("PHONE", "pressedOK reg=" + reg);

            // Below Android 6.0 (M) this external-storage setting is applied, but only after a
            // signIn call that did not throw.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                FileUtils.setSaveFileOnExternalStore(true, "null.ringotel.it.documents");
            }

        } catch (Exception e) {
            // An exception message of exactly "InvalidCode" maps to the same localized text as a
            // rejected code in tryToLastSignUp. Other messages are shown as they are.
            if ("InvalidCode".equals(e.getMessage())) {
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message2")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
            } else {
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
            }
            e.printStackTrace();
        }

        onRegistrationResult(reg);
    }

    /**
     * On success it sends any locally stored "registration_id" token as a "gcm" device token, then
     * removes that key from the default shared preferences with a synchronous commit. A failure in
     * that step is only printed and does not stop the finish. On failure it clears the code, warns
     * when no network is available, and returns to the login screen.
     */
    private void onRegistrationResult(boolean reg) {
        if (reg) {
            try {
                String token = ClientSettings.getLocalString("registration_id", "");
                // The token is logged only as "***" or as an empty string, never its value.
                Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend token=" + (token.isEmpty() ? "" : "***"));
                if (!token.isEmpty()) {

                    ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken("gcm", token, 0);

                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getApplicationContext());
                    final SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("registration_id");
                    editor.commit();
                    Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                setProgressBarVisibility(View.GONE);
                Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend registrationMode=" + registrationMode);
                // The result is delivered after a 200 ms delay. REGISTRATION_OK carries the entered
                // number and whether this was a new registration.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra("number", registration);
                        // Only REGISTRATION_MODE gives true. LOGIN_MODE and -1 both give false.
                        data.putExtra("registrationMode", (registrationMode == REGISTRATION_MODE));
                        // Sets the result and closes 200 ms after progress is hidden, returning
                        // the entered identifier to the caller.
                        setResult(MainActivity.REGISTRATION_OK, data);
                        finish();

                    }
                }, 200);

            } catch (Exception e) {
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                e.printStackTrace();
            }

        } else {
            setProgressBarVisibility(View.GONE);
            loginPhoneFragment.progressBarVisibility(View.GONE);
            // The reset runs on the main thread because setFragment and the alerts work with
            // views. Example: if signIn returned false with no network, alert_dialog_message1 is
            // shown and then the login screen appears.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (register1Fragment != null)
                            register1Fragment.clearCode();

                        if (!Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this)) {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        }
                        setFragment(LOGIN_FRAGMENT);

                    } catch (Exception e) {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    public void onRegistrationPressed(String number, boolean customMode) {
        // If the keyboard has never been shown, the field is cleared and the input is treated as
        // empty. The length check below then rejects it with a warning.
        if (!wasVisible) {
            loginPhoneFragment.clearInput();
            number = "";
        }
        MobileApplication.toLog(getClass().getSimpleName(), "onRegistrationPressed number=" + number);
        // Input without "@" must have at least 6 characters. Any input containing "@" is handled
        // as an email and opens the registration fragment in EMAIL_MODE.
        if (!number.contains("@") && number.length() < 6) {
            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, number + ". " + getString(ClientSingleton.getClassSingleton().getStringResourceId("reg5_warning1_")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
        } else {
            // customMode false means LOGIN_MODE and true means REGISTRATION_MODE. registration
            // keeps the input so onPhoneSignUp can choose the phone or email path later.
            registrationMode = (!customMode) ? LOGIN_MODE : REGISTRATION_MODE;
            registration = number;
            // Example: "a@b" opens EMAIL_MODE and sends the email sign-up. "12345" is rejected by
            // the length check, and "123456" goes to the permission check and the phone path.
            if (number.contains("@")) {
                setFragment(REGISTRATION_FRAGMENT, number, Register1Fragment.EMAIL_MODE, null);
                onEmailRegistration(number);
            } else
                registrationDialog(number);
        }
    }

    /**
     * визуализирует progressBar на текущем экране
     */
    private void setProgressBarVisibility(int visible) {
        // Posts to the main thread so worker threads can call it. It affects only the registration
        // fragment and does nothing before one exists.
        if (register1Fragment != null) {
            runOnUiThread(() -> register1Fragment.progressBarVisibility(visible));
        }
    }

    /**
     * Sends signUp with service "Google" on the thread pool. The reply's "location" URL is opened
     * in WebviewActivity under request code 100222, and onActivityResult handles the outcome. An
     * exception shows its message in an alert.
     */
    @Override
    public void onRegistrationViaGoogle() {
        mHandler.post(() -> loginPhoneFragment.progressBarVisibility(View.VISIBLE));

        ThreadPoolManager.getInstance().execute(() -> {
            Map<String, String> map = new HashMap<>();
            map.put("service", "Google");
            try {
                Map<String, Object> result = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
                Log.e(getClass().getSimpleName(), "onRegistrationViaGoogle result");
                String url = (String) result.get("location");
                Intent webviewIntent = new Intent(LoginPhoneSceneActivity.this, WebviewActivity.class);
                webviewIntent.putExtra("url", url);
                webviewIntent.putExtra("title", getString(ClientSingleton.getClassSingleton().getStringResourceId("start_button_labe12_")));
                webviewIntent.putExtra("isWithCustomClient", true);
                startActivityForResult(webviewIntent, 100222);
                mHandler.post(() -> loginPhoneFragment.progressBarVisibility(View.GONE));
            } catch (Exception e) {
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(toString(), "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // Only a RESULT_OK answer for request 100222 continues. Other results go straight to the
        // superclass.
        if (requestCode == 100222 && resultCode == RESULT_OK) {
            mHandler.post(() -> loginPhoneFragment.progressBarVisibility(View.VISIBLE));
            // Confirms with an "oauth" signUp on TimerExecutor. checkResultForError gets isEmail
            // true, so "phone number" in a server message becomes "email".
            TimerExecutor.getInstance().start(() -> {
                Map<String, Object> map = new HashMap<>();
                map.put("oauth", true);
                try {
                    Map<String, Object> result = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
                    Log.e(getClass().getSimpleName(), "onRegistrationViaGoogle onActivityResult result " + result);
                    if (checkResultForError(true, result)) {
                        // A newInstall flag that was never stored defaults to true and picks
                        // REGISTRATION_MODE. A stored false, as written after a phone or email
                        // code check, picks LOGIN_MODE. pressedOK then signs in on this worker.
                        registrationMode = ClientSettings.getLocalBoolean("newInstall", true) ? REGISTRATION_MODE : LOGIN_MODE;
                        pressedOK();
                    }
                } catch (Exception e) {
                    mHandler.post(() -> loginPhoneFragment.progressBarVisibility(View.GONE));
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error signUp via Google" + e.getMessage());
                }
                // Hides the login progress after every outcome, including after pressedOK returns.
                mHandler.post(() -> loginPhoneFragment.progressBarVisibility(View.GONE));
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReg1NextPressed(String code) {
        // A code entered in the registration fragment takes the same path as a broadcast code or a
        // stored activation code.
        onPhoneSignUp(code);
    }

    private void initReceiver() {
                /* Instancia el IntentFilter for filtrar intents */
        IntentFilter filter = new IntentFilter(Constants.SEND_REGISTRATION_CODE);
        codeBroadcastReceiver = new CodeBroadcastReceiver();
        // Listens for SEND_REGISTRATION_CODE. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // from this application. Each call creates a new receiver and replaces the field, and
        // onPause unregisters that current one.
        ContextCompat.registerReceiver(this, codeBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Also passes this activity to MobileApplication's phone-call receiver setup, once per
        // resume without a stored activation code.
        MobileApplication.setPhoneCallReceiverEnable(this);
    }

    /**
     * Takes the code from the "number" extra, writes it into register1Fragment, then submits it
     * through onPhoneSignUp. A broadcast without that extra, or with another action, is ignored.
     */
    class CodeBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if (Constants.SEND_REGISTRATION_CODE.equals(action)){
                String code = intent.getStringExtra("number");
                if (code != null) {
                    register1Fragment.setCode(code);
                    onPhoneSignUp(code);
                }
            }
        }

    }

    /**
     * Acts only when the layout listener last saw the keyboard open. It hides the keyboard through
     * the focused view's window token, so with no focused view it throws, which setFragment and
     * pressedOK catch.
     */
    private void sftKeyDwon() {
        if (showKeyBoard) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getRootView().getWindowToken(), 0);
        }
    }

    /**
     * передаёт нажатие клавиши удаления в регистрационный фрагмент
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The delete key goes to the registration fragment when one exists. It is consumed in
        // every case, so it never reaches default handling. All other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            if (register1Fragment != null) {
                register1Fragment.keyDelPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
