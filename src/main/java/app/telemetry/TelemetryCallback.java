/*
 * Remote call that runs with a connected TelemetryServiceClient and a TaskSource: it sends the
 * stored record through the service proxy, then completes the task with a null result.
 */
package app.telemetry;

import internal.TelemetryRecord;

import remote.ClientCall;

import tasks.TaskSource;

public final class TelemetryCallback implements ClientCall {
    public final TelemetryRecord record;

    public TelemetryCallback(TelemetryRecord record) {
        this.record = record;
    }

    @Override
    public final void execute(Object clientObject, Object resultObject) {
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) clientObject;
        TaskSource result = (TaskSource) resultObject;
        ((TelemetryServiceProxy) serviceClient.getService()).sendTelemetry(this.record);
        result.setResult(null);
    }
}
