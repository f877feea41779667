package com.tallemex.tranair.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.compat.Compatibility;
import android.content.Context;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.client.TACommSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

import standin.FleetServer;

/**
 * Runs the app as Android would, against the fleet stand-in on 127.0.0.1: the manifest's
 * application, the launcher activity, and each activity the app starts, brought up from the
 * intent the app sent and kept on a back stack so results and resumes reach the screen below.
 * The app keeps its state in singletons, so each test class runs in a JVM of its own (pom).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The hosts of the fixed fleet servers the app calls. */
    static final String[] FLEET_HOSTS = {"config.example", "zones.example", "webservices.example",
            "updates.example", "ptt.fleetvoice.example", "api.example"};

    protected static final long TIMEOUT = 60000;

    /** A job text as the dispatcher sends it: pickup, drop-off and a fare of 12.50 (1250 cents). */
    static final String JOB_TEXT = "PICKUP\nJane Doe\n100 Main St\nTucson AZ^DROPOFF\n200 Oak Ave\nTucson AZ^1250";

    protected static FleetServer fleet;
    protected TranAirApplication app;

    /** A screen on the back stack: 0 resumed, 1 paused, 2 stopped. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        int state;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity get() {
            return controller.get();
        }

        void pause() {
            if (state == 0) {
                controller.pause();
                state = 1;
            }
        }

        void stop() {
            pause();
            if (state == 1) {
                controller.stop();
                state = 2;
            }
        }

        void resume() {
            if (state == 2) {
                controller.restart();
            }
            if (state != 0) {
                controller.resume();
                state = 0;
            }
        }
    }

    private final List<Screen> stack = new ArrayList<Screen>();
    private final List<ShadowActivity.IntentForResult> pendingStarts = new ArrayList<ShadowActivity.IntentForResult>();

    @Before
    public void setUpFleet() throws Exception {
        if (fleet == null) {
            fleet = new FleetServer(0);
        }
        fleet.setPollWait(500);
        app = (TranAirApplication) RuntimeEnvironment.getApplication();
        // The host applies the location changes meant for new targets; the app targets 22.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<Long>(), new HashSet<Long>(Arrays.asList(
                LocationManager.BLOCK_GPS_STATUS_USAGE, LocationManager.BLOCK_INCOMPLETE_LOCATIONS,
                LocationManager.BLOCK_UNTARGETED_PENDING_INTENTS, LocationManager.GET_PROVIDER_SECURITY_EXCEPTIONS))));
        for (String host : FLEET_HOSTS) {
            TranAirSettings.setEndpoint(host, fleet.getBaseUrl());
        }
        TranAirSettings.setUnitId("CAB42");
        TranAirSettings.setAgreementAccepted(true);
    }

    @After
    public void tearDownScreens() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).stop();
                stack.get(i).controller.destroy();
            } catch (RuntimeException ignored) {
                // a screen that fails to close must not hide the test's own result
            }
        }
        stack.clear();
    }

    /** The device id the app uses with the fleet server. */
    protected static String deviceId() {
        return TranAirSettings.getInstallUuid();
    }

    /** Starts the app as the launcher does and follows the start flow to the home screen. */
    protected MainActivity2 startToHome() {
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        MainActivity2 home = go(MainActivity2.class);
        cellDataConnected();
        return home;
    }

    /** Starts the app and logs on with the fleet stand-in's driver PIN 1234: the waiting-for-work screen. */
    protected ClearActivity logOnToClear() {
        startToHome();
        return logOn();
    }

    /** From the home screen, logs on with the driver PIN 1234: the waiting-for-work screen. */
    protected ClearActivity logOn() {
        return logOn("1234");
    }

    /** From the home screen: Log on, the PIN on the keypad, GO, to the waiting-for-work screen. */
    protected ClearActivity logOn(String pin) {
        click(R.id.logon);
        go(LoginActivity.class);
        type(pin);
        click(R.id.go);
        return go(ClearActivity.class);
    }

    /** Queues an offer (a multi job when jobNo isn't null) and brings up the offer screen. */
    protected JobActivity offer(String jobNo, String text) {
        if (jobNo == null) {
            fleet.offerJob(deviceId(), text);
        } else {
            fleet.offerMultiJob(deviceId(), jobNo, text);
        }
        return go(JobActivity.class);
    }

    /** Offers a job, accepts it and brings up the active job screen. */
    protected JobAcceptActivity accepted(String jobNo, String text) {
        offer(jobNo, text);
        click(R.id.accept);
        awaitSent(jobNo == null ? "ACCPT" : "ACPTM|" + jobNo);
        return go(JobAcceptActivity.class);
    }

    /** Offers a job, accepts and loads it: the active job screen shows COMPLETE. */
    protected JobAcceptActivity loaded(String jobNo, String text) {
        JobAcceptActivity job = accepted(jobNo, text);
        click(R.id.load);
        waitUntil("the job to load", () -> "COMPLETE".equals(text(R.id.load)));
        return job;
    }

    /**
     * Cellular data is up. A device tells a new phone-state listener the data state at once; the
     * host doesn't, so the comm system's cell network stays down and ACKs (CommSystem.send) fail.
     */
    protected void cellDataConnected() {
        if (TACommSystem.getInstance(app).networkAvailable()) {
            return; // already up: an earlier test of the class started the (single) comm system
        }
        final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        waitUntil("the cell network listening", () -> shadowOf(phone).getListener() != null);
        shadowOf(phone).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        waitUntil("the cell network", () -> TACommSystem.getInstance(app).networkAvailable());
    }

    /** Brings up an activity from an intent, as the launcher or the system would. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        pauseTop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        push(controller, -1);
        return controller.get();
    }

    /**
     * Waits for the app to start an activity of the type, skipping any other it starts meanwhile,
     * and brings it up on top of the stack.
     */
    protected <T extends Activity> T go(Class<T> type) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            idle();
            settle();
            // the shadow reads the app-wide record of started activities
            ShadowActivity.IntentForResult started = stack.isEmpty() ? null : nextStarted();
            if (started == null) {
                sleep(20);
                continue;
            }
            if (started.intent.getComponent() == null) {
                continue;
            }
            String name = started.intent.getComponent().getClassName();
            Activity cleared = clearTop(name, started.intent);
            if (cleared != null && name.equals(type.getName())) {
                return type.cast(cleared);
            }
            if (cleared != null || !name.equals(type.getName())) {
                continue;
            }
            pauseTop();
            ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
            push(controller, started.requestCode);
            return controller.get();
        }
        fail("the app did not start " + type.getSimpleName() + "; top is " + describeTop());
        return null;
    }

    /**
     * The oldest start not yet handled: the shadow hands out the newest first, so two starts in a
     * row (onReset's home screen, then the log-on screen) are kept and taken in the order made.
     */
    private ShadowActivity.IntentForResult nextStarted() {
        List<ShadowActivity.IntentForResult> newest = new ArrayList<ShadowActivity.IntentForResult>();
        ShadowActivity shadow = shadowOf(stack.get(0).get());
        for (ShadowActivity.IntentForResult s; (s = shadow.getNextStartedActivityForResult()) != null; ) {
            newest.add(s);
        }
        for (int i = newest.size() - 1; i >= 0; i--) {
            pendingStarts.add(newest.get(i));
        }
        return pendingStarts.isEmpty() ? null : pendingStarts.remove(0);
    }

    /**
     * For an intent with FLAG_ACTIVITY_CLEAR_TOP to a screen on the stack: closes the screens above
     * it and hands it the intent. Returns that screen, or null when the intent doesn't clear.
     */
    private Activity clearTop(String name, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return null;
        }
        int at = stack.size() - 1;
        while (at >= 0 && !stack.get(at).get().getClass().getName().equals(name)) {
            at--;
        }
        if (at < 0) {
            return null;
        }
        while (stack.size() > at + 1) {
            Screen above = stack.remove(stack.size() - 1);
            above.stop();
            above.controller.destroy();
        }
        Screen screen = stack.get(at);
        screen.pause();
        screen.controller.newIntent(intent);
        screen.resume();
        idle();
        return screen.get();
    }

    /** The activity on top of the stack. */
    protected Activity top() {
        settle();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Closes the screens that have finished, delivering each one's result to the screen below
     * and resuming that one.
     */
    protected void settle() {
        idle();
        while (!stack.isEmpty()) {
            Screen screen = stack.get(stack.size() - 1);
            Activity activity = screen.get();
            if (!activity.isFinishing()) {
                return;
            }
            stack.remove(stack.size() - 1);
            // the result is the one set when the screen finished, as Android takes it then
            int resultCode = shadowOf(activity).getResultCode();
            Intent result = shadowOf(activity).getResultIntent();
            screen.stop();
            screen.controller.destroy();
            if (!stack.isEmpty()) {
                Screen below = stack.get(stack.size() - 1);
                if (screen.requestCode >= 0) {
                    shadowOf(below.get()).callOnActivityResult(screen.requestCode, resultCode, result);
                }
                if (!below.get().isFinishing()) {
                    below.resume();
                }
            }
            idle();
        }
    }

    /** The driver switches to another app: the top screen is paused and stopped. */
    protected void leaveApp() {
        stack.get(stack.size() - 1).stop();
        idle();
    }

    /** Presses Back on the top screen. */
    protected void back() {
        top().onBackPressed();
        idle();
        settle();
    }

    /** The next intent the app started a service of the type with, skipping others; null if none. */
    protected Intent startedService(Class<?> type) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Clicks a view of the top screen. */
    protected void click(int id) {
        View view = top().findViewById(id);
        assertNotNull("no view " + id + " on " + describeTop(), view);
        view.performClick();
        idle();
    }

    /** Types the digits on a keypad screen's digit buttons. */
    protected void type(String digits) {
        int[] keys = {R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
                R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9};
        for (char c : digits.toCharArray()) {
            click(keys[c - '0']);
        }
    }

    /** The text of a TextView on the top screen. */
    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Runs the main looper's due tasks. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; top is " + describeTop());
            }
            sleep(20);
        }
    }

    /** Waits for the device to send a message starting with the prefix; returns it. */
    protected String awaitSent(String prefix) {
        String sent = null;
        long end = System.currentTimeMillis() + TIMEOUT;
        while (sent == null && System.currentTimeMillis() < end) {
            idle();
            sent = fleet.awaitReceived(deviceId(), prefix, 50);
        }
        assertNotNull("the device did not send " + prefix + "; it sent " + fleet.getReceived(deviceId()), sent);
        return sent;
    }

    /** The dialog showing now, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks a button of the showing alert dialog. */
    protected static void press(int which) {
        Dialog d = dialog();
        assertNotNull("no dialog showing", d);
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Clicks a button of the alert dialog. */
    protected static void press(AlertDialog d, int button) {
        assertNotNull("no dialog", d);
        d.getButton(button).performClick();
        idle();
    }

    /** The message of an alert dialog. */
    protected static String messageOf(Dialog d) {
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** The texts of the showing dialog, or "" when none shows. */
    protected static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : visibleText(d.getWindow().getDecorView());
    }

    /** Every visible text on a view tree, one per line. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    private void push(ActivityController<? extends Activity> controller, int requestCode) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(new Screen(controller, requestCode));
        idle();
    }

    private void pauseTop() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
    }

    private String describeTop() {
        List<ShadowLog.LogItem> logs = new ArrayList<ShadowLog.LogItem>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // leave out the poll loop's lines
            if (!"HttpGetter".equals(item.tag) && !"TranAirNET".equals(item.tag)) {
                logs.add(item);
            }
        }
        StringBuilder recent = new StringBuilder();
        for (ShadowLog.LogItem item : logs.subList(Math.max(0, logs.size() - 60), logs.size())) {
            recent.append("\n  ").append(item.tag).append(": ").append(item.msg);
        }
        return (stack.isEmpty() ? "nothing" : stack.get(stack.size() - 1).get().getClass().getSimpleName())
                + "; the app's log ends:" + recent;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
