/*
 * Holds a user name set at construction and returns it unchanged.
 */
package org.linphone;

public class ChatRoom {
	String user;

	public ChatRoom(String user) {
		super();

		this.user = user;
	}

	public String getUserName() {
		return user;
	}
}
