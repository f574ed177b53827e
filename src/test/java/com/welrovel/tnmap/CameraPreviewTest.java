/*
 * Tests CameraPreview in two ways. The first test calls the static findBestPreviewSize on
 * hand-built size lists and checks each of its fallback passes plus the empty list. The second
 * swaps Camera.open for a shadow that either throws or returns null. It then drives the surface
 * create, change and destroy callbacks on the preview's own holder and expects no camera to be
 * kept in either case.
 */
package com.welrovel.tnmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraPreviewTest {
    @Test
    public void findBestPreviewSizeRelaxesRatioThenWidth() {
        // A camera instance is needed only because Camera.Size is an inner class and has to be
        // built through one.
        Camera c = Camera.open();
        // pass 1: ratio within 0.1 (not 1440x1080) and at most 1.5x wider (not 2912x1638)
        assertSize(800, 450, CameraPreview.findBestPreviewSize(Arrays.asList(c.new Size(1440, 1080),
                c.new Size(2912, 1638), c.new Size(800, 450)), 1920, 1080));
        // pass 2: no ratio matches, width limit kept
        assertSize(960, 720, CameraPreview.findBestPreviewSize(Arrays.asList(c.new Size(3200, 1080),
                c.new Size(960, 720)), 1920, 1080));
        // pass 3: everything too wide
        assertSize(3200, 2400, CameraPreview.findBestPreviewSize(Arrays.asList(c.new Size(4000, 3000),
                c.new Size(3200, 2400)), 1920, 1080));
        // An empty size list yields null rather than an exception.
        assertNull(CameraPreview.findBestPreviewSize(Collections.emptyList(), 1920, 1080));
    }

    private static void assertSize(int w, int h, Camera.Size s) {
        assertEquals(w + "x" + h, s.width + "x" + s.height);
    }

    /** Camera.open as on a device whose back camera is in use (throws) or missing (null) */
    @Implements(Camera.class)
    public static class ShadowUnavailableCamera extends ShadowCamera {
        /**
         * Static because the shadowed open is static, and the test sets it before each round.
         */
        static boolean inUse;

        @Implementation
        protected static Camera open() {
            if (inUse)
                throw new RuntimeException("Fail to connect to camera service");
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableCamera.class)
    public void cameraInUseOrMissingLeavesThePreviewWithoutCamera() {
        Application app = RuntimeEnvironment.getApplication();
        CameraPreview preview = new CameraPreview(app, new SurfaceView(app));
        // One preview object goes through create, change and destroy twice. The first round has
        // open throwing and the second has it returning null, so the state left by the first
        // round's destroy is what the second round starts from.
        for (boolean inUse : new boolean[] {true, false}) {
            ShadowUnavailableCamera.inUse = inUse;
            preview.surfaceCreated(preview.holder);
            preview.surfaceChanged(preview.holder, PixelFormat.RGBA_8888, 1080, 1920);
            assertNull(preview.camera);
            preview.surfaceDestroyed(preview.holder);
        }
    }
}
