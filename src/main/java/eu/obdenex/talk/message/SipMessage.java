/*
 * Serves both for building outgoing SIP messages and for reading incoming ones. Outgoing messages
 * are filled through setters or copyResp and turned into wire text by toString. Incoming text is
 * read by fromString and parseHeader into the same fields. Addresses and the request target are
 * stored without a scheme; toString and setAuth add "sip:" back. The transaction, dialog and
 * method identifiers are derived from these fields.
 */
package eu.obdenex.talk.message;

import eu.obdenex.talk.BuildConfig;
import eu.obdenex.talk.VMobileParam;
import eu.obdenex.talk.provider.DialogIdentifier;
import eu.obdenex.talk.provider.MethodIdentifier;
import eu.obdenex.talk.provider.TransactionIdentifier;

import java.security.SecureRandom;
import java.util.Vector;

/**
 * This class models an SIP message, request or response. A message is a response if and only if
 * it has a status line. Addresses and the request target are kept without the "sip:" scheme.
 */
public class SipMessage {

    /**
     * One shared generator supplies Call-IDs, tags and branches.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Call-ID value. */
    public String callID;

    /** CSeq number; the CSeq method is the message method. */
    public int cseq;

    /** Message body, or null when there is none. */
    public String body;

    /** First WWW-Authenticate or Proxy-Authenticate challenge received, or null. */
    public AuthHeader hdrAuth;

    /** Contact headers in order, or null when there are none. */
    public Vector<ContactHeader> vectContact;

    /** Record-Route headers in order, or null when there are none. */
    public Vector<RecordRouteHeader> vectRecordRoute;

    /**
     * On a response this is the CSeq method, copied by copyResp or read from the CSeq header.
     */
    private String method;
    private String target;
    private StatusLine statusLine;
    /**
     * Never null, so getViaHeader and toString need no null check; it starts empty.
     */
    private Vector<ViaHeader> vectVia = new Vector<ViaHeader>();
    private Vector<RouteHeader> vectRoute;
    /**
     * A negative value means unset, and toString then writes 70 on requests.
     */
    private int maxForwards = -1;
    private ToHeader toHeader;
    private FromHeader fromHeader;
    /**
     * After parsing, hasExpires can be true while expires is -1, when the value was not a number.
     */
    private int expires = -1;
    private boolean hasExpires;
    /**
     * Our own credentials to send, unlike hdrAuth, which is a challenge received.
     */
    private AuthHeader auth;
    /**
     * These three flags each add one fixed header line in toString.
     */
    private boolean userAgent;
    private boolean accept;
    private boolean allow;
    /**
     * Null whenever body is null, so no Content-Type line is written.
     */
    private String contentType;

    /** Creates an empty message. */
    public SipMessage() {
    }

    /** Returns n random lower-case hex characters. */
    public static String randomHexString(int n) {
        StringBuffer buff = new StringBuffer();
        // Each character is one of 16 digits, so 8 characters carry 32 random bits.
        for (int i = 0; i < n; i++) buff.append(Character.forDigit(random.nextInt(16), 16));
        return buff.toString();
    }

    /** Picks a new Call-ID. */
    public static String pickCallId() {
        // 20 hex characters carry 80 random bits.
        return randomHexString(20);
    }

    /** Picks a new tag. */
    public static String pickTag() {
        return randomHexString(8);
    }

    /** Picks a new branch, with the RFC 3261 magic cookie. */
    public static String pickBranch() {
        // The result is 19 characters: the 7-character cookie plus 12 hex digits.
        return "z9hG4bK" + randomHexString(12);
    }

    public void setMethod(String m) {
        method = m;
    }

    /** The request method; for a response, the method of its CSeq. */
    public String getMethod() {
        return method;
    }

    public void setTarget(String uri) {
        target = uri;
    }

    public String getTarget() {
        return target;
    }

    /** Replaces all Vias with this one. */
    public void setViaHeader(ViaHeader v) {
        // A new vector, so copies sharing the old one keep their Vias.
        vectVia = new Vector<ViaHeader>();
        vectVia.add(v);
    }

    /** Gets the top Via, or null. */
    public ViaHeader getViaHeader() {
        // Null only when no Via was set or parsed.
        return vectVia.isEmpty() ? null : vectVia.elementAt(0);
    }

