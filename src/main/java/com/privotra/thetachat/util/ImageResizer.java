/*
 * Produces bitmaps at a requested or bounded size, freeing the intermediate bitmap once a separate
 * scaled copy exists.
 */
package com.privotra.thetachat.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageResizer {

    public static Bitmap createScaledBitmap(Resources res, int resId, int width, int height) {
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        if (src == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createScaledBitmap(src, width, height, true);
        // createScaledBitmap can return the source itself when the size already matches, and then
        // the source must not be recycled.
        if (bmp != src) {
            src.recycle();
        }
        return bmp;
    }

    /**
     * Decodes the photo at path to fit within maxWidth x maxHeight, keeping its proportions;
     * null when the file is missing or cannot be decoded.
     */
    public static Bitmap resizePhotoAsBitmap(String path, int maxWidth, int maxHeight) {
        if (path == null || !new File(path).isFile() || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Reads only the dimensions, so this pass allocates no pixels.
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while halving once more still leaves both sides at or above the
        // bounds. For 4000x3000 into 800x600 this gives 2, then 4 (1000x750), and stops before 8
        // (500x375).
        while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off for the real decode.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeFile(path, opts);
        if (src == null) {
            return null;
        }
        // The 1000x750 result is then scaled by min(0.8, 0.8) to 800x600. An image already within
        // the bounds is returned unscaled.
        float scale = Math.min((float) maxWidth / src.getWidth(), (float) maxHeight / src.getHeight());
        if (scale >= 1) {
            return src;
        }
        Bitmap bmp = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), true);
        if (bmp != src) {
            src.recycle();
        }
        return bmp;
    }
}
