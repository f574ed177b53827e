// Stand-in for Google Play services' ConnectionCallbacks: told when a client has connected.
package remote;

public interface ConnectedListener {
    void onConnected();
}