    /** Sets the branch of the top Via. */
    public void setBranch(String b) {
        ViaHeader v = getViaHeader();
        // Changes the Via object itself. Because copy() and copyResp share Via objects, the change
        // is also seen by them.
        if (v != null) v.setBranch(b);
    }

    public void setToHeader(ToHeader h) {
        toHeader = h;
    }

    public ToHeader getToHeader() {
        return toHeader;
    }

    public void setFromHeader(FromHeader h) {
        fromHeader = h;
    }

    public FromHeader getFromHeader() {
        return fromHeader;
    }

    /** Sets the only Contact; the object is kept, not copied. */
    public void setContactHeader(ContactHeader c) {
        // Replaces every earlier Contact.
        vectContact = new Vector<ContactHeader>();
        vectContact.add(c);
    }

    public void setMaxForwards(int n) {
        maxForwards = n;
    }

    public void setUserAgent() {
        userAgent = true;
    }

    public void setAcceptHeader() {
        accept = true;
    }

    public void setAllowHeader() {
        allow = true;
    }

    /** Sets an SDP body; null removes the body. */
    public void setBody(String content) {
        setBody("application/sdp", content);
    }

    public void setBody(String type, String content) {
        // Clearing the body also clears the type, so toString drops Content-Type.
        body = content;
        contentType = content == null ? null : type;
    }

    public void setExpires(int secs) {
        expires = secs;
        hasExpires = true;
    }

    public boolean hasExpires() {
        return hasExpires;
    }

    /** The Expires value; -1 if absent or not a number. */
    public int getExpires() {
        return hasExpires ? expires : -1;
    }

    /** Answers a challenge; the digest uri is the Request-URI as written on the request line. */
    public void setAuth(AuthHeader challenge, String user, String pass) {
        // The method and target must be set first; "sip:" is added because the target is kept
        // without a scheme.
        auth = DigestAuthentication.getAuth(getMethod(), "sip:" + getTarget(), challenge, user, pass);
    }

    /** Replaces the Route headers; null or empty means none. */
    public void setRouteSet(Vector<RouteHeader> route) {
        // A fresh vector, so later changes to the caller's list do not reach this message.
        vectRoute = route == null ? null : new Vector<RouteHeader>(route);
    }

    public boolean isRequest() {
        return statusLine == null;
    }

    public boolean isResponse() {
        return statusLine != null;
    }

    private boolean isRequest(String m) {
        // Exact, case-sensitive match on the method.
        return isRequest() && m.equals(method);
    }

    public boolean isInvite() {
        return isRequest("INVITE");
    }

    public boolean isOptions() {
        return isRequest("OPTIONS");
    }

