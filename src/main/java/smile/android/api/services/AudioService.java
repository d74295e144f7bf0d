package smile.android.api.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * simple bound service that hands itself out through a local binder
 */


public class AudioService extends Service {

    private final IBinder binder = new AudioServiceBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clients in the same process cast the returned binder and call getService to reach this
     * instance directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }


}
