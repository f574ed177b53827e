/*
 * Turns the outcome of parsing a response into handler messages. ResultHandler maps each message
 * back to one callback on the handler's thread: 0 to onStart, 1 to onFailure with the message's
 * exception, and any other code to onSuccess.
 */
package app.http;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

abstract class ResponseTask extends HttpRequest {
  protected static abstract class ResultHandler extends Handler {
    @Override
    public synchronized void handleMessage(Message msg) {
      if (msg.what == 1) {
        onFailure((Exception)msg.obj);
      } else if (msg.what == 0) {
        onStart();
      } else {
        onSuccess();
      }
    }

    protected abstract void onSuccess();

    protected abstract void onFailure(Exception e);

    protected abstract void onStart();
  }

  protected ResponseTask(ResultHandler responseHandler) {
    super(responseHandler);
  }

  protected abstract boolean parseStream(InputStream stream) throws IOException;

  @Override
  protected void processStream(InputStream stream) {
    try {
      boolean success = parseStream(stream);
      // A false result posts message 1 with no object, so onFailure receives null.
      Message msg = Message.obtain(handler, success ? 2 : 1);
      handler.sendMessage(msg);
    } catch (Exception e) {
      Message msg = Message.obtain(handler, 1, e);
      handler.sendMessage(msg);
    }
  }

}
