package com.privotra.thetachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.privotra.thetachat.service.ServerService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part in Robolectric: starts the activities and services the app asks for, binds its
 * service, and lets its time pass.
 */
public class AppHost {
    public Activity current;
    public ServerService service;

    public Activity start(Class<? extends Activity> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Creates the activity as the system would; screens past registration bind the service, which is created then. */
    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        if (!cls.getSimpleName().startsWith("Register") && !cls.getSimpleName().startsWith("Splash"))
            serverService();
        current = Robolectric.buildActivity(cls, intent).setup().get();
        return current;
    }

    /** The running ServerService, created (and offered for binding) when first needed. */
    public ServerService serverService() {
        if (service == null) {
            Intent i = new Intent(ServerService.class.getName());
            service = Robolectric.buildService(ServerService.class, i).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(i,
                    new ComponentName(RuntimeEnvironment.getApplication(), ServerService.class), service.onBind(i));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent s;
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ServerService.class.getName().equals(s.getAction())
                    || s.getComponent() != null && ServerService.class.getName().equals(s.getComponent().getClassName()))
                serverService().onStartCommand(s, 0, 1);
            else if (s.getComponent() != null)
                Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s)
                        .create().startCommand(0, 1);
        }
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            if (service != null && ServerService.class.getName().equals(s.getAction())) {
                service.onDestroy();
                service = null;
            }
    }

    /** Lets the app run for up to the given time, following each activity it starts; returns the one on top. */
    @SuppressWarnings("unchecked")
    public Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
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
