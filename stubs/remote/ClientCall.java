// Stand-in for Google Play services' RemoteCall: work run on a connected client that completes a task.
package remote;

public interface ClientCall {
    void execute(Object client, Object result);
}
