/*
 * Groups app-wide helpers that keep no state of their own beyond the analytics key. They cover
 * network checks, host resolution with a time limit, intent and storage checks, saving a picked
 * image as a screen-sized JPEG, loading the country list, and starting and ending analytics
 * sessions. The methods do not call one another, apart from the offline check behind
 * ensureNetworkInternet.
 */
package com.privotra.thetachat.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotra.thetachat.beans.MyXMLHandler;
import com.privotra.thetachat.scr.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Utilities {
    public final static String TAG = Utilities.class.getSimpleName();

    private final static String FLURRY_KEY = "THETACHAT_ANDROID";

    /**
     * Whether a network is connected; when it is not and alert is set, the user is told so.
     */
    public static boolean ensureNetworkInternet(Context ctx, boolean alert) {
        boolean connected = isConnectingToInternet(ctx);
        // The alert is shown only when asked for; the result is returned either way.
        if (!connected && alert) {
            UIUtils.alert(ctx, R.string.you_are_in_offline_mode);
        }
        return connected;
    }

    public static boolean isConnectingToInternet(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Resolves the host on its own thread and waits at most timeoutMs for it; null when the host
     * cannot be resolved in that time.
     */
    public static InetAddress getInetAddress(final String host, int timeoutMs) {
        // A one-slot array lets the worker thread hand back its result. Writes and reads both lock
        // it, so the caller sees the value the worker wrote.
        final InetAddress[] result = new InetAddress[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress addr = InetAddress.getByName(host);
                    synchronized (result) {
                        result[0] = addr;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot resolve " + host + ": " + e.getMessage());
                }
            }
        });
        // A lookup that outlasts the timeout keeps running on this thread; as a daemon it does not
        // hold up process exit.
        t.setDaemon(true);
        t.start();
        try {
            // Returns after timeoutMs even if resolution is still in progress, and a result that
            // lands later is ignored. A timeout of 0 makes join wait without limit.
            t.join(timeoutMs);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while resolving " + host);
        }
        synchronized (result) {
            return result[0];
        }
    }

    public static boolean isIntentAvailable(Context ctx, String action) {
        Intent intent = new Intent(action);
        // True when at least one activity can handle the action.
        return !ctx.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Decodes the image at src, no larger than needed for the screen, and writes it to dst as
     * JPEG.
     */
    public static void saveAsJPEG(Context ctx, Uri src, File dst) throws IOException {
        if (src == null) {
            throw new FileNotFoundException("No image");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The bounds pass consumes this stream, so the image is opened again for the real decode.
        InputStream in = ctx.getContentResolver().openInputStream(src);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        int sample = 1;
        // Example: a 4000x3000 image on a 1080x1920 screen has max 1920. 4000/2 = 2000 is at least
        // 1920, so sample becomes 2; 4000/4 = 1000 ends the loop, giving about 2000x1500. If the
        // bounds could not be read, outWidth is not positive and sample stays 1.
        while (max > 0 && Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= max) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        in = ctx.getContentResolver().openInputStream(src);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
        // decodeStream returns null for data it cannot decode.
        if (bmp == null) {
            throw new IOException("Cannot decode image " + src);
        }
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(dst);
        try {
            // Quality 90 of 100. The bitmap is freed even if writing fails.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bmp.recycle();
        }
    }

    /**
     * Fills MyXMLHandler.countryList from res/raw/countries.xml.
     */
    public static void parseXMLCountries(Context ctx) {
        InputStream in = null;
        try {
            in = ctx.getResources().openRawResource(R.raw.countries);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // MyXMLHandler matches on local names, which only a namespace-aware parser gives.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, new MyXMLHandler());
        } catch (Exception e) {
            Log.e(TAG, "Cannot parse countries", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void startFlurry(Context ctx) {
        // Pair each call with stopFlurry on the same context so the analytics session is ended.
        FlurryAgent.onStartSession(ctx, FLURRY_KEY);
    }

    public static void stopFlurry(Context ctx) {
        FlurryAgent.onEndSession(ctx);
    }
}
