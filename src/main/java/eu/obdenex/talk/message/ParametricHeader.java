package eu.obdenex.talk.message;

import java.util.Vector;

/**
 * This class models a generic SIP parametric header. <br>
 * Parametric SIP headers are encoded as an header name field, an header value
 * field, followed by a variable list of parameters.
 */
public abstract class ParametricHeader extends Header {

    /** Vector of parameter */
    Vector<SipParam> params = null;

    /** Creates a new ParametricHeader with a given value and name. */
    protected ParametricHeader(String name, String value) {
        super(name, value);
    }

    /** Adds a parameter. */
    public void addParam(SipParam p) {
        // The vector is created on first use; null means no parameters. There is no duplicate
        // check here, so use setParameter to replace one.
        if (params == null) params = new Vector<SipParam>();
        params.addElement(p);
    }

    /** Returns a string representation including the parameters. */
    @Override
	public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(name);
        buff.append(": ");
        buff.append(value);
        if (params != null) {
            int n = params.size();
            for (int i = 0; i < n; i++) {
                // Parameters follow the value in insertion order, and no separator is added here.
                buff.append(params.elementAt(i).toString());
            }
        }
        buff.append("\r\n");
        return buff.toString();
    }

    /** Returns a vector containing all the Parameters contained in this ParametricHeader Object. */
    public Vector<SipParam> copyParams() {
        // No parameters gives null, so a copy keeps the same "none" state.
        if (params == null) return null;
        Vector<SipParam> new_v = new Vector<SipParam>();
        int n = params.size();
        for (int i = 0; i < n; i++) {
            SipParam p = params.elementAt(i);
            // New SipParam objects, so the copy and the original share no parameter.
            new_v.addElement(new SipParam(p.name,p.value,p.quoted));
        }
        return new_v;
    }

    /** Gets a parameter. */
    public String getParameter(String name) {
        int i = hasParam(name);
        if ( i < 0 ) {
            return null;
        } else {
            SipParam p = params.elementAt(i);
            return p.value;
        }
    }

    /** Returns true if this header has parameter <i>name</i>. */
    public boolean hasParameter(String name) {
        return hasParam(name) >= 0;
    }

    /** Returns the index of a parameter, or -1 if it is not present. */
    public int hasParam(String name) {
        if (name == null) return -1;
        if (params == null) return -1;
        int n = params.size();
        for ( int i = 0; i < n; i++) {
            SipParam p = params.elementAt(i);
            // Names are compared exactly, case included; the first match wins.
            if (p.name.compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Sets a parameter. */
    public void setParameter(String name, String new_va, boolean quoted) {
        // A null name is ignored. An existing parameter is replaced in its place; otherwise the
        // new one is appended.
        if (name == null) return;
        SipParam p = new SipParam(name,new_va,quoted);
        int i = hasParam(name);
        if ( i < 0 ) {
            addParam(p);
        } else {
            params.setElementAt(p,i);
        }
    }

    /**
     * Remove parameter name
     */
    public void removeParam( String name) {
        // Only the first parameter with that name is removed.
        int i = hasParam(name);
        if(i>=0)
            params.removeElementAt(i);
    }

    /**
     * Remove all parameters
     */
    public void removeAllParams() {
        // Later adds create a new vector.
        params = null;
    }

}
