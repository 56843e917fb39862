package com.privotra.thetachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The host's part in Robolectric: starts the activities the app asks for and lets its time pass. */
public class AppHost {
    public Activity current;

    public Activity start(Class<? extends Activity> cls) {
        current = Robolectric.buildActivity(cls).setup().get();
        return current;
    }

    /** Lets the app run for up to the given time, following each activity it starts; returns the one on top. */
    @SuppressWarnings("unchecked")
    public Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(cls, next).setup().get();
            }
            Thread.sleep(20);
        }
        return current;
    }

    /** Runs until an activity of the given class is on top, or the time is up. */
    public Activity runUntil(Class<? extends Activity> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cls.isInstance(current) && System.currentTimeMillis() < end)
            run(100);
        return current;
    }

    /** What the screen on top shows, a view a line. */
    public String describe() {
        StringBuilder sb = new StringBuilder("Screen: " + current.getClass().getSimpleName() + "\n");
        describe(current.getWindow().getDecorView(), "", sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("Dialog:");
            if (d instanceof AlertDialog)
                sb.append(" ").append(shadowOf((AlertDialog) d).getMessage());
            sb.append("\n");
        }
        return sb.toString();
    }

    private void describe(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof Spinner)
            text = " [" + ((Spinner) v).getCount() + " items, selected " + ((Spinner) v).getSelectedItem() + "]";
        if (!id.isEmpty() || !text.isEmpty())
            sb.append(indent).append(v.getClass().getSimpleName()).append(" ").append(id).append(text).append("\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }

    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
