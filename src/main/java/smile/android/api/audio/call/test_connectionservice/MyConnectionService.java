/*
 * Builds the telecom connections for the app's calls, incoming and outgoing. Each request is
 * mapped to a line hash from its extras, or to the active line, or to the push line. A connection
 * is then built from that line's party and kept in a static map under the hash. Static methods end
 * a line's connection or report whether any live connection is left. When telecom cannot create a
 * connection, the app's own media session is started instead.
 */
package smile.android.api.audio.call.test_connectionservice;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.cti.client.LineInfo;

/**
 * The telecom connection service of the app's phone accounts. For every call telecom asks for, it
 * makes a MyConnection for the line whose hash comes in the extra "lineName" and registers it with
 * the media session under that hash.
 */
public class MyConnectionService extends ConnectionService {

    private static final String TAG = "MyConnectionService";
    private static final String LINE_NAME = "lineName";

    /**
     * Connections that are not disconnected yet, by line hash.
     */
    private static final Map<Integer, MyConnection> connections = new ConcurrentHashMap<>();

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        // An incoming request carries the app's data in the nested incoming-call bundle; when that
        // bundle is missing the top-level extras are read.
        Bundle callExtras = extras != null ? extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) : null;
        int lineHash = getLineHash(callExtras != null ? callExtras : extras);
        MyConnection connection = createConnection(lineHash, request);
        connection.setRinging();
        ClientSingleton.toLog(TAG, "onCreateIncomingConnection lineHash=" + lineHash + " connection=" + connection);
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // An outgoing request carries the hash in its top-level extras.
        int lineHash = getLineHash(request.getExtras());
        MyConnection connection = createConnection(lineHash, request);
        connection.setDialing();
        ClientSingleton.toLog(TAG, "onCreateOutgoingConnection lineHash=" + lineHash + " connection=" + connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        ClientSingleton.toLog(TAG, "onCreateIncomingConnectionFailed " + request);
        showCallWithMediaSession(request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        ClientSingleton.toLog(TAG, "onCreateOutgoingConnectionFailed " + request);
        showCallWithMediaSession(request);
    }

    /**
     * Telecom did not take the call: the app's own session shows it.
     */
    private void showCallWithMediaSession(ConnectionRequest request) {
        // The request itself is not read; the call is marked not placed and shown through the
        // media session.
        ClientSingleton.getClassSingleton().setCallPlaced(false);
        ClientSingleton.getClassSingleton().createMediaSession();
    }

    private static int getLineHash(Bundle extras) {
        // The key is checked first, because getInt would return 0 for a missing key and 0 is no
        // line.
        if (extras != null && extras.containsKey(LINE_NAME)) {
            return extras.getInt(LINE_NAME);
        }
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        if (lineInfo != null) {
            return lineInfo.hashCode();
        }
        return PushLineInfo.PUSH_LINE_INFO_HASHCODE;
    }

    private MyConnection createConnection(int lineHash, ConnectionRequest request) {
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
        // Unlike the notification receivers, there is no fall back to the active line here; an
        // unknown hash gives a connection with no line.
        if (lineInfo == null && lineHash == PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
            lineInfo = ClientSingleton.getClassSingleton().getPushLineInfo();
        }
        MyConnection connection = new MyConnection();
        // PROPERTY_SELF_MANAGED exists only from Android 8.0 (API 26), so older versions never set
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged()) {
            connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }
        connection.setAudioModeIsVoip(true);
        connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD
                | Connection.CAPABILITY_SUPPORT_HOLD
                | Connection.CAPABILITY_MUTE);
        String number = null;
        String name = null;
        if (lineInfo != null) {
            number = lineInfo.getPartyNumber();
            name = lineInfo.getPartyName();
        } else if (request.getAddress() != null) {
            number = request.getAddress().getSchemeSpecificPart();
        }
        if (number != null) {
            connection.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), TelecomManager.PRESENTATION_ALLOWED);
        }
        // The display name falls back to the number, so a party with only a number shows that
        // number.
        connection.setCallerDisplayName(name != null ? name : number, TelecomManager.PRESENTATION_ALLOWED);
        // Stored both here and with the singleton under the same hash, so closeCallScreen can
        // later find the connection by the line's hashCode.
        connections.put(lineHash, connection);
        ClientSingleton.getClassSingleton().addConnectionService(lineHash, connection);
        // The connection is the app's own (self-managed): the app's media session shows the call.
        if (lineInfo != null) {
            ClientSingleton.getClassSingleton().placeCurrentCall(lineInfo);
        }
        return connection;
    }

    /**
     * Ends the system call of the line, if it still has one.
     */
    public static void closeCallScreen(LineInfo lineInfo) {
        // Removed from the map first, so a second call for the same line finds nothing and does
        // nothing.
        if (lineInfo == null) {
            return;
        }
        MyConnection connection = connections.remove(lineInfo.hashCode());
        ClientSingleton.toLog(TAG, "closeCallScreen " + lineInfo + " connection=" + connection);
        // A connection that is already disconnected is only dropped from the map; the others are
        // ended with a local cause and destroyed.
        if (connection != null && connection.getState() != Connection.STATE_DISCONNECTED) {
            connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            connection.destroy();
        }
    }

    /**
     * True when no connection of the app is alive.
     */
    public static boolean isTelephonyConnectionIsEmpty() {
        // Disconnected entries are pruned before the check: with two entries, one disconnected,
        // that one is removed and the result is false.
        Iterator<MyConnection> iterator = connections.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getState() == Connection.STATE_DISCONNECTED) {
                iterator.remove();
            }
        }
        return connections.isEmpty();
    }
}
