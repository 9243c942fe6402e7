/*
 * Contacts screen: a search field above an expandable list where each group is a contact and its
 * children are that contact's phone numbers. Every text change queries a filtered contacts cursor,
 * binds a new adapter over it and closes the replaced adapter's cursors. The adapter holds only
 * one phones cursor, opened for whichever group is asked about and closed after that group's last
 * child view is built or when the screen is popped. Group clicks keep at most one group expanded,
 * and child clicks and the context menu work from the number stored in the row's tag.
 */
package eu.obdenex.talk.layout;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;
import eu.obdenex.talk.VmobContacts;

public class ContactsLayout extends VmobLayout 
				implements ExpandableListView.OnChildClickListener, 
				ExpandableListView.OnGroupClickListener,
				TextWatcher,
				View.OnCreateContextMenuListener {
	private ExpandableListView contactsList;
	private EditText filter;
	/**
	 * -1 means no group is expanded; reset whenever the adapter is replaced, since group positions
	 * change.
	 */
	private int expandedGroupPos = -1;

	// constructor
	public ContactsLayout(MainActivity act) {
		super(act, 0);

		setOrientation(VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		// set the background of contacts layout
		setBackgroundColor(0xff3e87be);

		// Raw pixels, not dp, so the border is thinner on denser screens.
		setPadding(3, 3, 3, 3);

		filter = new EditText(activity);
		LinearLayout.LayoutParams filterLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
											dp(64));
		filter.setLayoutParams(filterLp);
		filterLp.setMargins(0, 0, 0, 2);
		filter.setHint("search");
		filter.setBackgroundColor(0xffffffff);
		filter.setTextColor(0xff000000);
		// Every edit reaches afterTextChanged, which requeries the contacts.
		filter.addTextChangedListener(this);
		addView(filter);

		contactsList = new ExpandableListView(activity);
		contactsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		contactsList.setOnChildClickListener(this);
		contactsList.setOnGroupClickListener(this);
		contactsList.setOnCreateContextMenuListener(this);
		addView(contactsList);
	}

	public void onPush() {
		super.onPush();
		// Queries with whatever text the filter already holds.
		changeContactsAdapter();
	}

	public void onPop() {
		InputMethodManager imm;
		imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the screen goes away.
		imm.hideSoftInputFromWindow(filter.getWindowToken(), 0);
		ContactsListAdapter a = (ContactsListAdapter)contactsList.getExpandableListAdapter();
		// Only the phones cursor is closed here; the group cursor stays with the adapter until it
		// is replaced.
		if(a != null && a.childCursor != null) {
			a.childCursor.close();
			a.childCursor = null;
		}
		super.onPop();
	}

	public void afterTextChanged(Editable edit) {
		InputMethodManager imm;
		imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden after each change, then the list is requeried.
		imm.hideSoftInputFromWindow(filter.getWindowToken(), 0);
		changeContactsAdapter();
	}

	private void changeContactsAdapter() {
		Editable text = filter.getText();
		// With no text, null is passed as the filter.
		String f = null;
		if(text != null) {
			f = text.toString();
		}
		Cursor cur = VmobContacts.getContactsByFilter(activity, f);
		// The new adapter's groups all start collapsed, so no position is remembered.
		expandedGroupPos = -1;
		ContactsListAdapter old = (ContactsListAdapter) contactsList.getExpandableListAdapter();
		ContactsListAdapter adapt = new ContactsListAdapter(cur);
		// The old cursors are closed only after the list has switched to the new adapter.
		contactsList.setAdapter(adapt);
		// the replaced adapter's cursors are closed
		if(old != null) {
			if(old.groupCursor != null)
				old.groupCursor.close();
			if(old.childCursor != null)
				old.childCursor.close();
		}
	}

	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Toggles and tracks one open group; e.g. with group 2 open, clicking 5 collapses 2 and
		// expands 5 (expandedGroupPos 5), and clicking 5 again collapses it and sets -1.
		boolean expanded = parent.isGroupExpanded(groupPosition);
		if(!expanded) {
			if(expandedGroupPos >= 0)
				parent.collapseGroup(expandedGroupPos);
			parent.expandGroup(groupPosition);
			expandedGroupPos = groupPosition;
		} else {
			parent.collapseGroup(groupPosition);
			expandedGroupPos = -1;
		}
		return true; // all view actions are done here
	}

	/**
	 * Trims, cuts at '@', then keeps digits and a leading '+'; e.g. " +1 (555) 0100@host" gives
	 * "+15550100" and "1+2" gives "12". Any ASCII letter returns the trimmed, cut text unchanged,
	 * so "alice@host" gives "alice". Null stays null.
	 */
	private static String digitOnly(String number) {
		if(number == null)
			return null;

		number = number.trim();

		/* strip the SIP domain part of number */
		int atpos = number.indexOf('@');
		if(atpos >= 0) {
			number = number.substring(0, atpos);
		}

		StringBuffer cleanNum = new StringBuffer();
		int len = number.length();
		for(int i = 0; i < len; i++) {
			char c = number.charAt(i);
			if(c == '+') {
				// A '+' counts only before any digit; ignored characters don't count, so "(+1)"
				// gives "+1".
				if(cleanNum.length() == 0)
					cleanNum.append(c);
			} else if(c >= '0' && c <= '9') {
				cleanNum.append(c);
			} else if(c >= 'a' && c <= 'z') {
				return number;
			} else if(c >= 'A' && c <= 'Z') {
				return number;
			} // unrecognized characters are ignored
		}
		return cleanNum.toString();
	}

	
	/* ExpandableListView.OnChildClickListener implementation */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// The tag is set only when the row has a number; without it the click is consumed and
		// nothing happens.
		String number = digitOnly((String)v.getTag());
		if(number != null && number.length() > 0) {
			// Collapses the tapped contact before switching to the dialer.
			parent.collapseGroup(groupPosition);
			activity.gotoDialer(number);
		}
		return true;
	}

	public void onCreateContextMenu(ContextMenu ctxMenu, View targV, ContextMenu.ContextMenuInfo ctxInfo) {
		ExpandableListView.ExpandableListContextMenuInfo elcmi = (ExpandableListView.ExpandableListContextMenuInfo)ctxInfo;
		long pos = elcmi.packedPosition;
		// A group row packs child -1, so only phone rows get a menu.
		int chid = ExpandableListView.getPackedPositionChild(pos);
		if(chid < 0)
			return;  // we only provide menu for child

		String number = (String)elcmi.targetView.getTag();
		ctxMenu.setHeaderTitle(number);

		// Chat gets order 1 so it sorts after Call.
		ctxMenu.add(0, 101, 0, "Call");
		ctxMenu.add(0, 102, 1, "Chat");
	}

	/* TextWatcher implementation */
	public void beforeTextChanged(CharSequence chs, int start, int before, int count) { }
	public void onTextChanged(CharSequence chs, int start, int before, int count) {}

	class ContactsListAdapter extends BaseExpandableListAdapter {
		/**
		 * groupCursor belongs to the adapter and is closed when the adapter is replaced;
		 * childCursor serves one group at a time, named by childCursorPos.
		 */
		private Cursor groupCursor, childCursor;
		private int childCursorPos;

		ContactsListAdapter(Cursor cur) {
			groupCursor = cur;
			childCursorPos = -1;
			childCursor = null;
		}

		// returns count of items in the top level list
		public int getGroupCount() {
			// A null cursor gives an empty list.
			if(groupCursor == null)
				return 0;
			return groupCursor.getCount();
		}

		private long getContactID(int pos) {
			if(groupCursor == null)
				return -1;
			// Moves the shared group cursor; an out-of-range position gives -1.
			if(!groupCursor.moveToPosition(pos))
				return -1;
			return groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.Data._ID));
		}

		public View getGroupView(int groupPos, boolean expanded, View convertView, ViewGroup parent) {
			View v;
			TextView tvName;
			ImageView ivPhoto;

			if(convertView == null) {
				v = new LinearLayout(activity);
				((LinearLayout)v).setOrientation(LinearLayout.HORIZONTAL);
				v.setLayoutParams(new AbsListView.LayoutParams(
										AbsListView.LayoutParams.MATCH_PARENT, dp(64)));
				v.setBackgroundColor(0xffe0e0e0);

				ivPhoto = new ImageView(activity);
				LinearLayout.LayoutParams llpPhoto = new LinearLayout.LayoutParams(dp(64), dp(64));
				ivPhoto.setLayoutParams(llpPhoto);
				// Photo indented 32dp from the left edge.
				llpPhoto.setMargins(dp(32), 0, 0, 0);
				ivPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				v.setBackgroundColor(0xffe0e0e0);
				ivPhoto.setId(R.id.contact_photo);
				((LinearLayout)v).addView(ivPhoto);

				tvName = new TextView(activity);
				LinearLayout.LayoutParams llpName = new LinearLayout.LayoutParams(0, 
										LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				tvName.setLayoutParams(llpName);
				llpName.setMargins(dp(12), 0, 0, 0);
				tvName.setTextSize(18);
				tvName.setGravity(Gravity.CENTER_VERTICAL);
				tvName.setId(R.id.contact_name);
				((LinearLayout)v).addView(tvName);
			} else {
				v = convertView;
				ivPhoto = (ImageView)v.findViewById(R.id.contact_photo);
				tvName = (TextView)v.findViewById(R.id.contact_name);
			}
			// Hidden by default so a recycled view without a photo or name shows none.
			ivPhoto.setVisibility(ImageView.INVISIBLE);
			tvName.setText(null);

			long contact_id = getContactID(groupPos);
			// Without a contact id the row stays blank.
			if(contact_id < 0)
				return v;

			String s = VmobContacts.getName(activity, contact_id);
			if(s != null) {
				tvName.setText(s);
			}

			Bitmap b = VmobContacts.getPhotoThumb(activity, contact_id);
			if(b != null) {
				ivPhoto.setImageBitmap(b);
				ivPhoto.setVisibility(ImageView.VISIBLE);
			}
			return v;
		}
		
		public boolean hasStableIds() {
			// Ids are positions, which change with every filter.
			return false;
		}

		public boolean isChildSelectable(int groupPos, int childPos) {
			return true;
		}

		public int getChildrenCount(int groupPos) {
			int res = 0;
			long contact_id = getContactID(groupPos);
			if(contact_id < 0)
				return res;

			// cursor belongs to another group or was closed: re-create it
			if(childCursorPos != groupPos || childCursor == null) {
				if(childCursor != null)
					childCursor.close();
				// The previous group's cursor is closed first, so at most one is open; e.g. group
				// 3 open, then group 7 asked for: 3's cursor closes, 7's opens and childCursorPos
				// becomes 7.
				childCursor = VmobContacts.getPhonesCursor(activity, contact_id);
				childCursorPos = groupPos;
			}
			// A null cursor counts as 0 children.
			if(childCursor != null)
				res += childCursor.getCount();
			return res;
		}

		/**
		 * Opens the phones cursor for this group through getChildrenCount when it is not open.
		 */
		public View getChildView(int groupPos, int childPos, boolean isLast, View convertView, ViewGroup parent) {
			// Reopens the phones cursor if an earlier last child closed it or it belongs to
			// another group.
			getChildrenCount(groupPos);
			if(childCursorPos != groupPos || childCursor == null) {
				// the cursor doesn't match this group
				VmobLayout.vmlog("contacts child cursor mismatch");
				return null;
			}

			// Each child row is built fresh; convertView is not reused.
			LinearLayout ll = new LinearLayout(activity);

			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(new AbsListView.LayoutParams(
										AbsListView.LayoutParams.MATCH_PARENT, dp(64)));
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setBackgroundColor(0xffffffff);

			{
				TextView tvType = new TextView(activity);
				tvType.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				tvType.setTextSize(18);
				tvType.setTextColor(0xff000000);
				tvType.setPadding(dp(16), 0, 0, 0);
				ll.addView(tvType);

				TextView tvNum = new TextView(activity);
				tvNum.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
				tvNum.setTextSize(18);
				tvNum.setTextColor(0xff000000);
				ll.addView(tvNum);

				// If the position is out of range, both texts stay empty and no tag is set.
				boolean has_data = childCursor.moveToPosition(childPos);
				if(has_data) {
					String s;
					int type = childCursor.getInt(childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					// Built-in types get the platform label, with "Custom" as fallback; a custom
					// type reads its own label column.
					if(type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
						s = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "Custom").toString();
					} else {
						s = childCursor.getString(childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
					}
					if(s != null) {
						tvType.setText(s);
					}

					s = childCursor.getString(childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if(s != null) {
						tvNum.setText(s);
						// Only rows with a number get a tag for onChildClick and the context menu.
						ll.setTag(s);
					}
				}
			}

			// Closing after the last child frees the cursor; a later call for the same group sees
			// null and reopens it.
			if(isLast) {
				childCursor.close();
				childCursor = null;
			}
			return ll;
		}

		public long getGroupId(int groupPos) {
			// Group and child ids are plain positions.
			return groupPos;
		}

		public long getChildId(int groupPos, int childPos) {
			return childPos;
		}

		public Object getGroup(int groupPos) {
			// Items aren't exposed; all data is read through the cursors in the view methods.
			return null;
		}

		public Object getChild(int groupPos, int childPos) {
			return null;
		}
	}
}
