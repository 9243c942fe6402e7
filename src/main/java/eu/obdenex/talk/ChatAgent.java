/*
 * Sends chat texts as SIP MESSAGE requests, one at a time, and answers each incoming MESSAGE with
 * 200 before passing its text to a ChatListener. start must run before send, because it builds the
 * single chatMsg that every send reuses; the Call-ID and From tag stay fixed while the cseq,
 * branch, target and body change per send. The transaction callbacks act only on currTrans, so
 * late events from older transactions are dropped. A final outcome clears currTrans, stores the
 * code and reason in lastErrCode/lastErrStr and reports them through onChatState. halt ends any
 * pending transaction and unregisters from the provider.
 */
package eu.obdenex.talk;

import eu.obdenex.talk.message.FromHeader;
import eu.obdenex.talk.message.SipMessage;
import eu.obdenex.talk.message.StatusLine;
import eu.obdenex.talk.message.ToHeader;
import eu.obdenex.talk.message.ViaHeader;
import eu.obdenex.talk.provider.MethodIdentifier;
import eu.obdenex.talk.provider.SipProvider;
import eu.obdenex.talk.provider.SipProviderListener;
import eu.obdenex.talk.transaction.Transaction;
import eu.obdenex.talk.transaction.TransactionClient;
import eu.obdenex.talk.transaction.TransactionListener;
import eu.obdenex.talk.transaction.TransactionServer;

/*
 * Chat agent: sends and receives SIP MESSAGE requests via SipProvider.
 * Only one outgoing message can be in progress at a time.
 */
public class ChatAgent implements TransactionListener, SipProviderListener {
	private UserAgentProfile user_profile;
	private ChatListener listener;
	private SipProvider sip_provider;
	private TransactionClient currTrans;
	private String msgCallID;
	private SipMessage chatMsg;
	private boolean authFlag;
	private int chatID;
	private String chatTarget;
	/**
	 * Holds -1 before any send, 0 while a send is pending, and afterwards the latest response
	 * code, or 408 after a timeout.
	 */
	public int lastErrCode;
	public String lastErrStr;


	public ChatAgent(ChatListener l, SipProvider p, UserAgentProfile up) {
		listener=l;
		sip_provider=p;
		user_profile=up;


		lastErrCode=-1;
		lastErrStr="ChatAgent not started";
		msgCallID=SipMessage.pickCallId();
		
	}

	/**
	 * Halt this agent. Removes itself from the SIP provider.
	 */
	public void halt() {
		if (currTrans!=null) {
			currTrans.terminate();
			currTrans=null;
		}
		if (sip_provider!=null) {
			sip_provider.removeSipProviderListener(new MethodIdentifier("MESSAGE"));
			sip_provider=null;
		}
	}

	private void createChatMsg() {
		chatMsg=new SipMessage();
		chatMsg.setMethod("MESSAGE");
		ViaHeader vh=new ViaHeader(sip_provider.getViaString());
		vh.setBranch(SipMessage.pickBranch());
		chatMsg.setViaHeader(vh);
		chatMsg.setFromHeader(new FromHeader(user_profile.from_url, SipMessage.pickTag()));
		chatMsg.callID=msgCallID;
		// The cast applies before the mask, so the starting cseq is the low four bits of the
		// clock, 0 to 15; for example 10 gives 11 on the first send.
		chatMsg.cseq=(int) (System.currentTimeMillis())&0xf;
	}

	/**
	 * Start the Chat agent. It causes the Chat agent to be added as a
	 * listener to the SIP provider (thus starting to receive incoming
	 * Chat messages.)
	 */
	public void start() {
		createChatMsg();
		sip_provider.addSipProviderListener(new MethodIdentifier("MESSAGE"),this);
	}

