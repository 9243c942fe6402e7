/*
 * These tests parse fixed SIP texts through SipMessage.fromString and check what the message then
 * reports: its start line, headers, body, transaction id, generated responses, digest
 * authorization and contacts. Each test starts from a parsed text or from a request built with
 * setters. The test then compares either the getters or the text that toString writes back.
 * Several tests parse that output again, so writing and reading must agree.
 */
package eu.obdenex.talk.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.security.MessageDigest;

/** The rules of the SIP message classes: parsing, writing, routing keys, digest, contacts. */
public class SipMessageTest {

    /**
     * The challenge uses the compact header names v, f, t, i and l, and a lower-case
     * www-authenticate. It also puts two Via values on one comma-separated line, and only the
     * first carries rport.
     */
    static final String CHALLENGE = "SIP/2.0 401 Unauthorized\r\n"
            + "v: SIP/2.0/UDP 127.0.0.1:40000;branch=z9hG4bKa1;rport=40000, SIP/2.0/UDP 10.0.0.1;branch=z9hG4bKb2\r\n"
            + "f: <sip:alice@talk.example>;tag=f1\r\n"
            + "t: <sip:alice@talk.example>;tag=t9\r\n"
            + "i: call-1\r\n"
            + "CSeq: 7 REGISTER\r\n"
            + "www-authenticate: Digest realm=\"talk.example\", nonce=\"abc123\", qop=\"auth\"\r\n"
            + "l: 0\r\n\r\n";

    /**
     * Content-Length is 10, and "v=0\r\no=x\r\n" is 3+2+3+2 = 10 characters. The trailing "extra"
     * therefore lies past the declared length and must not reach the body.
     */
    static final String INVITE = "INVITE sip:bob@talk.example SIP/2.0\r\n"
            + "Via: SIP/2.0/TCP 127.0.0.1:5060;branch=z9hG4bKp;lr\r\n"
            + "Record-Route: <sip:127.0.0.1;lr;ftag=x>\r\n"
            + "From: \"Far End\" <sip:farend@far.example>;tag=ft\r\n"
            + "To: <sip:bob@talk.example>\r\n"
            + "Call-ID: c2\r\n"
            + "CSeq: 1 INVITE\r\n"
            + "Contact: <sip:farend@127.0.0.1:5070;transport=tcp>\r\n"
            + "Content-Type: application/sdp\r\n"
            + "Content-Length: 10\r\n\r\n"
            + "v=0\r\no=x\r\nextra";

    /**
     * The test fails at once if fromString returns false, so every caller gets a message that
     * parsed.
     */
    static SipMessage parse(String s) {
        SipMessage m = new SipMessage();
        assertTrue(m.fromString(s));
        return m;
    }

    @Test
    public void challengeIsParsedWithCompactHeadersAndItsCseqMethod() {
        SipMessage m = parse(CHALLENGE);
        assertTrue(m.isResponse());
        assertEquals(401, m.getStatusLine().getCode());
        assertEquals("Unauthorized", m.getStatusLine().getReason());
        assertEquals("REGISTER", m.getMethod());
        // The header name is expected in its full, capitalized form, though the text had it in
        // lower case.
        assertEquals("WWW-Authenticate", m.hdrAuth.name);
        // The branch is taken from the first of the two Via values on the line.
        assertEquals("z9hG4bKa1", m.getViaHeader().getBranch());
        assertNull(m.body);
        // a response is routed to its request's transaction by the CSeq method
        SipMessage reg = new SipMessage();
        reg.setMethod("REGISTER");
        reg.setTarget("talk.example");
        // The request gets the same branch, From tag, Call-ID and CSeq number the challenge
        // carries, so only the method's source differs between the two ids.
        ViaHeader via = new ViaHeader("SIP/2.0/UDP 127.0.0.1:40000");
        via.setBranch("z9hG4bKa1");
        reg.setViaHeader(via);
        reg.setFromHeader(new FromHeader("alice@talk.example", "f1"));
        reg.callID = "call-1";
        reg.cseq = 7;
        assertEquals(reg.getTransactionId(), m.getTransactionId());
    }

    @Test
    public void inviteWithSdpIsReadAndWrittenBack() {
        SipMessage m = parse(INVITE);
        assertTrue(m.isInvite());
        assertEquals("bob@talk.example", m.getTarget());
        assertEquals("farend@far.example", m.getFromHeader().getValue());
        assertEquals("farend", m.getFromHeader().getUsername());
        assertEquals("Far End", m.getFromHeader().getDisplayName());
        // The Contact value drops the angle brackets but keeps URI parameters such as transport.
        assertEquals("farend@127.0.0.1:5070;transport=tcp", m.vectContact.elementAt(0).getValue());
        assertEquals("v=0\r\no=x\r\n", m.body);
        String out = m.toString();
        assertTrue(out, out.startsWith("INVITE sip:bob@talk.example SIP/2.0\r\n"));
        // The parsed INVITE had no Max-Forwards line, so toString adds one with 70.
        assertTrue(out, out.contains("\r\nMax-Forwards: 70\r\n"));
        assertTrue(out, out.endsWith("Content-Type: application/sdp\r\nContent-Length: 10\r\n\r\nv=0\r\no=x\r\n"));
        // The written text is parsed again to show that transaction id and body survive a round
        // trip.
        SipMessage again = parse(out);
        assertEquals(m.getTransactionId(), again.getTransactionId());
        assertEquals(m.body, again.body);
        // a header that can't be read is skipped, a start line that can't is refused
        assertEquals("c2", parse(INVITE.replace("Call-ID", "Subject:\r\nCall-ID")).callID);
        assertFalse(new SipMessage().fromString("garbage\r\n\r\n"));
    }

