package eu.obdenex.talk.message;

/**
 * This class models the status line of an SIP response.
 */
public class StatusLine {

    private int code;
    private String reason;

    /** Creates a new StatusLine. */
    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /** Gets the status code. */
    public int getCode() {
        return code;
    }

    /** Gets the reason phrase. */
    public String getReason() {
        return reason;
    }

    /** Returns the status line, ended by CRLF. */
    @Override
	public String toString() {
        return "SIP/2.0 " + code + " " + reason + "\r\n";
    }
}
