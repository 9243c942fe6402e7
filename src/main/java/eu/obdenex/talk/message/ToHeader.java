package eu.obdenex.talk.message;

/**
 * This class models an SIP To header line.
 */
public class ToHeader extends EndPointHeader {

    /** Constructs a new ToHeader. */
    public ToHeader(String addr) {
        super("To", addr);
    }

    /** Constructs a new ToHeader with a given tag; a null tag adds none. */
    public ToHeader(String addr, String tag) {
        super("To", addr, tag);
    }

    /** Gets a deep copy of this ToHeader Object. */
    public ToHeader copy() {
        ToHeader l_header = new ToHeader(value);
        l_header.displayName = displayName;
        l_header.params = copyParams();
        return l_header;
    }
}
