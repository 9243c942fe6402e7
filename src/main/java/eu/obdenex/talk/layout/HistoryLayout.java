/*
 * Shows the saved call history as an expandable list: one row per number (a group) with contact
 * photo, name and missed-call badge, and one child row per logged call with direction icon, age or
 * date, and duration. Each time the screen is pushed, it reloads the groups from the call database
 * and installs a fresh adapter, or shows a placeholder text when there are none. The adapter keeps
 * one open log cursor for the group it last queried and reuses it until another group is asked
 * for. The cursor is closed when the screen is popped. Clicks expand one group at a time and mark
 * its calls read, and a child click opens the dialer with the group's number.
 */
package eu.obdenex.talk.layout;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;
import eu.obdenex.talk.VmobContacts;
import eu.obdenex.talk.VmobHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own child-click, group-click and context-menu listener, so every list interaction is
 * handled in this class against the shared callGroups list.
 */
public class HistoryLayout extends VmobLayout implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener, View.OnCreateContextMenuListener {

	private ExpandableListView historyList;
	private TextView noCallHistory;

	/**
	 * Field initializers run after the superclass constructor returns, so the activity passed to
	 * super must already be stored for this read to work.
	 */
	private VmobHistory calldb = activity.calldb;

	/**
	 * Replaced on every push and cleared on pop; the adapter and the click handlers index it by
	 * group position, so it must match what the list is showing.
	 */
	public ArrayList<HistoryGroup> callGroups;

	public HistoryLayout(MainActivity activity) {
		super(activity, 0);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// The 120 dp top padding keeps both the placeholder and the list below whatever the
		// activity draws at the top of the screen.
		setPadding(0, dp(120), 0, 0);
		setBackgroundColor(0xFF3E87BE);

		noCallHistory = new TextView(this.activity);
		noCallHistory.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		noCallHistory.setTextColor(Color.WHITE);
		noCallHistory.setTextSize(30);
    	noCallHistory.setGravity(Gravity.CENTER);
		noCallHistory.setText("Call History");
		// The placeholder and the list are both added; changeAdapter decides which one is visible.
		addView(noCallHistory);

		historyList = new ExpandableListView(this.activity);
		historyList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		historyList.setOnChildClickListener(this);
		historyList.setOnGroupClickListener(this);
		historyList.setOnCreateContextMenuListener(this);
		addView(historyList);
	}

	@Override
	public void onPush() {
		super.onPush();
		changeAdapter();
	}

	@Override
	public void onPop() {
		// The adapter's cursor is closed before the groups are cleared, because validateLogCursor
		// looks groups up by position in this list.
		closeAdapter();
		callGroups.clear();
		super.onPop();
	}

	/**
	 * A new adapter is set on each reload, so the list starts with no cached log cursor. With zero
	 * groups, no adapter is installed and any earlier one stays attached but hidden.
	 */
	private void changeAdapter() {
		CallHistoryAdapter adapter;
		callGroups = calldb.readGroups();

		if (callGroups.size() == 0) {
			historyList.setVisibility(View.GONE);
			noCallHistory.setVisibility(View.VISIBLE);
		} else {
			noCallHistory.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
			adapter = new CallHistoryAdapter();
			historyList.setAdapter(adapter);
		}
	}

	class CallHistoryAdapter extends BaseExpandableListAdapter {
		/**
		 * Holds the log rows for one group only; logCursorPos records which group, and
		 * validateLogCursor swaps it when a different group is asked for.
		 */
		private Cursor logCursor = null;
		private int logCursorPos;

		/**
		 * The three direction icons are decoded once per adapter and shared by every child row.
		 */
		private Bitmap outgoingCall = BitmapFactory.decodeResource(
				getResources(), R.drawable.call_status_outgoing);
		private Bitmap incomingCall = BitmapFactory.decodeResource(
				getResources(), R.drawable.call_status_incoming);
		private Bitmap missedCall = BitmapFactory.decodeResource(
				getResources(), R.drawable.call_status_missed);

		/**
		 * Reused by formatDura for every call to avoid a new buffer per row; the returned String
		 * is a copy, so the reuse does not affect rows already drawn.
		 */
		private StringBuffer duraBuf = new StringBuffer();

		private Calendar calendar = Calendar.getInstance();
		/**
		 * Used only for calls that are at least a day old or dated in the future; formatDate shows
		 * newer calls as relative text.
		 */
		private SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm:ss");

		public CallHistoryAdapter() {

		}

		public void close() {
			if (logCursor != null) {
				logCursor.close();
				logCursor = null;
			}
		}

