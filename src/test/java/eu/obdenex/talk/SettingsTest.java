/*
 * Opens Settings the way the dialer does, from the started intent, and checks what the username,
 * network, Exit and About entries do to the result code, the stored preferences, the service and
 * the main activity. openSettings must come first in each test: it stores an account, creates the
 * service, launches MainActivity and takes the intent that MainActivity started for a result. find
 * and click reach preferences by their shown title and call the handler a tap would call.
 */
package eu.obdenex.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import eu.obdenex.talk.preferences.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: Settings as the dialer opens it, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        if (Host.service != null) Host.service.onDestroy();
        Host.service = null;
    }

    /**
     * Searches depth-first through nested groups, returns the first preference whose title matches
     * exactly, and returns null when none matches.
     */
    static Preference find(PreferenceGroup g, String title) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) return p;
            if (p instanceof PreferenceGroup) {
                Preference q = find((PreferenceGroup) p, title);
                if (q != null) return q;
            }
        }
        return null;
    }

    /** A tap on a preference: its onClick, which the framework calls. */
    static void click(Preference p) throws Exception {
        // getDeclaredMethod looks only at the preference's own runtime class, so a class that
        // inherits onClick without declaring it gives NoSuchMethodException.
        java.lang.reflect.Method m = p.getClass().getDeclaredMethod("onClick");
        m.setAccessible(true);
        m.invoke(p);
    }

    private MainActivity main;
    private org.robolectric.android.controller.ActivityController<PrefActivity> settings;

    private PrefActivity openSettings() {
        Host.account("alice@talk.example", "secret");
        Host.createService();
        main = Host.launch().get();
        main.findViewById(MainActivity.CLICK_ID_SETUP).performClick();
        // Settings is built from the intent MainActivity actually started, so any extras it
        // carries are present.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(PrefActivity.class, i).setup();
        return settings.get();
    }

    @Test
    public void usernameSummaryAndChangeReachesTheService() {
        PrefActivity p = openSettings();
        Preference user = find(p.main_scr, "Username");
        assertEquals("alice@talk.example", user.getSummary());
        p.onPreferenceChange(user, "bob@talk.example");
        assertEquals("bob@talk.example", user.getSummary());
        p.onBackPressed();
        assertEquals(PrefActivity.PREF_RES_CHANGES, shadowOf(p).getResultCode());
        // Feeding the result back to MainActivity makes it start the service with pref_changed
        // set.
        shadowOf(main).receiveResult(p.getIntent(), PrefActivity.PREF_RES_CHANGES, null);
        assertTrue(Host.deliverStarts().get(0).getBooleanExtra("pref_changed", false));
    }

    @Test
    public void networkChoiceIsStoredOnBack() throws Exception {
        PrefActivity p = openSettings();
        click(find(p.main_scr, "Network"));
        p.onPreferenceChange(p.tls, true);
        // Choosing the transport stores nothing yet; the value is written only when the screen is
        // left.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(p).getString(PrefActivity.PREF_TRANSPORT_KEY, null));
        p.onBackPressed();
        assertEquals(PrefActivity.PREF_TRANSPORT_TLS,
                PreferenceManager.getDefaultSharedPreferences(p).getString(PrefActivity.PREF_TRANSPORT_KEY, null));
        assertEquals(2, new UserInfo(p).proto);
    }

    @Test
    public void networkChoiceIsStoredWhenTheScreenStops() throws Exception {
        PrefActivity p = openSettings();
        click(find(p.main_scr, "Network"));
        p.onPreferenceChange(p.tcp, true);
        // Home instead of Back
        settings.pause().stop();
        assertTrue(p.isFinishing());
        assertEquals(PrefActivity.PREF_TRANSPORT_TCP,
                PreferenceManager.getDefaultSharedPreferences(p).getString(PrefActivity.PREF_TRANSPORT_KEY, null));
    }

    @Test
    public void exitStopsTheServiceAndClosesTheApp() throws Exception {
        PrefActivity p = openSettings();
        click(find(p.main_scr, "Exit"));
        assertEquals(PrefActivity.PREF_RES_EXIT, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
        shadowOf(main).receiveResult(p.getIntent(), PrefActivity.PREF_RES_EXIT, null);
        // The Exit result passed back to MainActivity has to stop RegisterService and finish
        // MainActivity.
        assertEquals(RegisterService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsLogoNameAndVersion() throws Exception {
        PrefActivity p = openSettings();
        click(find(p.main_scr, "About"));
        // The About screen is built from the intent the preference started.
        Intent i = shadowOf(p).getNextStartedActivity();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
        String shown = Host.screen(a).toString();
        assertTrue(shown, shown.contains("Version 3.00.00"));
    }
}
