package eu.obdenex.talk.message;

/**
 * This class models an SIP Via header line.
 */
public class ViaHeader extends ParametricHeader {

    /** Creates a new Via header, e.g. "SIP/2.0/UDP host:port". */
    public ViaHeader(String value) {
        super("Via", value);
    }

    /** Sets the branch, replacing any earlier one. */
    public void setBranch(String branch) {
        setParameter("branch", branch, false);
    }

    /** Gets the branch, or null. */
    public String getBranch() {
        return getParameter("branch");
    }
}
