/*
 * Client that sends telemetry records to the ClientTelemetry.API service. The static block builds
 * one shared ServiceApi from a client key and TelemetryClientFactory, and the constructor passes
 * it to ApiClient. sendRequest wraps each record in a TelemetryCallback inside a task call that
 * declares the required features and does not auto-resolve missing ones. It submits the call and
 * returns its task handle.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import api.ApiClient;
import api.ServiceApi;

import base.ServiceFeatures;

import internal.TelemetryLogger;
import internal.TelemetryOptions;
import internal.TelemetryRecord;

import tasks.TaskHandle;

public final class TelemetryClient extends ApiClient implements TelemetryLogger {
    private static final ServiceApi.ClientKey clientKey;
    private static final ServiceApi.ClientBuilder clientBuilder;
    private static final ServiceApi api;

    static {
        clientKey = new ServiceApi.ClientKey();
        clientBuilder = new TelemetryClientFactory();
        api = new ServiceApi("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, api, options, ApiClient.Builder.DEFAULT);
    }

    @Override
    public final TaskHandle sendRequest(TelemetryRecord request) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(ServiceFeatures.callFeatures);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(request));
        return submit(builder.build());
    }
}
