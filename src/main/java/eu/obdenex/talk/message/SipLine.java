package eu.obdenex.talk.message;

/**
 * A message Line is the basic parsing building block of the SIP Stack API.
 */
public class SipLine {

    /** The raw line message. */
    String msg;

    /** The current index. */
    int idx;

    /** The end of message index. */
    int eom;

    /** Creates and initializes a new SipLine. */
    public SipLine(String msg) {
        this.msg = msg;
        idx = 0;
        eom = msg.length();
    }

    /** Returns whether this SipLine is empty. */
    public boolean isEmpty() {
        // True only for a zero-length line, not when idx has reached the end.
        return (eom==0);
    }

    /** Checks the presence of a certain token at beginning of line. */
    public boolean matchHead(String head) {
        if (!msg.startsWith(head)) {
            return false;
        }
        // Skips blanks, an optional ':' and blanks, leaving idx at the value. The line must have
        // text past these; reaching its end throws StringIndexOutOfBoundsException.
        for (idx = head.length(); msg.charAt(idx) == ' ' ||
                msg.charAt(idx) == '\t'; idx++);
        if (msg.charAt(idx) == ':') {
            for (idx++; msg.charAt(idx) == ' ' ||
                    msg.charAt(idx) == '\t';
                    idx++);
        }
        return true;
    }


    /** Gets the index of the next delimiter - ',', ';' - starting from current idx. */
    private int getNextDelim() {
        // A delimiter counts only outside quotes and angle brackets and never at idx itself, so a
        // leading ',' or ';' is passed over. Returns eom when none is found. From idx 0 in
        // "<sip:a;x=1>;tag=2", it returns 11.
        boolean in_str = false;
        boolean in_addr = false;
        int i;
        for (i = idx; i < eom; i++) {
            char j = msg.charAt(i);
            if (j == '\"')
                in_str = !in_str;
            else if ((j == '<') && !in_str)
                in_addr = true;
            else if ((j == '>') && !in_str)
                in_addr = false;
            else if ((j == ',' || j == ';') && i > idx && !in_str && !in_addr)
                break;
        }
        return i;
    }

    /**
     * If the character '<i>c</i>' is encountered at the current idx, we
     * increment idx and return true; else we return false.
     */
    public boolean match(char c) {
        if (idx >= eom)
            return false;
        if (msg.charAt(idx) == c) {
            idx++;
            return true;
        }
        return false;
    }

    /**
     * If the character at the current idx lies between '<i>lo</i>' and '<i>hi</i>',
     * we increment idx and return it; else we return 0.
     */
    public char match(char lo, char hi) {
        if (idx >= eom) return 0;
        char ch = msg.charAt(idx);
        if (ch >= lo && ch <= hi) {
            idx++;
            return ch;
        }
        return (char) 0;
    }

    /**
     * Skips blanks and parses a decimal number at the current idx;
     * returns -1 if no digit is found.
     */
    public int matchNum() {
        skipsp();
        int retN = 0;
        char ch = match('0','9');
        // match returns char 0 when no digit is there. Values past Integer.MAX_VALUE wrap around;
        // "  480 Busy" gives 480 with idx after the digits.
        if (!(ch > 0)) return -1;
        retN = (ch -0x30);
        while ( (ch = match('0','9')) > 0 ) {
            retN = retN * 10 + ( ch - 0x30);
        }
        return retN;
    }


    /**
     * If the string '<i>s</i>' is encountered at the current idx, we increment
     * idx and return true; else we return false, without incrementing idx.
     */
    public boolean match(String s) {
        if (idx >= eom)
            return false;
        if (msg.startsWith(s,idx)) {
            idx += s.length();
            return true;
        }
        return false;
    }

    /**
     * If any number of spaces/tabs is encountered, we increase idx, until
     * a non space/tab character is encountered.
     */
    public void skipsp() {
        while (match(' ') || match('\t'));
    }

    /**
     * Searches for first occurrence of char c
     * starting from current idx, then updates idx
     * if found.
     * @param c The char searched for.
     * @param incr_idx If true, increments idx after searching for a char.
     */
    public String moveto(char c, boolean incr_idx) {
        if ( idx >= eom ) {
            return null;
        }
        int n = msg.indexOf(c,idx);
        // When c is absent, idx stays where it was; when found, idx rests on c unless incr_idx is
        // set.
        if ( n < 0 || n >= eom) {
            return null;
        }
        String subs = msg.substring(idx,n);
        idx = n;
        if (incr_idx) idx++;
        return subs;
    }

    /**
     * Gets rest of Message starting from current idx and moves idx to the end.
     */
    public String getRest() {
        // At the end, this returns an empty string, not null.
        if (idx > eom) {
            return null;
        }
        String subs = msg.substring(idx,eom);
        idx = eom;
        return subs;
    }

    /**
     * Retrieves the next value, skipping any parameters before it;
     * leading and trailing blanks are cut off.
     */
    public String getValue() {
        // Each leading ';' jumps past one parameter. One ',' is then consumed, so repeated calls
        // walk a comma-separated list.
        while (match(';'))
            // not interested in parameters
            idx = getNextDelim();
        match(',');
        skipsp();
        if (idx >= eom)
            return null;
        int off = getNextDelim();
        String retval = msg.substring(idx,off).trim();
        idx = off;
        return retval;
    }

    /**
     * Retrieves a single name/value pair; it does not check whether a name is
     * present at the beginning of message lines and it does cut off final
     * blanks.
     */
    public SipParam getParam() {
        if (!match(';')) {
            return null;
        }
        skipsp();
        if (idx >= eom) {
            return null;
        }
        int off = getNextDelim();
        String _name;
        String _value;
        boolean _quoted = false;
        // An '=' counts only before this parameter's end. ";lr" gives name lr with a null value.
        int n = msg.indexOf('=', idx);
        if ( n >= 0 && n < off) {
            _name = msg.substring(idx,n).trim();
            _value = msg.substring(n+1,off).trim();
            // Quotes are stripped only when the value both starts and ends with one. ";x=\"a,b\""
            // gives value a,b, quoted.
            if(_value.length() >= 2 && _value.charAt(0) == '"' && _value.charAt(_value.length()-1) == '"') {
                _value = _value.substring(1,_value.length()-1);
                _quoted = true;
            }
        } else {
            _name = msg.substring(idx,off).trim();
            _value = null;
        }
        // idx stays on the next delimiter, so a following getParam sees its ';'.
        idx = off;
        return new SipParam(_name,_value,_quoted);
    }

}
