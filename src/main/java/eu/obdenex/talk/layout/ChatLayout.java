/*
 * Builds a chat screen for one peer: a header with the peer and a call button, a scrolling column
 * of bubbles loaded from ChatStorage, and an input row with a send button. onPush reloads the
 * stored conversation and marks it read. Sending saves the text, adds a pending bubble and hands
 * the message to the activity, which reports its state through onMessageStateChanged. Only one
 * outgoing message may be pending at a time, and every change ends by scrolling to the newest
 * bubble.
 */
package eu.obdenex.talk.layout;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.obdenex.talk.ChatStorage;
import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;

import java.util.List;

public class ChatLayout extends VmobLayout implements View.OnClickListener
{
	/**
	 * Keeps the screen on while this chat is shown; passed to the base layout.
	 */
	private final static int winFlags =
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

	private String target;
	private LinearLayout header, chatsView;
	private EditText message;
	private ChatStorage storage;
	private ImageView sendButton, callButton;
	/**
	 * Null until the first reloadMessages, which onPush runs; sends and receives append to it
	 * afterwards.
	 */
	private List<ChatMessage> chatMessages;
	private ScrollView scrollView;

	/**
	 * Bubble of the one outgoing message still waiting for a final state; while it is non-null,
	 * further sends are refused.
	 */
	private BubbleChat lastBubble;
	private int lastBubbleId;

