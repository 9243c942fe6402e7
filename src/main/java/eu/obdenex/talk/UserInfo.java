/*
 * Loads account and call settings from the default shared preferences, fills fixed defaults and
 * creates a persistent device UUID on first use. isValid checks that user, password and domain are
 * all set.
 */
package eu.obdenex.talk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UserInfo {
	public String user;
	public String pass;
	public String domain;
	public boolean push;
	public String proxy;
	public boolean wifiOnly;
	public boolean video;
	public int	proto;
	public int	regIntv;
	public int	kaIntv;
	public	int	useGSM;	// 0: never, >0: audioPrio, PCMA, PCMU
	public	int	usePCMA;
	public	int	usePCMU;
	public	int	useAMR;
	public	String	gcmid;
	public	UUID	uuid;

	public UserInfo(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.user = preferences.getString("pref_username_key", null);
		this.pass = preferences.getString("pref_passwd_key", null);
		this.domain = "talk.example";
		if (this.user != null) {
			int i = this.user.indexOf('@');
			if (i >= 0) {
				this.domain = this.user.substring(i+1);
				this.user = this.user.substring(0, i);
			}
		}
		this.push = preferences.getBoolean("pref_push_enable_key", true);
		this.proxy = "sip.talk.example:5060";
		this.wifiOnly = preferences.getBoolean("pref_wifi_only_key", false);
		this.video = preferences.getBoolean("pref_video_enable_key", true); // true
		// The transport choice maps to proto 0, 1 or 2 for UDP, TCP or TLS; unknown values fall
		// back to 0.
		String transport = preferences.getString("pref_transport_key", "pref_transport_udp_key");
		if (transport.equals("pref_transport_udp_key")) this.proto = 0;
		else if (transport.equals("pref_transport_tcp_key")) this.proto = 1;
		else if (transport.equals("pref_transport_tls_key")) this.proto = 2;
		else this.proto = 0;
		this.regIntv = 30;
		this.kaIntv = 60;
		this.useAMR  = 0;
		this.useGSM  = 0;
		// Codec priorities: PCMA first, PCMU second, GSM and AMR never offered.
		this.usePCMU = 2;
		this.usePCMA = 1;
		// The UUID is generated once and written back with commit, so later loads return the same
		// value.
		String uuidStr = preferences.getString("vmobile_talk_uuid", null);
		if (uuidStr != null) {
			this.uuid = UUID.fromString(uuidStr);
		} else {
			this.uuid = UUID.randomUUID();
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("vmobile_talk_uuid", this.uuid.toString());
			edit.commit();
		}
		this.gcmid = preferences.getString("fcm_token_value", null);
	}

	/**
	 * True only if user, password and domain are all non-null and non-empty.
	 */
	public boolean isValid(int flags) {
		if (invalidUser(flags)) return false;
		if (invalidPass(flags)) return false;
		if (invalidDomain(flags)) return false;
		return true;
	}

	public boolean invalidUser(int flags) {
		if (this.user == null || this.user.length() == 0)
			return true;
		return false;
	}

	public boolean invalidPass(int flags) {
		if (this.pass == null || this.pass.length() == 0)
			return true;
		return false;
	}

	public	boolean	invalidDomain(int flags) {
		if (this.domain == null || this.domain.length() == 0)
			return true;
		return false;
	}

	// log ----------------------------------------------------------
	private static void vmlog(String msg) {
		VMLog.log(msg);
	}
}
