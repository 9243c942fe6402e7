/*
 * Builds a settings screen entirely in code. The main screen has Username and Password fields,
 * plus Network, About and Exit entries. Network swaps in a second screen whose three transport
 * checkboxes act as one exclusive choice. The field level records which screen is shown, and Back
 * or stop on the transport screen stores the chosen transport in the default shared preferences
 * before returning to the main screen. Every preference edit sets a flag that is reported to the
 * caller as a result code when the activity finishes, while Exit returns its own code.
 */
package eu.obdenex.talk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;

import eu.obdenex.talk.preferences.AboutActivity;
import eu.obdenex.talk.preferences.VmobCheckBoxPreference;
import eu.obdenex.talk.preferences.VmobEditTextPreference;
import eu.obdenex.talk.preferences.VmobPreference;
import eu.obdenex.talk.preferences.VmobPreferenceCategory;

public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    public static final String PREF_TRANSPORT_KEY = "pref_transport_key";
    public static final String PREF_TRANSPORT_UDP = "pref_transport_udp_key";
    public static final String PREF_TRANSPORT_TCP = "pref_transport_tcp_key";
    public static final String PREF_TRANSPORT_TLS = "pref_transport_tls_key";
    public static final String PREF_CHANGED = "pref_changed";
    /**
     * Result codes passed to setResult: PREF_RES_CHANGES after any edit, PREF_RES_EXIT from the
     * Exit entry, and 0 when nothing changed.
     */
    public static final int PREF_RES_CHANGES = 4567;
    public static final int PREF_RES_EXIT = 3456;
    /**
     * Set only when a transport box is checked, and decides whether Back writes trans_val to
     * storage.
     */
    boolean trans_changed;
    private boolean changed;
    /**
     * Holds one of the three transport constants and defaults to UDP when nothing is stored; the
     * boxes take their initial state from it.
     */
    String trans_val;
    PreferenceScreen main_scr;
    PreferenceCategory trans;
    CheckBoxPreference udp;
    CheckBoxPreference tcp;
    CheckBoxPreference tls;
    /**
     * 0 while the main screen is shown and 1 while the transport screen is shown; onBackPressed
     * and onStop branch on it.
     */
    int level;
    /**
     * Set before the About screen is launched so that the stop it causes does not finish this
     * activity.
     */
    private boolean aboutShown;
    public DisplayMetrics metrics;

    /**
     * Needs metrics, which is filled in onCreate. The result is truncated, so 10 dp gives 15 px at
     * density 1.5, and 17 px at density 1.75 (17.5 cut down).
     */
    public int dp(int dp) {
        return (int) (dp * metrics.density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        metrics = new DisplayMetrics();
        Display disp = getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);
        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(this);
        trans_val = pref1.getString(PREF_TRANSPORT_KEY, PREF_TRANSPORT_UDP);

        main_scr = getPreferenceManager().createPreferenceScreen(this);
        VmobPreferenceCategory general = new VmobPreferenceCategory(this);
        general.setTitle("Account");
        main_scr.addPreference(general);

        VmobPreferenceCategory prefs = new VmobPreferenceCategory(this);
        prefs.setTitle("Preferences");
        main_scr.addPreference(prefs);

        VmobEditTextPreference username = new VmobEditTextPreference(this);
        username.setKey("pref_username_key");
        username.setTitle("Username");
        String str = pref1.getString("pref_username_key", null);
        if(str != null && str.length() > 0) {
            // Show the full address when no domain is given
            int i = str.indexOf('@');
            if(i < 0)
                str = String.format("%s@%s", str, "voip.example");
            username.setSummary(str);
        }
        username.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        username.setOnPreferenceChangeListener(this);
        general.addPreference(username);

        VmobEditTextPreference password = new VmobEditTextPreference(this);
        password.setKey("pref_passwd_key");
        password.setTitle("Password");
        password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setOnPreferenceChangeListener(this);
        general.addPreference(password);

        // The transport screen is rebuilt on every click, so udp, tcp and tls always point at the
        // newest boxes. The boxes get no key here; their checked state comes only from trans_val.
        VmobPreference net = new VmobPreference(this) {
            @Override
            public void onClick() {
                PreferenceScreen transp = getPreferenceManager().createPreferenceScreen(PrefActivity.this);
                trans = new VmobPreferenceCategory(PrefActivity.this);
                trans.setTitle("Transport");
                transp.addPreference(trans);
                udp = new VmobCheckBoxPreference(PrefActivity.this);
                udp.setTitle("UDP");
                udp.setDefaultValue(trans_val.equals(PREF_TRANSPORT_UDP));
                udp.setOnPreferenceChangeListener(PrefActivity.this);
                trans.addPreference(udp);
                tcp = new VmobCheckBoxPreference(PrefActivity.this);
                tcp.setTitle("TCP");
                tcp.setDefaultValue(trans_val.equals(PREF_TRANSPORT_TCP));
                tcp.setOnPreferenceChangeListener(PrefActivity.this);
                trans.addPreference(tcp);
                tls = new VmobCheckBoxPreference(PrefActivity.this);
                tls.setTitle("TLS");
                tls.setDefaultValue(trans_val.equals(PREF_TRANSPORT_TLS));
                tls.setOnPreferenceChangeListener(PrefActivity.this);
                trans.addPreference(tls);
                setPreferenceScreen(transp);
                level = 1;
            }
        };
        net.setTitle("Network");
        prefs.addPreference(net);

        VmobPreference about = new VmobPreference(this) {
            @Override
            public void onClick() {
                aboutShown = true;
                startActivity(new Intent(PrefActivity.this, AboutActivity.class));
            }
        };
        about.setTitle("About");
        prefs.addPreference(about);
        VmobPreference exit = new VmobPreference(this) {
            @Override
            public void onClick() {
                setResult(PREF_RES_EXIT);
                finish();
            }
        };
        exit.setTitle("Exit");
        prefs.addPreference(exit);
        setPreferenceScreen(main_scr);
        level = 0;
    }

    @Override
    public void onBackPressed() {
        // On the transport screen, Back returns to the main screen instead of finishing. apply
        // writes the transport asynchronously.
        if(level == 1) {
            if(trans_changed) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(PrefActivity.PREF_TRANSPORT_KEY, trans_val);
                ed.apply();
            }
            setPreferenceScreen(main_scr);
            level = 0;
        } else {
            // On the main screen, Back finishes and reports whether any preference changed.
            setResult(changed ? PREF_RES_CHANGES : 0);
            finish();
        }
    }

    private static void vmlog(String msg) {
        VMLog.log(msg);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The About screen returns here; any other stop finishes the activity, storing a transport
        // chosen on its screen as Back does, and the result reports whether any preference changed.
        if (aboutShown) {
            aboutShown = false;
            return;
        }
        // At level 1 this stores the transport and resets level to 0, so it does not finish the
        // activity here.
        if (level == 1)
            onBackPressed();
        setResult(changed ? PREF_RES_CHANGES : 0);
        finish();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Set for every change, including unchecking a transport box, which leaves trans_val as it
        // was.
        changed = true;
        if("pref_username_key".equals(preference.getKey())) {
            String str = (String) newValue;
            if(str != null && str.length() > 0) {
                int i = str.indexOf('@');
                if(i < 0)
                    str = String.format("%s@%s", str, "voip.example");
                preference.setSummary(str);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed = prefs.edit();
            // A new username resets this stored time to 0; commit writes synchronously before
            // returning.
            ed.putLong("fcm_token_rep_time", 0);
            ed.commit();
        } else {
            // Checking one box unchecks the other two. Unchecking selects nothing else, so every
            // box can end up clear while trans_val keeps the last choice. setChecked does not call
            // the change listener, so these calls do not re-enter this method.
            if(preference == udp) {
                if((Boolean)newValue) {
                    tcp.setChecked(false);
                    tls.setChecked(false);
                    trans_val = PREF_TRANSPORT_UDP;
                    trans_changed = true;
                }
            }
            else if(preference == tcp) {
                if((Boolean)newValue) {
                    udp.setChecked(false);
                    tls.setChecked(false);
                    trans_val = PREF_TRANSPORT_TCP;
                    trans_changed = true;
                }
            } else {
                // Any other preference, such as the password, falls through here and only marks
                // changed.
                if(preference == tls) {
                    if((Boolean)newValue) {
                        udp.setChecked(false);
                        tcp.setChecked(false);
                        trans_val = PREF_TRANSPORT_TLS;
                        trans_changed = true;
                    }
                }
            }
        }
        // Returning true accepts every new value.
        return true;
    }
}
