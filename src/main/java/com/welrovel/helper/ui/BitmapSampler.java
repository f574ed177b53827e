/*
 * Decodes images from a file path, a resource or a stream into bitmaps sized for a view, and can
 * crop, scale and round their corners. Each decode method reads only the bounds first, asks
 * computeInSampleSize for a subsampling factor, decodes for real, then hands the bitmap to
 * scaleAndCrop or toRoundedBitmap as the flag bits select. Any bitmap that such a step replaces is
 * recycled. File decoding also reads the EXIF orientation through a lazily chosen
 * OrientationReader and rotates with cached matrices, so both static caches are shared by every
 * caller.
 */
package com.welrovel.helper.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import helperlib.LibInitializer;

/**
 * Every member is static; the only state is the two lazily filled caches, orientationReader and
 * rotationMatrices.
 */
public abstract class BitmapSampler {
    /**
     * 按目标比例居中裁剪, 原图比目标更宽时左右丢弃, 否则上下丢弃.
     *
     * @param srcWidth  原图像宽
     * @param srcHeight 原图像高
     * @param tgtWidth  目标宽
     * @param tgtHeight 目标高
     * @return 适合目标比例的Crop矩形区域
     */
    public static Rect cropRectForAspect(int srcWidth, int srcHeight, int tgtWidth, int tgtHeight) {
        // Both heights must be positive: a zero height gives an infinite or NaN aspect, and the
        // integer rect then makes no sense.
        float srcAspect = (float) srcWidth / srcHeight;
        float tgtAspect = (float) tgtWidth / tgtHeight;
        if (srcAspect > tgtAspect) {
            // Example: source 4000x3000, target 800x800. The source aspect 1.33 is above 1.0, so w
            // = 3000, x = 500 and the rect is (500,0,3500,3000).
            int w = (int) (srcHeight * tgtAspect);
            int x = (srcWidth - w) / 2;
            return new Rect(x, 0, x + w, srcHeight);
        } else {
            int h = (int) (srcWidth / tgtAspect);
            int y = (srcHeight - h) / 2;
            return new Rect(0, y, srcWidth, y + h);
        }
    }

