package app.telemetry;

import internal.BaseServiceClient;
import internal.TelemetryRecord;

import remote.ClientCall;

import tasks.TaskSource;

/**
 * Sends one telemetry record on a connected client, then completes the task with a null result.
 */
public final class TelemetryCallback implements ClientCall {
    public final TelemetryRecord client;

    public TelemetryCallback(TelemetryRecord client) {
        this.client = client;
    }

    @Override
    public final void execute(Object clientObject, Object resultObject) {
        TelemetryRecord record = this.client;
        BaseServiceClient serviceClient = (TelemetryServiceClient) clientObject;
        TaskSource result = (TaskSource) resultObject;
        int version = TelemetryClient.version;
        ((TelemetryServiceProxy) serviceClient.getService()).sendTelemetry(record);
        result.setResult(null);
    }
}
