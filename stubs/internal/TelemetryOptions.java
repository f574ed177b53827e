// Stand-in for Google Play services' TelemetryLoggingOptions: the API that logs, sent as a Bundle.
package internal;

import android.os.Bundle;

public final class TelemetryOptions {
    public final String api;

    public TelemetryOptions(String api) {
        this.api = api;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("api", api);
        return bundle;
    }
}