    @Test
    public void responseKeepsEveryViaAndGetsItsOwnToTag() {
        SipMessage inv = parse(INVITE);
        // The reason phrase "Busy Here" comes from the code alone, since no reason is passed.
        SipMessage r = inv.copyResp(486);
        String out = r.toString();
        assertTrue(out, out.startsWith("SIP/2.0 486 Busy Here\r\nVia: SIP/2.0/TCP 127.0.0.1:5060;branch=z9hG4bKp;lr\r\n"));
        assertTrue(out.contains("Record-Route: <sip:127.0.0.1;lr;ftag=x>\r\n"));
        assertTrue(out.contains("CSeq: 1 INVITE\r\n"));
        assertTrue(r.getToHeader().hasTag());
        // Only the copy gains a To tag, and the request's To header stays untagged.
        assertFalse(inv.getToHeader().hasTag());
        assertFalse(out.contains("Contact"));
        assertTrue(out.endsWith("Content-Length: 0\r\n\r\n"));
        // The challenge text turned into an OPTIONS request gives a 200 response. That response
        // must write both Via values as separate Via lines, in their order, with rport kept on the
        // first.
        SipMessage two = parse(CHALLENGE.replace("SIP/2.0 401 Unauthorized", "OPTIONS sip:alice@talk.example SIP/2.0")).copyResp(200);
        assertTrue(two.toString().contains(";rport=40000\r\nVia: SIP/2.0/UDP 10.0.0.1;branch=z9hG4bKb2\r\n"));
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // Each byte becomes two lower-case hex digits. The inputs are ASCII, so the default
        // charset of getBytes does not change them.
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) b.append(String.format("%02x", x));
        return b.toString();
    }

    @Test
    public void challengeIsAnsweredWithTheDigestOfTheRequestLine() throws Exception {
        SipMessage reg = new SipMessage();
        reg.setMethod("REGISTER");
        reg.setTarget("talk.example");
        reg.setViaHeader(new ViaHeader("SIP/2.0/UDP 127.0.0.1:40000"));
        reg.setAuth(parse(CHALLENGE).hdrAuth, "alice", "secret");
        // Everything but the Authorization line is cut away, with (?s) letting .* cross the line
        // breaks.
        String line = reg.toString().replaceAll("(?s).*\r\n(Authorization: [^\r]*)\r\n.*", "$1");
        assertTrue(line, line.startsWith("Authorization: Digest username=\"alice\", realm=\"talk.example\""));
        // The cnonce is read back from the header, not fixed, because setAuth chooses it.
        String cnonce = line.replaceAll(".*cnonce=\"([0-9a-f]+)\".*", "$1");
        String ha1 = md5("alice:talk.example:secret");
        String ha2 = md5("REGISTER:sip:talk.example");
        // The response hashes HA1, the nonce abc123, the count 00000001, the cnonce, the qop auth
        // and HA2, joined by colons. HA2 hashes the method and the uri "sip:talk.example" built
        // from the target.
        String expect = md5(ha1 + ":abc123:00000001:" + cnonce + ":auth:" + ha2);
        assertTrue(line, line.contains("response=\"" + expect + "\""));
        assertTrue(line.contains("uri=\"sip:talk.example\""));
        // of several qop options, auth is taken
        reg.setAuth(parse(CHALLENGE.replace("qop=\"auth\"", "qop=\"auth,auth-int\"")).hdrAuth, "alice", "secret");
        line = reg.toString().replaceAll("(?s).*\r\n(Authorization: [^\r]*)\r\n.*", "$1");
        cnonce = line.replaceAll(".*cnonce=\"([0-9a-f]+)\".*", "$1");
        assertTrue(line, line.contains("qop=\"auth\""));
        assertTrue(line, line.contains("response=\"" + md5(ha1 + ":abc123:00000001:" + cnonce + ":auth:" + ha2) + "\""));
    }

    @Test
    public void contactsOfThisInstallAreToldApart() {
        // Three contacts come from two Contact lines, the first of which holds two comma-separated
        // values.
        String ok = "SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:4;branch=z9hG4bKq\r\nCSeq: 3 REGISTER\r\n"
                + "Contact: <sip:alice@127.0.0.1:4;rinstance=ab12ff>;expires=120, "
                + "<sip:alice@127.0.0.1:5;rinstance=ab1210>;expires=300\r\n"
                + "Contact: <sip:alice@10.0.0.9:6;rinstance=cd>;expires=60\r\nContent-Length: 0\r\n\r\n";
        SipMessage m = parse(ok);
        assertEquals(3, m.vectContact.size());
        // With prefix ab12 and 0xff, the contact with rinstance ab12ff gives 120, while 0xee
        // matches none and gives -1.
        assertEquals(120, m.getContactExpires("ab12", 0xff));
        assertEquals(-1, m.getContactExpires("ab12", 0xee));
        // The stale contact shares the prefix ab12 but ends in 10, not ff. The contact with
        // rinstance cd has another prefix and is never picked.
        ContactHeader stale = m.getStaleContact("ab12", 0xff);
        assertEquals("alice@127.0.0.1:5;rinstance=ab1210", stale.getValue());
        assertTrue(stale.match("alice@"));
        // no expires parameter left to override the unregister's Expires: 0
        assertEquals("Contact: <sip:alice@127.0.0.1:5;rinstance=ab1210>\r\n", stale.toString());
        // No contact's rinstance starts with ef, so null comes back.
        assertNull(m.getStaleContact("ef", 0x0));
    }
}
