package eu.obdenex.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests, as Android would: builds RegisterService for its start
 * intents and answers the activity's bind, launches MainActivity through the launcher intent.
 */
public class Host {
    public static RegisterService service;

    /** The stand-in account of stubs/account: user, password. */
    public static String[] stubAccount() {
        try {
            java.util.Properties p = new java.util.Properties();
            p.load(new java.io.FileReader("stubs/account"));
            return new String[] {p.getProperty("STUB_USER"), p.getProperty("STUB_PASS")};
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** What a stand-in wrote to stubs/run/NAME, or "" when nothing yet. */
    public static String stubFile(String name) {
        try {
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/run", name)));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The first view under v that passes the test, or null. */
    public static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), test);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The image button under v that shows the drawable. */
    public static View button(View v, int drawable) {
        return find(v, x -> x instanceof android.widget.ImageView
                && ((android.widget.ImageView) x).getDrawable() != null
                && shadowOf(((android.widget.ImageView) x).getDrawable()).getCreatedFromResId() == drawable);
    }

    private static Application lastApp;

    /**
     * Each test runs in a new application, as after a new start of the app: the singletons that
     * outlive a test in this JVM (they hold the old application's looper) start anew.
     */
    public static Application app() {
        Application a = RuntimeEnvironment.getApplication();
        if (a != lastApp) {
            lastApp = a;
            try {
                for (Class<?> c : new Class<?>[] {androidx.localbroadcastmanager.content.LocalBroadcastManager.class,
                        com.google.firebase.FirebaseApp.class}) {
                    for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                        if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                            f.setAccessible(true);
                            f.set(null, null);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return a;
    }

    public static void account(String user, String pass) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        ed.putString("pref_username_key", user).putString("pref_passwd_key", pass).commit();
    }

    /** The push token stored and just reported, so that no token report registers on its own. */
    public static void tokenReported() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("fcm_token_value", "t0")
                .putLong("fcm_token_rep_time", System.currentTimeMillis()).commit();
    }

    /**
     * Android creates the service that the activity starts and binds before the bind is answered;
     * the service's onBind runs when the activity binds (see launch).
     */
    public static RegisterService createService() {
        service = Robolectric.buildService(RegisterService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RegisterService.class), service.new RegisterBinder());
        return service;
    }

    public static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        if (service != null && !shadowOf(app()).getBoundServiceConnections().isEmpty()) {
            service.onBind(new Intent(app(), RegisterService.class));
        }
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts();
        return c;
    }

    /** The app goes to the background and comes back: it unbinds and binds again. */
    public static void restart(ActivityController<MainActivity> c) {
        Intent bind = new Intent(app(), RegisterService.class);
        c.pause().stop();
        service.onUnbind(bind);
        c.start();
        service.onRebind(bind);
        c.resume();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts();
    }

    /** Hands the started intents that are meant for RegisterService to it; returns them. */
    public static List<Intent> deliverStarts() {
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (!RegisterService.class.getName().equals(i.getComponent().getClassName())) continue;
            started.add(i);
            if (service == null) createService();
            service.onStartCommand(i, 0, 1);
        }
        return started;
    }

    /** Polls, running the main looper and the host's part, until the condition holds or the time is up. */
    public static boolean await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The call events the service reports to the activity, in order. */
    public static List<Integer> callEvents() {
        final List<Integer> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, Intent i) {
                        if (i.hasExtra("callevent")) events.add(i.getIntExtra("callevent", -1));
                    }
                }, new android.content.IntentFilter(RegisterService.ACTION_STOA));
        return events;
    }

    /** Every text shown under v. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    public static List<String> screen(android.app.Activity a) {
        return texts(a.getWindow().getDecorView());
    }
}
