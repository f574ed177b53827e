/*
 * Wraps a Uri.Builder so path segments and query parameters can be appended to a base Uri before
 * it becomes a java.net.URL.
 */
package app.http;

import android.net.Uri;

import java.net.URL;

public class UrlBuilder {
  private final Uri.Builder builder;

  public UrlBuilder(Uri uri) {
    builder = uri.buildUpon();
  }

  public UrlBuilder appendPath(String route) {
    builder.appendEncodedPath(route);
    return this;
  }

  public UrlBuilder appendQuery(String key, String value) {
    builder.appendQueryParameter(key, value);
    return this;
  }

  public URL toUrl() {
    // Returns null when the built string is not a valid URL.
    return Http.toUrl(builder.build());
  }

  @Override
  public String toString() {
    return builder.build().toString();
  }
}
