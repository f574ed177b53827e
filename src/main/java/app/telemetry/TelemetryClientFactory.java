/*
 * Factory the telemetry ServiceApi uses to build its connection client. createClient casts the
 * generic options to TelemetryOptions and passes them, with the looper, settings and both
 * connection listeners, into a new TelemetryServiceClient. Options of any other type fail the cast
 * with a ClassCastException.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ServiceApi;

import internal.ClientSettings;
import internal.TelemetryOptions;

import remote.ConnectedListener;
import remote.ConnectionFailedListener;

final class TelemetryClientFactory extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.Client createClient(Context context, Looper looper,
                                                ClientSettings clientSettings, Object options,
                                                ConnectedListener connectionCallbacks,
                                                ConnectionFailedListener connectionFailedListener) {
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryOptions) options,
                connectionCallbacks, connectionFailedListener);
    }
}
