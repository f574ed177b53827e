package app.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs HttpRequests off the caller's thread. Blocking requests wait their turn on one worker, in
 * the order they were added; the others start at once on a worker of their own.
 */
public class RequestQueue {
  private static RequestQueue instance;

  private final ExecutorService serial   = Executors.newSingleThreadExecutor(RequestQueue::newThread);
  private final ExecutorService parallel = Executors.newCachedThreadPool(RequestQueue::newThread);
  // requests added and not yet removed
  private final Map<HttpRequest, Future<?>> queued = new HashMap<>();

  public static synchronized RequestQueue getInstance() {
    if (instance == null) {
      instance = new RequestQueue();
    }
    return instance;
  }

  private static Thread newThread(Runnable r) {
    Thread t = new Thread(r, "RequestQueue");
    t.setDaemon(true);
    return t;
  }

  public void add(HttpRequest request, boolean blocking) {
    synchronized (queued) {
      queued.put(request, (blocking ? serial : parallel).submit(request));
    }
  }

  /**
   * A request that has not started yet is dropped; a request calls this itself when it finishes.
   */
  public void remove(HttpRequest request) {
    Future<?> f;
    synchronized (queued) {
      f = queued.remove(request);
    }
    if (f != null) {
      f.cancel(false);
    }
  }
}
