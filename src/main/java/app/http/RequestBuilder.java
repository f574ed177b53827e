/*
 * Collects a URL path, optional headers, form fields and file parts, then on build creates an
 * HttpTask and starts it with the chosen method. When any params exist they become an unchunked
 * multipart Body, and writeBody generates its boundary.
 */
package app.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestBuilder {
  private final UrlBuilder urlBuilder;

  private Map     headers   = null;
  private Map     params    = null;
  private int     method    = Http.GET;
  private boolean chunked   = false;
  private Object  tag       = null;

  /**
   * Wraps a non-text value with the name written as the part's filename, which also picks its MIME
   * type; writeTo handles byte[], File and InputStream values.
   */
  private static class Part {
    public String contentType;
    public Object value;

    public Part(String contentType, Object obj) {
      this.contentType = contentType;
      this.value = obj;
    }
  }

  public RequestBuilder(UrlBuilder builder) {
    this.urlBuilder = builder;
  }

  public RequestBuilder addFile(String name, String contentType, File file) {
    if (params == null) {
      params = new HashMap();
    }
    // Params are keyed by name, so reusing a name replaces the earlier field or file.
    params.put(name, new Part(contentType, file));

    return this;
  }

  public RequestBuilder addParam(String name, String value) {
    if (params == null) {
      params = new HashMap();
    }
    params.put(name, value);

    return this;
  }

  public RequestBuilder addPath(String path) {
    urlBuilder.appendPath(path);
    return this;
  }

  protected void dispatch(HttpRequest task) {
    HttpRequest.Body body = null;

    if (params != null) {
      body = new HttpRequest.Body() {
        @Override
        public boolean isChunked() {
          return false;
        }

        @Override
        public String getBoundary() {
          return null;
        }

        @Override
        public void writeTo(HttpRequest.MultipartWriter w) throws IOException {
          // HashMap iteration order is unspecified, so parts may not appear in the order they were
          // added.
          for (Map.Entry entry : (Set<Map.Entry>)params.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof String) {
              w.addText((String)entry.getKey(), (String)obj);
            } else if (obj instanceof Part) {
              Part p = (Part)obj;
              if (p.value instanceof byte[]) {
                w.addBytes((String)entry.getKey(), p.contentType, (byte[])p.value);
              } else if (p.value instanceof File) {
                w.addFile((String)entry.getKey(), p.contentType, (File)p.value);
              } else if (p.value instanceof InputStream) {
                w.addStream((String)entry.getKey(), p.contentType, (InputStream)p.value);
              }
            }
          }
        }
      };
    }

    if (headers != null) {
      task.setHeaders(headers);
    }

    // builder method codes: 0 = GET, 1 = PUT, 2 = POST
    switch (method) {
      // A GET sends no body, so any params are built into the Body but never uploaded.
      case Http.GET:
        task.get(urlBuilder.toUrl(), chunked);
        break;
      case 2:
        task.post(urlBuilder.toUrl(), body, chunked);
        break;
      case 1:
        task.put(urlBuilder.toUrl(), body, chunked);
        break;
    }
  }

  public RequestBuilder setMethod(int method) {
    this.method = method;
    return this;
  }

  /**
   * The task is queued before it is returned, so its listener can be called as soon as the queue
   * runs it.
   */
  public HttpTask build(Http.Listener listener) {
    HttpTask task = new HttpTask(listener, tag);
    dispatch(task);
    return task;
  }
}
