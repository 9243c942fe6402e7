package eu.obdenex.talk.message;

/**
 * This class models a generic SIP header: a name and a value.
 */
public class Header {

    /** The header name. */
    protected String name;

    /** The header value, without parameters. */
    protected String value;

    /** Creates a new Header with a given name and value. */
    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Gets the header value. */
    public String getValue() {
        return value;
    }

    /** Returns the header line, ended by CRLF. */
    @Override
	public String toString() {
        return new StringBuffer().append(name).append(": ").append(value).append("\r\n").toString();
    }
}
