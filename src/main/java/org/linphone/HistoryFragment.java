/*
 * Shows call history as an expandable list in which each group is one number, with its contact
 * name, photo, unread missed-call count and presence LED, and expanding a group lists that
 * number's calls from a database cursor. Groups are read from the activity's history store in
 * onStart and cleared in onStop. Only one group is expanded at a time, and the adapter keeps one
 * log cursor for it, closed whenever the adapter is replaced, a log is deleted or the fragment
 * stops. After groups load, one background request sends all numbers, and its reply sets each
 * group's presence state and LED in place.
 */
package org.linphone;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import eu.obdenex.talk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistoryFragment extends Fragment
		implements OnChildClickListener, OnGroupClickListener {
	/**
	 * Shared by the adapter, the menu and click handlers and the presence task; every list
	 * position indexes into it.
	 */
	public ArrayList<HistoryGroup> callGroups;
	private LinphoneActivity activity;
	private ExpandableListView historyList;
	private TextView noCallHistory;
	/**
	 * While non-null, checkPresence starts no further request.
	 */
	private GetPresenceTask presTask;
	private VmobHistory vmobHistory;

	public HistoryFragment() {
		presTask = null;
	}

	private void vmlog(String msg) {
		VMLog.log(msg);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history, container, false);

		// Stays hidden until changeAdapter knows whether any group exists.
		noCallHistory = (TextView) view.findViewById(R.id.noCallHistory);
		noCallHistory.setVisibility(View.GONE);

		historyList = (ExpandableListView) view.findViewById(R.id.historyList);
		historyList.setOnChildClickListener(this);
		historyList.setOnGroupClickListener(this);
		// A long press on a group or a call row opens the menu built in onCreateContextMenu.
		registerForContextMenu(historyList);
		historyList.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// The host must be a LinphoneActivity; any other activity makes this cast throw.
		activity = (LinphoneActivity) act;
		// The history store must be set on the activity before onStart reads groups from it.
		vmobHistory = activity.vmobHistory;
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.updateHistoryFragment(this);
		changeAdapter();
	}

	@Override
	public void onStop() {
		// cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so no LED of a stopped view is touched.
		if (presTask != null) {
			presTask.cancel(false);
			presTask = null;
		}
		// The cursor is released before the groups it was opened for are dropped.
		closeAdapter();
		callGroups.clear();
		super.onStop();
	}

	private void changeAdapter() {
		// the log cursor of the adapter in place is closed first
		closeAdapter();
		callGroups = vmobHistory.readGroups();
		if (callGroups.size() == 0) {
			historyList.setVisibility(View.GONE);
			noCallHistory.setVisibility(View.VISIBLE);
		} else {
			noCallHistory.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
			historyList.setAdapter(new CallHistoryAdapter());
			// Presence is requested only after the adapter exists, so a reply can reach LEDs
			// already drawn.
			checkPresence();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		// This works for group and call rows alike, so the header always shows the group's number.
		int groupPos = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		HistoryGroup g = callGroups.get(groupPos);
		if (g != null) {
			menu.setHeaderTitle(g.num);
			// In chat-only mode the menu offers Chat alone.
			if (!activity.chatOnly)
				menu.add(0, R.string.call, 0, getString(R.string.call));
			menu.add(0, R.string.chat, 1, getString(R.string.chat));
			if (!activity.chatOnly)
				menu.add(0, R.string.delete, 2, getString(R.string.delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
				.getMenuInfo();
		int groupPos = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView
				.getPackedPositionChild(info.packedPosition);
		HistoryGroup g = callGroups.get(groupPos);
		if (g != null) {
			if (item.getItemId() == R.string.delete) { // Delete
				// The tag holds the group id for a group row and the log id for a call row, as set
				// in getGroupView and getChildView, and -1 for a row with no data.
				long id = (Long) info.targetView.getTag();
				// getPackedPositionChild gives -1 when the pressed row is a group.
				if (childPos < 0) { // Delete group
					vmobHistory.deleteGroup(id);
					// Deleting a group changes the group list, so the groups are read again.
					// Deleting a single log needs a fresh log cursor and a redraw.
					changeAdapter();
				} else {
					vmobHistory.deleteLog(id);
					closeAdapter();
					refreshAdapter();
				}
			} else if (item.getItemId() == R.string.call) { // Call
				activity.newOutgoingCall(g.num);
			} else if (item.getItemId() == R.string.chat) { // Chat
				activity.displayChat(g.num);
			}
		}
		// Every item is reported as handled, even one this menu did not add.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Collapsing every group before expanding keeps at most one group open, so the adapter's
		// single cached log cursor serves all visible call rows.
		if (!parent.isGroupExpanded(groupPosition)) {
			for (int j = callGroups.size() - 1; j >= 0; --j)
				parent.collapseGroup(j);
			parent.expandGroup(groupPosition);
			HistoryGroup g = callGroups.get(groupPosition);
			if (g != null)
				activity.markAsRead(g.gid);
			// Returning true stops the list's own expand toggle from undoing this.
			return true;
		}
		parent.collapseGroup(groupPosition);
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		HistoryGroup g = callGroups.get(groupPosition);
		if (g != null) {
			String num = g.num;
			// A group with no number opens nothing.
			if (num != null && num.length() > 0)
				if (activity.chatOnly)
					activity.displayChat(num);
				else
					activity.gotoDialer(num);
		}
		return true;
	}

	private void checkPresence() {
		if (presTask != null || callGroups == null)
			return;
		// Builds a list with a trailing comma, for example groups 100 and 200 give "100,200,".
		StringBuffer nums = new StringBuffer();
		int i, n = callGroups.size();
		for (i = 0; i < n; ++i) {
			HistoryGroup g = callGroups.get(i);
			if (g != null) {
				String num = g.num;
				if (num != null && num.length() > 0) {
					nums.append(num);
					nums.append(",");
				}
			}
		}
		// With no usable number, no request is made and presTask stays null.
		if (nums.length() > 0) {
			presTask = new GetPresenceTask();
			presTask.execute(nums.toString());
		}
	}

	class GetPresenceTask extends AsyncTask<String, String, String> {
		VmobHttp http;

		public GetPresenceTask() {
			http = null;
		}

		@Override
		protected String doInBackground(String... nums) {
			http = new VmobHttp(activity, //
					"https://voip-provider.example/presence/presence.php");
			byte buf[] = new byte[2048];
			int rl = http.post(String.format("num=%s", nums[0]), buf);
			if (rl <= 0)
				return null;
			// Only the bytes actually read are turned into text, using the platform default
			// charset.
			byte brl[] = new byte[rl];
			System.arraycopy(buf, 0, brl, 0, rl);
			String str = new String(brl);
			return str;
		}

		/** Parses a "number=state,number=state," reply and updates the presence LEDs. */
		@Override
		protected void onPostExecute(String result) {
			// Example: reply "100=1,200=0," with groups 100 and 200 sets 100 to 1, then i becomes
			// 5 on the comma, the loop's ++i moves past it, 200 gets 0, and i passes the end.
			if (result != null) {
				String num;
				int gsize = callGroups.size();
				int gpos = 0;
				int rlen = result.length();
				for (int i = 0; i < rlen; ++i) {
					int eq = result.indexOf('=', i);
					// Parsing stops at the first entry with no '=', an empty number or no state
					// character.
					if (eq < 0 || eq == i || eq + 1 >= rlen)
						return;
					char ch = result.charAt(eq + 1);
					// Only states 0 and 1 are accepted; any other character ends parsing.
					if (ch != '0' && ch != '1')
						return;
					num = result.substring(i, eq);
					// The group search only moves forward, so reply entries are matched only in
					// the order of callGroups; an unmatched number moves gpos to the end and no
					// later entry matches.
					while (gpos < gsize) {
						HistoryGroup g = callGroups.get(gpos);
						if (g != null && g.num != null
								&& num.compareTo(g.num) == 0) {
							g.pres = ch - '0';
							// g.view is the LED of the row last drawn for this group, so it
							// updates without a redraw, unless that row now shows another group.
							if (g.view != null && g.view.getTag() == g) {
								switch (g.pres) {
								case 0:
									g.view.setImageResource(R.drawable.led_error);
									g.view.setVisibility(View.VISIBLE);
									break;
								case 1:
									g.view.setImageResource(R.drawable.led_connected);
									g.view.setVisibility(View.VISIBLE);
									break;
								}
							}
							++gpos;
							break;
						}
						++gpos;
					}
					// i lands on the character after the state, which must be a comma for parsing
					// to go on.
					i = eq + 2;
					if (i >= rlen || result.charAt(i) != ',')
						return;
				}
			} else if (http != null && http.errDesc != null) {
			}
		}
	}

	private void refreshAdapter() {
		BaseExpandableListAdapter ad = (BaseExpandableListAdapter) historyList
				.getExpandableListAdapter();
		// No adapter is set while the history is empty, so there is nothing to notify.
		if (ad != null)
			ad.notifyDataSetChanged();
	}

	private void closeAdapter() {
		// Every adapter this fragment sets is a CallHistoryAdapter, so the cast holds.
		CallHistoryAdapter ad = (CallHistoryAdapter) historyList
				.getExpandableListAdapter();
		if (ad != null)
			ad.close();
	}

	/**
	 * Draws groups from callGroups and each group's calls from a cursor opened for the one group
	 * whose rows were last asked for.
	 */
	class CallHistoryAdapter extends BaseExpandableListAdapter {
		private Bitmap outgoingCall;
		private Bitmap incomingCall;
		private Bitmap missedCall;
		private StringBuffer duraBuf;
		/**
		 * Group position the open logCursor belongs to; it has meaning only while logCursor is
		 * non-null.
		 */
		private int logCursorPos;
		private Calendar calendar;
		private SimpleDateFormat dateFormatter;
		private Cursor logCursor;

		/**
		 * The three direction icons are decoded once and reused by every call row.
		 */
		public CallHistoryAdapter() {
			outgoingCall = BitmapFactory.decodeResource(getResources(),
					R.drawable.call_status_outgoing);
			incomingCall = BitmapFactory.decodeResource(getResources(),
					R.drawable.call_status_incoming);
			missedCall = BitmapFactory.decodeResource(getResources(),
					R.drawable.call_status_missed);
			calendar = Calendar.getInstance();
			logCursor = null;
			duraBuf = new StringBuffer();
			dateFormatter = new SimpleDateFormat("dd-MM-yyyy   HH:mm:ss");
		}

		public void close() {
			if (logCursor != null) {
				logCursor.close();
				logCursor = null;
			}
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift after a delete.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return callGroups != null ? callGroups.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return callGroups != null ? callGroups.get(groupPosition) : null;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflator = getLayoutInflater(null);
				convertView = inflator.inflate(R.layout.history_group, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			// Every field is reset first, because a recycled row may still show another group's
			// photo, name or LED.
			icon.setVisibility(View.INVISIBLE);
			ImageView friendStatus = (ImageView) convertView
					.findViewById(R.id.friendStatus);
			friendStatus.setVisibility(View.INVISIBLE);
			TextView nameView = (TextView) convertView.findViewById(R.id.name);
			nameView.setVisibility(View.GONE);
			TextView numView = (TextView) convertView.findViewById(R.id.number);
			numView.setText("not found");
			TextView unreadView = (TextView) convertView
					.findViewById(R.id.unreadCount);

			HistoryGroup g = (HistoryGroup) getGroup(groupPosition);
			if (g == null) {
				// A -1 tag marks a row with no group behind it.
				convertView.setTag(Long.valueOf(-1));
			} else {
				numView.setText(g.num);
				// A negative contact id means no contact matches, so only the number is shown.
				long cid = VmobContacts.getIdByNumber(HistoryFragment.this
						.getActivity(), g.num);
				if (cid >= 0) {
					Bitmap b = VmobContacts.getPhoto((HistoryFragment.this
							.getActivity()), cid);
					if (b != null) {
						icon.setImageBitmap(b);
						icon.setVisibility(View.VISIBLE);
					}
					String name = VmobContacts.getName((HistoryFragment.this
							.getActivity()), cid);
					if (name != null) {
						nameView.setText(name);
						nameView.setVisibility(View.VISIBLE);
					}
				}
				// A state of -1, not yet known, leaves the LED hidden.
				switch (g.pres) {
				case 0:
					friendStatus.setImageResource(R.drawable.led_error);
					friendStatus.setVisibility(View.VISIBLE);
					break;
				case 1:
					friendStatus.setImageResource(R.drawable.led_connected);
					friendStatus.setVisibility(View.VISIBLE);
					break;
				}
				// Lets a late presence reply update this LED directly, while it shows this group.
				g.view = friendStatus;
				friendStatus.setTag(g);
				// The unread badge is shown only for at least one missed call.
				int unread = vmobHistory.getMissedCallsCount(g.gid);
				unreadView.setText(String.valueOf(unread));
				unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
				convertView.setTag(Long.valueOf(g.gid));
			}
			return convertView;
		}

		/**
		 * Reuses the open cursor when it already belongs to this group; otherwise it closes it and
		 * opens one for the new group, for example expanding group 2 after group 0 closes 0's
		 * cursor.
		 */
		private void validateLogCursor(int groupPosition) {
			if (logCursor != null && logCursorPos == groupPosition)
				return;
			if (logCursor != null) {
				logCursor.close();
				logCursor = null;
			}
			HistoryGroup g = (HistoryGroup) getGroup(groupPosition);
			if (g != null) {
				logCursor = vmobHistory.getLogCursor(g.gid);
				logCursorPos = groupPosition;
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			validateLogCursor(groupPosition);
			// A missing group has no calls.
			return logCursor != null ? logCursor.getCount() : 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflator = getLayoutInflater(null);
				convertView = inflator.inflate(R.layout.history_cell, parent, false);
			}
			ImageView callDirection = (ImageView) convertView
					.findViewById(R.id.icon);
			TextView dateAndTime = (TextView) convertView
					.findViewById(R.id.dateAndTime);
			TextView duration = (TextView) convertView
					.findViewById(R.id.duration);
			validateLogCursor(groupPosition);
			if (logCursor != null && logCursor.moveToPosition(childPosition)) {
				long t = 0;
				char d = ' ';
				int dura = 0;
				long logId = 0;
				String s;
				// Columns are read by index: start time in seconds, direction letter, duration in
				// seconds and log id.
				t = logCursor.getLong(0);
				s = logCursor.getString(1);
				d = s.charAt(0);
				dura = logCursor.getInt(2);
				logId = logCursor.getLong(3);
				switch (d) {
				case 'o': // outgoing
					callDirection.setImageBitmap(outgoingCall);
					break;
				case 'i': // incoming
					callDirection.setImageBitmap(incomingCall);
					break;
				// Both 'm' and 'r' show the missed icon; any other letter sets no icon.
				case 'm': // missed
				case 'r':
					callDirection.setImageBitmap(missedCall);
					break;
				}
				dateAndTime.setText(formatDate(t));
				duration.setText(formatDura(dura));
				convertView.setTag(Long.valueOf(logId));
			} else {
				// When the cursor cannot reach this row, it shows "0" with no duration and is
				// tagged -1.
				dateAndTime.setText(String.valueOf(0));
				duration.setText(formatDura(0));
				convertView.setTag(Long.valueOf(-1));
			}
			return convertView;
		}

		/**
		 * Example: 3725 gives "1:02:05"; 59 gives "0:59"; zero or negative gives an empty string.
		 */
		private String formatDura(int d) {
			if (d <= 0)
				return "";
			// The buffer is shared across calls, so it is emptied before each use.
			duraBuf.delete(0, 1000000000); // reset
			if (d >= 3600) {
				duraBuf.append(d / 3600);
				duraBuf.append(':');
				d %= 3600;
				// Minutes get a leading zero only when hours are shown.
				if (d < 600) {
					duraBuf.append('0');
				}
			}
			duraBuf.append(d / 60);
			duraBuf.append(':');
			d %= 60;
			if (d < 10)
				duraBuf.append('0');
			duraBuf.append(d);
			return duraBuf.toString();
		}

		/**
		 * l is in seconds; past times within a day read as relative text, for example 90 seconds
		 * ago gives "a minute ago", while future times or times a day or more back use the full
		 * date.
		 */
		private String formatDate(long l) {
			String s;
			long sec = System.currentTimeMillis() / 1000;
			if (sec > l && sec - l < 60) {
				s = String.format("%d seconds ago", sec - l);
			} else if (sec > l && sec - l < 120) {
				s = String.format("a minute ago");
			} else if (sec > l && sec - l < 3600) {
				s = String.format("%d minutes ago", (sec - l) / 60);
			} else if (sec > l && sec - l < 7200) {
				s = String.format("an hour ago");
			} else if (sec > l && sec - l < 86400) {
				s = String.format("%d hours ago", (sec - l) / 3600);
			} else {
				// Seconds are turned into the milliseconds Calendar expects.
				calendar.setTimeInMillis(l * 1000);
				s = dateFormatter.format(calendar.getTime());
			}
			return s;
		}
	}
}
