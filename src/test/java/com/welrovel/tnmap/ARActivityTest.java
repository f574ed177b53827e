/*
 * Tests ARActivity, opened through SummaryPaneFragment's AR button, with Robolectric sensors,
 * location, camera and permissions and a GL10 proxy that records calls. The proxy stores each GL
 * call's method name and arguments in calls; drawFrame clears that list and renders one frame, so
 * called() and label() read only that frame. The tests cover the permission request, preview setup
 * from the camera parameters, the rotation matrix built from accelerometer and magnetometer
 * readings, the arrow and sprite draws, and the distance label, which is read back from the glyph
 * texture coordinates.
 */
package com.welrovel.tnmap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.data.Listing;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import server.TNMapServer;

@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {
    Application app;
    SensorManager sensors;
    Sensor accel, mag;
    /** GL calls of the last frame: method name, then its arguments */
    final List<Object[]> calls = new ArrayList<>();
    /**
     * Every GL10 call is recorded and returns null; nothing is really drawn.
     */
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, m, args) -> {
                calls.add(new Object[] {m.getName(), args});
                return null;
            });

    @Before
    public void setUp() throws Exception {
        TNMapServer.shared(); // the app's server on loopback
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(SensorManager.class);
        // Both sensors are registered with the shadow SensorManager so the activity can find them.
        shadowOf(sensors).addSensor(accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** The summary pane's AR button opens the screen with the listing (at lon, lat). */
    ARActivity openFromSummaryPane(float lon, float lat) {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        SummaryPaneFragment pane = new SummaryPaneFragment();
        // commitNow attaches the pane at once, so its views exist before setListing and the click.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        Listing listing = new Listing();
        listing.listingId = 7;
        listing.posX = lon;
        listing.posY = lat;
        listing.loaded = true;
        listing.setAttribute("name", "Confucius Temple");
        pane.setListing(listing);
        pane.arButton.performClick();
        // The intent the button started is replayed into ARActivity, and setup runs it through
        // create, start and resume.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ARActivity.class, intent).setup().get();
    }

    void moveTo(ARActivity ar, double lat, double lon, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // settings check, update interval
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(time);
        // The elapsed-realtime stamp is set to now so the fix counts as current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ar.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    void drawFrame(ARActivity ar) {
        calls.clear();
        ar.renderer.onDrawFrame(gl);
    }

    /**
     * Returns the argument arrays of every recorded call with that name, in call order.
     */
    List<Object[]> called(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] c : calls)
            if (c[0].equals(name))
                found.add((Object[]) c[1]);
        return found;
    }

    /** The distance label read left to right from the texture coordinates of its quads */
    String label() {
        List<Object[]> draws = called("glDrawElements"), pointers = called("glVertexPointer");
        // The last glDrawElements draws the label, six indices (two triangles) per glyph quad, so
        // its count divided by 6 gives the number of glyphs.
        int quads = (Integer) draws.get(draws.size() - 1)[1] / 6;
        // Argument 3 of the last glVertexPointer is the label's vertex buffer, 20 floats per quad.
        FloatBuffer v = (FloatBuffer) pointers.get(pointers.size() - 1)[3];
        StringBuilder text = new StringBuilder();
        for (int q = 0; q < quads; q++)
            for (int g = 0; g < ARActivity.glyphMetrics.length; g++)
                if (ARActivity.glyphMetrics[g][0] == v.get(q * 20 + 3) && ARActivity.glyphMetrics[g][2] == v.get(q * 20 + 13))
                    text.insert(0, g < 10 ? "" + g : g == 10 ? "." : g == 11 ? "<" : g == 12 ? "km" : "m");
        // centred: the leading glyph's left edge mirrors the unit's right edge
        assertEquals(-v.get(10), v.get((quads - 1) * 20), 1e-5f);
        return text.toString();
    }

    @Test
    public void arButtonOpensThePreviewSensorsLocationAndDrawsArrowAndLabel() {
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION);
        ARActivity ar = openFromSummaryPane(120.2037f, 22.9908f);
        // Inside the AR screen the pane's own AR button is disabled.
        assertFalse(ar.summaryPane.arButton.isEnabled());
        assertEquals(7, ar.summaryPane.listing.listingId);

        // camera preview: size and field of view from the camera's parameters
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ar.findViewById(R.id.camera)).getFakeSurfaceHolder();
        // The surface callbacks are started by hand so the camera view opens its camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        Camera.Parameters params = ar.cameraView.camera.getParameters();
        // The parameters are set before surfaceChanged so the preview size and view angles are
        // chosen from them; 1920x1080 is picked for the 1080x1920 surface.
        params.set("preview-size-values", "640x480,1920x1080");
        params.set("horizontal-view-angle", "62");
        params.set("vertical-view-angle", "48");
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
        ShadowCamera camera = shadowOf(ar.cameraView.camera);
        assertTrue(camera.isPreviewing());
        assertEquals(90, camera.getDisplayOrientation());
        assertEquals(1920, ar.cameraView.camera.getParameters().getPreviewSize().width);
        // With the 90° orientation the camera's horizontal angle covers the screen's height, so it
        // becomes fovY and the vertical angle becomes fovX.
        assertEquals(62f, ar.cameraView.fovY, 0f);
        assertEquals(48f, ar.cameraView.fovX, 0f);

        // held upright, camera to the north; then a location and one frame
        send(accel, 0, 9.8f, 0);
        send(mag, 0, -40, -22);
        moveTo(ar, 22.9877, 120.2037, System.currentTimeMillis()); // 343 m south of the listing
        ar.renderer.onSurfaceCreated(gl, null);
        ar.renderer.onSurfaceChanged(gl, 1080, 1920);
        // Argument 3 of glFrustumf is the top edge: near plane 0.1 × tan(62° / 2).
        assertEquals(0.1 * Math.tan(Math.toRadians(62 / 2)), (Float) called("glFrustumf").get(0)[3], 1e-6); // fovY
        drawFrame(ar);
        // Column-major rotation for the upright, north-facing device: the device y axis maps to
        // world z and z to -y.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1},
                (float[]) called("glMultMatrixf").get(0)[0], 1e-4f);
        assertEquals(Arrays.asList(GL10.GL_LINES, 0, 1000), Arrays.asList(called("glDrawArrays").get(0)));
        List<Object[]> draws = called("glDrawElements");
        // 297 indices are 99 triangles for the arrow fill.
        assertEquals(Arrays.asList(GL10.GL_TRIANGLES, 297), Arrays.asList(draws.get(0)).subList(0, 2)); // arrow fill
        ByteBuffer fill = (ByteBuffer) draws.get(0)[3];
        // The first triangle's three indices differ, so it has area.
        assertTrue(fill.get(0) != fill.get(1) && fill.get(1) != fill.get(2) && fill.get(2) != fill.get(0)); // a real triangle
        ByteBuffer sprite = (ByteBuffer) draws.get(2)[3];
        assertEquals(GL10.GL_TRIANGLE_FAN, draws.get(2)[0]);
        // The third indexed draw is a four-vertex fan, the sprite quad.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, new byte[] {sprite.get(0), sprite.get(1), sprite.get(2), sprite.get(3)});
        assertEquals("<343m", label());

        // 22.9908 − 22.8797 = 0.1111° of latitude, about 12.35 km, shown as 12.3 km.
        moveTo(ar, 22.8797, 120.2037, System.currentTimeMillis() + 1000); // 12.3 km
        drawFrame(ar);
        assertEquals("<12.3km", label());
    }

    @Test
    public void withoutPermissionsItAsksForCameraAndLocation() {
        ARActivity ar = openFromSummaryPane(120.2f, 23f);
        // Without permissions the camera view is never created and both permissions are requested
        // together.
        assertNull(ar.cameraView);
        assertEquals(Arrays.asList(CAMERA, ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(ar).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void sensorsGiveTheSameScreenRotationForEachDisplayRotation() {
        shadowOf(app).grantPermissions(CAMERA);
        ARActivity ar = openFromSummaryPane(120.2f, 23f);
        // lying flat, screen top to the north: the device turned with the display
        float[][] north = {{0, 22, -40}, {22, 0, -40}, {0, -22, -40}, {-22, 0, -40}};
        for (int r = 0; r < 4; r++) {
            shadowOf(((WindowManager) ar.getSystemService(WindowManager.class)).getDefaultDisplay()).setRotation(r);
            // The configuration change makes the activity pick up the new display rotation.
            ar.onConfigurationChanged(ar.getResources().getConfiguration());
            for (int i = 0; i < 100; i++) { // the Kalman filter settles on the new readings
                send(accel, 0, 0, 9.8f);
                send(mag, north[r]);
            }
            drawFrame(ar);
            // Every rotation must give the identity matrix: flat, with the screen top to the
            // north.
            assertArrayEquals("rotation " + r, new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                    (float[]) called("glMultMatrixf").get(0)[0], 1e-4f);
        }
    }
}