    public boolean isMessage() {
        return isRequest("MESSAGE");
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    private static String getTag(EndPointHeader h) {
        return h == null ? null : h.getTag();
    }

    public TransactionIdentifier getTransactionId() {
        ViaHeader v = getViaHeader();
        // Built from the top Via's branch, or null with no Via, plus CSeq, method, Call-ID and
        // From tag.
        return new TransactionIdentifier(v == null ? null : v.getBranch(), cseq, getMethod(), callID, getTag(fromHeader));
    }

    public DialogIdentifier getDialogId() {
        // The To tag is taken as the local tag and the From tag as the remote one. A received
        // request's id therefore lines up with a key built as call id, local tag, remote tag, and
        // a CANCEL without a To tag matches a key with a null local tag.
        return new DialogIdentifier(callID, getTag(toHeader), getTag(fromHeader));
    }

    public MethodIdentifier getMethodId() {
        return new MethodIdentifier(getMethod());
    }

    /** Gets the rinstance URI parameter of a contact, or null. */
    private static String getRinstance(ContactHeader c) {
        String v = c.getValue();
        // The search is case-sensitive. The value runs up to ';', '>' or the end, so
        // "a@b;rinstance=ab12;x" gives "ab12".
        int i = v.indexOf("rinstance=");
        if (i < 0) return null;
        i += "rinstance=".length();
        int e = i;
        while (e < v.length() && v.charAt(e) != ';' && v.charAt(e) != '>') e++;
        return v.substring(i, e);
    }

    /** Expires of our current binding, the contact whose rinstance carries this tstamp; -1 if none. */
    public int getContactExpires(String rinstance, int tstamp) {
        if (vectContact == null) return -1;
        // The prefix plus the timestamp in hex; for example, prefix "abc" and tstamp 255 give
        // "abcff". The comparison ignores case.
        String ours = rinstance + Integer.toHexString(tstamp);
        for (ContactHeader c : vectContact) {
            String r = getRinstance(c);
            // The first matching Contact wins.
            if (r != null && r.equalsIgnoreCase(ours)) return c.getExpires();
        }
        return -1;
    }

    /** An older binding of this install, with its parameters removed, or null. */
    public ContactHeader getStaleContact(String rinstance, int tstamp) {
        if (vectContact == null) return null;
        String ours = rinstance + Integer.toHexString(tstamp);
        for (ContactHeader c : vectContact) {
            String r = getRinstance(c);
            // The same prefix with a different timestamp, such as "abc0f" when ours is "abcff",
            // marks an older binding.
            if (r != null && r.toLowerCase().startsWith(rinstance.toLowerCase()) && !r.equalsIgnoreCase(ours)) {
                // Modifies the Contact object held by this message.
                c.removeAllParams();
                return c;
            }
        }
        return null;
    }

    /** A copy of this request; header objects may be shared, containers are new. */
    public SipMessage copy() {
        // The status line is copied too, so a response can be copied. hdrAuth is not copied.
        SipMessage m = new SipMessage();
        m.method = method;
        m.target = target;
        m.statusLine = statusLine;
        m.vectVia = new Vector<ViaHeader>(vectVia);
        m.setRouteSet(vectRoute);
        if (vectRecordRoute != null) m.vectRecordRoute = new Vector<RecordRouteHeader>(vectRecordRoute);
        m.maxForwards = maxForwards;
        // To and From objects are shared, so setting a tag on the copy's header also changes this
        // message.
        m.toHeader = toHeader;
        m.fromHeader = fromHeader;
        m.callID = callID;
        m.cseq = cseq;
        if (vectContact != null) m.vectContact = new Vector<ContactHeader>(vectContact);
        m.expires = expires;
        m.hasExpires = hasExpires;
        m.auth = auth;
        m.userAgent = userAgent;
        m.accept = accept;
        m.allow = allow;
        m.contentType = contentType;
        m.body = body;
        return m;
    }

    private static String reasonOf(int code) {
        // Known codes get their exact phrase; the rest fall back by class, so 302 gives
        // "Redirection", 404 "Client Error" and 199 "Session Progress".
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 491: return "Request Pending";
            case 500: return "Server Internal Error";
        }
        if (code < 200) return "Session Progress";
        if (code < 300) return "OK";
        if (code < 400) return "Redirection";
        if (code < 500) return "Client Error";
        if (code < 600) return "Server Error";
        return "Global Failure";
    }

    /** A response to this request: every Via, copies of From and To, Call-ID, CSeq and Record-Route. */
    public SipMessage copyResp(int code) {
        SipMessage r = new SipMessage();
        // Body, Contact and Route headers are not carried into the response.
        r.statusLine = new StatusLine(code, reasonOf(code));
        r.method = method;
        r.vectVia = new Vector<ViaHeader>(vectVia);
        if (vectRecordRoute != null) r.vectRecordRoute = new Vector<RecordRouteHeader>(vectRecordRoute);
        // From and To are copied, so setting a tag on the response leaves the request untouched.
        if (fromHeader != null) r.fromHeader = fromHeader.copy();
        if (toHeader != null) {
            r.toHeader = toHeader.copy();
            // Every final or non-100 response gets a tag even when the caller sets none; 100
            // Trying stays untagged.
            if (code > 100 && !r.toHeader.hasTag()) r.toHeader.setTag(pickTag());
        }
        r.callID = callID;
        r.cseq = cseq;
        return r;
    }