		@Override
		public int getGroupCount() {
			return (callGroups != null) ? callGroups.size() : 0;
		}

		@Override
		public Object getGroup(int groupPos) {
			Object obj = null;
			if (callGroups != null) {
				obj = callGroups.get(groupPos);
			}
			return obj;
		}

		@Override
		public long getGroupId(int groupPos) {
			return groupPos;
		}

		@Override
		public View getGroupView(int groupPos, boolean isExpanded,
				View groupView, ViewGroup contentView) {
			LinearLayout layout;
			ImageView photoView;
			ImageView statusView;
			TextView nameView;
			TextView numberView;
			IndicView missedView;
			// A null groupView means the list has no recycled row, so the row is built here.
			// Otherwise the child views are found again through the ids set below.
			if (groupView == null) {
				layout = new LinearLayout(activity);
				groupView = layout;
				layout.setOrientation(HORIZONTAL);
				layout.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, dp(64)));
				layout.setBackgroundColor(0xFFFFFFFF);

				photoView = new ImageView(activity);
				LinearLayout.LayoutParams photoParam = new LinearLayout.LayoutParams(
						dp(64), dp(64));
				photoView.setLayoutParams(photoParam);
				photoParam.setMargins(dp(30), 0, 0, 0);
				photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// These ids let a recycled row find its parts with findViewById instead of
				// rebuilding them.
				photoView.setId(R.id.history_photo);
				layout.addView(photoView);

				statusView = new ImageView(activity);
				LinearLayout.LayoutParams statusParam = new LinearLayout.LayoutParams(
						dp(20), dp(20));
				statusView.setLayoutParams(statusParam);
				statusParam.setMargins(dp(3), dp(22), dp(3), 0);
				statusView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				statusView.setId(R.id.history_status);
				layout.addView(statusView);

