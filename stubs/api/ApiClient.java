// Stand-in for Google Play services' GoogleApi: builds a client of its API for each call, which
// binds to the service, runs the call on it and completes the call's task.
package api;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import internal.ClientSettings;

import remote.ConnectedListener;
import remote.ConnectionFailedListener;

import tasks.TaskHandle;
import tasks.TaskSource;

public abstract class ApiClient {
    private final Context context;
    private final ServiceApi api;
    private final Object options;

    protected ApiClient(Context context, ServiceApi api, Object options, Builder settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    protected TaskHandle submit(TaskApiCall call) {
        Connection connection = new Connection(call);
        connection.client = api.builder.createClient(context, context.getMainLooper(),
                new ClientSettings(), options, connection, connection);
        connection.client.connect();
        return connection.source.getTask();
    }

    /** Runs the call once the client is connected, then lets the service go. */
    private static final class Connection implements ConnectedListener, ConnectionFailedListener {
        final TaskApiCall call;
        final TaskSource source = new TaskSource();
        ServiceApi.Client client;

        Connection(TaskApiCall call) {
            this.call = call;
        }

        @Override
        public void onConnected() {
            try {
                call.execute(client, source);
            } catch (RuntimeException e) {
                source.setException(e);
            } finally {
                client.disconnect();
            }
        }

        @Override
        public void onConnectionFailed(Exception error) {
            source.setException(error);
        }
    }

    /** Stand-in for GoogleApi.Settings: only the default settings are used. */
    public static final class Builder {
        public static final Builder DEFAULT = new Builder();
    }
}