    /** The message in wire format, with CRLF line ends and an always-present Content-Length. */
    @Override
	public String toString() {
        StringBuffer buff = new StringBuffer();
        if (statusLine != null) {
            buff.append(statusLine.toString());
        } else {
            // The scheme stripped at parse time is written back on the request line.
            buff.append(method).append(" sip:").append(target).append(" SIP/2.0\r\n");
        }
        for (ViaHeader v : vectVia) buff.append(v.toString());
        // Route lines appear only on requests and Record-Route lines only on responses.
        if (statusLine == null && vectRoute != null) {
            for (RouteHeader r : vectRoute) buff.append(r.toString());
        }
        if (statusLine != null && vectRecordRoute != null) {
            for (RecordRouteHeader r : vectRecordRoute) buff.append(r.toString());
        }
        if (statusLine == null) {
            buff.append("Max-Forwards: ").append(maxForwards < 0 ? 70 : maxForwards).append("\r\n");
        }
        if (toHeader != null) buff.append(toHeader.toString());
        if (fromHeader != null) buff.append(fromHeader.toString());
        buff.append("Call-ID: ").append(callID).append("\r\n");
        // On a response, method holds the request's method, so CSeq repeats it.
        buff.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
        if (vectContact != null) {
            for (ContactHeader c : vectContact) buff.append(c.toString());
        }
        if (hasExpires) buff.append("Expires: ").append(expires).append("\r\n");
        if (auth != null) buff.append(auth.toString());
        if (userAgent) {
            buff.append("User-Agent: ").append(VMobileParam.VM_APPNAME).append(' ').append(BuildConfig.VERSION_NAME).append("\r\n");
        }
        if (accept) buff.append("Accept: application/sdp\r\n");
        if (allow) buff.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE\r\n");
        if (body != null) buff.append("Content-Type: ").append(contentType).append("\r\n");
        // Counts the bytes getBytes produces, not characters, so a character that encodes to two
        // bytes adds 2.
        buff.append("Content-Length: ").append(body == null ? 0 : body.getBytes().length).append("\r\n");
        buff.append("\r\n");
        if (body != null) buff.append(body);
        return buff.toString();
    }

    /** Removes a "sip:" or "sips:" scheme. */
    private static String stripScheme(String uri) {
        String l = uri.toLowerCase();
        // The test ignores case, but the rest keeps its original case.
        if (l.startsWith("sip:")) return uri.substring(4);
        if (l.startsWith("sips:")) return uri.substring(5);
        return uri;
    }

    /** Reads an end-point value, "Name" &lt;sip:addr&gt; or sip:addr, into h's address and display name. */
    private static String parseAddress(String v, EndPointHeader h) {
        int lt = v.indexOf('<');
        // A bare address is returned whole, minus the scheme.
        if (lt < 0) return stripScheme(v);
        String disp = v.substring(0, lt).trim();
        // Surrounding quotes are removed: "\"Bob\" <sip:bob@x>" gives display name Bob and address
        // bob@x.
        if (disp.length() >= 2 && disp.charAt(0) == '"' && disp.charAt(disp.length() - 1) == '"')
            disp = disp.substring(1, disp.length() - 1);
        // An empty display name leaves h's name unchanged.
        if (h != null && disp.length() > 0) h.displayName = disp;
        int gt = v.indexOf('>', lt);
        // Without a closing '>', everything after '<' is taken.
        return stripScheme(gt < 0 ? v.substring(lt + 1) : v.substring(lt + 1, gt));
    }

    private static void addParams(SipLine line, ParametricHeader h) {
        SipParam p;
        while ((p = line.getParam()) != null) h.addParam(p);
    }

