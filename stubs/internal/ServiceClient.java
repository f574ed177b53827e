// Stand-in for Google Play services' GmsClient: a BaseServiceClient built by an API's client builder.
package internal;

import android.content.Context;
import android.os.Looper;

import api.ServiceApi;

import remote.ConnectedListener;
import remote.ConnectionFailedListener;

public abstract class ServiceClient extends BaseServiceClient implements ServiceApi.Client {
    protected ServiceClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
                            ConnectedListener connectedListener,
                            ConnectionFailedListener connectionFailedListener) {
        super(context, connectedListener, connectionFailedListener);
    }
}
