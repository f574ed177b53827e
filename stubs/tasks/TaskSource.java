// Stand-in for Google Play services' TaskCompletionSource: completes the task it hands out.
package tasks;

public final class TaskSource {
    private final TaskHandle task = new TaskHandle();

    public TaskHandle getTask() {
        return task;
    }

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
