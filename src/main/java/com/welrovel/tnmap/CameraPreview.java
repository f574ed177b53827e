/*
 * Runs a back-camera preview on a SurfaceView and works out the preview's horizontal and vertical
 * field of view, which callers read from fovX and fovY. The SurfaceHolder callbacks set the order
 * of work. surfaceCreated opens the camera and attaches the surface. surfaceChanged records the
 * size and calls configurePreview, which picks a preview size, sets the display rotation, derives
 * the field of view and starts the preview. surfaceDestroyed stops and releases the camera. The
 * camera, the stored size and the fov fields are state shared between these callbacks.
 */
package com.welrovel.tnmap;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview implements SurfaceHolder.Callback
{
    /**
     * Degrees. fovResolved is false until a configurePreview run finishes, so fovX and fovY mean
     * nothing before then.
     */
    public float fovX, fovY;
    public boolean fovResolved = false;
    Camera camera;
    SurfaceHolder holder;
    Context context;
    int width, height;

    /**
     * Chooses in up to three passes, each keeping the size whose height is nearest targetHeight.
     * The first pass looks only at sizes within 0.1 of the target aspect and no wider than 1.5
     * times targetWidth; the second drops the aspect test; the third also drops the width limit.
     * Example: target 1920x1080 with 1280x720, 1920x1080 and 3840x2160 offered. 3840 is 2.0 times
     * the target width and is skipped, so the first pass picks 1920x1080 with a difference of 0.
     * Ties keep the earlier list entry, and an empty list gives null.
     */
    static Camera.Size findBestPreviewSize(List<Camera.Size> sizes,
                                           int targetWidth, int targetHeight)
    {
        // Target aspect ratio; ratios are compared within a tolerance
        // rather than for equality.
        final double TARGET_RATIO = (double) targetWidth / targetHeight;

        // Nothing to choose from.
        if (sizes == null)
        {
            return null;
        }

        // Pick the size whose height is closest to the target height.
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try with the aspect ratio first.
        for (Camera.Size size : sizes)
        {
            double ratio = size.width / (double)size.height;
            // Too zoomed in?
            if (size.width / (double)targetWidth > 1.5)
                continue;
            if (Math.abs(ratio - TARGET_RATIO) > 0.1)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null)
        {
            // Try again, without the aspect ratio.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                // Too zoomed in?
                if (size.width / (double)targetWidth > 1.5)
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        if (optimalSize == null)
        {
            // Try once more, without the zoom constraint.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                if (Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    protected void configurePreview()
    {
        if (camera == null)
            return;

        // Set preview size.
        Camera.Parameters params = camera.getParameters();

        Camera.Size supportedPreviewSize = findBestPreviewSize(
                params.getSupportedPreviewSizes(),
                width, height);
        // A null choice leaves the camera's own preview size in place.
        if (supportedPreviewSize != null)
        {
            params.setPreviewSize(supportedPreviewSize.width,
                    supportedPreviewSize.height);
            camera.setParameters(params);
        }

        // Determine the field of view.
        fovResolved = false;
        float defaultFov = 60.0f;

        int degrees = 0;
        int result = 0;

        try
        {
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rotation = ((WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // Rotation the preview needs relative to the display. Example: a sensor orientation of
            // 90 with the display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90, which takes the
            // portrait branch below; at ROTATION_90 it gives 0.
            result = (info.orientation - degrees + 360) % 360;
            Log.d("rotation", "detected=" + degrees + ", final="
                    + result);
            camera.setDisplayOrientation(result);
            // The vertical angle goes into hDeg and the horizontal angle into wDeg, both in the
            // sensor's own frame. When result is 90 or 270 the branch below swaps them into fovX
            // and fovY.
            float hDeg = params.getVerticalViewAngle();
            float wDeg = params.getHorizontalViewAngle();
            Log.d("aspectRatio", "wDeg=" + wDeg + " hDeg=" + hDeg);
            // Sanity check. If fov is not within 10 to 100 degrees, it
            // is almost certainly useless.
            if (hDeg <= 10 || hDeg >= 100)
            {
                fovResolved = false;
            }
            else if (hDeg != wDeg)
            {
                if (result == 0 || result == 180)
                {
                    fovY = hDeg;
                    fovX = wDeg;
                }
                else
                {
                    fovY = wDeg;
                    fovX = hDeg;
                }
                fovResolved = true;
            }
            else if (hDeg > wDeg)
            {
                defaultFov = hDeg;
                fovResolved = false;
            }
            else
            {
                // Reached when both angles are equal and in range. That single angle becomes
                // defaultFov, and the fallback below derives the other axis from the surface
                // aspect.
                defaultFov = wDeg;
                fovResolved = false;
            }

        }
        catch (Exception e)
        {
            // On any exception, result keeps whatever value it had reached, which is 0 if the
            // throw came before the rotation was computed. The fallback below still produces a
            // field of view from defaultFov.
            e.printStackTrace();
            params = camera.getParameters();
        }
        // The camera's long side gets defaultFov and the other axis follows the surface's aspect.
        // Example: 60 degrees on a 1080x1920 surface with the camera turned 90 gives fovX = 33.75.
        if (!fovResolved)
        {
            // Landscape or portrait?
            if (result == 0 || result == 180)
            {
                fovX = defaultFov;
                fovY = defaultFov * width / height;
            }
            else
            {
                fovY = defaultFov;
                fovX = defaultFov * height / width;
            }
            fovResolved = true;
        }
        Log.d("aspectRatio", "fovX=" + fovX + " fovY=" + fovY);
        camera.startPreview();
    }

    CameraPreview(Context context, SurfaceView sv)
    {
        this.context = context;
        holder = sv.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        // The axes are swapped, so width holds the surface height and height holds the surface
        // width. Example: a 1080x1920 surface stores width 1920 and height 1080, which matches a
        // 1920x1080 preview size in findBestPreviewSize.
        width = h;
        height = w;

        configurePreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A camera in use elsewhere (open throws), no back camera (open gives null) or a failed
        // setPreviewDisplay leaves the camera released and null, so configurePreview returns early.
        try
        {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);

            Log.v("CameraPreview", "Camera activated.");
        }
        catch (IOException | RuntimeException e)
        {
            Log.e("CameraPreview", "Camera could not be opened or attached to the surface", e);
            if (camera != null)
            {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
