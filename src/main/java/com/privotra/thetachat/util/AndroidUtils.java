/*
 * Builds file-system paths for the app's media and background files, on external storage or a
 * fallback location, and wraps a few platform calls whose handling depends on the SDK version.
 * getPath finds the storage root through getMediaPath, picks a subfolder from a numeric type
 * through getFolder, creates that directory, and can number the name until it is unused. nextPath
 * and getVoicePath are shorthands over it. The content-Uri overload of getPath resolves a
 * MediaStore data column through managedQuery. The clipboard, list-scrolling and device-matching
 * helpers stand alone and share no state.
 */
package com.privotra.thetachat.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.ListView;

import com.privotra.thetachat.db.DbUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class AndroidUtils {
    public final static String TAG = AndroidUtils.class.getSimpleName();

    public final static String OTHER = "other";
    public final static String BG = "bg";
    public final static String PHOTO = "photo";
    public final static String VIDEO = "video";
    public final static String VOICE = "voice";

    private static long id = 0;

    /**
     * Maps a numeric media type to a subfolder name: 6 gives photo, 5 voice and 4 video. Any other
     * value falls back to other, and BG is never returned here.
     */
    private static String getFolder(int type) {
        String folder = OTHER;
        switch (type) {
            case 6:
                folder = PHOTO;
                break;
            case 5:
                folder = VOICE;
                break;
            case 4:
                folder = VIDEO;
                break;
            default:
                break;
        }
        return folder;
    }

    /**
     * Uses the current time from DateUtils.nowTime as the file name and passes force, so the path
     * comes back as is even if a file of that name already exists.
     */
    public static String nextPath(Context context, int type) {
        return getPath(context, type, String.valueOf(DateUtils.nowTime()), true);
    }

    /**
     * On mounted external storage this returns a new timestamped .jpg path under ccPing and
     * creates the empty file. Otherwise it returns a fixed main_bg path in the app's private bg
     * folder without creating the file, so repeated calls there give the same path.
     */
    public static String bgPath(Context context) {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
                    + "ccPing" + File.separator + String.valueOf(DateUtils.nowTime()) + ".jpg";
            File file = new File(path);
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            } catch (IOException e) {
                // A failed create is only logged; the path is still returned.
                Log.e(TAG, "Could not create file.", e);
            }
        } else {
            File dir = new File(context.getFilesDir() + File.separator + BG);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            path = dir.getAbsolutePath() + File.separator + "main_bg";
        }
        return path;
    }

    /**
     * Returns null when getMediaPath finds no usable root. With force false, a taken name is
     * numbered from 1: for the photo type and name a.jpg, with a.jpg and a(1).jpg already present,
     * the loop returns .../photo/a(2).jpg.
     */
    public static String getPath(Context context, int type, String name, boolean force) {
        String mediaPath = getMediaPath(context);
        if (mediaPath == null) return null;
        File dir = new File(mediaPath + File.separator + "ccPing" + File.separator + getFolder(type));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String path = dir.getAbsolutePath() + File.separator + name;
        if (force) return path;
        File file = new File(path);
        if (!file.exists()) {
            return path;
        } else {
            // append "(n)" to the name until a free one is found
            int idx = 1;
            // The last dot in the path splits name from extension, so the count goes before the
            // extension. A name without any dot gets the count appended at the end, so voice1
            // becomes voice1(1).
            int find = path.lastIndexOf(".");
            if (find == -1) {
                // Loops until a free name turns up; idx has no upper bound.
                while (true) {
                    String newpath = path + "(" + idx + ")";
                    File nextFile = new File(newpath);
                    Log.i(TAG, "find next file " + newpath);
                    if (!nextFile.exists()) {
                        return newpath;
                    }
                    idx++;
                }
            } else {
                String prefix = path.substring(0, find);
                String suffix = path.substring(find + 1);

                while (true) {
                    String newpath = prefix + "(" + idx + ")." + suffix;
                    Log.i(TAG, "find next file " + newpath);
                    File nextFile = new File(newpath);
                    if (!nextFile.exists()) {
                        return newpath;
                    }
                    idx++;
                }
            }
        }
    }

    /**
     * Voice files use type 5 without force, so the returned path names a file that did not exist
     * when it was checked.
     */
    public static String getVoicePath(Context context, String name) {
        return getPath(context, 5, name, false);
    }

    public static String getPath(Activity activity, Uri contentUri) {
        String path = null;
        if (contentUri != null) {
            if (contentUri.toString().startsWith("file://")) {
                path = contentUri.getPath();
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = managedQuery(activity, contentUri, proj, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            path = DbUtils.getString(cursor, MediaStore.Images.Media.DATA);
                        }
                    } finally {
                        // cursors from activity.managedQuery are owned by the activity
                        if (Build.VERSION.SDK_INT >= 11) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        return path;
    }

    @SuppressLint("NewApi")
    public static Cursor managedQuery(Activity activity, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // No loader manager is involved, so loadInBackground runs the query synchronously on the
        // calling thread.
        if (Build.VERSION.SDK_INT >= 11) {
            CursorLoader loader = new CursorLoader(activity, uri, projection, selection, selectionArgs, sortOrder);
            cursor = loader.loadInBackground();
        } else {
            cursor = activity.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    public static void setPrimaryClip(Context activity, String text) {
        if (Build.VERSION.SDK_INT <= 4) {
            android.text.ClipboardManager mClipboardManager = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboardManager.setText(text);
        } else {
            android.text.ClipboardManager mClipboardManager = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            mClipboardManager.setText(text);
        }
    }

    // check sdcard
    public static String getMediaPath(Context context) {
        String path = null;

        // A mounted state gives the external root, shared storage gives null, and any other state
        // falls back to a fixed /mnt/emmc path. The chosen directory is created if missing, and
        // null is returned if mkdirs fails.
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if (state.equals(Environment.MEDIA_SHARED)) {
            Log.i("AndroidUtils", "Media Shared!!!");
        } else {
            path = File.separator + "mnt" + File.separator + "emmc";
        }

        if (path == null) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs())
                return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Joins the current brand, product and device with slashes and looks for an exact match in a
     * fixed list, so a difference in any one of the three parts yields false.
     */
    public static boolean hasImageCaptureBug() {
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/"
                + android.os.Build.DEVICE);
    }

    /**
     * On SDK 4 and below, a position of zero or less selects the first item after the header
     * views. On newer versions pos goes to setSelection unchanged.
     */
    public static void scrollTo(ListView lv, int pos) {
        if (Build.VERSION.SDK_INT <= 4) {
            if (pos <= 0) {
                lv.setSelectionAfterHeaderView();
            } else {
                lv.setSelection(pos);
            }
        } else {
            lv.setSelection(pos);
        }
    }

}
