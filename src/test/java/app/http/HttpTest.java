/*
 * Runs Robolectric tests of the HTTP helpers and the bitmap loaders against a local HttpServer
 * that is started before each test and stopped after it. The server answers every path with a JSON
 * object echoing the request body and Content-Type, serves a generated PNG at /a.png with a
 * Last-Modified header, answers 404 for /missing and 304 to any request carrying
 * If-Modified-Since, and appends each request to log. Callbacks from listener() go into events,
 * tagged with whether they ran on the test thread, and await pumps the main looper until a test's
 * condition holds.
 */
package app.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.welrovel.helper.ui.BitmapLoader;
import com.welrovel.helper.ui.DownloadBitmapLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import json.JsonReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpTest {
    HttpServer server;
    String base;
    final List<String> log = new ArrayList<>(); // what the server saw
    final List<String> events = new ArrayList<>(); // callbacks, with the thread they came on

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, so base is built from the bound address once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // If-Modified-Since is read so that revalidation requests show up in log and get a
            // 304.
            String path = ex.getRequestURI().getPath(), ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
            log.add(ex.getRequestMethod() + " " + path + (ims != null ? " IMS " + ims : ""));
            // Quotes are escaped and each CRLF becomes "|" so a multipart body fits in one JSON
            // string, which is why the tests match "|" for line breaks; a missing Content-Type
            // echoes as the text null through String.valueOf.
            byte[] out = ("{\"r\": 0, \"got\": \"" + new String(in, StandardCharsets.UTF_8).replace("\"", "\\\"").replace("\r\n", "|")
                    + "\", \"type\": \"" + String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
            if (path.equals("/a.png")) {
                BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                out = png.toByteArray();
                ex.getResponseHeaders().add("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
            }
            // The /missing check comes first, so it gets 404 even with If-Modified-Since; any
            // other request with that header gets 304 whatever its date.
            int code = path.equals("/missing") ? 404 : ims != null ? 304 : 200;
            // A length of -1 tells HttpServer there is no body, which a 304 must not carry, so
            // nothing is written for it below.
            ex.sendResponseHeaders(code, code == 304 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (code != 304) os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time so
     * callbacks posted there can run, then asserts, so a timeout fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The thread that builds the listener is captured, so each event ends in true only when it ran
     * on that thread; runInBackground returns 7 off that thread and -1 on it, so a "success ... 7"
     * event proves parsing ran in the background.
     */
    Http.Listener listener(String[] got) {
        final Thread caller = Thread.currentThread();
        return new Http.Listener() {
            public void onStart(Object tag) {
                events.add("start " + tag + (Thread.currentThread() == caller));
            }

            public int runInBackground(Object tag, JsonReader r) throws IOException {
                // The "r" field is skipped, "got" goes to got[0] and the other field, "type", to
                // got[1].
                for (String name : r.objectNames()) {
                    if (!name.equals("r")) got[name.equals("got") ? 0 : 1] = r.nextString();
                }
                return Thread.currentThread() == caller ? -1 : 7;
            }

            public void onSuccess(Object tag, int status) {
                events.add("success " + tag + " " + status + (Thread.currentThread() == caller));
            }

            public void onFailure(Object tag, Exception e) {
                events.add("failure " + tag + " " + e.getClass().getSimpleName() + (Thread.currentThread() == caller));
            }
        };
    }

    @Test
    public void getAndFailureReportOnTheCallersLooper() throws Exception {
        String[] got = new String[2];
        Http.fetch(new UrlBuilder(Uri.parse(base)).appendPath("app/init.aspx").appendQuery("hl", "en").toUrl(), listener(got), "t");
        Http.fetch(new UrlBuilder(Uri.parse(base)).appendPath("missing").toUrl(), listener(got), "m");
        // The null URL never reaches the server; fetch reports it through onFailure as a
        // NullPointerException instead of throwing here.
        Http.fetch(Http.toUrl(Uri.parse("no scheme")), listener(got), "n"); // toUrl gives null
        // Six events means a start and one outcome for each of the three fetches.
        await(() -> events.size() == 6);
        assertEquals(List.of("start ttrue", "success t 7true", "start mtrue", "failure m FileNotFoundExceptiontrue",
                "start ntrue", "failure n NullPointerExceptiontrue"), events);
        // getPath drops the query string, so hl=en does not appear in log.
        assertEquals(List.of("GET /app/init.aspx", "GET /missing"), log);
        // A GET has an empty body, so the echoed "got" is empty.
        assertEquals("", got[0]);
    }

    @Test
    public void multipartPostSendsFieldsAndFile() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        String[] got = new String[2];
        // Method 2 is sent as POST, as the log check below shows.
        Http.execute(new RequestBuilder(new UrlBuilder(Uri.parse(base))).addPath("listing/submit.aspx").setMethod(2)
                .addParam("title", "Caf\u00e9").addFile("photo", "p.jpg", photo), listener(got));
        await(() -> events.size() == 2);
        assertEquals("success null 7true", events.get(1));
        assertEquals(List.of("POST /listing/submit.aspx"), log);
        // The boundary is taken from the quoted parameter of the echoed Content-Type.
        String boundary = got[1].replaceFirst("^multipart/form-data; boundary=\"(.*)\"$", "$1");
        // "||" is the blank line (two CRLFs) between a part's headers and its value.
        assertTrue(got[0].contains("content-disposition: form-data; name=\"title\"||Caf\u00e9|"));
        assertTrue(got[0].contains("name=\"photo\"; filename=\"p.jpg\"|content-type: image/jpeg|content-transfer-encoding: binary||JPEGDATA|"));
        // The body closes with the final boundary marker followed by CRLF.
        assertTrue(got[0].endsWith("--" + boundary + "--|"));
    }

    @Test
    public void imageIsDownloadedOnceDecodedIntoTheViewThenRevalidated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageView[] views = {new ImageView(app), new ImageView(app)};
        for (ImageView v : views) {
            // A 40-by-40 view makes the loader sample the 80-by-60 PNG down by 2, to a width of
            // 40.
            v.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
            // a fresh loader each time: its memory cache is empty, the file in the cache folder is not
            new DownloadBitmapLoader(app, "thumbs", 1).loadUrlIntoView(v, "a.png", base + "a.png", null, null);
            await(() -> v.getDrawable() instanceof BitmapDrawable);
            assertEquals(40, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth()); // sampled by 2
        }
        // Only one GET for two views: the second loader finds the file on disk and sends no
        // request.
        assertEquals(List.of("GET /a.png"), log);

        File[] result = new File[1];
        // The callback stores the file only when there was no error, so a failed download leaves
        // result[0] null and the await times out.
        new DownloadManager(app, "thumbs", 1).enqueue("a.png", base + "a.png", (f, url, key, e) -> result[0] = e == null ? f : null, 0);
        await(() -> result[0] != null);
        // The second request carries the Last-Modified value back as If-Modified-Since; the 304
        // has no body, so the non-empty file checked next comes from the cache folder.
        assertEquals("GET /a.png IMS Tue, 15 Dec 2026 10:00:00 GMT", log.get(1));
        assertTrue(result[0].length() > 0);
    }

    @Test
    public void memoryCacheEvictsPastFourMegabytesAndAFailedDecodeIsRetried() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BitmapLoader loader = new BitmapLoader(app);
        List<String> decoded = new CopyOnWriteArrayList<>();
        BitmapLoader.FileBitmapDecoder decoder = f -> {
            decoded.add(f.getName());
            if (f.getName().equals("bad")) throw new IllegalStateException("bad file");
            // 1000 × 1000 × 4 bytes is 4,000,000 bytes, so two of these exceed the 4 MB cache and
            // the second insert evicts the first.
            return Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888); // about 3.8 MB
        };
        int[] state = new int[1];
        ImageView v = new ImageView(app);
        for (String name : new String[] {"a", "b", "a", "bad", "bad"}) {
            // Reset before each display so await waits for that display's own report.
            state[0] = 0;
            loader.display(v, name, new File(name), (view, s) -> (state[0] = s) > 0, decoder);
            await(() -> state[0] != 0);
        }
        // "a" is decoded twice because loading "b" evicted it, and "bad" twice because a failed
        // decode is not cached.
        assertEquals(List.of("a", "b", "a", "bad", "bad"), decoded);
        assertEquals(1, state[0]);
    }
}
