/*
 * Robolectric tests of SubmitListingActivity: a listing is fetched from TNMapServer, the form is
 * opened on it, the rows are edited, a photo is picked or shot, and the upload is checked by
 * loading the listing again. Helpers find rows of the form's RecyclerView by adapter position, and
 * findViewHolderForAdapterPosition finds only rows that have been laid out, which the tall h1400dp
 * screen allows for positions 0 to 7. Many steps idle the main looper so that work the activity
 * posts runs before the next assertion. The server is shared by both tests, and its failure
 * setting is reset after each one.
 */
package com.welrovel.tnmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.data.Listing;
import server.TNMapServer;

/** The submit form filled from a listing, its rows, the photo branches and the upload, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "h1400dp")
public class SubmitListingActivityTest {
    static TNMapServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TNMapServer.shared();
    }

    @After
    public void reset() {
        // Switches off the upload failures set in
        // cameraPhotoThenClearedPhotoAfterAFailedUploadAndRetry, so the next test isn't affected.
        server.setFailure(0);
    }

    /**
     * Polls up to 500 times at 10 ms (about 5 s), idling the main looper between checks, then
     * asserts, so a condition that never comes true fails the test instead of hanging it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** As the summary pane gets it: listing/get.aspx through Listing's own loader. */
    Listing load(long id) throws Exception {
        Listing listing = new Listing();
        listing.listingId = id;
        // The status callback is ignored; the wait is on the listing's loaded flag.
        listing.createLoader(app, (item, status) -> {});
        await(() -> listing.loaded);
        return listing;
    }

    SubmitListingActivity open(Listing listing) {
        SubmitListingActivity activity = Robolectric.buildActivity(SubmitListingActivity.class,
                new Intent(app, SubmitListingActivity.class).putExtra("Listing", listing)).setup().get();
        // Idling after setup runs the work the activity posted while starting, so the rows are
        // filled before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(Activity activity, int position, int id) {
        // Applies pending layout first; a row that still isn't laid out makes
        // findViewHolderForAdapterPosition return null and this line throw.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.list)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static void type(Activity activity, int position, String text) {
        ((EditText) row(activity, position, R.id.content)).setText(text);
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The chooser the photo row starts: the picker, with the camera apps as initial intents. */
    static IntentForResult choosePhoto(Activity activity) {
        // Position 5 is the photo row.
        row(activity, 5, R.id.btn_camera).performClick();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        return chooser;
    }

    /**
     * Fetches the photo from the URL the server stored, for a byte-for-byte comparison with the
     * local file.
     */
    static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void modifyEditsEveryRowAndTheServerStoresWhatWasSent() throws Exception {
        Listing listing = load(109);
        SubmitListingActivity activity = open(listing);
        assertEquals(listing.getAttribute("name"), ((EditText) row(activity, 0, R.id.content)).getText().toString());
        // Indexes match the row positions; the null at 5 is the photo row, which is neither typed
        // into nor compared as text.
        String[] keys = {"name", "phone", "addr", "web", "content", null, "memo", "emailMe"};
        String[] typed = {"Tree House Garden Cafe", "06-2509999", "110 Garden Ln, Anping", "http://treehouse.example/", "Open late.", null, "Owner here", "me@mail.example"};
        for (int i = 0; i < keys.length; i++)
            if (keys[i] != null) type(activity, i, typed[i]);
        ((CheckBox) row(activity, 6, R.id.contact_me)).setChecked(true);

        // A touch down and up on the map in the address row opens MapChooserActivity and passes
        // the address typed into row 2 as "addr".
        View map = row(activity, 2, R.id.map);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MapChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals("110 Garden Ln, Anping", chooser.intent.getStringExtra("addr"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("x", 120.1655f).putExtra("y", 22.9981f));

        Uri picked = Uri.parse("content://media/external/images/7");
        // The picked content URI serves a 3000×2000 JPEG, so the activity has to scale it down.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpeg(3000, 2000)));
        shadowOf(activity).receiveResult(choosePhoto(activity).intent, Activity.RESULT_OK, new Intent().setData(picked));
        // photoNew holds the path of the local copy, whose size is read without decoding pixels: a
        // 3000×2000 source has to come out at most 1280 on each side.
        File photo = new File(listing.getAttribute("photoNew"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertTrue(bounds.outWidth > 0 && bounds.outWidth <= 1280 && bounds.outHeight <= 1280);
        shadowOf(Looper.getMainLooper()).idle();
        // With a photo present, the row shows its content and hides the camera button.
        assertEquals(View.VISIBLE, row(activity, 5, R.id.content).getVisibility());
        assertEquals(View.GONE, row(activity, 5, R.id.btn_camera).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.ok);
        await(activity::isFinishing);
        // Loading the listing again from the server shows what the upload stored, not what the
        // activity holds.
        Listing stored = load(109);
        for (int i = 0; i < keys.length; i++)
            if (keys[i] != null) assertEquals(typed[i], stored.getAttribute(keys[i]));
        assertEquals("1", stored.getAttribute("contactMe"));
        assertEquals(120.1655f, stored.posX, 1e-5);
        assertEquals(22.9981f, stored.posY, 1e-5);
        // The server must store exactly the bytes of the scaled local file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read(stored.getAttribute("photo")));
    }

    @Test
    public void cameraPhotoThenClearedPhotoAfterAFailedUploadAndRetry() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        // Registering an app for ACTION_IMAGE_CAPTURE makes the chooser offer its capture intent
        // among the initial intents.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Listing listing = load(110);
        SubmitListingActivity activity = open(listing);
        IntentForResult chooser = choosePhoto(activity);
        Intent shoot = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("camera.app.Shoot", shoot.getComponent().getClassName());
        // The capture intent's EXTRA_OUTPUT names the file the camera app should write; the test
        // writes an 800×600 JPEG there itself.
        File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(shot.toPath(), jpeg(800, 600));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()); // no URI, as camera apps answer
        // The shot file is gone once it has been taken in, and photoNew names a different,
        // non-empty file.
        assertFalse(shot.exists());
        File photo = new File(listing.getAttribute("photoNew"));
        assertTrue(photo.length() > 0);
        shadowOf(activity).clickMenuItem(R.id.ok);
        await(activity::isFinishing);
        listing = load(110);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read(listing.getAttribute("photo")));

        activity = open(listing);
        // Clearing the photo hides the row's content; the upload below must then remove the stored
        // photo.
        row(activity, 5, R.id.btn_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(activity, 5, R.id.content).getVisibility());
        // With failures set on the server, the upload fails: the retry view appears, the activity
        // stays open, and the not-connected message is shown.
        server.setFailure(3);
        shadowOf(activity).clickMenuItem(R.id.ok);
        View retry = activity.findViewById(R.id.retry);
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.uploading_notconnected),
                ((android.widget.TextView) activity.findViewById(R.id.loading_msg)).getText().toString());
        server.setFailure(0);
        // Once failures are off, retry sends the same changes again, and the reloaded listing has
        // no photo attribute.
        retry.performClick();
        await(activity::isFinishing);
        assertFalse(load(110).hasAttribute("photo"));
    }
}
