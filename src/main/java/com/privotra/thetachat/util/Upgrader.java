/*
 * Tracks whether a client upgrade is required, both in a static field and in shared preferences
 * under "upgrade" and "server_ver". checkUpgrade trusts the stored flag only when it was saved for
 * "0.3.5"; otherwise it asks the server through RemoteMethods.asyncCheckVersion and stores the
 * answer. Either path reports the status to an UpgradeHandler.
 */
package com.privotra.thetachat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.CallService;

import org.json.JSONException;
import org.json.JSONObject;

public class Upgrader {
    /**
     * The same numbers are written to preferences, so a stored 1 or 2 maps straight back to
     * Required or NotRequired.
     */
    public static final int NotChecked = 0, Required = 1, NotRequired = 2;
    /**
     * Shared by all callers for the life of the process and starts as NotChecked.
     */
    private static int mValue = NotChecked;

    public static interface UpgradeHandler {
        public void onUpgarde(int status);
    }

    public static void reset() {
        mValue = NotChecked;
    }

    public static void setRequired(boolean val) {
        mValue = val ? Required : NotRequired;
    }

    public static int getValue() {
        return mValue;
    }

    public static boolean hasChecked() {
        return mValue != NotChecked;
    }

    public static void checkUpgrade(final Context context,
                                    final UpgradeHandler upgradeHandler) {

        final SharedPreferences prefs = Prefs.get(context);
        int upgrade = prefs.getInt("upgrade", 0);
        String serverVersion = prefs.getString("server_ver", null);
        // A stored 0, or a flag saved under another version string, discards the cache and forces
        // a server check.
        if (upgrade > 0 && "0.3.5".equals(serverVersion)) {
            setRequired(upgrade == 1 ? true : false);
        } else {
            reset();
        }

        if (!hasChecked()) {
            CallService.JsonCallback callback = new CallService.JsonCallback() {
                @Override
                public void handleData(String mCmd, JSONObject json) throws JSONException {
                    // A null reply returns without calling the handler, so the caller gets no
                    // callback.
                    if (json == null) {
                        return;
                    }
                    Log.e("Upgrader", json.toString());
                    String result = json.getString("result");
                    int upgrade = NotChecked;
                    // Any other result leaves mValue and preferences untouched and reports
                    // NotChecked; a reply without a "result" key throws JSONException instead.
                    if ("upgrade".equals(result) || "success".equals(result)) {
                        boolean required = "upgrade".equals(result);
                        upgrade = required ? Required : NotRequired;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("upgrade", upgrade);
                        editor.putString("server_ver", "0.3.5");
                        editor.commit();
                        setRequired(required);
                        upgradeHandler.onUpgarde(upgrade);
                    } else {
                        upgradeHandler.onUpgarde(upgrade);
                    }
                }
            };
            RemoteMethods.asyncCheckVersion(callback);

        } else {
            int upgradeVal = getValue();
            upgradeHandler.onUpgarde(upgradeVal);
        }
    }

}
