/*
 * Performs one HTTP exchange: the start methods store the method, URL and body, then add the
 * request to RequestQueue. run opens the connection, adds If-Modified-Since and header lines,
 * uploads a string or multipart body for POST and PUT, and passes the response stream to the
 * subclass's processStream. Progress goes to an Android Handler as messages: 0 at start, 1 with
 * the exception on failure, and NOT_MODIFIED for a 304.
 */
package app.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public abstract class HttpRequest implements Runnable {
  private static final byte[] CRLF         = {'\r', '\n'};
  /**
   * Written after the last boundary bytes to form the closing delimiter "--boundary--" followed by
   * CRLF.
   */
  private static final byte[] BOUNDARY_END = {'-', '-', '\r', '\n'};

  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

  static {
    // the pattern labels the time as GMT, so format it in GMT
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  protected int    method;
  protected URL    url;
  protected String body;
  protected String boundary;
  protected Body   entity;

  /**
   * Milliseconds since the epoch, and 0 means no If-Modified-Since header is sent. After a
   * response it is replaced by the server's Last-Modified, which HttpURLConnection reports as 0
   * when the header is absent.
   */
  public long lastModified = 0;
  private Map  headers     = null;

  private HttpURLConnection connection;
  protected Handler         handler;

  public HttpRequest(Handler handler) {
    this.handler = handler;
  }

  /**
   * The status becomes the message's what field with no object attached, and a null handler drops
   * it.
   */
  protected void sendStatus(int status) {
    if (handler != null) {
      handler.sendMessage(Message.obtain(handler, status));
    }
  }

  protected void sendError(Exception e) {
    if (handler != null) {
      handler.sendMessage(Message.obtain(handler, 1, e));
    }
  }

  /**
   * Clearing entity matters because writeBody prefers the entity over the string body.
   */
  protected void startWithString(int method, URL url, String body, boolean blocking) {
    this.method = method;
    this.url = url;
    this.body = body;
    this.entity = null;
    RequestQueue.getInstance().add(this, blocking);
  }

  protected void startWithEntity(int method, URL url, Body entity, boolean blocking) {
    this.method = method;
    this.url = url;
    this.body = null;
    this.entity = entity;
    RequestQueue.getInstance().add(this, blocking);
  }

  public void get(URL url, boolean blocking) {
    startWithString(Http.GET, url, null, blocking);
  }

  public void post(URL url, Body entity, boolean blocking) {
    startWithEntity(Http.POST, url, entity, blocking);
  }

  public void put(URL url, Body entity, boolean blocking) {
    startWithEntity(Http.PUT, url, entity, blocking);
  }

  /**
   * Reads the outer request's boundary, so it must be created only after writeBody has chosen one.
   */
  public class MultipartWriter {
    private final OutputStream out;
    private final byte[]       boundaryBytes;

    MultipartWriter(OutputStream out) throws UnsupportedEncodingException {
      this.out = out;
      this.boundaryBytes = ("--" + boundary).getBytes("UTF-8");
    }

    private void writePartHeader(String name, String contentType) throws IOException {
      // The contentType argument serves as the part's file name, and its extension picks the MIME
      // type, so "a.png" gives image/png. A name with no known extension falls back to
      // application/octet-stream.
      String type = URLConnection.guessContentTypeFromName(contentType);
      if (type == null) type = "application/octet-stream";

      Log.v("HTTPConnection", "Uploading [" + contentType + "], type=" + type + " (" + url.toString() + ")");
      out.write(boundaryBytes);
      out.write(CRLF);
      out.write(("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + contentType + "\"\r\n").getBytes("UTF-8"));
      out.write(("content-type: " + type + "\r\n").getBytes());
      out.write("content-transfer-encoding: binary\r\n".getBytes());
      out.write(CRLF);
    }

    public void addFile(String name, String contentType, File f) throws IOException {
      try (InputStream in = new FileInputStream(f)) {
        addStream(name, contentType, in);
      }
    }

    /**
     * Copies in 4096-byte chunks and flushes after each one; the stream is left open, and addFile
     * closes its own through try-with-resources.
     */
    public void addStream(String name, String contentType, InputStream in) throws IOException {
      writePartHeader(name, contentType);

      byte[] buffer = new byte[4096];
      long   total  = 0;

      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
        total += n;
        out.flush();
      }

      out.write(CRLF);
      out.flush();

      Log.v("HTTPConnection", "Uploaded " + total + " bytes (" + url.toString() + ")");
    }

    public void addBytes(String name, String contentType, byte[] bytes) throws IOException {
      writePartHeader(name, contentType);

      out.write(bytes);
      out.write(CRLF);
      out.flush();
    }

    void writeEnd() throws IOException {
      out.write(boundaryBytes);
      out.write(BOUNDARY_END);
      out.flush();
    }

    public void addText(String name, String text) throws IOException {
      out.write(boundaryBytes);
      out.write(CRLF);
      out.write("content-type: text/plain; charset=UTF-8\r\n".getBytes("UTF-8"));
      out.write(("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
      out.write(text.getBytes("UTF-8"));
      out.write(CRLF);
      out.flush();
    }
  }

  protected abstract void processStream(InputStream stream);

  /**
   * Must run before getInputStream, because the output stream and request properties can only be
   * set before the connection is made. A Body entity wins over a string body, and with neither,
   * nothing is sent.
   */
  protected void writeBody() throws IOException {
    Log.v("HTTPConnection", "Starting upload (" + url.toString() + ")");
    if (entity != null) {
      connection.setDoOutput(true);
      boundary = entity.getBoundary();
      // When the entity gives no boundary, one is made from the clock; at 1000 ms it would be
      // "=-=-=xP1000pLJ=-~@~-=".
      if (boundary == null) boundary = String.format("=-=-=xP%dpLJ=-~@~-=", System.currentTimeMillis());
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundary + "\"");
      if (entity.isChunked()) {
        // Zero asks for the default chunk size; without a streaming mode, HttpURLConnection
        // buffers the whole body to compute Content-Length.
        connection.setChunkedStreamingMode(0);
      }
      OutputStream        out = connection.getOutputStream();
      MultipartWriter     w   = new MultipartWriter(out);
      entity.writeTo(w);
      w.writeEnd();
      out.close();
    } else if (body != null) {
      connection.setDoOutput(true);
      OutputStream       out = connection.getOutputStream();
      // The string body goes out as UTF-8, and no Content-Type is set here, so any content type
      // must come from the headers map.
      OutputStreamWriter w   = new OutputStreamWriter(out, Charset.forName("UTF-8"));
      w.write(body);
      w.close();
      out.close();
    } else {
      Log.d("HTTPConnection", "No entities to send!");
      return;
    }
    Log.v("HTTPConnection", "Finished uploading (" + url.toString() + ")");
  }

  public interface Body {
    boolean isChunked();

    String getBoundary();

    void writeTo(MultipartWriter w) throws IOException;
  }

  public void setLastModified(long ims) {
    this.lastModified = ims;
  }

  public void setHeaders(Map headers) {
    this.headers = headers;
  }


  /**
   * Any Exception from setup, upload or response handling is logged and reported through sendError
   * and does not escape. In both outcomes the connection is then disconnected and the request is
   * removed from RequestQueue.
   */
  @Override
  public void run() {
    try {
      sendStatus(0);

      Log.v("HTTPConnection", "Setting up connection (" + url.toString() + ")");
      // Setup runs while holding this request's monitor, and the cancel check comes after the
      // connection object is opened. A request whose method became CANCELLED therefore fails
      // through the catch below without sending anything.
      synchronized (this) {
        connection = (HttpURLConnection)(Http.proxy != null ? url.openConnection(Http.proxy) : url.openConnection());
        if (method == Http.CANCELLED) throw new Exception("Cancelled.");
        if (lastModified != 0) {
          Date   ifModifiedDate = new Date(lastModified);
          String ifModifiedSince = DATE_FORMAT.format(ifModifiedDate);
          Log.v("HTTPConnection", "If-Modified-Since: " + ifModifiedSince);
          connection.addRequestProperty("If-Modified-Since", ifModifiedSince);
        }

        String key;
        // A supplied map replaces the default Accept-Charset header rather than adding to it. Each
        // entry must map a String to a String, or the casts throw ClassCastException and the
        // request ends as a failure.
        if (headers != null) {
          for (Map.Entry entry : (Set<Map.Entry>)headers.entrySet()) {
            key = (String)entry.getKey();
            connection.addRequestProperty(key, (String)entry.getValue());
            Log.v("HTTPConnection", "Added request " + key + ": " + entry.getValue());
          }
        } else {
          connection.addRequestProperty("Accept-Charset", "UTF-8");
        }
        connection.setConnectTimeout(Http.connectTimeout);
        connection.setReadTimeout(Http.readTimeout);

        switch (method) {
          case Http.GET:
            break;
          case Http.POST:
            connection.setRequestMethod("POST");
            // A POST or PUT with neither an entity nor a string body goes out with no body.
            if ((entity != null) || (body != null)) {
              writeBody();
            }
            break;
          case Http.PUT:
            connection.setRequestMethod("PUT");
            if ((entity != null) || (body != null)) {
              writeBody();
            }
            break;
        }
      }

      Log.v("HTTPConnection", "Connecting to (" + url.toString() + ")");
      // This first contacts the server, and HttpURLConnection throws here for error statuses such
      // as 404, which sends the request down the failure path.
      InputStream inputStream = connection.getInputStream();
      lastModified = connection.getLastModified();

      // A 304 reply means the copy dated by lastModified is current, so the body is skipped.
      // NOT_MODIFIED is sent instead, and ResultHandler treats it as a success.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
        Log.v("HTTPConnection", "Processing (" + url.toString() + ")");
        processStream(inputStream);
      } else {
        Log.v("HTTPConnection", "resource is up-to-date.");
        sendStatus(Http.NOT_MODIFIED);
      }

      inputStream.close();
    } catch (Exception e) {
      Log.e("HTTPConnection", "HTTPClient error: " + e.toString());

      // This logging is only for diagnosis. Exceptions here, such as a connection that was never
      // opened, are dropped so the original exception is still the one reported.
      try {
        Log.v("HTTPConnection", "Response: " + connection.getResponseCode() + " - " + connection.getResponseMessage());
        InputStream err = connection.getErrorStream();
        if (err != null) {
          BufferedReader br = new BufferedReader(new InputStreamReader(err));
          String         line;
          int            n = 0;
          while ((line = br.readLine()) != null) {
            n++;
            Log.v("HTTPConnection", "Line " + n + ": " + line);
          }
        }
      } catch (Exception ioIgnore) {
      }

      sendError(e);
    } finally {
      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
      Log.v("HTTPConnection", "Finished processing (" + url + ")");
    }

    // Runs after both success and failure, since the catch swallows the exception.
    RequestQueue.getInstance().remove(this);
  }
}
