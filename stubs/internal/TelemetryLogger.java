// Stand-in for Google Play services' TelemetryLoggingClient: sends telemetry records.
package internal;

import tasks.TaskHandle;

public interface TelemetryLogger {
    TaskHandle sendRequest(TelemetryRecord request);
}
