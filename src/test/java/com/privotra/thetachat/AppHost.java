package com.privotra.thetachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.privotra.thetachat.service.ServerService;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part in Robolectric: starts the activities and services the app asks for, binds its
 * service, and lets its time pass.
 */
public class AppHost {
    public Activity current;
    public ServerService service;
    /** Every activity intent the app started, in order (also those no activity here answers, e.g. a picker). */
    public final List<Intent> started = new ArrayList<Intent>();
    private ActivityController<? extends Activity> controller;
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<ActivityController<? extends Activity>>();

    /** The device, as Android's: it has an ANDROID_ID (64 bits in hex), which Robolectric's lacks. */
    public AppHost() {
        // %016x pads to 16 hex digits (0x1f gives "000000000000001f"); a negative long prints as
        // its two's complement. Each host draws a new value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));
    }

    public Activity start(Class<? extends Activity> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Creates the activity as the system would; screens past registration bind the service, which is created then. */
    public Activity launch(Class<? extends Activity> cls, Intent intent) {
        // Register and Splash screens run before the service may exist; every other screen finds
        // it created and bindable before it asks.
        if (!cls.getSimpleName().startsWith("Register") && !cls.getSimpleName().startsWith("Splash"))
            serverService();
        // A running activity is paused and stacked; a finishing one is dropped, not kept below.
        if (current != null && !current.isFinishing()) {
            controller.pause();
            below.push(controller);
        }
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(cls, intent).setup();
        current = controller.get();
        return current;
    }

    /** The user leaves the app (Home): the activity on top pauses and stops. */
    public void home() {
        controller.pause().stop();
    }

    /** The user comes back to the app: the activity on top restarts, starts and resumes. */
    public void reopen() {
        controller.restart().resume();
    }

    /** The running ServerService, created (and offered for binding) when first needed. */
    public ServerService serverService() {
        if (service == null) {
            // The action is the class name: the app's implicit bind with this intent is answered
            // with the service's own binder.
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
        // Starts of ServerService, by action or by component, go to the single instance; other
        // explicit services are built anew for each start; other implicit ones are ignored.
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ServerService.class.getName().equals(s.getAction())
                    || s.getComponent() != null && ServerService.class.getName().equals(s.getComponent().getClassName()))
                serverService().onStartCommand(s, 0, 1);
            else if (s.getComponent() != null)
                Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s)
                        .create().startCommand(0, 1);
        }
        // Stopping ServerService destroys it and clears the field, so the next serverService()
        // creates a new one.
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            if (service != null && ServerService.class.getName().equals(s.getAction())) {
                service.onDestroy();
                service = null;
            }
    }

    /** Lets the app run for up to the given time, following each activity it starts; returns the one on top. */
    @SuppressWarnings("unchecked")
    public Activity run(long millis) throws Exception {
        // The limit is wall time; the looper's clock moves 100 ms per round, while each round also
        // sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startServices();
            // A finished activity gives way only when one is below; the bottom activity stays
            // current even when finishing.
            if (current != null && current.isFinishing() && !below.isEmpty())
                back();
            // At most one started activity is taken per round; implicit ones are recorded but only
            // explicit ones are launched.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
                started.add(next);
            if (next != null && next.getComponent() != null)
                launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            // Real time for the network and the app's other threads.
            Thread.sleep(20);
        }
        return current;
    }

    /** The finished activity on top gives way to the one below it, which gets its result (when it asked for one) and resumes. */
    private void back() {
        Activity done = current;
        controller = below.pop();
        current = controller.get();
        try {
            // Any NullPointerException from handing over the result is ignored; the activity below
            // still resumes.
            shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (NullPointerException notForResult) {
        }
        controller.resume();
    }

    /** Runs until an activity of the given class is on top, or the time is up. */
    public Activity runUntil(Class<? extends Activity> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The class is checked only between 100 ms runs; on timeout whatever is on top is
        // returned, so callers check it.
        while (!cls.isInstance(current) && System.currentTimeMillis() < end)
            run(100);
        return current;
    }

    /** Waits for an alert (not a progress dialog), presses its button (DialogInterface.BUTTON_POSITIVE, ...) and returns its message; null if none shows in time. */
    public String pressAlert(int which, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is an AlertDialog, hence the explicit exclusion.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                // The message is read before the click; String.valueOf gives "null" when the alert
                // has none.
                String message = String.valueOf(shadowOf((AlertDialog) d).getMessage());
                ((AlertDialog) d).getButton(which).performClick();
                return message;
            }
            run(100);
        }
        return null;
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
        // Hidden and gone views are left out with all their children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Only positive ids are named; ids with no resource entry give "".
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof Spinner)
            text = " [" + ((Spinner) v).getCount() + " items, selected " + ((Spinner) v).getSelectedItem() + "]";
        // A view with neither name nor text is not printed, but its children still are, one step
        // deeper.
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
