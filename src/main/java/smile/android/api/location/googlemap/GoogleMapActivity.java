/*
 * Builds its layout in code: the map takes the free height, with the coordinates and a send button
 * under it. Two events trigger showLocation: the map becoming ready and updateLocation. It draws
 * only what is ready, so the map and the first fix may arrive in either order. The activity
 * forwards its lifecycle calls to the MapView and stops the location service in onDestroy.
 */
package smile.android.api.location.googlemap;

import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.SendRequest;
import smile.android.api.location.ContactLocation;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

/**
 * Shows the user's current location on a map and sends it to a chat as a location message (a map
 * link after ClientSingleton.LOCATION_PREFIX). The chat comes as "sessionId" (a new chat with no id
 * yet as the session itself, set with setObjectParsel), the message type as "messageType". The
 * location comes from ContactLocation, which calls updateLocation.
 */
public class GoogleMapActivity extends PermissionRequestActivity {

    private final String TAG = getClass().getSimpleName();
    private MapView mapView;
    private GoogleMap googleMap;
    private TextView tvLocation;
    private Button btSend;
    private ContactLocation contactLocation;
    private Location location;
    private SessionInfo sessionInfo;
    private int messageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message type is -1 when the extra is absent; it is passed unchanged to
        // SendRequest.sendMessage.
        messageType = getIntent().getIntExtra("messageType", -1);
        String sessionId = getIntent().getStringExtra("sessionId");
        sessionInfo = sessionId != null ? ClientSingleton.getClassSingleton().getSessionInfo(sessionId) : null;
        // The parcel is read only when no sessionId came, then cleared so a later screen does not
        // pick up the same session.
        if (sessionId == null && ClientSingleton.getClassSingleton().getObjectParsel() instanceof SessionInfo) {
            sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
            ClientSingleton.getClassSingleton().setObjectParsel(null);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        try {
            mapView = new MapView(this);
            // MapView needs onCreate with the saved state before getMapAsync; the lifecycle
            // overrides below forward the rest.
            mapView.onCreate(savedInstanceState);
            // The map may be ready before any fix; showLocation then returns early and a later
            // updateLocation draws the marker.
            mapView.getMapAsync(map -> {
                googleMap = map;
                showLocation();
            });
            root.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        } catch (Throwable e) {
            // Without Google Play services the coordinates are shown alone.
            ClientSingleton.toLog(TAG, "MapView error: " + e);
            mapView = null;
        }
        tvLocation = new TextView(this);
        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvLocation.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tvLocation.setPadding(padding, padding, padding, padding);
        tvLocation.setText(R.string.chat_location);
        // Without a map the text takes all free height (height 0, weight 1); with a map it wraps
        // and the map keeps the rest.
        root.addView(tvLocation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                mapView == null ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, mapView == null ? 1f : 0f));
        btSend = new Button(this);
        btSend.setText(R.string.my_location_is);
        // The button stays disabled until showLocation has both a fix and a chat to send to.
        btSend.setEnabled(false);
        btSend.setOnClickListener(v -> sendLocation());
        root.addView(btSend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // The location service started here is stopped in onDestroy.
        contactLocation = new ContactLocation(this);
        // A fix known already is shown at once instead of waiting for the first callback.
        updateLocation();
    }

    /**
     * A location fix is there: shows it and allows sending it.
     */
    public void updateLocation() {
        Location last = ContactLocation.getLocation(this);
        // A null fix keeps the previous one; drawing is posted with runOnUiThread, so this may be
        // called from any thread.
        if (last == null) {
            return;
        }
        location = last;
        runOnUiThread(this::showLocation);
    }

    private void showLocation() {
        if (location == null) {
            return;
        }
        tvLocation.setText(location.getLatitude() + ", " + location.getLongitude());
        // Without a session the coordinates are shown but cannot be sent.
        btSend.setEnabled(sessionInfo != null);
        if (googleMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Clearing first keeps a single marker, the newest fix.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        }
    }

    private void sendLocation() {
        if (location == null || sessionInfo == null) {
            return;
        }
        // Example: 50.45, 30.52 gives LOCATION_PREFIX + "50.45,30.52", the "lat,lng" after the
        // last "/" that location messages carry.
        String content = ClientSingleton.LOCATION_PREFIX + location.getLatitude() + "," + location.getLongitude();
        ClientSingleton.toLog(TAG, "sendLocation " + content + " to " + sessionInfo);
        // The message goes with an empty attachment list; the screen closes right after handing it
        // off.
        SendRequest.sendMessage(this, content, sessionInfo, messageType, new ArrayList<>());
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            // The map is paused before the activity's own onPause, the mirror of onResume.
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            // The map is destroyed and location updates stopped before the activity itself is torn
            // down.
            mapView.onDestroy();
        }
        if (contactLocation != null) {
            contactLocation.stopLocationService();
        }
        super.onDestroy();
    }
}
