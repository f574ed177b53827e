// Stand-in for Google Play services' OnConnectionFailedListener: told when a client cannot connect.
package remote;

public interface ConnectionFailedListener {
    void onConnectionFailed(Exception error);
}
