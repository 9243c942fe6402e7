package eu.obdenex.talk.message;

import eu.obdenex.talk.dialog.InviteDialog;
import eu.obdenex.talk.provider.SipProvider;

public class MessageFactory {


    /**
     * Builds a request outside any dialog. A null branch gets a fresh one; every request built
     * here carries Max-Forwards 70 and a User-Agent.
     */
    public static SipMessage createRequest(
            SipProvider sip_provider,
            String method,
            String req_uri,
            String to_url,
            String from_url,
            String contact_url,
            String call_id,
            long cseq,
            String local_tag,
            String remote_tag,
            String branch,
            String content) {
        SipMessage sip_message = new SipMessage();
        sip_message.setMethod(method);
        sip_message.setTarget(req_uri);
        ViaHeader via_h = new ViaHeader(sip_provider.getViaString());
        // Passing a branch reuses that transaction, as the non-2xx ACK does with the INVITE's
        // branch.
        if (branch == null) branch = SipMessage.pickBranch();
        via_h.setBranch(branch);
        sip_message.setViaHeader(via_h);
        sip_message.setMaxForwards(70);
        ToHeader to_h = new ToHeader(to_url,remote_tag);
        sip_message.setToHeader(to_h);
        FromHeader from_h = new FromHeader(from_url,local_tag);
        sip_message.setFromHeader(from_h);
        sip_message.callID = call_id;
        // The cast keeps only the low 32 bits of cseq.
        sip_message.cseq = (int) cseq;
        // No Contact header when contact_url is null.
        if (contact_url != null) {
            ContactHeader contact_h = new ContactHeader(contact_url);
            sip_message.setContactHeader(contact_h);
        }
        sip_message.setUserAgent();
        sip_message.setBody(content);
        return sip_message;
    }

    /**
     * Creates an INVITE request - the from/contact_url parameters represent
     * the local Contact/From URLs, the 'to' parameter represents the user/resource
     * to be called (i.e. the remote Contact/To URLs), and the req_uri parameter
     * the remote Request-URI.
     */
    public static SipMessage createInviteRequest(
            SipProvider sip_provider,
            String local_name,
            String req_uri,
            String to_url,
            String from_url,
            String contact_url,
            String content) {
        // Without an explicit contact, the From URL serves as Contact.
        if (contact_url == null) contact_url = from_url;
        // A new call starts with a fresh Call-ID and local tag, CSeq 1 and no remote tag.
        SipMessage sip_message = createRequest(
                sip_provider,
                "INVITE",
                req_uri,
                to_url,
                from_url,
                contact_url,
                SipMessage.pickCallId(),
                1,
                SipMessage.pickTag(),
                null,
                null,
                content);
        // Accept and Allow are added only to this initial INVITE.
        sip_message.setAcceptHeader();
        sip_message.setAllowHeader();
        return sip_message;
    }

    /**
     * Creates an ACK request for a non-2xx INVITE response -
     * req being the INVITE request sent by the UAC, res the received
     * non-2xx response to be acked.<br>
     * ACK is sent to the same destination as the INVITE (namely, to
     * the upstream stateless proxy, if the SIP INVITE did traverse it,
     * or to the same remote IP address/port found in the response's
     * Contact HeaderField, if the INVITE did not traverse any proxy).
     */
   public static SipMessage createNon2xxAckRequest(
           SipProvider sip_provider,
           SipMessage invite_request,
           SipMessage non2xx_inv_response) {
       // Request-URI, From tag, Call-ID, CSeq number and Via branch come from the INVITE. To comes
       // from the response, so it carries the remote tag. No Contact and no body.
       String req_uri = invite_request.getTarget();
       FromHeader from_h = invite_request.getFromHeader();
       ToHeader to_h = non2xx_inv_response.getToHeader();
       ViaHeader via_h = invite_request.getViaHeader();
       String branch = via_h.getBranch();
       return createRequest(
               sip_provider,
               "ACK",
               req_uri,
               to_h.getValue(),
               from_h.getValue(),
               null,
               invite_request.callID,
               invite_request.cseq,
               from_h.getParameter(FromHeader.TAG),
               to_h.getParameter("tag"),
               branch,
               null);
    }

    /** Creates a request within the given INVITE dialog. */
    public static SipMessage createRequest(InviteDialog invite_dialog, String start_method, String content, boolean include_contact_header) {
        SipProvider sip_provider = invite_dialog.sip_provider;
        SipMessage sip_message = new SipMessage();
        // The remote contact is the target once known; otherwise the remote name.
        String req_uri = invite_dialog.remote_contact!=null? invite_dialog.remote_contact : invite_dialog.remote_name;
        sip_message.setMethod(start_method);
        sip_message.setTarget(req_uri);
        ViaHeader via_h = new ViaHeader(sip_provider.getViaString());
        // Every in-dialog request gets a fresh branch, including the 2xx ACK.
        String branch = SipMessage.pickBranch();
        via_h.setBranch(branch);
        sip_message.setViaHeader(via_h);
            sip_message.setRouteSet( invite_dialog.getRoute());
        sip_message.setMaxForwards(70);
        FromHeader from_h = new FromHeader(invite_dialog.local_name,invite_dialog.local_tag);
        sip_message.setFromHeader(from_h);
        ToHeader to_h = new ToHeader(invite_dialog.remote_name,invite_dialog.remote_tag);
        sip_message.setToHeader(to_h);
        sip_message.callID = invite_dialog.call_id;
        // local_cseq is copied unchanged; nothing here advances it.
        sip_message.cseq = invite_dialog.local_cseq;
        if (include_contact_header) {
            // Contact comes from the provider, not from the dialog.
            String contact_url = sip_provider.getContact();
            ContactHeader contact_h = new ContactHeader(contact_url);
            sip_message.setContactHeader(contact_h);
        }
        // Unlike the out-of-dialog path, no User-Agent header is set here.
        sip_message.setBody(content);
        return sip_message;
    }


    /**
     * Creates an SIP ACK request for a 2xx final INVITE response -
     * the invite_dialog object represents the INVITE dialog associated with the
     * response.
     */
    public static SipMessage create2xxAckRequest(InviteDialog invite_dialog, String content) {
        return createRequest(invite_dialog, "ACK", content, false);
    }


    /**
     * Creates an re-INVITE request for a early/confirmed dialog -
     * the invite_dialog object represents the INVITE dialog associated with the
     * response.
     */
    public static SipMessage createInvRequest(InviteDialog invite_dialog, String content) {
        return createRequest(invite_dialog, "INVITE", content, true);
    }


    /**
     * Creates a BYE request for a generic (early or established) INVITE dialog -
     * the invite_dialog object represents the INVITE dialog to be terminated
     * with the BYE.
     */
    public static SipMessage createByeRequest(InviteDialog invite_dialog) {
        return createRequest(invite_dialog, "BYE", null, false);
    }


    /**
     * Creates a CANCEL request for an outgoing INVITE request.
     */
    public static SipMessage createCancelRequest(SipMessage invite_request) {
        // CANCEL starts from a copy of the INVITE. Only method, target, Max-Forwards and CSeq are
        // set here, and the CSeq number stays equal to the INVITE's.
        SipMessage cancel_request = invite_request.copy();
        cancel_request.setMethod("CANCEL");
        cancel_request.setTarget(invite_request.getTarget());
        cancel_request.setMaxForwards(70);
        cancel_request.cseq = invite_request.cseq;
        return cancel_request;
    }

}