				LinearLayout textLayout = new LinearLayout(activity);
				textLayout.setOrientation(VERTICAL);
				textLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1));

				nameView = new TextView(activity);
				nameView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				nameView.setTextSize(18);
				nameView.setGravity(Gravity.CENTER_VERTICAL);
				nameView.setId(R.id.history_name);
				textLayout.addView(nameView);

				numberView = new TextView(activity);
				numberView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				numberView.setTextSize(16);
				numberView.setGravity(Gravity.CENTER_VERTICAL);
				numberView.setId(R.id.history_number);
				textLayout.addView(numberView);
				layout.addView(textLayout);

				missedView = new IndicView(activity);
				LinearLayout.LayoutParams missedParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				missedView.setLayoutParams(missedParam);
				missedParam.setMargins(0, dp(6), dp(6), 0);
				missedView.setPadding(dp(2), dp(2), dp(2), dp(2));
				missedView.setTextSize(16);
				missedView.setId(R.id.history_missed);
				layout.addView(missedView);
			} else {
				photoView = (ImageView) groupView
						.findViewById(R.id.history_photo);
				statusView = (ImageView) groupView
						.findViewById(R.id.history_status);
				nameView = (TextView) groupView.findViewById(R.id.history_name);
				numberView = (TextView) groupView
						.findViewById(R.id.history_number);
				missedView = (IndicView) groupView
						.findViewById(R.id.history_missed);
			}

			HistoryGroup group = (HistoryGroup) getGroup(groupPos);
			// A missing group returns no view, which the list cannot display; getGroup only
			// returns null while callGroups is null.
			if (group == null) {
				return null;
			}

			numberView.setText(group.num);

			// Photo and name are hidden first because a recycled row may still show a previous
			// contact. They are shown again only when the contact lookup finds an id above zero
			// and returns a photo or name.
			photoView.setVisibility(View.INVISIBLE);
			nameView.setVisibility(View.GONE);
			long id = VmobContacts.getIdByNumber(activity, group.num);
			if (id > 0) {
				Bitmap photo = VmobContacts.getPhotoThumb(activity, id);
				if (photo != null) {
					photoView.setImageBitmap(photo);
					photoView.setVisibility(View.VISIBLE);
				}
				String name = VmobContacts.getName(activity, id);
				if (name != null) {
					nameView.setText(name);
					nameView.setVisibility(View.VISIBLE);
				}
			}

			// The status icon stays hidden here; the row's ImageView is stored on the group so
			// that other code holding the group can reach it.
			statusView.setVisibility(View.GONE);
			group.view = statusView;

			missedView.setVisibility(View.GONE);
			// The badge queries the database for each row bind and appears only when at least one
			// missed call is counted for this group.
			int missedCalls = calldb.getMissedCallsCount(group.gid);
			if (missedCalls > 0) {
				missedView.setText(String.valueOf(missedCalls));
				missedView.setVisibility(View.VISIBLE);
			}

			// The plain tag holds the group id, and the history_num tag holds the number, which
			// onCreateContextMenu reads for its header.
			groupView.setTag(Long.valueOf(group.gid));
			groupView.setTag(R.id.history_num, group.num);

			return groupView;
		}

		/**
		 * Several calls for the same group, such as getChildrenCount followed by getChildView for
		 * each child, share one query. Switching group closes the old cursor first, so at most one
		 * cursor is open.
		 */
		private void validateLogCursor(int groupPos) {
			// if not change group, keep old cursor
			if (logCursor != null && logCursorPos == groupPos) {
				return;
			}

			// close old cursor
			if (logCursor != null) {
				logCursor.close();
				logCursor = null;
			}

			HistoryGroup group = (HistoryGroup) getGroup(groupPos);
			if (group != null) {
				logCursor = calldb.getLogCursor(group.gid);
				logCursorPos = groupPos;
			}
		}

		@Override
		public int getChildrenCount(int groupPos) {
			validateLogCursor(groupPos);
			return (logCursor != null) ? logCursor.getCount() : 0;
		}

		@Override
		public Object getChild(int groupPos, int childPos) {
			// Rows read their data straight from the cursor in getChildView, so no child objects
			// are handed out.
			return null;
		}

		@Override
		public long getChildId(int groupPos, int childPos) {
			return childPos;
		}

		@Override
		public View getChildView(int groupPos, int childPos, boolean isLast,
				View childView, ViewGroup contentView) {
			LinearLayout layout;
			ImageView directionImage;
			TextView dateText;
			TextView durationText;
			if (childView == null) {
				layout = new LinearLayout(activity);
				childView = layout;
				layout.setOrientation(HORIZONTAL);
				layout.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, dp(64)));
				layout.setBackgroundColor(0xFFFFFFFF);

				directionImage = new ImageView(activity);
				LinearLayout.LayoutParams directionParam = new LinearLayout.LayoutParams(
						dp(32), LinearLayout.LayoutParams.MATCH_PARENT);
				directionImage.setLayoutParams(directionParam);
				directionParam.setMargins(dp(4), 0, 0, 0);
				directionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				directionImage.setId(R.id.history_direction);
				layout.addView(directionImage);

				dateText = new TextView(activity);
				dateText.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
				dateText.setPadding(dp(12), 0, 0, 0);
				dateText.setTextSize(18f);
				dateText.setGravity(Gravity.CENTER_VERTICAL);
				dateText.setId(R.id.history_date);
				layout.addView(dateText);

				durationText = new TextView(activity);
				durationText.setLayoutParams(new LinearLayout.LayoutParams(
						dp(96), LinearLayout.LayoutParams.MATCH_PARENT));
				durationText.setPadding(0, 0, dp(6), 0);
				durationText.setTextSize(18f);
				durationText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				durationText.setId(R.id.history_duration);
				layout.addView(durationText);
			} else {
				directionImage = (ImageView) childView
						.findViewById(R.id.history_direction);
				dateText = (TextView) childView.findViewById(R.id.history_date);
				durationText = (TextView) childView
						.findViewById(R.id.history_duration);
			}

			long logId, dura, date;
			char direction;

			// Re-checks the cursor because the list may draw children of a group other than the
			// one last counted.
			validateLogCursor(groupPos);
			if (logCursor != null && logCursor.moveToPosition(childPos)) {
				// Column order from getLogCursor: 0 is the call time in seconds, 1 is the
				// direction letter, 2 is the duration in seconds, and 3 is the log row id.
				date = logCursor.getLong(0);
				direction = logCursor.getString(1).charAt(0);
				dura = logCursor.getInt(2);
				logId = logCursor.getLong(3);

				switch (direction) {
				case 'o':
					directionImage.setImageBitmap(outgoingCall);
					break;
				case 'i':
					directionImage.setImageBitmap(incomingCall);
					break;
				case 'm':
					directionImage.setImageBitmap(missedCall);
					break;
				// Both 'm' and 'r' show the missed-call icon. Any other letter leaves whatever
				// icon the recycled view already had.
				case 'r':
					directionImage.setImageBitmap(missedCall);
					break;
				}

				dateText.setText(formatDate(date));
				durationText.setText(formatDura((int) dura));

				childView.setTag(Long.valueOf(logId));
				HistoryGroup group = (HistoryGroup) getGroup(groupPos);
				if (group != null) {
					childView.setTag(R.id.history_num, group.num);
				}
			} else {
				// When the position cannot be reached, the row shows "0" and an empty duration and
				// is tagged with log id -1.
				dateText.setText(String.valueOf(0));
				durationText.setText(formatDura(0));

				childView.setTag(Long.valueOf(-1L));
			}

			return childView;
		}

		/**
		 * Returns "" for zero or negative durations, m:ss under an hour, and h:mm:ss above. For
		 * example, 3725 gives "1:", then the rest 125 adds "0", then "2:", then "0" and "5", which
		 * is "1:02:05"; 59 gives "0:59".
		 */
		private String formatDura(int duration) {
			int dura = duration;
			if (dura <= 0) {
				return "";
			}

			// Empties the shared buffer from the previous call. Integer.MAX_VALUE as end just
			// means up to the current length.
			duraBuf.delete(0, Integer.MAX_VALUE);
			if (dura >= 3600) {
				duraBuf.append(dura / 3600);
				duraBuf.append(':');
				dura = dura % 3600;
				if (dura < 600) {
					duraBuf.append('0');
				}
			}
			duraBuf.append(dura / 60);
			duraBuf.append(':');
			dura = dura % 60;
			if (dura < 10) {
				duraBuf.append('0');
			}
			duraBuf.append(dura);
			return duraBuf.toString();
		}

		/**
		 * Works in seconds, as the log stores them. For example, 90 seconds ago gives "a minute
		 * ago", 5400 gives "an hour ago", and 10800 gives "3 hours ago". Anything a day or older,
		 * or later than now, falls through to the full date.
		 */
		private String formatDate(long date) {
			long now = System.currentTimeMillis() / 1000L;
			if ((now > date) && (now - date < 60L)) {
				return String.format("%d seconds ago", now - date);
			} else if ((now > date) && (now - date < 120L)) {
				return String.format("a minute ago");
			} else if ((now > date) && (now - date < 3600L)) {
				return String.format("%d minutes ago", (now - date) / 60);
			} else if ((now > date) && (now - date < 7200L)) {
				return String.format("an hour ago");
			} else if ((now > date) && (now - date < 86400L)) {
				return String.format("%d hours ago", (now - date) / 3600);
			} else {
				// Seconds are turned into milliseconds for Calendar and formatted as
				// day-month-year with a 24-hour time.
				calendar.setTimeInMillis(date * 1000L);
				return dateFormatter.format(calendar.getTime());
			}
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPos, int childPos) {
			return true;
		}
	}

	/**
	 * The header is the number stored on the pressed row under history_num; group rows and reached
	 * child rows carry it. The item ids 201 and 202 are what the activity's menu handling must
	 * match for "Call" and "Chat".
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

		menu.setHeaderTitle((String) info.targetView
				.getTag(R.id.history_num));
		menu.add(0, 201, 0, "Call");
		menu.add(0, 202, 1, "Chat");
	}

	@Override
	public boolean onGroupClick(ExpandableListView parentView, View groupView,
			int groupPos, long childPos) {
		// Collapses every group before expanding the tapped one, so at most one group is open.
		// Opening a group also marks its calls read in the database.
		if (!parentView.isGroupExpanded(groupPos)) {
			for (int n = callGroups.size() - 1; n >= 0; --n) {
				parentView.collapseGroup(n);
			}
			parentView.expandGroup(groupPos);

			HistoryGroup group = callGroups.get(groupPos);
			if (group != null) {
				calldb.callMarkRead(group.gid);
			}
		} else {
			parentView.collapseGroup(groupPos);
		}
		// Returning true tells the list the click was handled, so its default expand and collapse
		// do not run a second time.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parentView, View childView,
			int groupPos, int childPos, long id) {

		// Every call row in a group dials the group's number; the individual log entry does not
		// affect the target.
		HistoryGroup group = callGroups.get(groupPos);
		if (group == null) {
			return true;
		}

		String callondigits = group.num;
		if (callondigits != null && callondigits.length() > 0) {
			activity.gotoDialer(callondigits);
		}
		return true;
	}

	private void refreshAdapter() {
		// notifyDataSetChanged makes the list rebind all visible rows, which re-reads the missed
		// counts and log cursor contents.
		BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) historyList
				.getExpandableListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void closeAdapter() {
		// Only a CallHistoryAdapter is ever installed by changeAdapter, so the cast holds. Closing
		// releases the open log cursor.
		BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) historyList
				.getExpandableListAdapter();
		if (adapter != null) {
			CallHistoryAdapter callAdapter = (CallHistoryAdapter) adapter;
			callAdapter.close();
		}
	}
}
