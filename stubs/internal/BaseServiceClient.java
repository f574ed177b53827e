// Stand-in for Google Play services' BaseGmsClient: binds to the service's start action and keeps
// the service interface made from the binder it gets.
package internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import common.ApiFeature;

import remote.ConnectedListener;
import remote.ConnectionFailedListener;

public abstract class BaseServiceClient {
    static final String GOOGLE_PLAY_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final ConnectedListener connectedListener;
    private final ConnectionFailedListener connectionFailedListener;
    private IInterface service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = createServiceInterface(binder);
            connectedListener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    protected BaseServiceClient(Context context, ConnectedListener connectedListener,
                                ConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectedListener = connectedListener;
        this.connectionFailedListener = connectionFailedListener;
    }

    public void connect() {
        Intent intent = new Intent(getStartServiceAction())
                .setPackage(requiresGooglePlay() ? GOOGLE_PLAY_PACKAGE : context.getPackageName())
                .putExtras(getExtraBundle());
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(connection);
            connectionFailedListener.onConnectionFailed(
                    new IllegalStateException("cannot bind " + getServiceDescriptor()));
        }
    }

    public void disconnect() {
        context.unbindService(connection);
        service = null;
    }

    public IInterface getService() {
        return service;
    }

    public abstract ApiFeature[] getRequiredFeatures();

    public abstract int getMinApkVersion();

    protected abstract Bundle getExtraBundle();

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract boolean requiresGooglePlay();

    protected abstract IInterface createServiceInterface(IBinder binder);
}