	public boolean send(int chatID, String targetname, String body) {
		// A second send while a transaction is pending is refused; the caller must wait for
		// onChatState.
		if (currTrans!=null) return false;

		chatTarget=String.format("%s@%s",targetname,user_profile.domain);
		chatMsg.setTarget(chatTarget);
		chatMsg.setToHeader(new ToHeader(chatTarget));
		// A new cseq and branch make each send a distinct transaction while it stays in the same
		// Call-ID.
		chatMsg.cseq++;
		chatMsg.setBranch(SipMessage.pickBranch());
		chatMsg.setBody("text/plain", body);
		this.chatID=chatID;
		lastErrCode=0;
		lastErrStr="Message in progress...";
		// Reset here so that each new message may make one authentication retry.
		authFlag=false;
		currTrans=new TransactionClient(sip_provider,chatMsg,this);
		currTrans.sendRequest();
		return true;
	}
	public void onTransProvisionalResponse(Transaction tr, SipMessage resp) {
		// Provisional responses only update the status; currTrans stays set and the listener is
		// not told.
		if (tr==currTrans) {
			StatusLine sl=resp.getStatusLine();
			lastErrCode=sl.getCode();
			lastErrStr=sl.getReason();
		}
	}

	public void onTransSuccessResponse(Transaction tr, SipMessage resp) {
		if (tr!=currTrans) return;
		currTrans=null;

		StatusLine sl=resp.getStatusLine();
		lastErrCode=sl.getCode();
		lastErrStr=sl.getReason();
		
		if (listener!=null)
			listener.onChatState(chatID, lastErrCode, lastErrStr);

	}

	public void onTransFailureResponse(Transaction tr, SipMessage resp) {
		if (tr!=currTrans) return;
		currTrans=null;

		StatusLine sl=resp.getStatusLine();
		int code=sl.getCode();
		// authFlag allows only one challenge to be answered; a second 401/407 on the retry is
		// reported as an error. The retry keeps chatID, so the listener still gets one final
		// onChatState.
		if ((code==401 || code==407) &&!authFlag && resp.hdrAuth!=null) {
			// retry once with credentials
			chatMsg.cseq++;
			chatMsg.setBranch(SipMessage.pickBranch());
			chatMsg.setAuth(resp.hdrAuth, user_profile.authuser, user_profile.passwd);
			authFlag=true;
			currTrans=new TransactionClient(sip_provider, chatMsg, this);
			currTrans.sendRequest();
		} else
			onChatError(code, sl.getReason());
	}

	public void onTransTimeout(Transaction tr) {
		if (tr!=currTrans) return;

		currTrans=null;
		onChatError(408,"Message Timeout");
	}

	private void onChatError(int error_code, String reason) {
		lastErrCode=error_code;
		lastErrStr=reason;
		if (this.listener!=null)
			listener.onChatState(chatID, lastErrCode, lastErrStr);
	}

	/**
	 * SipProviderListener method, passes received MESSAGE requests
	 * to the better handler.
	 */
	public void onReceivedMessage(SipProvider sip_provider, SipMessage sip_message) {
		// Only requests that isMessage accepts are handled; the rest are ignored.
		if (sip_message.isMessage()) {
			onChatMessage(sip_provider,sip_message);
		}
	}

	/**
	 * Handles incoming Chat (MESSAGE) requests. An ok response is returned and
	 * the message is sent to the listener.
	 */
	private void onChatMessage(SipProvider sip_provider, SipMessage cht) {
		// The 200 is sent at once, with no listener on the server transaction, whether or not the
		// message has a body.
		TransactionServer t=new TransactionServer(sip_provider, cht, null);
		t.respond(200,cht.copyResp(200).toString());

		// notice receiver
		if (listener!=null)
			if (cht.body!=null)
			listener.onChatMessage(cht.getFromHeader().getUsername(),cht.body);
	}

	private static void vmlog(String message) {
		VMLog.log(String.format("Chat agent %s",message));
	}

	public void onHalting(SipProvider sip_provider) {
	}

}
