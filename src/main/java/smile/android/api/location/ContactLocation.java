/*
 * Tracks the device's position through the fused location provider of Google Play services and
 * passes it to a map screen and to outgoing requests. The constructor and startLocationService
 * build and connect a GoogleApiClient. onConnected then reads the last fix, subscribes to periodic
 * updates and falls back to the platform LocationManager, storing the result in the static
 * mLastLocation that getLastLocation and getYourLastLocation format as strings. When location is
 * off or sending is turned off, SendRequest receives MAX_LOCATION for both coordinates instead of
 * a real fix, and checkLocationServiceWithDialog may ask the user to open the system location
 * settings.
 */
package smile.android.api.location;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.m1.M1Utils;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Receives its own connection callbacks and location updates, because it registers itself as both
 * listener kinds when building the client and as the LocationListener given to
 * requestLocationUpdates.
 */
public class ContactLocation implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final String TAG = "ContactLocation";

    private static final int LOCATION_RADIUS = 5000;///метров
    /**
     * Placeholder value sent to SendRequest for both coordinates when no real position is sent;
     * 1000 lies outside any valid latitude (±90) or longitude (±180).
     */
    public static final double MAX_LOCATION = 1000.;
    /**
     * Shared by all instances; set true by the constructor and by onConnected on the
     * non-constructor path, and set from the user's choice in setModeOfSendLocation.
     */
    public static boolean isSendLocation = false;
    /**
     * Updates are requested every 15 minutes (15 × 60 × 1000 = 900000 ms), but the provider may
     * deliver them as often as every 20 seconds (20000 ms) when other requests produce fixes.
     */
    private final long UPDATE_INTERVAL = 15 * 60 * 1000;  /* 15 минут */
    private final long FASTEST_INTERVAL = 20 * 1000; /* 20 secs */
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by the constructor when it started the client and never cleared; while false, each
     * onConnected forces isSendLocation on and broadcasts FIND_CONTACT_BY.
     */
    private boolean onCreate = false;
    /**
     * Set after each connection so that the first onLocationChanged afterwards refreshes the map;
     * later updates only replace mLastLocation.
     */
    private boolean firstCall = false;
    public static boolean isPerditionGraded = false;
    /**
     * Latest known fix, shared across instances; null until a connection or an update delivers
     * one.
     */
    public static Location mLastLocation;
    /**
     * Activity used for dialogs, broadcasts, system services and updateLocation calls; it is
     * static, so the constructor and getLocation overwrite it for every user of this class.
     */
    private static GoogleMapActivity context;

    /**
     * Starts a client only when system location is on and ACCESS_FINE_LOCATION is granted, since
     * isSendLocation has just been set true. Otherwise it sends the MAX_LOCATION placeholder and
     * may show the enable-location dialog.
     */
    public ContactLocation(GoogleMapActivity context) {
        this.context = context;

        ClientSingleton.toLog(TAG, "mGoogleApiClient onStart isLocationEnabled(context)="+isLocationEnabled(context));
        ClientSingleton.toLog(TAG, "Foreground checkPermission() = "+checkPermission());

        isSendLocation = true;

        /*
        если нет системного разрешения, клиент не присылает данные геолокации
        */
        if (isLocationEnabled(context) && isSendLocation && checkPermission()) {
            // connect() returns at once; the outcome arrives later in onConnected or
            // onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API).build();
            ClientSingleton.toLog(TAG, "mGoogleApiClient onStart");
            mGoogleApiClient.connect();

            onCreate = true;

        } else {
            SendRequest.setLocation(MAX_LOCATION, MAX_LOCATION);
            ClientSingleton.toLog(TAG, "Foreground SendRequest.setLocation(MAX_LOCATION,MAX_LOCATION)="+MAX_LOCATION+","+MAX_LOCATION);
            checkLocationServiceWithDialog(context, context.getString(R.string.location_service_enable2));
        }
    }

    /**
     * Enabling while system location is off only shows the dialog and returns, leaving
     * isSendLocation and the stored keyGeoEnable unchanged. Otherwise the choice is stored, the
     * nearby foreground mode follows it, and the client is stopped or rebuilt. On rebuild, a
     * cached fix is sent at once instead of waiting for the new connection.
     */
    public void setModeOfSendLocation(Context context, boolean enable) {
        if (enable && !isLocationEnabled(context)) {
            checkLocationServiceWithDialog(context, context.getString(R.string.location_service_enable2));
            return;
        }

        isSendLocation = enable;
        ClientSingleton.toLog(TAG, "mGoogleApiClient setModeOfSendLocation mGoogleApiClient="+mGoogleApiClient);
        ClientSingleton.toLog(TAG, "mGoogleApiClient setModeOfSendLocation isSendLocation="+isSendLocation+" mLastLocation="+mLastLocation);
        ClientSettings.setLocalParameter("keyGeoEnable", enable);

        M1Utils.switchNearByForegroundMode(isSendLocation);

        if (!isSendLocation) {
            stopLocationService();
        } else {
            startLocationService();
            if (mLastLocation != null) {
                SendRequest.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        }
    }


    /**
     * With no client, only the placeholder is sent. Exceptions from removeLocationUpdates are
     * swallowed because the call runs after disconnect().
     */
    public void stopLocationService() {
        ClientSingleton.toLog(TAG, "mGoogleApiClient stopLocationService mGoogleApiClient="+mGoogleApiClient);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();

            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, ContactLocation.this);
            } catch (Exception ex) {
            }

            mGoogleApiClient = null;
        }
        SendRequest.setLocation(MAX_LOCATION, MAX_LOCATION);
    }

    /**
     * Rebuilds the client each time: an existing one is disconnected and its updates removed
     * before a new one connects, so repeated calls do not stack listeners. Permission is not
     * checked here; startLocationUpdates returns early without it. If system location is off,
     * stopLocationService sends the placeholder instead.
     */
    public void startLocationService() {
        ClientSingleton.toLog(TAG, "mGoogleApiClient startLocationService isLocationEnabled(context)="+isLocationEnabled(context));
        if (isLocationEnabled(context)) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();

                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, ContactLocation.this);
                } catch (Exception ex) {
                }

                mGoogleApiClient = null;
            }
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API).build();
            ClientSingleton.toLog(TAG, "mGoogleApiClient startLocationService");
            mGoogleApiClient.connect();
        } else {
            stopLocationService();
        }
    }

    /**
     * Runs after connect() succeeds. The fused last location is read outside the try block. Any
     * exception inside the try block sets keyGeoEnable to false and stops the client, which also
     * sends the placeholder.
     */
    @SuppressWarnings({"MissingPermission"})
    @Override
    public void onConnected(Bundle bundle) {
        ClientSingleton.toLog(TAG, "mGoogleApiClient getLastLocation onConnected");
        if (mGoogleApiClient != null) {
            mLastLocation = LocationServices
                    .FusedLocationApi
                    .getLastLocation(mGoogleApiClient);

            try {
                startLocationUpdates();
                firstCall = true;

                // Only when the constructor did not start the client: sending is turned on and
                // other components are told through the FIND_CONTACT_BY broadcast.
                if (!onCreate) {
                    isSendLocation = true;
                    context.sendBroadcast(new Intent(Constants.FIND_CONTACT_BY));
                }

                if (mLastLocation == null) {
                    mLastLocation = getLastKnownLocation();
                    ClientSingleton.toLog(TAG, "mGoogleApiClient getLastLocation mLastLocation was null : " + mLastLocation);
                }

                // The map is refreshed here only when a fix exists; otherwise the first
                // onLocationChanged does it through firstCall.
                if (mLastLocation != null)
                    context.updateLocation();

            } catch (Exception ex) {
                ClientSettings.setLocalParameter("keyGeoEnable", false);
                stopLocationService();
            }

        }
    }

    //ON_LOCATION_CHANGED
    protected void startLocationUpdates() {
        // Without ACCESS_FINE_LOCATION no updates are requested; the client stays connected and
        // mLastLocation keeps only what onConnected read.
        if (!checkPermission())
            return;

        // High-accuracy priority with the interval pair from the fields above; this object
        // receives each update in onLocationChanged.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

        ClientSingleton.toLog(TAG, "getLastLocation startLocationUpdates() mLocationRequest=" + mLocationRequest.toString());
        ClientSingleton.toLog(TAG, "getLastLocation startLocationUpdates() mLastLocation=" + mLastLocation);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension is only logged; no state is reset.
        ClientSingleton.toLog(TAG, "GoogleApiClient getLastLocation onConnectionSuspended i =" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ClientSingleton.toLog(TAG, "GoogleApiClient connection failed: "
                + connectionResult.toString());

        // An error dialog appears only when the failure has no resolution; failures that have a
        // resolution are only logged.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(context, connectionResult.getErrorCode(), 0).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces the shared fix. Only the first update after a connection also calls
        // updateLocation, which covers the case where onConnected had no fix to show.
        mLastLocation = location;
        if (isSendLocation && !ClientSingleton.registratioLostonExit) {
        }

        ClientSingleton.toLog(TAG, "GoogleApiClient getLastLocation onLocationChanged() firstCall : " + firstCall);
        if (firstCall) {
            context.updateLocation();
            firstCall = false;
        }
    }

    /**
     * Rebinds the shared activity reference to ctx as a side effect, then returns the cached fix,
     * which may be null.
     */
    public static Location getLocation(GoogleMapActivity ctx) {
        context = ctx;
        return mLastLocation;
    }

    /**
     * Returns null before any fix. Otherwise it returns LOCATION_PREFIX followed by latitude and
     * longitude in Java's default double format; for example, a fix at 10.5, -20.25 gives the
     * prefix plus "10.5,-20.25".
     */
    public static String getLastLocation() {
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getLastLocation mLastLocation=" + mLastLocation);
        if (mLastLocation == null)
            return null;

        String location = ClientSingleton.LOCATION_PREFIX + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getLastLocation location=" + location);
        return location;
    }

    /**
     * Same text as getLastLocation without the prefix, for example "10.5,-20.25"; null before any
     * fix.
     */
    public static String getYourLastLocation() {
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getYourLastLocation mLastLocation=" + mLastLocation);
        if (mLastLocation == null)
            return null;

        String location = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getYourLastLocation location=" + location);
        return location;
    }

    /**
     * On KitKat and later it reads LOCATION_MODE; a missing setting is logged and counted as off.
     * Earlier versions treat any non-empty allowed-providers list as enabled, so a null or empty
     * string means off.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                ClientApplication.errorToLog(e);
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Shows the dialog only when both the GPS and network providers are off and
     * skipLocationService is not stored as true. A provider whose check throws counts as disabled.
     */
    public static void checkLocationServiceWithDialog(Context ctx, String msg) {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gpsEnabled&&!networkEnabled&&!ClientSettings.getLocalBoolean("skipLocationService")) {

            LinearLayout linearLayout = new LinearLayout(ctx);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            AppCompatCheckBox checkBox = new AppCompatCheckBox(ctx);
            linearLayout.addView(checkBox);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            checkBox.setText(ctx.getString(getId("string","hu_checkbox")));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Ticking the box stores skipLocationService at once, even if the dialog is
                    // then dismissed, so later calls return without showing anything.
                    ClientSettings.setLocalParameter("skipLocationService", b);
                }
            });

        // Resources are looked up by name through ClientApplication. The positive button opens the
        // system location settings; the negative one only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(ctx, getId("style","AppCompatAlertDialogStyle"))
                .setTitle(ctx.getString(getId("string","app_name")))
                .setMessage(msg)
                .setView(linearLayout)
                .setPositiveButton(ctx.getString(getId("string","location_service_yes")),

                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            ctx.startActivity(settingsIntent);
                        }
                    })
                .setNegativeButton(ctx.getString(getId("string","location_service_no")), null)
                .create();

            // Styling waits for onShow because AlertDialog buttons are not available until the
            // dialog is shown. The negative button gets horizontal margins and a text color that
            // depends on the theme.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams layoutParams=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                    layoutParams.setMargins(margin, 0, margin, 0);
                    button.setLayoutParams(layoutParams);
                    button.setTextColor(ContextCompat.getColor(ctx, ClientSingleton.IS_DARK_THEME?R.color.white:R.color.item_title));
                }

            });

            alertDialog.show();
        }
    }

    private static int getId(String type, String name) {
        return ClientApplication.getResourceIdByName(type, name);
    }

    /**
     * Falls back to the platform cache, preferring the network provider's fix and trying GPS only
     * when that yields null. Returns null if neither provider is enabled, neither has a cached
     * fix, or any call throws, for example a SecurityException without permission.
     */
    private Location getLastKnownLocation() {
        Location location = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled) {
                if (networkEnabled && lm != null)
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (gpsEnabled && location == null && lm != null)
                    location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return location;
    }

    // Без разрешения на геолокацию отправка координат отключается
    private boolean checkPermission() {
        // Before Android 6.0 the permission is granted at install time, so only M and later need
        // the runtime check. The check uses the application context, not the stored activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ClientSettings.getLocalBoolean("keyGeoEnable", false)) {
                    ClientSettings.setLocalParameter("keyGeoEnable", false);
                }
                return false;
            }
        }
        return true;
    }
}