    /** Parses a message; false when the start line can't be read. */
    public boolean fromString(String s) {
        // Headers end at the first CRLF CRLF, else at the first LF LF, else at the end of the text
        // with no body.
        int end = s.indexOf("\r\n\r\n");
        int bodyStart = end + 4;
        if (end < 0) {
            end = s.indexOf("\n\n");
            bodyStart = end + 2;
        }
        if (end < 0) {
            end = s.length();
            bodyStart = end;
        }
        // Accepts CRLF or bare LF line ends.
        String[] lines = s.substring(0, end).split("\r?\n");
        if (lines.length == 0) return false;
        SipLine start = new SipLine(lines[0]);
        // A start line beginning with SIP/2.0 is read as a status line; a non-numeric code makes
        // the whole parse fail.
        if (start.match("SIP/2.0")) {
            int code = start.matchNum();
            if (code < 0) return false;
            String reason = start.getRest();
            statusLine = new StatusLine(code, reason == null ? "" : reason.trim());
        } else {
            // The method and URI are the first two space-separated tokens; the version token is
            // not checked.
            String m = start.moveto(' ', true);
            String uri = start.moveto(' ', true);
            if (m == null || uri == null || m.length() == 0) return false;
            method = m;
            target = stripScheme(uri);
        }
        // Reset so that parsing into a reused message does not pile up Vias.
        vectVia = new Vector<ViaHeader>();
        int contentLength = -1;
        for (int i = 1; i < lines.length; i++) {
            String text = lines[i];
            // folded lines continue the header before them
            while (i + 1 < lines.length && lines[i + 1].length() > 0
                    && (lines[i + 1].charAt(0) == ' ' || lines[i + 1].charAt(0) == '\t')) {
                // Each continuation line is joined with a single space.
                text += " " + lines[++i].trim();
            }
            int colon = text.indexOf(':');
            // Lines without a name before the colon are skipped.
            if (colon <= 0) continue;
            // Names are lower-cased so compact forms (v, f, t, m, i, c, l) and any letter case
            // compare equally.
            String hname = text.substring(0, colon).trim().toLowerCase();
            String hval = text.substring(colon + 1).trim();
            try {
                parseHeader(hname, hval);
                // If the length is not a number, contentLength stays -1 and the whole remainder
                // becomes the body.
                if (hname.equals("content-length") || hname.equals("l")) contentLength = Integer.parseInt(hval);
            } catch (Exception e) {
                // a header that can't be read is skipped
            }
        }
        String rest = bodyStart < s.length() ? s.substring(bodyStart) : "";
        if (contentLength >= 0) {
            byte[] b = rest.getBytes();
            // The body is cut to the declared byte count; for example, Content-Length 10 with 12
            // bytes left keeps the first 10. A larger count keeps everything.
            if (contentLength < b.length) rest = new String(b, 0, contentLength);
        }
        // An empty remainder gives a null body, like a message without one.
        body = rest.length() == 0 ? null : rest;
        return true;
    }

    private void parseHeader(String hname, String hval) {
        SipLine line = new SipLine(hval);
        String v;
        if (hname.equals("via") || hname.equals("v")) {
            // Comma-separated values in one header line each become a Via, in order.
            while ((v = line.getValue()) != null) {
                ViaHeader h = new ViaHeader(v);
                addParams(line, h);
                vectVia.add(h);
            }
        } else if (hname.equals("from") || hname.equals("f")) {
            v = line.getValue();
            FromHeader h = new FromHeader("");
            // The header starts empty and gets its address from parseAddress, while its tag
            // arrives among the parameters.
            h.value = parseAddress(v, h);
            addParams(line, h);
            fromHeader = h;
        } else if (hname.equals("to") || hname.equals("t")) {
            v = line.getValue();
            ToHeader h = new ToHeader("");
            h.value = parseAddress(v, h);
            addParams(line, h);
            toHeader = h;
        } else if (hname.equals("contact") || hname.equals("m")) {
            while ((v = line.getValue()) != null) {
                // The "*" wildcard adds no Contact.
                if (v.equals("*")) continue;
                ContactHeader h = new ContactHeader(parseAddress(v, null));
                addParams(line, h);
                if (vectContact == null) vectContact = new Vector<ContactHeader>();
                vectContact.add(h);
            }
        } else if (hname.equals("record-route")) {
            // Record-Route has no compact form here, unlike most other headers.
            while ((v = line.getValue()) != null) {
                RecordRouteHeader h = new RecordRouteHeader(v);
                addParams(line, h);
                if (vectRecordRoute == null) vectRecordRoute = new Vector<RecordRouteHeader>();
                vectRecordRoute.add(h);
            }
        } else if (hname.equals("call-id") || hname.equals("i")) {
            callID = hval;
        } else if (hname.equals("cseq")) {
            // The number is read first, then the method. Only a response takes its method from
            // here; a request keeps its request-line method.
            cseq = line.matchNum();
            String m = line.getRest().trim();
            if (statusLine != null) method = m;
        } else if (hname.equals("expires")) {
            // Set even when the value is not a number, which getExpires then reports as -1.
            hasExpires = true;
            try {
                expires = Integer.parseInt(hval);
            } catch (NumberFormatException e) {
                expires = -1;
            }
        } else if (hname.equals("www-authenticate") || hname.equals("proxy-authenticate")) {
            // Only the first challenge of either kind is kept, under a fixed header name.
            if (hdrAuth == null)
                hdrAuth = new AuthHeader(hname.startsWith("www") ? "WWW-Authenticate" : "Proxy-Authenticate", hval);
        } else if (hname.equals("content-type") || hname.equals("c")) {
            contentType = hval;
        }
    }
}
