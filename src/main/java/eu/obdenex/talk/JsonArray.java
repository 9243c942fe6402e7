/*
 * Reads a JSONArray in order: each getNext call reads the element at idx and moves on, returning
 * null or Integer.MIN_VALUE when the array is null, the index is past the end or the type does not
 * match.
 */
package eu.obdenex.talk;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArray {
	JSONArray arr;
	int idx;

	public JsonArray(JSONArray ja) {
		arr=ja;
		idx=0;
	}

	public JsonObject getNext() {
		if (arr==null) return null;
		JSONObject obj=null;
		try {
			// idx advances before the read, so a failed element is skipped rather than retried.
			obj=arr.getJSONObject(idx++);
		} catch (Exception e) {
			return null;
		}
		return new JsonObject(obj);
	}

	public String getNextString() {
		if (arr==null) return null;
		String res=null;
		try {
			res=arr.getString(idx++);
		} catch (Exception e) {
		}
		return res;
	}

	public int getNextInt() {
		if (arr==null) return Integer.MIN_VALUE;
		int res=Integer.MIN_VALUE;
		try {
			res=arr.getInt(idx++);
		} catch (Exception e) {
		}
		return res;
	}

}
