/*
 * String key for the provider's listener table. Equality and hash use only the string, so
 * subclasses with the same text match each other.
 */
package eu.obdenex.talk.provider;

public class Identifier {
	String id;
	
	Identifier () { }
	
	public Identifier (String s) {
		id = s;
	}

	Identifier (Identifier trans_id) {
		id = trans_id.id;
	}

    public boolean equals(Object o) {
        try {
            Identifier id2 = (Identifier) o;
            return id.equals(id2.id);
        } catch (Exception e) {
            return false;
        }
    }

    public int hashCode() {
        return id.hashCode();
    }
	
	public String toString () {
		return id;
	}
}
