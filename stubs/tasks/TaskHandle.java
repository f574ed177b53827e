// Stand-in for Google Play services' Task: the outcome of a call, set once by its TaskSource.
package tasks;

public final class TaskHandle {
    private boolean complete;
    private Object result;
    private Exception exception;

    synchronized void complete(Object result, Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
