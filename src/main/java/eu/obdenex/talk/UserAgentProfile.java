/*
 * Turns UserInfo into the settings the SIP agent uses, deriving the domain, proxy and from
 * address.
 */
package eu.obdenex.talk;

import java.util.UUID;

public class UserAgentProfile {
	public String username;
	public String authuser;
	public String domain;

	public String registrar;
	public String proxy;

	public String from_url;

	public String passwd;

	public boolean push;

	public int	proto;
	public int	regIntv;
	public int	kaIntv;

	public boolean wifiOnly;
	public boolean video;

	public	String	gcmid;
	public	UUID	uuid;

	/**
	 * createSdpOffer offers only priority slots 1 to 4, lowest number first.
	 */
	public	int	useGSM;	// 0: never, >0: audioPrio, PCMA, PCMU
	public	int	usePCMA;
	public	int	usePCMU;
	public	int	useAMR;

	public boolean reRegister;

	/**
	 * The registrar keeps any port, but domain drops it: "talk.example:5080" gives domain
	 * "talk.example". An empty proxy falls back to the registrar, and a proxy without a colon gets
	 * ":5060".
	 */
	public UserAgentProfile(UserInfo userInfo, int defaultUDPPort) {
		this.username = userInfo.user;
		this.authuser = userInfo.user;
		this.passwd = userInfo.pass;

		this.push = userInfo.push;

		this.registrar = userInfo.domain;
		this.domain = this.registrar;

		int indexOf = this.domain.indexOf(':');
		if (indexOf >= 0)
			this.domain = this.domain.substring(0, indexOf);

		this.proxy = userInfo.proxy;
		if (this.proxy == null || this.proxy.length() == 0)
			this.proxy = this.registrar;
		if (this.proxy.indexOf(':') < 0)
			this.proxy += ":5060";

		this.wifiOnly = userInfo.wifiOnly;
		this.video = userInfo.video;

		this.proto = userInfo.proto;
		this.regIntv = userInfo.regIntv;
		this.kaIntv = userInfo.kaIntv;
		this.reRegister = false;

		this.useAMR = userInfo.useAMR;
		this.usePCMA = userInfo.usePCMA;
		this.usePCMU = userInfo.usePCMU;
		this.useGSM = userInfo.useGSM;

		this.from_url = this.username + "@" + this.domain;

		this.uuid = userInfo.uuid;
		this.gcmid = userInfo.gcmid;
	}

	/**
	 * Parses a decimal int, returning Integer.MIN_VALUE for null or text that does not parse.
	 */
	static int atoi(String n) {
		try {
			return Integer.parseInt(n);
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}
}
