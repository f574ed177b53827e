/*
 * Bridges HttpRequest to a Listener. During run, parseStream wraps the response in a JsonReader
 * and hands it to runInBackground, which returns an int that is stored here. That value is passed
 * to onSuccess when ResultHandler receives message 2 on the handler's thread.
 */
package app.http;

import json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HttpTask extends ResponseTask {
  protected static class TaskResultHandler extends ResultHandler {
    Http.Listener listener;
    Object        tag;
    int           status;

    public TaskResultHandler(Http.Listener listener, Object tag) {
      this.listener = listener;
      this.tag = tag;
    }

    @Override
    protected void onSuccess() {
      listener.onSuccess(tag, status);
    }

    @Override
    protected void onFailure(Exception e) {
      listener.onFailure(tag, e);
    }

    @Override
    protected void onStart() {
      listener.onStart(tag);
    }
  }

  public HttpTask(Http.Listener listener, Object tag) {
    super(new TaskResultHandler(listener, tag));
  }

  @Override
  protected boolean parseStream(InputStream stream) throws IOException {
    JsonReader r = new JsonReader(new InputStreamReader(stream));
    TaskResultHandler h = (TaskResultHandler)handler;
    // Returning true reports success every time, so a failure can only come from runInBackground
    // throwing.
    h.status = h.listener.runInBackground(h.tag, r);
    return true;
  }
}
