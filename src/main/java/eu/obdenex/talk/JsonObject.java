/*
 * Wraps an org.json JSONObject so that no call throws. Parsing a bad string leaves obj null, which
 * valid and invalid report. Every getter returns its default (or null or false) when obj is null.
 * Otherwise the getters delegate to the opt methods, so missing keys also give the default.
 * getArray wraps a named array in JsonArray for reading in order.
 */
package eu.obdenex.talk;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObject {
	JSONObject obj;

	public JsonObject(String str) {
		obj=null;
		try {
			obj=new JSONObject(str);
		} catch (Exception e) {
		}
	}

	public JsonObject(JSONObject jobj) {
		obj=jobj;
	}

	public boolean valid() {
		return obj!=null;
	}

	public boolean invalid() {
		return obj==null;
	}

	public JsonArray getArray(String name) {
		if (obj==null) return null;
		JSONArray arr=null;
		try {
			arr=obj.getJSONArray(name);
		} catch (Exception e) {
			// A missing key or a value that is not an array both give null.
			return null;
		}
		return new JsonArray(arr);
	}

	public boolean has(String name) {
		if (obj==null) return false;
		return obj.has(name);
	}

	public int getInt(String name, int def) {
		if (obj==null) return def;
		return obj.optInt(name,def);
	}

	public long getLong(String name, long def) {
		if (obj==null) return def;
		return obj.optLong(name,def);
	}

	public float getFloat(String name, float def) {
		if (obj==null) return def;
		return (float) obj.optDouble(name,def);
	}

	public double getDouble(String name, double def) {
		if (obj==null) return def;
		return obj.optDouble(name,def);
	}

	public String getString(String name, String def) {
		if (obj==null) return def;
		return obj.optString(name,def);
	}

	public String getString(String name) {
		if (obj==null) return null;
		return obj.optString(name,null);
	}
}
