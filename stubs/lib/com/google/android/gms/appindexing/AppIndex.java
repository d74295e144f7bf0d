package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stand-in for com.google.android.gms.appindexing.AppIndex (play-services-appindexing, not served
 * by the registry here). Only AppIndex.API, which the app adds to its GoogleApiClient. The API's
 * client is a GmsClient of the served play-services-base that binds to Google Play services'
 * on-device indexing service when the GoogleApiClient connects; where Play services are missing
 * (as on the Robolectric host) the connection fails through the client's own failure path.
 */
public final class AppIndex {
    private static final String START_SERVICE_ACTION = "com.google.android.gms.icing.LIGHTWEIGHT_INDEX_SERVICE";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.appdatasearch.internal.ILightweightAppDataSearch";
    /** Play services' service id for the on-device indexing (icing) service. */
    private static final int SERVICE_ID = 19;

    private static final Api.ClientKey<IndexClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IndexClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks connectedListener,
                                               GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new IndexClient(context, looper, settings, connectedListener, failedListener);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.LIGHTWEIGHT_API", CLIENT_BUILDER, CLIENT_KEY);

    private AppIndex() {
    }

    static final class IndexClient extends GmsClient<IInterface> {
        IndexClient(Context context, Looper looper, ClientSettings settings,
                    GoogleApiClient.ConnectionCallbacks connectedListener,
                    GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, SERVICE_ID, settings, connectedListener, failedListener);
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            IInterface local = binder.queryLocalInterface(SERVICE_DESCRIPTOR);
            return local != null ? local : () -> binder;
        }

        @Override
        protected String getServiceDescriptor() {
            return SERVICE_DESCRIPTOR;
        }

        @Override
        protected String getStartServiceAction() {
            return START_SERVICE_ACTION;
        }
    }
}
