/*
 * Screen listing chat peers, with a number field and a New Chat button on top and the stored chat
 * rooms in a list below. onPush reads the room list from the activity's chat storage and binds a
 * fresh adapter to it, and onPop empties that list again. Each row is tagged with its peer number,
 * which item clicks and the context menu read back to open a chat. An incoming message either
 * redraws the rows for a known peer or appends a new room and rebinds.
 */
package eu.obdenex.talk.layout;

import android.graphics.Bitmap;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eu.obdenex.talk.ChatStorage;
import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;
import eu.obdenex.talk.VmobContacts;

import java.util.List;

public class ChatListLayout extends VmobLayout 
				implements View.OnClickListener, 
				AdapterView.OnItemClickListener, 
				View.OnCreateContextMenuListener {

	/**
	 * Taken from the activity once; used both for the room list and for each row's unread count.
	 */
	private ChatStorage storage;

	private EditText fastNewChat;
	private TextView newDiscussion;
	private ListView chatList;
	/**
	 * Shared with the adapter, which reads it live, so edits show only after notifyDataSetChanged
	 * or a new adapter.
	 */
	private List<String> chatRooms;

	public ChatListLayout(MainActivity act) {
		super(act, 0);
		storage = activity.chatdb;

		setOrientation(VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		setBackgroundColor(0xffcad5db);

		LinearLayout fastDial = new LinearLayout(activity);
		fastDial.setOrientation(HORIZONTAL);
		// Fixed 96dp bar: the field takes all width left over (weight 1) beside the 86dp button.
		fastDial.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(96)));
		fastDial.setPadding(dp(5), dp(5), dp(5), dp(5));
		{
			fastNewChat = new EditText(activity);
			fastNewChat.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			fastNewChat.setHint("Enter a number");
			fastNewChat.setBackgroundColor(0xffffffff);
			fastNewChat.setTextColor(0xff000000);
			// Numeric keyboard only; format_e164 still drops any non-digit that gets in.
			fastNewChat.setInputType(InputType.TYPE_CLASS_NUMBER);
			fastDial.addView(fastNewChat);

			newDiscussion = new TextView(activity);
			newDiscussion.setLayoutParams(new LinearLayout.LayoutParams(dp(86),
				LinearLayout.LayoutParams.MATCH_PARENT));
			newDiscussion.setGravity(Gravity.CENTER);
			newDiscussion.setText("New\nChat");
			// onClick checks the source view, so only this button starts a chat.
			newDiscussion.setOnClickListener(this);
			newDiscussion.setBackgroundColor(0xff3e87be);
			fastDial.addView(newDiscussion);
		}
		addView(fastDial);

		chatList = new ListView(activity);
		// Height 0 with weight 1 makes the list fill everything below the bar.
		LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1.0f);
		chatList.setLayoutParams(listLp);
		// The list keeps this same params object, so margins set after setLayoutParams still apply
		// at layout.
		listLp.setMargins(dp(5), dp(5), dp(5), dp(5));
		chatList.setOnItemClickListener(this);
		// A long press on a row opens the menu built in onCreateContextMenu.
		chatList.setOnCreateContextMenuListener(this);
		addView(chatList);
	}

	public void onPush() {
		super.onPush();
		// Re-read on every push so rooms stored while the screen was away show up.
		chatRooms = storage.getChatRooms();
		refreshAdapter();
	}

	public void onPop() {
		// Empties the list in place; the adapter still points at it and then reports zero rows.
		chatRooms.clear();
		super.onPop();
	}

	private void refreshAdapter() {
		// A new adapter rebuilds all rows rather than notifying the old one.
		chatList.setAdapter(new ChatListAdapter());
	}

	public void onMessageReceived(String peer_e164) {
		// Linear search. A known peer only needs a redraw, which re-reads its unread count in
		// getView; a new peer is appended at the end and the adapter rebuilt.
		if(chatRooms.contains(peer_e164)) {
			BaseAdapter adapter = (BaseAdapter)chatList.getAdapter();
			adapter.notifyDataSetChanged();
		} else {
			chatRooms.add(peer_e164);
			refreshAdapter();
		}
	}

	/**
	 * Keeps only digits, dropping a leading "+" or "00" and stopping at '@'; e.g. "+44 20@host"
	 * gives "4420", "0044 1" gives "441", and "0881" gives "359881".
	 */
	static private String format_e164(String number) {
		int startpoint = 0;
		StringBuffer e164 = new StringBuffer();

		if(number.startsWith("+"))
			startpoint = 1;
		else if(number.startsWith("00"))
			startpoint = 2;
		else if(number.startsWith("0")) {
			// A single leading 0 is replaced by the 359 prefix, then the rest is copied after it.
			e164.append("359");
			startpoint = 1;
		}

		// Spaces, dashes and any other non-digits are skipped without error.
		for(int i = startpoint; i < number.length(); i++) {
			char c = number.charAt(i);
			if(c >= '0' && c <= '9') {
				e164.append(c);
			} else if (c == '@') {
				/* stop at the SIP domain part */
				break;
			}
		}

		return e164.toString();
	}

	public void onClick(View v) {
		if(v == newDiscussion) {
			String dest = fastNewChat.getText().toString();
			dest = format_e164(dest);
			// A blank field, or one holding only "+" or "00", formats to "" and is ignored.
			if(dest.length() == 0)
				return;
			activity.displayChat(dest);
		}
	}

	public void onItemClick(AdapterView<?> av, View v, int p, long i) {
		// The tag is the peer number set at the end of getView.
		String dest = (String)v.getTag();
		activity.displayChat(dest);
	}

	public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo ci) {

		// The menu only comes from the list, so the info is an adapter one and targetView is the
		// pressed row.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)ci;
		String dest = (String)acmi.targetView.getTag();

		m.setHeaderTitle(dest);
		m.add(0, 301, 0, "Call");
		m.add(0, 302, 0, "Message");

		// Order 1 places Delete after the two order-0 items.
		m.add(0, 310, 1, "Delete");
	}

	class ChatListAdapter extends BaseAdapter {
		/**
		 * Counts and items come straight from chatRooms; the position doubles as the id.
		 */
		public int getCount() { return chatRooms.size(); }
		public Object getItem(int position) { return chatRooms.get(position); }
		public long getItemId(int position) { return position; }

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ImageView uPhoto;
			TextView uPeer;
			TextView uName;
			IndicView uUnreadChats;

			// A row is built only when there is no recycled view; the ids set below let a recycled
			// row find its children again.
			if(convertView == null) {
				v = new LinearLayout(activity);
				((LinearLayout)v).setOrientation(LinearLayout.HORIZONTAL);
				v.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, dp(64)));
				v.setBackgroundColor(0xffffffff);

				uPhoto = new ImageView(activity);
				uPhoto.setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(64)));
				uPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				uPhoto.setId(R.id.history_photo);
				((LinearLayout)v).addView(uPhoto);

				LinearLayout lv = new LinearLayout(activity);
				lv.setOrientation(LinearLayout.VERTICAL);
				lv.setLayoutParams(new LinearLayout.LayoutParams(0,
							AbsListView.LayoutParams.MATCH_PARENT, 1.0f));

				uName = new TextView(activity);
				uName.setLayoutParams(new LinearLayout.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 0, 1.0f));
				uName.setTextSize(18);
				uName.setGravity(Gravity.CENTER_VERTICAL);
				uName.setId(R.id.history_name);
				lv.addView(uName);

				uPeer = new TextView(activity);
				uPeer.setLayoutParams(new LinearLayout.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 0, 1.0f));
				uPeer.setTextSize(16);
				uPeer.setGravity(Gravity.CENTER_VERTICAL);
				uPeer.setId(R.id.history_number);
				lv.addView(uPeer);

				((LinearLayout)v).addView(lv);

				uUnreadChats = new IndicView(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				uUnreadChats.setLayoutParams(lp);
				// Keeps the unread badge 6dp clear of the top and right edges.
				lp.setMargins(0, dp(6), dp(6), 0);
				uUnreadChats.setPadding(dp(2), dp(2), dp(2), dp(2));
				uUnreadChats.setTextSize(16);
				uUnreadChats.setId(R.id.history_missed);
				((LinearLayout)v).addView(uUnreadChats);
			} else {
				v = convertView;
				uPhoto = (ImageView)v.findViewById(R.id.history_photo);
				uName = (TextView)v.findViewById(R.id.history_name);
				uPeer = (TextView)v.findViewById(R.id.history_number);
				uUnreadChats = (IndicView)v.findViewById(R.id.history_missed);
			}

			String peer_e164 = (String)getItem(position);

			uPeer.setText(peer_e164);
			// Cleared first so a recycled row never shows the previous peer's photo or name.
			uPhoto.setImageDrawable(null);
			uName.setText(null);

			// The contact is looked up on every bind; an id above 0 means a match, otherwise the
			// row keeps only the number.
			long contact_id = VmobContacts.getIdByNumber(activity, peer_e164);
			if(contact_id > 0) {
				Bitmap b = VmobContacts.getPhotoThumb(activity, contact_id);
				if(b != null) {
					uPhoto.setImageBitmap(b);
					uPhoto.setVisibility(ImageView.VISIBLE);
				}
				String s = VmobContacts.getName(activity, contact_id);
				if(s != null) {
					uName.setText(s);
					uName.setVisibility(TextView.VISIBLE);
				}
			}

			// Hidden first so a recycled row never keeps an old count; shown only when there are
			// unread chats.
			uUnreadChats.setVisibility(TextView.GONE);
			int unread_chats = storage.getUnreadChatsCount(peer_e164);
			if(unread_chats > 0) {
				uUnreadChats.setText(String.valueOf(unread_chats));
				uUnreadChats.setVisibility(TextView.VISIBLE);
			}

			// Read back by onItemClick and onCreateContextMenu.
			v.setTag(peer_e164);
			return v;
		}
	}
}
