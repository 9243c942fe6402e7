/*
 * Holds one message's values exactly as passed to the constructor. Only the text, time, direction
 * and status can be read back, and the status uses the codes BubbleChat.updateStatus shows.
 */
package eu.obdenex.talk.layout;

import android.graphics.Bitmap;

/**
 * One stored chat message. Status: 0 incoming, 1 in progress, 2 delivered, 3 not delivered.
 */
public class ChatMessage {
	private int id;
	private String text;
	private Bitmap image;
	private long time;
	private boolean incoming;
	private int status;
	private boolean read;

	public ChatMessage(int id, String text, Bitmap image, long time, boolean incoming, int status, boolean read) {
		this.id = id;
		this.text = text;
		this.image = image;
		this.time = time;
		this.incoming = incoming;
		this.status = status;
		this.read = read;
	}

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public int getStatus() {
		return status;
	}
}
