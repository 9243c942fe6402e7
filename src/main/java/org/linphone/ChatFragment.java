/*
 * Shows one conversation: a contact header, stored messages as bubbles, and a field for sending
 * text. onCreateView resolves the contact's name and photo, normalizes the number, opens the core
 * chat room and marks unread messages as read. onResume rebuilds the bubbles from chat storage and
 * registers a keyboard listener, which onPause removes. Each bubble's child index in
 * messagesLayout equals its position in chatMessages, and the context menu depends on this. Only
 * one outgoing message can be pending at a time: lastBubble holds it until the core reports
 * Delivered or NotDelivered.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.obdenex.talk.R;

import java.util.List;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.BubbleChat;

public class ChatFragment extends Fragment
	implements View.OnClickListener, LinphoneChatMessage.StateListener
{
	/**
	 * These values are menu group ids, not item ids. They must match the group offsets that
	 * onCreateContextMenu uses (0, +1 and +6).
	 */
	private static final int MENU_DELETE_MESSAGE = 0;
	private static final int MENU_RESEND_MESSAGE = 1;
	private static final int MENU_COPY_TEXT = 6;

	private String number;

	private LinphoneActivity activity = null;
	private View view;

	private ScrollView messagesScrollView;
	private LinearLayout messagesLayout, contactHeader;
	private EditText message;
	/**
	 * Number of messages loaded from storage at the last reload. Positions at or above it belong
	 * to messages sent or received during this session.
	 */
	private int storedSize;

	private LinphoneChatRoom chatRoom = null;
	private List<ChatMessage> chatMessages;
	/**
	 * Storage id of the pending outgoing message, used to save its state changes.
	 */
	private int lastBubbleId;
	/**
	 * Bubble of the outgoing message that is waiting for a final state. While it is non-null, new
	 * sends are refused.
	 */
	private BubbleChat lastBubble = null;

	@Override public void onAttach
		(Activity a)
	{
		super.onAttach(a);
		activity = (LinphoneActivity)a;
	}

	@Override public View onCreateView
		(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Requires the fragment's arguments to carry the number under "goto_chat".
		number = getArguments().getString("goto_chat");
		view = inflater.inflate(R.layout.chat, container, false);

		contactHeader = (LinearLayout) view.findViewById(R.id.contactHeader);

		String name = number;
		// A negative id means no contact matched, so the raw number is shown as the name.
		long cid = VmobContacts.getIdByNumber(activity, number);

		if (cid >= 0)
		{
			String cname = VmobContacts.getName(activity, cid);

			if (cname != null)
				name = cname;

			Bitmap photo = VmobContacts.getPhoto(activity, cid);
			if (photo != null)
			{
				ImageView contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
				contactPicture.setImageBitmap(photo);
			}
		}

		TextView contactName = (TextView) view.findViewById(R.id.contactName);
		contactName.setText(name);

		ImageView contactCall = (ImageView) view.findViewById(R.id.chatCall);
		contactCall.setOnClickListener(this);

		ImageView sendButton = (ImageView) view.findViewById(R.id.sendMessage);
		sendButton.setOnClickListener(this);

		message = (EditText) view.findViewById(R.id.message);

		messagesLayout = (LinearLayout) view.findViewById(R.id.messages);
		messagesScrollView = (ScrollView) view.findViewById(R.id.chatScrollView);

		// Turns a single leading 0 into 359 (0888123456 becomes 359888123456) and strips a leading
		// + or 00. Numbers of two characters or fewer are left as they are. The header name was
		// already set from the number before this change.
		if (number.length() > 2)
		{
			if (number.charAt(0) == '0' && number.charAt(1) != '0')
				number = "359" + number.substring(1);
			else if (number.charAt(0) == '+')
				number = number.substring(1);
			else if (number.charAt(0) == '0' && number.charAt(1) == '0')
				number = number.substring(2);
		}

		// Without a core, no chat room is opened and unread counts are left as they are.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null)
		{
			String domain = activity.getDomain();
			chatRoom = lc.getOrCreateChatRoom("sip:" + number + "@" + domain);

			// Unread messages for this number are marked read, and their count is subtracted from
			// the activity's missed-chat total.
			int unread = activity.getChatStorage().getUnreadMessagesCount(number);

			if (unread > 0)
			{
				activity.getChatStorage().markAsRead(number);
				activity.updateMissedChatsCount(-unread);
			}
		}

		// Hides keyboard, let the user choose when he wants to write
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		return view;
	}

	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

	private void addVirtualKeyboardVisiblityListener()
	{
		keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout()
			{
				Rect r = new Rect();
				view.getWindowVisibleDisplayFrame(r);
				// Root height minus the visible frame height. For example, a 1920-pixel root with
				// a 1100-pixel visible frame gives 820, which hides the header.
				int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
					showKeyboardVisibleMode();
				} else {
					hideKeyboardVisibleMode();
				}
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	private void removeVirtualKeyboardVisiblityListener()
	{
		// Removes the listener instance that addVirtualKeyboardVisiblityListener stored, so the
		// two calls must stay paired across onResume and onPause.
		Compatibility.removeGlobalLayoutListener(view.getViewTreeObserver(), keyboardListener);
	}

	public void showKeyboardVisibleMode()
	{
		contactHeader.setVisibility(View.GONE);
		scrollToEnd();
	}

	public void hideKeyboardVisibleMode()
	{
		contactHeader.setVisibility(View.VISIBLE);
		scrollToEnd();
	}

	private void reloadMessages()
	{
		// Clears every bubble before re-adding them, so child index i matches chatMessages index
		// i.
		messagesLayout.removeAllViews();

		chatMessages = activity.getChatStorage().getMessages(number);
		storedSize = chatMessages.size();

		int firstVisible = chatMessages.size() - 100;
		for (int i = 0, n = chatMessages.size(); i < n; i++)
		{
			ChatMessage msg = chatMessages.get(i);
			BubbleChat b = addBubble(i, msg);
		}

		scrollToEnd();
	}

	private BubbleChat addBubble
		(int id, ChatMessage msg)
	{
		// The id passed to the bubble is the message's list position, not its storage id.
		BubbleChat bubble = new BubbleChat(messagesLayout.getContext(), id, msg.getText(), null, msg.getTime(), msg.isIncoming(), msg.getStatus());

		View v = bubble.bubbleView;
		messagesLayout.addView(v);
		// Registering each bubble lets a long press open onCreateContextMenu for it.
		registerForContextMenu(v);

		return bubble;
	}

	@Override public void onCreateContextMenu
		(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Subtracts one from the view id to get the list position, which is then used as the menu
		// item id.
		int id = (v.getId() - 1);
		int menuGroupId = 0;

		// Delete is offered for every message loaded from storage and for incoming messages added
		// this session. Outgoing messages sent this session get no Delete entry. Resend is offered
		// for every outgoing message.
		if (id < storedSize || !chatMessages.get(id).isOutgoing())
			menu.add(menuGroupId, id, 0, getString(R.string.delete));
		if (chatMessages.get(id).isOutgoing())
			menu.add(menuGroupId + 1, id, 0, "Resend");
		menu.add(menuGroupId + 6, id, 0, getString(R.string.copy_text));
	}

	@Override public boolean onContextItemSelected
		(MenuItem item)
	{
		int id = item.getItemId();

		// The menu item id is the list position, and positions outside the current list are
		// ignored. True is returned in every case, which consumes the selection.
		if (id >= 0 && id < chatMessages.size())
		{
			switch (item.getGroupId())
			{
				case MENU_DELETE_MESSAGE:
					// Nulls the list slot instead of removing it, so later positions and child
					// indices stay aligned. Only the in-memory list and the bubble's visibility
					// change.
					ChatMessage message = chatMessages.set(id, null);
					View v = messagesLayout.getChildAt(id);
					v.setVisibility(View.GONE);
					break;
				case MENU_RESEND_MESSAGE:
					ChatMessage msg = chatMessages.get(id);
					String text = msg.getText();
					// Resend sends the text as a new message, and it is dropped while another send
					// is still pending.
					if (text != null && text.length() != 0)
						sendTextMessage(text);
					break;
				case MENU_COPY_TEXT:
					msg = chatMessages.get(id);
					text = msg.getText();
					if (text != null && text.length() != 0)
					{
						Compatibility.copyTextToClipboard(activity, text);
						activity.displayCustomToast(getString(R.string.text_copied_to_clipboard), Toast.LENGTH_SHORT);
					}
					break;
			}
		}

		return true;
	}

	@Override @SuppressLint("UseSparseArrays") public void onResume()
	{
		addVirtualKeyboardVisiblityListener();
		super.onResume();

		activity.updateChatFragment(this);
		// Rebuilds chatMessages and all bubbles from storage on every resume.
		reloadMessages();
	}

	@Override public void onPause()
	{
		removeVirtualKeyboardVisiblityListener();
		super.onPause();
	}

	@Override public void onDestroy()
	{
		// chatRoom is null if no core was available when the view was created.
		if (chatRoom != null)
			chatRoom.deleteHistory();

		super.onDestroy();
	}

	@Override public void onClick
		(View v)
	{
		int id = v.getId();
		if (id == R.id.sendMessage)
		{
			// An empty input field is ignored.
			if (message.getText().length() > 0)
				sendTextMessage();
		}
		else if (id == R.id.chatCall)
		{
			if (number != null && number.length() > 0)
				activity.newOutgoingCall(number);
		}
	}

	private void scrollToEnd()
	{
		// Posting the scroll makes it run after bubbles added just before have been laid out.
		messagesScrollView.post(new Runnable() {
			@Override public void run() {
				messagesScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * @return true if the given address has the same user name as the contact being displayed
	 */
	public boolean senderMatches(LinphoneAddress remote)
	{
		String mynum = number;
		String n = remote.getUserName();
		// Compares with the normalized number. For example, 359888123456 does not match a user
		// name written as +359888123456.
		return (mynum.equals(n));
	}

	public boolean senderMatches(LinphoneChatRoom room)
	{
		return senderMatches(room.getPeerAddress());
	}

	// Returns true if there is a working connection
	private boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	private void sendTextMessage()
	{
		String text = message.getText().toString();
		// The input field is cleared only when the message was sent.
		if (sendTextMessage(text))
			message.setText("");
	}

	private boolean sendTextMessage
		(String text)
	{
		// Refuses to send while an earlier outgoing message has no final state, and returns false
		// so the caller keeps the text.
		if (lastBubble != null)
			return false;

		boolean success = false;

		if (!isNetworkConnected())
		{
			activity.displayCustomToast(getString(R.string.error_network_unreachable), Toast.LENGTH_LONG);
		}
		else
		{
			LinphoneChatMessage lpmsg = chatRoom.createLinphoneChatMessage(text);

			chatRoom.sendMessage(lpmsg, this);

			long now = System.currentTimeMillis();
			// Saves the message under the chat room's peer user name with the same timestamp as
			// the bubble. The returned storage id is kept so later status changes can be saved.
			lastBubbleId = activity.getChatStorage().saveTextMessage(null, chatRoom.getPeerAddress().getUserName(), text, now);

			ChatMessage msg = new ChatMessage(lastBubbleId, text, null, now, false, LinphoneChatMessage.State.InProgress.toInt(), true);
			chatMessages.add(msg);

			int pos = chatMessages.size() - 1;
			// This bubble becomes the pending one, and only a Delivered or NotDelivered state
			// clears it.
			lastBubble = addBubble(pos, msg);

			scrollToEnd();

			success = true;
		}

		return success;
	}

	public void onMessageReceived
		(LinphoneChatMessage lpmsg, int id)
	{
		// Uses the local receive time, and the incoming message is never made the pending bubble.
		ChatMessage msg = new ChatMessage(id, lpmsg.getText(), null, System.currentTimeMillis(), true, LinphoneChatMessage.State.Idle.toInt(), true);
		chatMessages.add(msg);

		int pos = chatMessages.size() - 1;
		addBubble(pos, msg);

		scrollToEnd();
	}

	private void updateLastBubble
		(LinphoneChatMessage.State state)
	{
		if (lastBubble != null)
		{
			// Only the two final states update the bubble and free the pending slot; intermediate
			// states leave it waiting.
			if (state == LinphoneChatMessage.State.Delivered)
			{
				lastBubble.updateStatus(state);
				lastBubble = null;
			}
			else if (state == LinphoneChatMessage.State.NotDelivered)
			{
				lastBubble.updateStatus(state);
				lastBubble = null;
			}
		}
	}

	@Override public void onLinphoneChatMessageStateChanged
		(LinphoneChatMessage msg, final LinphoneChatMessage.State state)
	{
		// The msg argument is not checked, so every state change while a send is pending is
		// applied to lastBubbleId. Storage is updated on the calling thread, and the bubble on the
		// UI thread.
		if (lastBubble != null)
		{
			activity.getChatStorage().updateMessageStatus(lastBubbleId, state.toInt());

			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					updateLastBubble(state);
				}
			});
		}
	}
}
