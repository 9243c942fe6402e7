/*
 * Builds the views of one chat bubble in code. It is a vertical LinearLayout holding the text and
 * a footer with the time, and for outgoing messages a status icon. The caller adds bubbleView to
 * its container and later calls updateStatus to change the icon.
 */
package eu.obdenex.talk.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.R;

import java.util.Date;

/**
 * One chat bubble: incoming on the left, outgoing on the right with a status icon.
 */
public class BubbleChat {
	public LinearLayout bubbleView;
	private ImageView statusView;

	public BubbleChat(Context c, int id, String text, Bitmap image, long time, boolean incoming, int status) {
		float density = c.getResources().getDisplayMetrics().density;
		// Converts dp to pixels; at density 2.0, 8 dp gives 16 px.
		int pad = (int)(8 * density);

		bubbleView = new LinearLayout(c);
		// The view id is the message id plus one, so message 0 gets view id 1.
		bubbleView.setId(id + 1);
		bubbleView.setOrientation(LinearLayout.VERTICAL);
		bubbleView.setBackgroundResource(incoming ? R.drawable.chat_bubble_incoming : R.drawable.chat_bubble_outgoing);
		bubbleView.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Places incoming bubbles on the left and outgoing ones on the right.
		lp.gravity = incoming ? Gravity.LEFT : Gravity.RIGHT;
		lp.setMargins(0, pad / 2, 0, pad / 2);
		bubbleView.setLayoutParams(lp);

		TextView textView = new TextView(c);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(16);
		bubbleView.addView(textView);

		LinearLayout footer = new LinearLayout(c);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		TextView timeView = new TextView(c);
		// Day, month, hour and minute; for example, 3 March at 14:05 shows as "03.03. 14:05".
		timeView.setText(DateFormat.format("dd.MM. HH:mm", new Date(time)));
		timeView.setTextColor(Color.DKGRAY);
		timeView.setTextSize(12);
		footer.addView(timeView);
		// Incoming bubbles leave statusView null, so updateStatus does nothing for them.
		if (!incoming) {
			statusView = new ImageView(c);
			int size = (int)(12 * density);
			LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(size, size);
			ip.setMargins(pad / 2, 0, 0, 0);
			statusView.setLayoutParams(ip);
			footer.addView(statusView);
			updateStatus(status);
		}
		bubbleView.addView(footer);
	}

	/** Shows the status icon of an outgoing message. */
	public void updateStatus(int status) {
		// Status 0 (incoming) or any value above 3 leaves the image unchanged, which on
		// construction means no icon.
		if (statusView == null) return;
		switch (status) {
			case 1:
				statusView.setImageResource(R.drawable.chat_message_inprogress);
				break;
			case 2:
				statusView.setImageResource(R.drawable.chat_message_delivered);
				break;
			case 3:
				statusView.setImageResource(R.drawable.chat_message_not_delivered);
				break;
		}
	}
}
