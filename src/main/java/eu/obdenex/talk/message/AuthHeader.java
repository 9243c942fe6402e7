package eu.obdenex.talk.message;

/**
 * This class models an HTTP Auth header line.
 */
public class AuthHeader {

    /** AuthHeader name. */
    public String name;

    /** AuthHeader content. */
    public String cont;

    /** Creates a new AuthHeader. */
    public AuthHeader(String name, String cont) {
        this.name = name;
        this.cont = cont;
    }

    /** Gets the string description. */
    @Override
	public String toString() {
        // Produces one header line, "name: cont" ended by CRLF; a null name or content is written
        // as the text "null".
        return new StringBuffer().append(name).append(": ").append(cont).append("\r\n").toString();
    }

    /**
     * Gets a param. Used for Basic/Digest Authentication.
     * @param name Name of the parameter to get.
     * @param keepQuotes If true keeps the quotes with the results.
     * @return Result string.
     */
    public String getParam(String name, boolean keepQuotes) {
        String str = cont;
        if (str == null) return null;
        int n = str.length();
        // Takes the first occurrence of name anywhere in the content; only blanks and then '=' may
        // follow it.
        int i = cont.indexOf(name);
        if (i < 0 ) return null;
        i += name.length();
        if (i >= n) return null;
        while(i < n && (cont.charAt(i) == ' ' || cont.charAt(i) == '\t')) {
            i++;
        }
        if (i >= n) return null;
        if( cont.charAt(i++) != '=') return null;
        if (i >= n) return null;
        while(i < n && (cont.charAt(i) == ' ' || cont.charAt(i) == '\t')) {
            i++;
        }
        if (i >= n) return null;
        // A quoted value runs to the next '"'; a missing closing quote gives null. With keepQuotes
        // only the opening quote is kept: realm="a b" gives "a b" as quoted text without its
        // closing quote, or a b without.
        if (cont.charAt(i) == '"') {
            int s = ++i;
            int e = cont.indexOf('"', i);
            if (e < 0) return null;
            if (keepQuotes) {
                return cont.substring(s-1,e);
            } else {
                return cont.substring(s,e);
            }
        }
        // An unquoted value ends at a blank, comma, CR or end of content.
        int start = i;
        while( i < n) {
            char c = cont.charAt(i);
            if ( c == ' ' || c == '\t' || c == ',' || c == '\r') {
                break;
            }
            i++;
        }
        return cont.substring(start,i);
    }
}
