/*
 * Keeps a SIP registration alive with a registrar. start() builds a REGISTER and an OPTIONS
 * message, listens for incoming OPTIONS, and sends the first REGISTER through a TransactionClient.
 * The transaction callbacks decide what happens next: a 401/407 is answered once with credentials,
 * and a success arms the re-register timer a few seconds before expiry, may start keepalives and
 * unregisters a stale contact. A failure or timeout is reported to the listener and retried after
 * a growing delay. At most one REGISTER transaction (currTrans) and one unregister transaction
 * (unregTrans) exist, both built from regMsg, and each new send waits until neither is pending.
 */
package eu.obdenex.talk;

import eu.obdenex.talk.message.ContactHeader;
import eu.obdenex.talk.message.FromHeader;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.message.SipParam;
import eu.obdenex.talk.message.StatusLine;
import eu.obdenex.talk.message.ToHeader;
import eu.obdenex.talk.message.ViaHeader;
import eu.obdenex.talk.provider.MethodIdentifier;
import eu.obdenex.talk.provider.SipProvider;
import eu.obdenex.talk.provider.SipProviderListener;
import eu.obdenex.talk.transaction.Transaction;
import eu.obdenex.talk.transaction.TransactionClient;
import eu.obdenex.talk.transaction.TransactionListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RegisterAgent implements TransactionListener
				    , vmTimerListener
				    , SipProviderListener {
	/**
	 * Retry delay after a failed registration, in milliseconds: it starts at 60 s and doubles
	 * after each failure, up to 900 s.
	 */
	static final int MIN_REPEAT=60000;
	static final int MAX_REPEAT=900000;

	/**
	 * -1 before any result, 0 after an error or a finished deregistration, and 1 while registered;
	 * isRegistered() and the keepalive task test it.
	 */
	int CurrentState;
	ContactHeader regCont;
	SipMessage regMsg;
	SipMessage optMsg;
	TransactionClient currTrans;
	TransactionClient unregTrans;
  SipProvider sip_provider;
	UserAgentProfile user_profile;
	private RegisterListener listener;
	int repeatIntv;
	vmTimer RegisterRetxTimer;
	int lastErrCode;
	String lastErrStr;
	boolean authFlag;
	/**
	 * Low 32 bits of the clock when the last REGISTER was built; it is sent in our contact and,
	 * together with rinstance, picks our contact and stale ones out of the 200 response.
	 */
	int tstamp;
	/**
	 * Fixed for the agent's lifetime, so every REGISTER, unregisters included, shares one Call-ID
	 * while cseq rises.
	 */
	String regCallID;
	String optCallID;
	String rinstance;
	/**
	 * Time of the last successful registration; with optCount it lets onOptions judge whether
	 * keepalives are still needed.
	 */
	private long regStamp;
	private int optCount;
	/**
	 * Set only by deregister(); unregister outcomes reach UnregisterState only when it is set, so
	 * unregistering a stale contact stays silent.
	 */
	private boolean deregistering;
	private Timer kaTimer;

	public RegisterAgent( RegisterListener rl
			, SipProvider sip_provider
			, UserAgentProfile user_profile ) {
		this.listener = rl;
		this.sip_provider = sip_provider;
		this.user_profile = user_profile;
		this.CurrentState = -1;
		RegisterRetxTimer=new vmTimer(this);
		repeatIntv=MIN_REPEAT;
		this.lastErrCode=-1;
		this.lastErrStr="Register not started";
		this.regCallID = SipMessage.pickCallId();
		this.optCallID = SipMessage.pickCallId();
		// rinstance depends only on the profile uuid, so it stays the same across restarts and
		// lets this device's older contacts be recognised.
		this.rinstance = get_rinstance(user_profile.uuid.toString());
	}

	/**
	 * Stops timers and transactions and detaches from the provider without telling the registrar;
	 * clearing sip_provider makes a running keepalive task return without sending.
	 */
	public void halt() {
		RegisterRetxTimer.stop();
		stopKa();
		if(currTrans!=null) {
			currTrans.terminate();
			currTrans=null;
		}
		if(unregTrans!=null) {
			unregTrans.terminate();
			unregTrans=null;
		}
		if (sip_provider != null) {
			sip_provider.removeSipProviderListener(new MethodIdentifier("OPTIONS"));
			sip_provider=null;
		}
	}

	public boolean isRegistered() {
		return CurrentState > 0;
	}

	private void createRegMsg() {
		regMsg = new SipMessage();
		regMsg.setMethod("REGISTER");
		regMsg.setTarget(user_profile.registrar);
		ViaHeader vh = new ViaHeader(sip_provider.getViaString());
		vh.setBranch(SipMessage.pickBranch());
		// An empty rport parameter asks the server to report the source port it saw.
		vh.setParameter("rport", null, false);
		regMsg.setViaHeader(vh);
		regMsg.setToHeader(new ToHeader(user_profile.from_url));
		regMsg.setFromHeader(new FromHeader(user_profile.from_url,SipMessage.pickTag()));
		regMsg.callID = regCallID;
		// The starting cseq is a clock-derived value from 0 to 15; each send increments it first.
		regMsg.cseq = (int)System.currentTimeMillis() & 0xf;
		regCont = new ContactHeader(sip_provider.getContact());
		regCont.rinstance = rinstance;
		regCont.tstamp = tstamp = (int)System.currentTimeMillis();
		if (user_profile.gcmid != null) {
			regCont.addParam(new SipParam("gcm",user_profile.gcmid,false));
		}
		regMsg.setMaxForwards(70);
		regMsg.setUserAgent();
	}

	private void createOptMsg() {
		optMsg = new SipMessage();
		optMsg.setMethod("OPTIONS");
		optMsg.setTarget(user_profile.registrar);
		ViaHeader vh = new ViaHeader(sip_provider.getViaString());
		vh.setBranch(SipMessage.pickBranch());
		optMsg.setViaHeader(vh);
		optMsg.setToHeader(new ToHeader(user_profile.registrar));
		optMsg.setFromHeader(new FromHeader(user_profile.from_url,SipMessage.pickTag()));
		optMsg.callID = optCallID;
		optMsg.cseq = (int)System.currentTimeMillis() & 0xf;
	}

	public void start() {
		createRegMsg();
		createOptMsg();
		sip_provider.addSipProviderListener(new MethodIdentifier("OPTIONS"), this);
		register(user_profile.regIntv);
	}

	private void register(int expires) {
		// The call is dropped, not queued, while any transaction is pending; the next attempt then
		// comes only from the timer.
		if (currTrans != null) return;
		if (unregTrans != null) return;
		regMsg.cseq++;
		regMsg.setBranch(SipMessage.pickBranch());
		regMsg.setExpires(expires);
		// refresh tstamp; older contacts with our rinstance are then seen as stale
		regCont.tstamp = tstamp = (int) System.currentTimeMillis();
		regMsg.setContactHeader(regCont);
		lastErrCode = 0;
		lastErrStr = "Register in progress...";
		// Allows exactly one credentialed retry for each new REGISTER.
		authFlag = false;
		currTrans = new TransactionClient(sip_provider,regMsg,this);
		currTrans.sendRequest();
	}

	private void unregister(ContactHeader c) {
		if (currTrans != null) return;
		if (unregTrans != null) return;
		regMsg.cseq++;
		regMsg.setBranch(SipMessage.pickBranch());
		regMsg.setExpires(0);
		regMsg.setContactHeader(c);
		authFlag = false;
		unregTrans = new TransactionClient(sip_provider,regMsg,this);
		unregTrans.sendRequest();
	}

	public void deregister() {
		// Tears everything down first so that unregister()'s pending-transaction check passes,
		// then sends a REGISTER with Expires 0 for our current contact.
		RegisterRetxTimer.stop();

		stopKa();

		if(currTrans!=null) {
			currTrans.terminate();
			currTrans=null;
		}
		if(unregTrans!=null) {
			unregTrans.terminate();
			unregTrans=null;
		}

		if (sip_provider != null) {
			sip_provider.removeSipProviderListener(new MethodIdentifier("OPTIONS"));
		}

		deregistering=true;
		unregister(regCont);
	}

	/**
	 * Fires shortly before expiry after a success, or after the backoff delay after an error;
	 * without reRegister the lapse is reported with code 0.
	 */
	public void onTimeout(vmTimer t) {
		if(t==RegisterRetxTimer) {
			if (user_profile.reRegister) {
				register(user_profile.regIntv);
			} else {
				onRegisterError(0,"registration expired");
			}
		}
	}

	public void onTransProvisionalResponse(Transaction tr,SipMessage resp) {
		// Provisional responses are only recorded, for lastErrCode and lastErrStr.
		if(tr==currTrans) {
		  StatusLine sl = resp.getStatusLine();
			lastErrCode=sl.getCode();
			lastErrStr=sl.getReason();
		}
	}

	public void onTransSuccessResponse(Transaction tr,SipMessage resp) {
		if(tr==currTrans) {
			currTrans=null;
			StatusLine sl = resp.getStatusLine();
			lastErrCode=sl.getCode();
			lastErrStr=sl.getReason();
			// look for intv in message header
			int regIntv = user_profile.regIntv;
			if (resp.hasExpires()) {
				regIntv = resp.getExpires();
			} else {
				// look for intv in our contact header
				int ctExp = resp.getContactExpires(rinstance,tstamp);
				if (ctExp > 0) {
					regIntv = ctExp;
				}
			}
			if (regIntv <= 0) {
				regIntv = user_profile.regIntv;
			}
			vmlog("registered for " + regIntv);
			// clear any pending gcm parameter
			regCont.removeParam("gcm");
			// Keepalives start only on the change into the registered state, not on each refresh.
			if (CurrentState < 1 && user_profile.kaIntv > 0) {
				startKa();
			}
			CurrentState = 1;
			RegisterRetxTimer.start((regIntv-5)*1000);
			// Resets the backoff, so the next failure waits 60 s again.
			repeatIntv = MIN_REPEAT;
			regStamp = System.currentTimeMillis();
			optCount = 0;
			// look for stale contacts with our rinstance and different timestamp
			ContactHeader stale = resp.getStaleContact(rinstance,tstamp);
			if (stale != null) {
				unregister(stale);
			}
			// told last, once registered, so that the listener may deregister at once
			if(listener!=null)
				listener.RegisterState(200,null);
		} else if (tr==unregTrans) {
			unregTrans=null;
			if (deregistering) {
				CurrentState = 0;
				if (listener!=null) {
					listener.UnregisterState(200);
				}
			}
		}
	}

	public void onTransFailureResponse(Transaction tr,SipMessage resp) {
		if(tr==currTrans) {
			currTrans=null;
		  StatusLine sl = resp.getStatusLine();
			int code = sl.getCode();
			// A challenge is answered once; a second 401/407, or one without an auth header, is
			// handled as an error.
			if((code==401||code==407)&&!authFlag&&resp.hdrAuth!=null) {
				regMsg.cseq++;
				regMsg.setBranch(SipMessage.pickBranch());
				regMsg.setAuth(resp.hdrAuth,user_profile.authuser,user_profile.passwd);
				authFlag=true;
				currTrans=new TransactionClient(sip_provider,regMsg,this);
				currTrans.sendRequest();
			} else {
				onRegisterError(code,sl.getReason());
			}
		} else if (tr==unregTrans) {
			unregTrans = null;
		  StatusLine sl = resp.getStatusLine();
			int code = sl.getCode();
			if((code==401||code==407)&&!authFlag&&resp.hdrAuth!=null) {
				regMsg.cseq++;
				regMsg.setBranch(SipMessage.pickBranch());
				regMsg.setAuth(resp.hdrAuth,user_profile.authuser,user_profile.passwd);
				authFlag=true;
				unregTrans=new TransactionClient(sip_provider,regMsg,this);
				unregTrans.sendRequest();
			} else {
				if (deregistering) {
					CurrentState = 0;
					if (listener!=null) {
						listener.UnregisterState(code);
					}
				}
			}
		}
	}

	/**
	 * A timeout is handled as a 408 failure, so it also starts the backoff retry.
	 */
	public void onTransTimeout(Transaction tr) {
		if(tr==currTrans) {
			currTrans=null;
			onRegisterError(408,"Register Timeout");
		} else if (tr==unregTrans) {
			unregTrans=null;
			if (deregistering) {
				CurrentState = 0;
				if (listener!=null) {
					listener.UnregisterState(408);
				}
			}
		}
	}

	/**
	 * Tells the listener before changing state and then stops keepalives. 401/407 get no retry.
	 * The timer starts with the current delay before it doubles, so successive failures wait 60,
	 * 120, 240 and 480 s, then 900 s each time.
	 */
	private void onRegisterError(int code,String reason) {
		vmlog(String.format("register error %d %s",code,reason));
		this.lastErrCode=code;
		this.lastErrStr=reason;
		if(listener!=null)
			listener.RegisterState(code,reason);

		CurrentState=0;
		stopKa();
		if (user_profile.reRegister && code != 401 && code != 407) {
			RegisterRetxTimer.start(repeatIntv);
			repeatIntv=repeatIntv*2;
			if(repeatIntv>MAX_REPEAT) repeatIntv=MAX_REPEAT;
		}
	}

	/**
	 * Hashes the string with MD5 and folds the 16 bytes by XOR into 4, each printed as hex without
	 * leading zeros, so the result has 4 to 8 characters; the result is empty when MD5 is
	 * unavailable.
	 */
	public static String get_rinstance(String s) {
		MessageDigest md;
		String str = "";

		try {
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			return str;
		}

		byte[] dig = md.digest(s.getBytes());
		StringBuffer res = new StringBuffer();

		for (int i = 0; i < 4; i++) { 
			int k = dig[i] ^ dig[i+4] ^ dig[i+8] ^ dig[i+12];
			k = k & 0xff;
			res.append(Integer.toHexString(k));
		}

		return res.toString();
	}

	/**
	 * A java.util.Timer thread sends a bare double CRLF every kaIntv seconds, the first after one
	 * interval; nothing new is started if a timer already exists.
	 */
	private void startKa() {
		if (kaTimer != null) {
			return;
		}
		kaTimer = new Timer();
		TimerTask tt = new TimerTask() { 
			public void run() {
				// The task keeps running while unregistered but sends nothing.
				if (CurrentState < 1) {
					return;
				}
				// read once, since halt() may clear it meanwhile
				SipProvider p = sip_provider;
				if (p == null) {
					return;
				}
				if (p.getProto() == 0) {
					p.sendMessage("\r\n\r\n",false);
				} else {
					p.sendMessage("\r\n\r\n",false);
				}
			}
		};
		kaTimer.schedule(tt,user_profile.kaIntv*1000,user_profile.kaIntv*1000);
	}

	private void stopKa() {
		if (kaTimer != null) {
			kaTimer.cancel();
			kaTimer = null;
		}
	}
	
	public void onHalting(SipProvider sp) {
	}
	
	public void onReceivedMessage(SipProvider sp,SipMessage sm) {
		// OPTIONS is the only method this listener handles.
		if (sm.isOptions()) {
			onOptions(sp,sm);
		} 
	}

	/**
	 * Every OPTIONS gets a 200. For example, with kaIntv 30 and 6 OPTIONS in 300 s, 300/6 = 50 ≤
	 * 60, so keepalives stop, and they start again only on a new change into the registered state.
	 */
	private void onOptions(SipProvider sp,SipMessage sm) {
		vmlog("recv options");
		SipMessage r = sm.copyResp(200);
		if (sp != null) {
			sp.sendMessage(r.toString(),false);
		}
		optCount++;
		if (optCount >= 5 && kaTimer != null) {
			// Integer seconds since the last successful registration, when optCount was reset.
			long dt = (System.currentTimeMillis() - regStamp) / 1000;
			// options arrive on average at least every two keepalive intervals, so stop kas
			if (dt / optCount <= user_profile.kaIntv*2) {
				vmlog("receiving options, stop keepalive");
				stopKa();
			}
		}
	}

	/**
	 * Logs each contact in m and whether it matches rinstance.
	 */
	void printContacts(SipMessage m,String rinstance) {
		vmlog("contacts -> ");
		Vector<ContactHeader> c = m.vectContact;
		if (c == null) {
			vmlog("no contacts found");
			return;
		}
		for (int i = 0; i < c.size(); i++) {
			ContactHeader ch = c.elementAt(i);
			vmlog("contact " + ch.getValue() + " expires " + ch.getExpires());
			if(ch.match(rinstance)) {
				vmlog("contact match found");
			}
		}
	}

	private static void vmlog(String str) {
		VMLog.log(str);
	}
}
