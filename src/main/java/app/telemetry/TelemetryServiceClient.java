/*
 * Connection client for the Google Play services client telemetry service. Its overrides supply
 * the service descriptor, the start action, the required features, a minimum APK version and an
 * extra bundle built from the stored options. createServiceInterface turns the bound IBinder into
 * a TelemetryServiceProxy, which TelemetryCallback later uses to send records.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import base.ServiceFeatures;

import common.ApiFeature;

import internal.ClientSettings;
import internal.ServiceClient;
import internal.TelemetryOptions;

import remote.ConnectedListener;
import remote.ConnectionFailedListener;

public final class TelemetryServiceClient extends ServiceClient {
    private final TelemetryOptions telemetryOptions;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions options, ConnectedListener connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.telemetryOptions = options;
    }

    @Override
    public final ApiFeature[] getRequiredFeatures() {
        return ServiceFeatures.apiFeatures;
    }

    @Override
    protected final Bundle getExtraBundle() {
        return telemetryOptions.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean requiresGooglePlay() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        TelemetryServiceProxy telemetryServiceProxy;
        // A null binder yields no interface at all.
        if (binder == null) {
            return null;
        }

        // The descriptor matches getServiceDescriptor's string. A binder in the same process then
        // returns its own local object, which is reused directly instead of being wrapped.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (localInterface instanceof TelemetryServiceProxy) {
            telemetryServiceProxy = ((TelemetryServiceProxy)localInterface);
        } else {
            // A remote binder, or a local object of another type, is wrapped in a new proxy.
            telemetryServiceProxy = new TelemetryServiceProxy(binder);
        }

        return telemetryServiceProxy;
    }
}
