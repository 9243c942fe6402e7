package eu.obdenex.talk.message;

/**
 * This class models a header parameter: a name, an optional value and whether the value was
 * quoted.
 */
public class SipParam {

    /** Parameter name. */
    String name;

    /** Parameter value without quotes, or null for a bare name. */
    String value;

    /** Whether the value goes between double quotes. */
    boolean quoted;

    /** Creates a new SipParam. */
    public SipParam(String name, String value, boolean quoted) {
        this.name = name;
        this.value = value;
        this.quoted = quoted;
    }

    /** Returns the parameter with its leading ';'. */
    @Override
	public String toString() {
        StringBuffer buff = new StringBuffer(";");
        buff.append(name);
        if (value != null) {
            buff.append('=');
            if (quoted) buff.append('"').append(value).append('"');
            else buff.append(value);
        }
        return buff.toString();
    }
}
