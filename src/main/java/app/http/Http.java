/*
 * Holds settings every request reads when it connects: an optional proxy, and connect and read
 * timeouts in milliseconds. It also holds the integer codes for request methods and handler
 * messages, and shortcuts that turn a Uri into a URL and queue a GET that reports to a Listener.
 */
package app.http;

import android.net.Uri;
import android.util.Log;

import json.JsonReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public abstract class Http {
  // request method codes stored in HttpRequest.method
  static final int GET       = 0;
  static final int POST      = 1;
  static final int PUT       = 2;
  /**
   * Shares the value 3 with NOT_MODIFIED, but one is compared with a request's method and the
   * other is sent as a handler message.
   */
  static final int CANCELLED = 3;

  // handler message code for an unchanged resource
  static final int NOT_MODIFIED = 3;

  static Proxy proxy;
  static int   connectTimeout = 15000;
  static int   readTimeout    = 25000;
  static String[] separators = {"T", "t", ",", " "};

  public static URL toUrl(Uri uri) {
    try {
      return new URL(uri.toString());
    } catch (MalformedURLException e) {
      Log.w("http.Util", "Malformed URL", e);
    }

    return null;
  }

  public static HttpTask fetch(URL url, Listener listener, Object tag) {
    HttpTask task = new HttpTask(listener, tag);
    task.get(url, true);
    return task;
  }

  public static HttpTask execute(RequestBuilder builder, Listener listener) {
    return builder.build(listener);
  }

  public static interface Listener {
    void onSuccess(Object tag, int status);

    void onFailure(Object tag, Exception e);

    int runInBackground(Object tag, JsonReader r) throws IOException;

    void onStart(Object tag);
  }
}
