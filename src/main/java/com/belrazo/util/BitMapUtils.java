/*
 * Static bitmap helpers that render a Drawable into a new bitmap, read an image's EXIF orientation
 * as a rotation angle, rotate a bitmap, and clear bright pixels. readPictureDegree returns 0, 90,
 * 180 or 270, and rotateImage can apply that angle. rotateImage takes ownership of its input and
 * recycles it whenever it returns a different bitmap.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import androidx.annotation.WorkerThread;

import com.belrazo.isdk.util.TextUtils;

import java.io.IOException;

public class BitMapUtils {
    private static BitMapUtils instance = new BitMapUtils();

    private BitMapUtils() {}

    public static BitMapUtils getInstance() {
        return instance;
    }

    /**
     * Convert Drawable to Bitmap
     */
    public static Bitmap getBitmap(Drawable drawable) {
        // Uses the drawable's intrinsic size; a drawable without one reports -1, and
        // Bitmap.createBitmap rejects a width or height below 1 with an IllegalArgumentException.
        Bitmap bitmap =
                Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int readPictureDegree(String path) {
        int degree = 0;
        // A null or empty path, or an unreadable file, gives 0, so callers rotate nothing.
        if (!TextUtils.isEmpty(path)) {
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                degree = readPictureDegree(exifInterface);
            } catch (IOException e) {
                Log.e("BitMapUtils", e.getMessage());
            }
        }
        return degree;
    }

    public static int readPictureDegree(ExifInterface exifInterface) {
        int degree = 0;
        int orientation =
                exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
        // Only the three plain rotations map to an angle; mirrored, transposed, normal or missing
        // orientations all give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    public static Bitmap rotateImage(int degree, Bitmap bitmap) {
        Bitmap targetBitmap = null;
        Matrix m = new Matrix();
        m.postRotate(degree);
        try {
            targetBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m,
                            true);
        } catch (OutOfMemoryError e) {
            // ignore if out of memory
        }
        // When memory runs out, the original bitmap is returned unrotated and kept alive.
        if (targetBitmap == null) {
            targetBitmap = bitmap;
        }
        // Callers must not use the bitmap they passed in once a different one comes back, because
        // it is recycled here.
        if (bitmap != targetBitmap) {
            // we have a new bitmap, recycle the old one
            bitmap.recycle();
        }

        return targetBitmap;
    }

    /**
     * make the high intensity pixels transparent
     *
     * @param sourceBitmap the source bitmap
     * @return bitmap mask with the high intensity pixels transparent
     */
    @WorkerThread
    public static Bitmap makeHighBrightnessPixelsTransparent(Bitmap sourceBitmap) {

        final int TVS = 170; // the threshold value of intensity to eliminate

        int desWidth = sourceBitmap.getWidth();
        int desHeight = sourceBitmap.getHeight();

        Bitmap desBitmap = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
        // Holds every pixel at once, width times height ints, so a large image needs that much
        // heap on top of the new bitmap.
        int[] pixeles = new int[desWidth * desHeight];
        int pix;
        int R;
        int G;
        int B;
        int intensity;
        sourceBitmap.getPixels(pixeles, 0, desWidth, 0, 0, desWidth, desHeight);
        int iPix = 0;
        for (int i = 0; i < pixeles.length; i += 1) {
            pix = pixeles[i];
            R = Color.red(pix);
            G = Color.green(pix);
            B = Color.blue(pix);
            // Weighted luminance: white (255,255,255) gives 255 and is cleared, while pure green
            // gives 149 and pure red 76, so both stay; alpha plays no part in the test.
            intensity = ((int) ((0.299 * R) + (0.587 * G) + (0.114 * B)));
            if (intensity > TVS) {
                // 0 is fully transparent black.
                iPix = 0;
            } else {
                iPix = pix;
            }
            pixeles[i] = iPix;
        }

        desBitmap.setPixels(pixeles, 0, desWidth, 0, 0, desWidth, desHeight);
        return desBitmap;
    }
}
