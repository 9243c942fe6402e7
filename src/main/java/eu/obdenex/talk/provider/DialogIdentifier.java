/*
 * Keys a dialog as call_id-to_tag-from_tag, with nulls as empty, e.g. abc--x.
 */
package eu.obdenex.talk.provider;

public class DialogIdentifier extends Identifier {
    public DialogIdentifier (String call_id, String to_tag, String from_tag) {
    	id = (call_id == null ? "" : call_id) + "-" +
    		(to_tag == null ? "" : to_tag) + "-" +
    		(from_tag == null ? "" : from_tag);
    }
}
