/*
 * Builds a Digest reply header for a challenge header. getAuth reads realm, nonce, opaque and qop
 * from the challenge with getParam and returns null if realm or nonce is absent. It MD5-hashes
 * username:realm:password and method:uri into lowercase hex, then getDigest and getKD combine both
 * hashes with the nonce, and also with nc, cnonce and qop when qop is present. The reply is named
 * Authorization or Proxy-Authorization after the challenge name; any other name gives null.
 */
package eu.obdenex.talk.message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides a static method for the creation of Digest Auth headers.
 */
public class DigestAuthentication {
    /**
     * Creates an authorization SIP header according to the WWW/Proxy-Authenticate
     * header and the specified invite request.
     */
    public static AuthHeader getAuth(String method, String uri,
            AuthHeader challenge, String username, String password) {
        // Records whether the challenge quoted qop, so the reply writes qop the same way.
        boolean use_quotes = false;
        String realm = challenge.getParam("realm", false);
        if (realm == null) return null;
        String nonce = challenge.getParam("nonce", false);
        if (nonce == null) return null;
        String opaque = challenge.getParam("opaque", false);
        // With keepQuotes true, getParam keeps only the opening quote, so qop="auth" yields "auth
        // with a leading quote, which the next lines strip and note.
        String qop = challenge.getParam("qop", true);
        if (qop != null && qop.charAt(0) == '"') {
            qop = qop.substring(1);
            use_quotes = true;
        }
        // Only auth is computed here, so a list of options such as "auth,auth-int" is answered
        // with auth.
        if (qop != null && qop.indexOf(',') >= 0) qop = "auth";
        // create the digest response
        String A1 = getA1(username, password, realm);
        String A2 = getA2(method, uri);
        String H1 = getH(A1);
        String H2 = getH(A2);
        String nc = null;
        String cnonce = null;
        // nc and cnonce are produced only with qop, because getDigest and the header include them
        // only in that case; nc stays 00000001 since each call makes a new cnonce.
        if (qop != null) {
            cnonce = SipMessage.randomHexString(8);
            nc = "00000001";
        }
        String digest = getDigest(H1, nonce, H2, qop, nc, cnonce);
        StringBuffer buff = new StringBuffer("Digest ");
        buff.append("username");
            buff.append('=');
            buff.append('"');
            buff.append(username);
            buff.append('"');
        buff.append(", ");
        buff.append("realm");
            buff.append('=');
            buff.append('"');
            buff.append(realm);
            buff.append('"');
        buff.append(", ");
        buff.append("nonce");
            buff.append('=');
            buff.append('"');
            buff.append(nonce);
            buff.append('"');
        buff.append(", ");
        buff.append("uri");
            buff.append('=');
            buff.append('"');
            buff.append(uri);
            buff.append('"');
        if (qop != null) {
            buff.append(", ");
            buff.append("qop");
            buff.append('=');
            if (use_quotes) buff.append('"');
            buff.append(qop);
            if (use_quotes) buff.append('"');
            buff.append(", ");
            buff.append("nc");
            buff.append('=');
            buff.append(nc);
            buff.append(", ");
            buff.append("cnonce");
            buff.append('=');
            buff.append('"');
            buff.append(cnonce);
            buff.append('"');
        }
        buff.append(", ");
        buff.append("response");
            buff.append('=');
            buff.append('"');
            buff.append(digest);
            buff.append('"');
        if (opaque != null) {
            buff.append(", ");
            buff.append("opaque");
            buff.append('=');
            buff.append('"');
            buff.append(opaque);
            buff.append('"');
        }
        // A challenge named anything other than these two yields null after all the hashing is
        // done.
        if (challenge.name.compareTo("WWW-Authenticate") == 0) {
            return new AuthHeader("Authorization", buff.toString());
        } else if (challenge.name.compareTo("Proxy-Authenticate") == 0) {
            return new AuthHeader("Proxy-Authorization", buff.toString());
        } else {
            return null;
        }
    }

    /**
     * With qop the value hashed is H1:nonce:nc:cnonce:qop:H2, and without qop it is H1:nonce:H2;
     * nc and cnonce are ignored when qop is null.
     */
    public static String getDigest(String H1, String nonce, String H2,
            String qop, String nc, String cnonce) {
        StringBuffer A2 = new StringBuffer(nonce);
        if (qop != null) {
            A2.append(':');
            A2.append(nc);
            A2.append(':');
            A2.append(cnonce);
            A2.append(':');
            A2.append(qop);
        }
        A2.append(':');
        A2.append(H2);
        return getKD(H1, A2.toString());
    }

    /**
     * KD(s, d) is the hex MD5 of s, a colon and d.
     */
    private static String getKD(String s, String d) {
        return getH( new StringBuffer().append(s).append(':').append(d).toString() );
    }

    private static String getA1(String username, String password, String realm) {
        return new StringBuffer().append(username).append(":").append(realm).append(":").append(password).toString();
    }

    private static String getA2(String method, String uri) {
        return new StringBuffer().append(method).append(":").append(uri).toString();
    }

    /**
     * Returns an empty string if MD5 is unavailable; the input is turned into bytes with the
     * platform default charset.
     */
    private static String getH(String string) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        byte[] res = md.digest(string.getBytes());
        return HEX(res);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first: byte 0xA5 (value -91)
     * becomes "a" then "5". Masking with 0x0F discards the sign bits that >>> carries over from
     * the promoted negative int. An MD5 result gives 32 characters.
     */
    private static String HEX(byte res[]) {
        String str = "";
        for (int i = 0; i < res.length; i++) {
            str += Integer.toHexString((res[i] >>> 4) & 0x0F);
            str += Integer.toHexString(res[i] & 0x0F);
        }
        return str;
    }

}
