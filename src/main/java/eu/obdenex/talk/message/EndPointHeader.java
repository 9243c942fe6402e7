package eu.obdenex.talk.message;

/**
 * This class models an SIP end point header
 * (<i>To</i>, <i>From</i> and <i>Contact</i> headers are all end point headers).
 * Contact headers are rapresented with an object of a subclass of this class,
 * in order to handle special-case events.
 */
public class EndPointHeader extends ParametricHeader {

    /** Tag parameter. */
    static final String TAG = "tag";

    /** SIP display name */
    protected String displayName = null;

    /**
     * Creates a new EndPointHeader of a given type (To/From/Contact)
     * with a given address.
     */
    public EndPointHeader(String name, String address) {
        super(name, address);
    }

    /**
     * Creates a new EndPointHeader of a given type (To/From/Contact)
     * with a given address and tag.
     */
    public EndPointHeader(String name, String address, String tag) {
        super(name, address);
        // A null tag adds no tag parameter; setParameter keeps at most one tag.
        if (tag != null) setParameter(TAG, tag, false);
    }

    /** Gets the string description. */
    @Override
	public String toString() {
        StringBuffer buff = new StringBuffer(name);
        buff.append(": ");
        // The display name goes between double quotes exactly as stored.
        if (displayName != null) {
            buff.append('\"');
            buff.append(displayName);
            buff.append('\"');
            buff.append(' ');
        }
        buff.append('<');
        // The value is stored without a scheme; "sip:" and the angle brackets are added here, and
        // parameters follow the closing bracket.
        buff.append("sip:");
        buff.append(value);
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

    /** Returns tag value of header. */
    public String getTag() {
        return getParameter(TAG);
    }

    /** Returns whether this header has tag value. */
    public boolean hasTag() {
        return hasParameter(TAG);
    }

    /** Sets tag value. */
    public void setTag(String tag) {
        // A null tag leaves any existing tag in place.
        if (tag != null) setParameter(TAG, tag, false);
    }

}