    /**
     * 计算缩放比例
     *
     * @param srcWidth  原图像宽
     * @param srcHeight 原图像高
     * @param dstWidth  目标宽
     * @param dstHeight 目标高
     * @param flags     在bit.1启用缩放的同时, 计算缩放比例
     * @return 缩放比例
     */
    public static int computeInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int flags) {
        // Bit value 1 picks which axis sets the ratio, 2 turns sampling on at all, 8 adds one step
        // if the result is still too big, and 0x10 rounds up to a power of two. Without bit 2 the
        // result is always 1.
        int inSampleSize = 1;
        boolean not_shrink = (flags & 1) == 1;
        boolean zoom = (flags & 2) == 2;

        if (zoom) {
            final float asptr0 = (float) srcWidth / srcHeight;
            final float asptr1 = (float) dstWidth / dstHeight;
            // For 4000x3000 into 800x800 with flags 2, the source is wider, so the condition is
            // false and the width gives 4000/800 = 5. With flags 3 the height gives 3000/800 = 3.
            if (not_shrink ? (asptr0 > asptr1) : !(asptr0 > asptr1))
                inSampleSize = srcHeight / dstHeight;
            else
                inSampleSize = srcWidth / dstWidth;
        }

        // Integer division yields 0 when the source is smaller than the destination, and
        // BitmapFactory needs a factor of at least 1.
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }

        boolean limitSize = (flags & 8) == 8;
        if (zoom && limitSize) {
            // Allows only one extra step. With 3 from the example above, 4000/3 = 1333 is still
            // over 800, so the factor becomes 4.
            if (srcWidth / inSampleSize > dstWidth || srcHeight / inSampleSize > dstHeight) {
                inSampleSize++;
            }
        }

        // 向上取整到2的幂
        boolean pow2 = (flags & 0x10) == 0x10;
        if (zoom && pow2) {
            // Smears the highest set bit into all lower bits after subtracting one, so exact
            // powers stay put. 5 becomes 4, then 7, then 8, while 4 becomes 3, stays 3, then back
            // to 4.
            inSampleSize--;
            inSampleSize |= inSampleSize >> 1;
            inSampleSize |= inSampleSize >> 2;
            inSampleSize |= inSampleSize >> 4;
            inSampleSize |= inSampleSize >> 8;
            inSampleSize |= inSampleSize >> 16;
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Fits the bitmap into dstWidth x dstHeight. Bit 2 crops to the destination aspect and bit 4
     * draws with rounded corners. The result may be null, may be a new bitmap, or may be the
     * source object itself, so callers compare it before recycling.
     */
    public static Bitmap scaleAndCrop(Bitmap bitmap, int dstWidth, int dstHeight, int flags) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = 1;

        // scale drops below 1 only when the bitmap is smaller than the target on some side; the
        // smaller of the two ratios wins.
        if (w < dstWidth) scale = (float) w / dstWidth;

        if (h < dstHeight && (float) h / dstHeight < scale) scale = (float) h / dstHeight;

        // Shrinks the target but keeps its aspect, so it fits inside the bitmap. For a 400x300
        // bitmap and an 800x800 target, the ratios are 0.5 and 0.375, and the target becomes
        // 300x300.
        if (scale < 1) {
            dstWidth = (int) (dstWidth * scale);
            dstHeight = (int) (dstHeight * scale);
        }

        RectF dstRect = new RectF(0, 0, dstWidth, dstHeight);
        Rect srcRect;
        if ((flags & 2) == 2) {
            srcRect = cropRectForAspect(w, h, dstWidth, dstHeight);
        } else {
            // Without bit 2 a dstWidth x dstHeight window is cut from the centre with no scaling.
            // That is only within bounds when the bitmap is at least as large as the target, which
            // the shrink above ensures.
            int x = (w - dstWidth) / 2;
            int y = (h - dstHeight) / 2;
            srcRect = new Rect(x, y, x + dstWidth, y + dstHeight);
        }

        Bitmap scaled;

        if ((flags & 4) == 4) {
            scaled = Bitmap.createBitmap((int) dstRect.width(), (int) dstRect.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(scaled);
            final Paint paint = new Paint();

            final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            final Matrix matrix = new Matrix();

            // Maps the source rect onto the whole output so the shader samples just the cropped
            // region, stretched to fill.
            matrix.setRectToRect(new RectF(srcRect), dstRect, Matrix.ScaleToFit.FILL);

            shader.setLocalMatrix(matrix);

            paint.setAntiAlias(true);
            paint.setShader(shader);

            // Corner radius is 10% of the longer side, for example 30 for a 300x200 output.
            float roundPx = Math.max(dstWidth, dstHeight) * 0.1f;
            canvas.drawRoundRect(dstRect, roundPx, roundPx, paint);
        } else {
            if (srcRect.width() == 0)
                return null;

            Matrix m = null;
            // Only shrinks. When the crop is already no wider than the target, m stays null and
            // the crop is copied at its own size.
            float r = dstRect.width() / srcRect.width();
            if (r < 1) {
                m = new Matrix();
                m.postScale(r, r);
            }
            // The filter flag smooths the scale. Given the full bitmap and no matrix, createBitmap
            // may return the source object.
            scaled = Bitmap.createBitmap(bitmap, srcRect.left, srcRect.top, srcRect.width(), srcRect.height(), m, true);
        }

        return scaled;
    }

    /**
     * 加载图像文件并按视图尺寸缩放和裁剪
     *
     * @param pathName  图像文件路径名
     * @param viewWidth 视图宽
     * @param viewHigh  视图高
     * @param flags     筛选条件
     * @return 优化图像或null
     */
    public static Bitmap decodeFile(String pathName, int viewWidth, int viewHigh, int flags) {
        // Bit 1 here enables the post-decode scaleAndCrop. Inside computeInSampleSize the same bit
        // picks the sampling axis instead.
        final boolean ZOOM = (flags & 1) == 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(pathName, options);

        int oriWidth = options.outWidth;
        int oriHeight = options.outHeight;
        Matrix orRotateMatrix = null;
        int oriOrientation = readOrientation(pathName);
        if (oriOrientation != 0) {
            // The matrices are built once, then shared, and reused by every later call.
            if (rotationMatrices == null) {
                Matrix[] matrices = new Matrix[]{new Matrix(), new Matrix(), new Matrix()};
                matrices[0].postRotate(90);
                matrices[1].postRotate(180);
                matrices[2].postRotate(270);
                rotationMatrices = matrices;
            }
            // Orientation codes 1 to 3 index the 90, 180 and 270 degree matrices.
            orRotateMatrix = rotationMatrices[oriOrientation - 1];
            // A quarter turn swaps the sides, so sampling and view defaults below are worked out
            // in display orientation.
            if (oriOrientation == 1 || oriOrientation == 3) {
                oriWidth = options.outHeight;
                oriHeight = options.outWidth;
            }
        }
        // A non-positive view size means the image's own size on that side, which leaves that side
        // unconstrained.
        viewWidth = viewWidth <= 0 ? oriWidth : viewWidth;
        viewHigh = viewHigh <= 0 ? oriHeight : viewHigh;

        options.inJustDecodeBounds = false;
        options.inSampleSize = computeInSampleSize(oriWidth, oriHeight, viewWidth, viewHigh, flags);
        // At this point outWidth and outHeight still hold the un-sampled bounds from the first
        // pass.
        Log.v("ui.Util", "decodeBitmapFile:" + options.outWidth + "x" + options.outHeight + " scale:" + options.inSampleSize + " view:" + viewWidth + "x" + viewHigh);

        // After the real decode, outWidth and outHeight describe the sampled bitmap, which is why
        // the rotation below uses them.
        Bitmap oriBmp = BitmapFactory.decodeFile(pathName, options);
        if (oriBmp == null) {
            return null;
        }

        if (orRotateMatrix != null) {
            // Rotates the whole sampled bitmap. createBitmap can return its input, so oriBmp is
            // recycled only when a new object came back.
            Bitmap roBitmap = Bitmap.createBitmap(oriBmp, 0, 0, options.outWidth, options.outHeight, orRotateMatrix, true);
            if (roBitmap != oriBmp) {
                oriBmp.recycle();
                oriBmp = roBitmap;
            }
        }
        // Scaling is skipped when the view already matches the oriented original size, in which
        // case only bit 4 rounding may apply.
        if (ZOOM && (viewWidth != oriWidth || viewHigh != oriHeight)) {
            Bitmap scaled = scaleAndCrop(oriBmp, viewWidth, viewHigh, flags);
            if (scaled != oriBmp) {
                oriBmp.recycle();
            }
            return scaled;
        } else if ((flags & 4) == 4) {
            // toRoundedBitmap always allocates a new bitmap, so the decoded one is released here.
            Bitmap roundBitmap = toRoundedBitmap(oriBmp);
            if (roundBitmap != oriBmp) {
                oriBmp.recycle();
            }
            return roundBitmap;
        }

        return oriBmp;
    }

    /**
     * 加载图像资源并按视图尺寸缩放和裁剪
     *
     * @param viewWidth 视图宽
     * @param viewHigh  视图高
     * @param flags     筛选条件
     * @return 优化图像或null
     */
    public static Bitmap decodeResource(Resources res, int resId, int viewWidth, int viewHigh, int flags) {
        // Same two-pass flow as decodeFile, but with no orientation handling, because a resource
        // id has no file path to read EXIF from.
        final boolean ZOOM = (flags & 1) == 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int oriWidth = options.outWidth;
        int oriHeight = options.outHeight;
        viewWidth = viewWidth <= 0 ? oriWidth : viewWidth;
        viewHigh = viewHigh <= 0 ? oriHeight : viewHigh;

        options.inJustDecodeBounds = false;
        options.inSampleSize = computeInSampleSize(oriWidth, oriHeight, viewWidth, viewHigh, flags);

        Log.v("ui.Util", "decodeBitmapFile:" + options.outWidth + "x" + options.outHeight + " scale:" + options.inSampleSize + " view:" + viewWidth + "x" + viewHigh);

        Bitmap oriBmp = BitmapFactory.decodeResource(res, resId, options);
        if (oriBmp == null) {
            return null;
        }

        // The comparison uses the size found in the bounds pass, not the sampled size of oriBmp.
        if (ZOOM && (viewWidth != oriWidth || viewHigh != oriHeight)) {
            Bitmap scaled = scaleAndCrop(oriBmp, viewWidth, viewHigh, flags);
            if (scaled != oriBmp) {
                oriBmp.recycle();
            }
            return scaled;
        } else if ((flags & 4) == 4) {
            Bitmap roundBitmap = toRoundedBitmap(oriBmp);
            if (roundBitmap != oriBmp) {
                oriBmp.recycle();
            }
            return roundBitmap;
        }

        return oriBmp;
    }

    /**
     * 加载图像输入流并按视图尺寸缩放和裁剪
     *
     * @param inputStream 图像输入流
     * @param viewWidth   视图宽
     * @param viewHigh    视图高
     * @param flags       筛选条件
     * @return 优化图像或null
     */
    public static Bitmap decodeStream(InputStream inputStream, int viewWidth, int viewHigh, int flags) {
        // Needs two passes over one stream. The stream is wrapped if it cannot mark, then rewound
        // with reset, so inputStream must be positioned at the image start.
        final boolean ZOOM = (flags & 1) == 1;

        try {
            InputStream bis = inputStream;
            if (!bis.markSupported()) {
                bis = new BufferedInputStream(bis, 32768);
            }
            // The unlimited read limit keeps the mark valid however far the bounds pass reads, so
            // reset can return to the start.
            bis.mark(Integer.MAX_VALUE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds pass reads through a throwaway buffered wrapper. Whatever that wrapper
            // consumes from bis is undone by the reset below.
            BitmapFactory.decodeStream(new BufferedInputStream(bis), null, options);
            viewWidth = viewWidth <= 0 ? options.outWidth : viewWidth;
            viewHigh = viewHigh <= 0 ? options.outHeight : viewHigh;

            options.inJustDecodeBounds = false;
            options.inSampleSize = computeInSampleSize(options.outWidth, options.outHeight, viewWidth, viewHigh, flags);

            Log.v("ui.Util", "decodeBitmapStream:" + options.outWidth + "x" + options.outHeight + " scale:" + options.inSampleSize + " view:" + viewWidth + "x" + viewHigh);
            // A failed reset throws IOException, which the catch turns into a null result.
            bis.reset();
            Bitmap oriBmp = BitmapFactory.decodeStream(bis, null, options);
            if (oriBmp == null) {
                return null;
            }

            // Unlike the other decoders, this compares against outWidth and outHeight after the
            // real decode, that is, the sampled bitmap size.
            if (ZOOM && (viewWidth != options.outWidth || viewHigh != options.outHeight)) {
                Bitmap scaled = scaleAndCrop(oriBmp, viewWidth, viewHigh, flags);
                if (scaled != oriBmp) {
                    oriBmp.recycle();
                }
                return scaled;
            } else if ((flags & 4) == 4) {
                Bitmap roundBitmap = toRoundedBitmap(oriBmp);
                if (roundBitmap != oriBmp) {
                    oriBmp.recycle();
                }
                return roundBitmap;
            }

            return oriBmp;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取图像方向
     *
     * @param pathName 图像文件路径名
     * @return 0: 0度, 1: 90度, 2: 180度, 3: 270度
     */
    private static int readOrientation(String pathName) {
        // The reader is chosen once and cached in orientationReader; every later call reuses it.
        // DefaultExifReader is the last resort when the SDK check or the class lookups fail.
        if (orientationReader == null) {
            if (LibInitializer.isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
                if (isClassAvailable("androidx.exifinterface.media.ExifInterface")) {
                    orientationReader = new PrimaryExifReader();
                } else if (isClassAvailable("androidx.exifinterface.media.ExifInterface")) {
                    orientationReader = new FallbackExifReader();
                }
            }

            if (orientationReader == null) {
                orientationReader = new DefaultExifReader();
            }
        }

        try {
            // Any failure, such as an unreadable file or missing EXIF data, is swallowed, and the
            // image is treated as unrotated.
            return orientationReader.getOrientation(pathName);
        } catch (Exception wtf) {
            // ignore wtf
        }

        return 0;
    }

    // 最小的WebP图像数据
    private static final byte[] minimalWebp = {0x52, 0x49, 0x46, 0x46, 0x26, 0x00, 0x00, 0x00, 0x57, 0x45, 0x42, 0x50, 0x56, 0x50, 0x38, 0x20, 0x1A, 0x00, 0x00, 0x00, 0x30, 0x01, 0x00, (byte) 0x9D, 0x01, 0x2A, 0x01, 0x00, 0x01, 0x00, 0x0E, (byte) 0xC0, (byte) 0xFE, 0x00, 0x09, (byte) 0xD0, 0x05, 0x00, 0x00, (byte) 0xFE, (byte) 0xC0, (byte) 0xB6, (byte) 0xD7, 0x2A, 0x00, 0x00};

    private static boolean isClassAvailable(String className) {
        try {
            // Passing false looks the class up without running its static initialiser.
            // LinkageError is caught as well, so a class that is present but broken also counts as
            // absent.
            Class.forName(className, false, BitmapSampler.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Reads orientation through the platform ExifInterface. It maps the three plain rotations to
     * codes 1 to 3; every other tag value, including the mirrored ones, gives 0.
     */
    protected static class DefaultExifReader implements OrientationReader {
        DefaultExifReader() {
            // Logged once per construction, which readOrientation's caching limits to one
            // instance.
            Log.w("Util.EXIF", "Default EXIF parser will be used.");
        }

        @Override
        public int getOrientation(String pathName) throws IOException {
            ExifInterface exifInterface = new ExifInterface(pathName);
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 1;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 2;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 3;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return 0;
            }
        }
    }

    /**
     * Same mapping as DefaultExifReader but through the androidx ExifInterface; unmatched values
     * leave orientation at 0.
     */
    protected static class PrimaryExifReader implements OrientationReader {
        @Override
        public int getOrientation(String pathName) throws IOException {
            int orientation = 0;
            androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(pathName);
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 1;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 2;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 3;
                    break;
            }
            return orientation;
        }
    }

    /**
     * Identical in behaviour to PrimaryExifReader: androidx ExifInterface, codes 1 to 3 for the
     * plain rotations, otherwise 0.
     */
    protected static class FallbackExifReader implements OrientationReader {
        @Override
        public int getOrientation(String pathName) throws IOException {
            int orientation = 0;
            androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(pathName);
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 1;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 2;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 3;
                    break;
            }
            return orientation;
        }
    }

    /**
     * Returns 0 to 3 as the number of clockwise quarter turns needed, and may throw IOException
     * for readOrientation to absorb.
     */
    protected interface OrientationReader {
        int getOrientation(String pathName) throws IOException;
    }

    /**
     * Filled on the first readOrientation call and never reset afterwards.
     */
    static OrientationReader orientationReader;

    /**
     * 将图像处理成圆角矩形
     *
     * @param bitmap 图像
     * @return 新的圆角图像
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap) {
        // Output matches the input size. The identity shader matrix draws the bitmap unscaled, and
        // only the corners are clipped away.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        RectF dstRect = new RectF(0, 0, w, h);
        Bitmap rounded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(rounded);
        final Paint paint = new Paint();

        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();

        shader.setLocalMatrix(matrix);

        paint.setAntiAlias(true);
        paint.setShader(shader);

        // For a 200x100 bitmap the radius is 20; corners outside the rounded rect stay transparent
        // in the ARGB_8888 output.
        float roundPx = Math.max(w, h) * 0.1f;
        canvas.drawRoundRect(dstRect, roundPx, roundPx, paint);

        return rounded;
    }

    /**
     * Holds the 90, 180 and 270 degree matrices. volatile makes sure the array is published only
     * after all three rotations are set.
     */
    private static volatile Matrix[] rotationMatrices;

}
