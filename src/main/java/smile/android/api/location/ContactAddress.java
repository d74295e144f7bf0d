/*
 * Turns a location message's point into one readable address line with the platform Geocoder,
 * taking only its first result. The result is the address lines joined with ", ", or, when the
 * result has none, its street, house number, town and country parts. The same map-link format
 * GoogleMapActivity sends is the fallback, so the chat always gets some text once the lookup runs.
 */
package smile.android.api.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.MessageInfo;

/**
 * Finds the street address of a location message. The lookup runs off the UI thread; the chat gets
 * the result as the ADDRESS_LOCATOR broadcast with "address" and "messageInfo". When no address
 * is found the map link of the point is sent instead, so the message is not looked up again.
 */
public class ContactAddress {

    private static final String TAG = "ContactAddress";

    private ContactAddress() {
    }

    public static void getContactAddress(Activity activity, LatLng location, MessageInfo messageInfo) {
        // A null point or message returns before any work, so no ADDRESS_LOCATOR broadcast is sent
        // for it.
        if (location == null || messageInfo == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            String address = null;
            // Without a geocoder backend on the device, the lookup is skipped and the map link
            // below is used.
            if (Geocoder.isPresent()) {
                try {
                    // The application context stands in when no activity is given, so callers may
                    // pass null.
                    Geocoder geocoder = new Geocoder(activity != null ? activity : ClientSingleton.getApplicationContext(), Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = getAddressLine(addresses.get(0));
                    }
                } catch (Exception e) {
                    // Any geocoder failure, such as a network error, is only logged; address stays
                    // null and the fallback applies.
                    ClientSingleton.toLog(TAG, "getFromLocation " + location + " error: " + e);
                }
            }
            // Example: no result for 50.45, 30.52 gives LOCATION_PREFIX + "50.45,30.52".
            if (address == null || address.isEmpty()) {
                address = ClientSingleton.LOCATION_PREFIX + location.latitude + "," + location.longitude;
            }
            ClientSingleton.toLog(TAG, "getContactAddress " + location + " -> " + address);
            Intent intent = new Intent(Constants.ADDRESS_LOCATOR);
            intent.putExtra("address", address);
            intent.putExtra("messageInfo", messageInfo);
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
        });
    }

    private static String getAddressLine(Address address) {
        // getMaxAddressLineIndex is -1 when the result has no address lines, which sends it to the
        // parts loop below.
        if (address.getMaxAddressLineIndex() >= 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(address.getAddressLine(i));
            }
            return builder.toString();
        }
        StringBuilder builder = new StringBuilder();
        // Null or empty parts are skipped so no separator is doubled; if all are empty the result
        // is "", which the caller replaces with the map link.
        for (String part : new String[]{address.getThoroughfare(), address.getSubThoroughfare(), address.getLocality(), address.getCountryName()}) {
            if (part != null && !part.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