	public ChatLayout(MainActivity a, String target) {

		super(a, winFlags);

		this.storage = activity.chatdb;
		this.target = target;

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(64)));
		header.setBackgroundColor(0xFF3E87BE);

		TextView t = new TextView(activity);
		t.setLayoutParams(new LinearLayout.LayoutParams(
			0, MATCH, 1));
		t.setGravity(Gravity.CENTER_VERTICAL);
		t.setPadding(dp(12), 0, 0, 0);
		t.setTextColor(Color.BLACK);
		t.setTextSize(20);
		// Shows target as passed in, before the normalization further down, so the header keeps
		// the caller's form.
		t.setText(target);

		header.addView(t);

		callButton = new ImageView(activity);
		LinearLayout.LayoutParams sbLayout;
		sbLayout = new LinearLayout.LayoutParams(dp(64), dp(64));
		callButton.setLayoutParams(sbLayout);
		callButton.setScaleType(ImageView.ScaleType.FIT_XY);
		callButton.setImageResource(R.drawable.chat_call);
		callButton.setOnClickListener(this);
		header.addView(callButton);

		addView(header);

		scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				MATCH, 0, 1));
		scrollView.setBackgroundColor(0xFFCAD5DB);

		chatsView = new LinearLayout(activity);
		chatsView.setOrientation(LinearLayout.VERTICAL);
		chatsView.setLayoutParams(new FrameLayout.LayoutParams(MATCH, WRAP));
		chatsView.setPadding(dp(10), 0, dp(10), 0);

		scrollView.addView(chatsView);
		addView(scrollView);

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(76)));
		ll.setPadding(dp(6), dp(6), dp(6), dp(6));
		ll.setBackgroundColor(0xFFAAB6B6);

		message = new EditText(activity);
		message.setLayoutParams(new LinearLayout.LayoutParams(
				0, MATCH, 1));
		message.setGravity(Gravity.CENTER_VERTICAL);
		message.setTextColor(Color.BLACK);
		message.setBackgroundColor(Color.WHITE);
		message.setTextSize(20);
		ll.addView(message);

		sendButton = new ImageView(activity);
		sbLayout = new LinearLayout.LayoutParams(dp(64), dp(64));
		sendButton.setLayoutParams(sbLayout);
		sbLayout.setMargins(dp(6), 0, 0, 0);
		sendButton.setPadding(dp(4), dp(4), dp(4), dp(4));
		sendButton.setScaleType(ImageView.ScaleType.FIT_XY);
		sendButton.setImageResource(R.drawable.chat_send_message);
		sendButton.setOnClickListener(this);
		ll.addView(sendButton);

		addView(ll);
		
		// normalize international numbers to the local form
		if(target.startsWith("+359")) {
			// For example +359881234567 drops four characters to 881234567 and becomes 0881234567;
			// the 00359 form drops five characters to reach the same result.
			this.target = String.format("0%s",target.substring(4));
		} else if(target.startsWith("00359")) {
			this.target = String.format("0%s",target.substring(5));
		}
			
		// Uses the normalized form, the same key later used to load messages and to match senders.
		storage.chatMarkRead(this.target);
	}

	public void reloadMessages() {

		chatsView.removeAllViews();
		chatMessages = storage.getMessages(target);
		storage.chatMarkRead(target);

		int len = chatMessages.size();
		// With fewer than ten messages, a top padding of one screen height pushes the bubbles to
		// the bottom of the view, so a short chat reads from the bottom like a long one.
		if (len < 10) {
			chatsView.setPadding(dp(10), activity.metrics.heightPixels,
					dp(10), 0);
		} else {
			chatsView.setPadding(dp(10), 0, dp(10), 0);
		}

		for(int i=0; i<len; i++) {
			addBubble(i, chatMessages.get(i));
		}

		scrollToEnd();
	}

	/**
	 * Callers pass the message's position in chatMessages as idx; the bubble is returned so a send
	 * can keep it as lastBubble.
	 */
	private BubbleChat addBubble(int idx, ChatMessage msg) {
		BubbleChat bubble = new BubbleChat(activity, idx,
				msg.getText(), null,
				msg.getTime(), msg.isIncoming(), msg.getStatus());

		chatsView.addView(bubble.bubbleView);

		return bubble;
	}

	@Override
	public void onPush() {
		super.onPush();

		InputMethodManager imm=(InputMethodManager) activity.getSystemService(
				Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		reloadMessages();
	}

	@Override
	public void onPop() { super.onPop(); }

	@Override
	public void onClick(View view) {
		if (view == sendButton) {
			if (message.getText().length() > 0)
				sendTextMessage();
		} else if(view == callButton) {
			// Dials the normalized number, not the one shown in the header.
			if(target != null && target.length() > 0) {
				InputMethodManager imm=(InputMethodManager) activity.getSystemService(
						Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
				activity.callOut(target);
			}
		}
	}

	private void scrollToEnd() {
		// Posted so it runs after the new bubbles are laid out. The padding is recomputed here
		// because sends and receives grow the list without going through reloadMessages.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				if (chatMessages.size() < 10) {
					chatsView.setPadding(dp(10), activity.metrics.heightPixels,
							dp(10), 0);
				} else {
					chatsView.setPadding(dp(10), 0, dp(10), 0);
				}
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	public boolean senderMatches(String msisdn) {
		// Compared against the normalized target, so a sender given in +359 or 00359 form does not
		// match.
		return target.equals(msisdn);
	}

	public boolean msgMatches(int mid) {
		// Stays true after the message reaches a final state, since lastBubbleId is never cleared.
		return lastBubbleId == mid;
	}


	private boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager)activity.getSystemService(
						Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
					activeNetwork.isConnected();
	}

	private void sendTextMessage() {
		if(sendTextMessage(message.getText().toString()))
			message.setText("");
	}

	private boolean sendTextMessage(String text) {

		// Returning false leaves the typed text in the box, because the caller clears it only on
		// success.
		if(lastBubble != null) {

			// ignore - already sending one
			vmlog("send msg, but has pending");
			return false;

		} else if(!isNetworkConnected()) {

			vmlog("send msg, but no network");
			return false;

		}

		// Stored before sending so the same id is passed to the activity and checked later by
		// msgMatches.
		lastBubbleId = storage.saveTextMessage(null, target, text);

		vmlog(String.format("send msg saved as %d", lastBubbleId));

		ChatMessage msg = new ChatMessage(lastBubbleId, text, null,
				System.currentTimeMillis(), false,
				1, true);

		chatMessages.add(msg);

		lastBubble = addBubble(chatMessages.size() - 1, msg);

		scrollToEnd();

		// sending begins
		activity.sendChatMsg(lastBubbleId, target, text);

		return true;
	}

	public void onMessageStateChanged(int state) {

		// Ignored when nothing is pending. States other than 2 and 3 leave lastBubble set, so the
		// bubble keeps its status and new sends stay blocked.
		if(lastBubble == null) {
			return;
		}

		// 2 and 3 are final states: the pending bubble is done
		switch(state) {
			case 2:
				lastBubble.updateStatus(state);
				lastBubble = null;
				break;

			case 3:
				lastBubble.updateStatus(state);
				lastBubble = null;
				break;
		}
	}

	public void onMessageReceived(int mid, String smsText) {
		// Incoming, with status 0 and the current time as its timestamp.
		ChatMessage msg = new ChatMessage(mid, smsText, null,
				System.currentTimeMillis(), true,
				0, true);

		chatMessages.add(msg);
		addBubble(chatMessages.size() - 1, msg);

		scrollToEnd();
	}

}
