/*
 * Renders a TextView that has no parent into a bitmap-backed Drawable.
 */
package com.privotra.thetachat.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class SmsUtil {

    /**
     * Draws a detached TextView, at its wrapped size, into a bitmap (a recipient chip).
     */
    public static Drawable extractBitmapFromTextView(Resources res, TextView tv) {
        // UNSPECIFIED lets the view take its natural size, with no limit on width or height.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(spec, spec);
        // Kept at least 1, because an empty view measures 0 and createBitmap rejects zero sizes.
        int w = Math.max(1, tv.getMeasuredWidth());
        int h = Math.max(1, tv.getMeasuredHeight());
        tv.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.translate(-tv.getScrollX(), -tv.getScrollY());
        tv.draw(canvas);
        return new BitmapDrawable(res, bmp);
    }
}
