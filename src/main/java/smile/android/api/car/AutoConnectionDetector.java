/*
 * Tracks whether the phone is projecting to a car and keeps the answer in the static
 * isAndroidAutoConnected. register creates the single instance, subscribes to the car connection
 * broadcast and queries the provider once; each later broadcast triggers another asynchronous
 * query, and the result replaces the flag. unregister drops the instance and resets the flag to
 * false.
 */
package smile.android.api.car;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Knows whether the phone is projected to a car with Android Auto. The car host publishes its
 * connection state through the content provider "androidx.car.app.connection" and announces
 * changes with a broadcast; isAndroidAutoConnected follows both while the detector is registered.
 */
public class AutoConnectionDetector {

    private static final String TAG = "AutoConnectionDetector";

    public static final String ACTION_CAR_CONNECTION_UPDATED = "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED";
    private static final String CAR_CONNECTION_STATE = "CarConnectionState";
    private static final String CAR_CONNECTION_AUTHORITY = "androidx.car.app.connection";
    /**
     * CarConnectionState values: 0 not connected, 1 native (Automotive OS), 2 projection.
     */
    private static final int CONNECTION_TYPE_PROJECTION = 2;
    /**
     * Passed to startQuery and handed back to onQueryComplete, which ignores it.
     */
    private static final int QUERY_TOKEN = 42;

    /**
     * Static and written on every query result, so readers see the latest answer without holding
     * the instance.
     */
    public static boolean isAndroidAutoConnected = false;

    private static AutoConnectionDetector instance;

    private final Context context;
    private final BroadcastReceiver carConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryForState();
        }
    };
    /**
     * AsyncQueryHandler is a Handler, so it must be created on a thread with a Looper, and results
     * are delivered on that thread.
     */
    private final AsyncQueryHandler queryHandler;

    private AutoConnectionDetector(Context context) {
        // The application context is kept so the receiver outlives any activity passed in.
        this.context = context.getApplicationContext();
        queryHandler = new AsyncQueryHandler(this.context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                setState(cursor);
            }
        };
    }

    /**
     * Starts following the car connection.
     */
    public static synchronized void register(Context context) {
        // A second register call does nothing until unregister clears the instance.
        if (instance != null) {
            return;
        }
        instance = new AutoConnectionDetector(context);
        ContextCompat.registerReceiver(instance.context, instance.carConnectionReceiver,
                new IntentFilter(ACTION_CAR_CONNECTION_UPDATED), ContextCompat.RECEIVER_EXPORTED);
        // The first query fills the flag at once rather than waiting for a broadcast.
        instance.queryForState();
    }

    public static synchronized void unregister() {
        if (instance == null) {
            return;
        }
        try {
            instance.context.unregisterReceiver(instance.carConnectionReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        instance = null;
        isAndroidAutoConnected = false;
    }

    private void queryForState() {
        Uri uri = new Uri.Builder().scheme("content").authority(CAR_CONNECTION_AUTHORITY).build();
        queryHandler.startQuery(QUERY_TOKEN, null, uri, new String[]{CAR_CONNECTION_STATE}, null, null, null);
    }

    /**
     * Reads only the first row; a missing column, an empty or null cursor, or a state other than 2
     * all give false, e.g. a value of 1 sets the flag to false.
     */
    private static void setState(Cursor cursor) {
        boolean connected = false;
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(CAR_CONNECTION_STATE);
                if (column >= 0 && cursor.moveToNext()) {
                    connected = cursor.getInt(column) == CONNECTION_TYPE_PROJECTION;
                }
            } finally {
                // The cursor is closed even when reading it throws.
                cursor.close();
            }
        }
        isAndroidAutoConnected = connected;
        ClientSingleton.toLog(TAG, "isAndroidAutoConnected=" + connected);
    }
}
