package app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import json.StorageDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads URLs into a folder of the cache directory, one file per key, and reports each result
 * to its listeners on the main thread.
 */
public class DownloadManager {
  // constructor flag: the folder lies in external storage when there is one
  public static final int FLAG_EXTERNAL   = 1;
  /**
   * enqueue flag: a file already downloaded is reported without asking the server. Without it the
   * file is revalidated with If-Modified-Since and kept on a 304.
   */
  public static final int FLAG_USE_CACHED = 4;

  public interface DownloadListener {
    void onLoadComplete(File file, String url, String key, Exception e);
  }

  private final Context context;
  private final String  directory;
  private final int     flags;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // listeners of the downloads in progress, by file, so managers sharing a folder fetch a file once
  private static final Map<String, List<DownloadListener>> waiting = new HashMap<>();

  public DownloadManager(Context context, String dir, int flags) {
    this.context = context.getApplicationContext();
    this.directory = dir;
    this.flags = flags;
  }

  public File getDirectory() {
    File root = (flags & FLAG_EXTERNAL) != 0 ? StorageDirs.getCacheDir(context) : null;
    if (root == null) root = context.getCacheDir();
    File dir = new File(root, directory);
    dir.mkdirs();
    return dir;
  }

  public void enqueue(final String key, final String url, final DownloadListener listener, int flags) {
    final File file = new File(getDirectory(), key);
    if ((flags & FLAG_USE_CACHED) != 0 && file.exists()) {
      mainHandler.post(() -> listener.onLoadComplete(file, url, key, null));
      return;
    }
    synchronized (waiting) {
      List<DownloadListener> listeners = waiting.get(file.getPath());
      if (listeners != null) {
        listeners.add(listener);
        return;
      }
      listeners = new ArrayList<>();
      listeners.add(listener);
      waiting.put(file.getPath(), listeners);
    }
    Download d = new Download(file, url, key);
    try {
      if (file.exists()) d.setLastModified(file.lastModified());
      d.get(new URL(url), false);
    } catch (IOException e) {
      d.finish(e);
    }
  }

  private class Download extends HttpRequest {
    final File   file;
    final String url;
    final String key;

    Download(File file, String url, String key) {
      super(null);
      this.file = file;
      this.url = url;
      this.key = key;
      handler = new Handler(Looper.getMainLooper(), this::handleMessage);
    }

    // codes as HttpRequest sends them: 0 start, 1 failure, 2 saved, Http.NOT_MODIFIED kept
    boolean handleMessage(Message msg) {
      if (msg.what != 0) finish(msg.what == 1 ? (Exception)msg.obj : null);
      return true;
    }

    void finish(Exception e) {
      List<DownloadListener> listeners;
      synchronized (waiting) {
        listeners = waiting.remove(file.getPath());
      }
      if (listeners == null) return;
      for (DownloadListener l : listeners) {
        l.onLoadComplete(file, url, key, e);
      }
    }

    /**
     * Writes to a ".part" file first, so the folder never holds a partial download under the key.
     */
    @Override
    protected void processStream(InputStream stream) {
      File part = new File(file.getPath() + ".part");
      try {
        OutputStream out = new FileOutputStream(part);
        try {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = stream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
          }
        } finally {
          out.close();
        }
        if (!part.renameTo(file)) throw new IOException("Cannot rename " + part);
        // the file carries the server's Last-Modified, the date a later revalidation sends
        if (lastModified != 0) file.setLastModified(lastModified);
        sendStatus(2);
      } catch (IOException e) {
        part.delete();
        sendError(e);
      }
    }
  }
}
