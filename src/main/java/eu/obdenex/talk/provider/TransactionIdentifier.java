/*
 * Keys a transaction as branch-cseq-method-call_id-tag, with nulls as empty.
 */
package eu.obdenex.talk.provider;

public class TransactionIdentifier extends Identifier {
    public TransactionIdentifier (String branch, long cseq, String method, String call_id, String tag) {
    	if (branch == null) branch = "";
    	if (tag == null) tag = "";
    	if (call_id == null) call_id = "";
    	
    	if (method == null) method = "";
    	else if (method.equals("ACK")) method = "INVITE";
    	
    	id = branch + "-" + cseq + "-" + method + "-" + call_id + "-" + tag;    	
    }
}
