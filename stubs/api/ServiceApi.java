// Stand-in for Google Play services' Api: an API's name, the builder of its clients and its key.
package api;

import android.content.Context;
import android.os.Looper;

import internal.ClientSettings;

import remote.ConnectedListener;
import remote.ConnectionFailedListener;

public final class ServiceApi {
    final String name;
    final ClientBuilder builder;
    final ClientKey key;

    public ServiceApi(String name, ClientBuilder builder, ClientKey key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }

    /** Stand-in for Api.ClientKey: identifies the API's client. */
    public static final class ClientKey {
    }

    /** Stand-in for Api.AbstractClientBuilder. */
    public abstract static class ClientBuilder {
        public abstract Client createClient(Context context, Looper looper, ClientSettings clientSettings,
                                            Object options, ConnectedListener connectionCallbacks,
                                            ConnectionFailedListener connectionFailedListener);
    }

    /** Stand-in for Api.Client: a connection to the API's service. */
    public interface Client {
        void connect();

        void disconnect();
    }
}
