package eu.obdenex.talk.message;

/**
 * This class models an SIP From header line.
 */
public class FromHeader extends EndPointHeader {

    /** Constructs a new FromHeader. */
    public FromHeader(String addr) {
        super(
                "From",
                addr);
    }

    /** Constructs a new FromHeader with a given tag. */
    public FromHeader(String addr, String tag) {
        super(
                "From",
                addr,
                tag);
    }

    /** Gets DisplayName. */
    public String getDisplayName() {
        return displayName;
    }

    /** Sets DisplayName. */
    public void setDisplayName(String displayName) {
        this.displayName=displayName;
    }

    /** Returns the user part of the address (before '@'), or null if there is none. */
    public String getUsername() {
        int i = value.indexOf('@');
        if (i < 0) return null;
        return value.substring(0, i);
    }

    /** Gets a deep copy of this FromHeader Object. */
    public FromHeader copy() {
        // The copy gets new parameter objects, so changing its tag leaves this header unchanged.
        FromHeader l_header = new FromHeader(value);
        l_header.displayName = displayName;
        l_header.params = copyParams();
        return l_header;
    }
}
