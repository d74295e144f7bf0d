package smile.android.api.mainclasses;

import android.content.Intent;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ClientConnector;

/**
 * Holds the application's ClientConnector and runs its init. The result of the last init is kept:
 * ClientConnector.NEED_SIGNUP (0) or NEED_SIGNIN (1) when no account can sign in, SIGNED_IN (2),
 * or 3 while the saved data is shown and the connection is still being made; -1 before the
 * first init.
 */
public class Connector {

    private static final String TAG = "Connector";
    /**
     * The product title selects the PBX mode of the client.
     */
    private static final String PRODUCT_TITLE = "PBX";

    private ClientConnector clientConnector;
    private volatile int registered = -1;
    private final AtomicBoolean initRunning = new AtomicBoolean(false);

    public synchronized ClientConnector getClientConnector() {
        return clientConnector;
    }

    /**
     * Makes the client connector on first use, with the application's listener.
     */
    synchronized ClientConnector createClientConnector() throws Exception {
        if (clientConnector == null) {
            // The choice to accept an untrusted server certificate, made on the login screen,
            // holds for later starts.
            if ("true".equals(ClientSettings.getLocalString("setnoverifycert"))) {
                System.setProperty("noverifycert", "true");
            }
            ClientConnector connector = ClientConnector.getInstance(ClientSingleton.APPLICATION_NAME, PRODUCT_TITLE);
            connector.setClientEventListener(new ClientListener());
            connector.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
            clientConnector = connector;
            ClientSingleton.toLog(TAG, "client connector created " + connector.getProductTitle());
        }
        return clientConnector;
    }

    /**
     * Makes the client connector if needed and starts its init in the background.
     */
    public void createConnection() throws Exception {
        createClientConnector();
        sendInit();
    }

    public int getRegistered() {
        return registered;
    }

    void setRegistered(int registered) {
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered == ClientConnector.SIGNED_IN || registered == 3;
    }

    /**
     * Runs init of the client in the background, unless one runs already. The screens get
     * REGISTERED_APP when an account is signed in, NOT_REGISTERED_APP when none can be (also for
     * "Forbidden" and "NotConnected"), and INIT_ERROR (extra "mode": -2 registration limit, -3
     * other) on another error; the error text is in the extra "error".
     */
    public void sendInit() {
        final ClientConnector connector = getClientConnector();
        if (connector == null) {
            return;
        }
        if (!initRunning.compareAndSet(false, true)) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            Intent intent;
            try {
                int status = connector.init(true);
                registered = status;
                ClientSingleton.toLog(TAG, "init status=" + status);
                intent = new Intent(status >= ClientConnector.SIGNED_IN ? IntentConstants.REGISTERED_APP : IntentConstants.NOT_REGISTERED_APP);
            } catch (Exception e) {
                String error = e.getMessage() == null ? e.toString() : e.getMessage();
                ClientSingleton.toLog(TAG, "init error=" + error);
                registered = ClientConnector.NEED_SIGNIN;
                if ("Forbidden".equals(error) || "NotConnected".equals(error)) {
                    intent = new Intent(IntentConstants.NOT_REGISTERED_APP);
                } else {
                    intent = new Intent(IntentConstants.INIT_ERROR);
                    intent.putExtra("mode", error.contains("Registration limit reached") ? -2 : -3);
                }
                intent.putExtra("error", error);
            } finally {
                initRunning.set(false);
            }
            ClientSingleton.getClassSingleton().sendRegistrationBroadcast(intent);
        });
    }

    /**
     * A push announced a call: the connection is made, or woken up, so that the call reaches
     * this device.
     */
    public void onIncomingCall(ClientSingleton clientSingleton) {
        ClientConnector connector = getClientConnector();
        try {
            if (connector == null) {
                createConnection();
            } else if (!clientSingleton.isRegisterred()) {
                sendInit();
            } else {
                connector.onWakeUp();
            }
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }
}
