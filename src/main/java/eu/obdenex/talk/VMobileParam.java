/*
 * Application-wide constants: service domain, version string, display name, about text and logo
 * drawable resource.
 */
package eu.obdenex.talk;

public class VMobileParam {
	public static final String VM_DOMAIN = "voip.example";
	public static final String VM_VERSION = "3.0";
	public static final String VM_APPNAME = "VMobile Talk";
	public static final String VM_ABOUT = VM_APPNAME;
	public static final int VM_APPLOGO = R.drawable.logo;
}
