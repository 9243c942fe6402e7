package eu.obdenex.talk.message;

/**
 * This class models an SIP Contact header line.
 */
public class ContactHeader extends EndPointHeader {

    /** String rinstance paramater */
    public String rinstance = null;

    /** Timestamp */
    public int tstamp = 0;

    /** Creates a new ContactHeader of a given address. */
    public ContactHeader(String addr) {
        super(
                "Contact",
                addr);
    }

    /** Gets the string description. */
    @Override
	public String toString() {
        // The display name is not written, and the address always gets "sip:" and angle brackets.
        StringBuffer buff = new StringBuffer(name);
        buff.append(": ");
        buff.append('<');
            buff.append("sip:");
            buff.append(value);
            if (rinstance != null) {
                buff.append(";");
                buff.append("rinstance");
                buff.append("=");
                buff.append(rinstance);
                // The timestamp goes in hex right after rinstance with no separator: rinstance
                // "ab" and tstamp 255 give "rinstance=abff".
                buff.append(Integer.toHexString(tstamp));
            }
        buff.append('>');
        if (params != null) {
            int n = params.size();
            for (int i = 0; i < n; i++) {
                buff.append(params.elementAt(i).toString());
            }
        }
        buff.append("\r\n");
        return buff.toString();
    }

    /** Gets the Expires param. */
    public int getExpires() {
        String expires_s = getParameter("expires");
        // -1 when expires is absent, Integer.MIN_VALUE when it is present but not a number.
        return expires_s!=null?atoi(expires_s):-1;
    }

    /** Converts a string into an integer. */
    static int atoi(String string) {
        int i=Integer.MIN_VALUE;
        try {
            i=Integer.parseInt(string);
        }catch(Exception e){}
        return i;
    }

    /** Whether this header contains a given token. */
    public boolean match(String token) {
        return value.indexOf(token) >= 0;
    }

    /** Sets the value field. */
    public void setValue(String val) {
        value=val;
    }
}
