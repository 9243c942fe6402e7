/*
 * Shows the device's contacts as an expandable list: each group row is one contact read from a
 * filtered contacts cursor, and its children are that contact's phone numbers, read from a phones
 * cursor. Every edit of the filter field re-queries and installs a fresh adapter, closing the
 * cursors of the old one. Only one phones cursor is open at a time: the adapter caches it for one
 * group, and onStop closes it. A tap on a number, reduced by digitOnly, opens chat or the dialer,
 * and a long press offers call and chat items through a context menu.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import eu.obdenex.talk.R;

import java.util.List;

public class ContactsFragmentNew extends Fragment implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, TextWatcher
{
    private static void vmlog (String s)
    {
        VMLog.log(s);
    }

    /**
     * Group rows come from the contacts cursor it is given. Child rows come from a phones cursor
     * for a single group at a time, kept in childCursor with its group in childCursorPos.
     */
    class ContactsListAdapter extends BaseExpandableListAdapter
    {
        private Cursor groupCursor;
        /**
         * Group position whose phones are held in childCursor; -1 means none has been opened yet.
         */
        private int childCursorPos;
        private Cursor childCursor;

    	/**
    	 * The adapter owns the cursor from here on; changeContactsAdapter closes it once a newer
    	 * adapter replaces this one.
    	 */
    	ContactsListAdapter (List<Contact> list, Cursor cursor)
    	{
            groupCursor = cursor;
            childCursorPos = -1;
            childCursor = null;
    	}
    	
		@Override
		public boolean hasStableIds() { return false; }

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {return true;}

		@Override
        public int getGroupCount()
        {
            return groupCursor == null ? 0 : groupCursor.getCount();
        }

		@Override
		public Object getGroup(int groupPosition) {return null;}
        /**
         * Moves the shared group cursor to pos and reads the row id. Returns -1 when there is no
         * cursor or the position is out of range, for example pos 5 on a 5-row cursor.
         */
        private long getContactID(int pos)
        {
            if (groupCursor != null && groupCursor.moveToPosition(pos))
            {
                int idIx = groupCursor.getColumnIndex(ContactsContract.Data._ID); 
                return groupCursor.getLong(idIx);
            }
            return -1;
        }
		@Override
		public long getGroupId(int pos)
        {
            // The group id is just the position; hasStableIds is false, so ids are not expected to
            // survive a data change.
            return (pos);
        }

        @Override
        public View getGroupView(int pos, boolean expanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater(null);
                convertView = inflater.inflate(R.layout.contact_group, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // The icon and the vmob marker are reset on each call because a recycled row may still
            // show the previous contact's photo or marker.
            icon.setVisibility(View.INVISIBLE);

            ImageView vmob = (ImageView) convertView.findViewById(R.id.vmob);
            vmob.setVisibility(View.GONE);

            TextView name = (TextView) convertView.findViewById(R.id.name);

            long cid = getContactID(pos);   // -1 if no such row
            if (cid >= 0)
            {
                String t = VmobContacts.getName(activity, cid);
                if (t != null) name.setText(t);
                Bitmap photo = VmobContacts.getPhoto(activity, cid);
                if (photo != null)
                {
                    icon.setImageBitmap(photo);
                    icon.setVisibility(View.VISIBLE);
                }
                // The marker appears only when the activity's history holds an entry for this
                // contact id.
                if (activity.vmobHistory.hasVmobForCid(cid))
                    vmob.setVisibility(View.VISIBLE);
            }
            return (convertView);
        }

		@Override
        public int getChildrenCount (int pos)
        {
            long cid = getContactID(pos);
            int cnt = 0;
            if (cid < 0)
            {
                // no contact, no numbers
            }
            else
            {
                // the phones cursor is cached for one group at a time
                if (childCursorPos != pos || childCursor == null)
                {
                    // Closing before reopening keeps at most one phones cursor open. For example,
                    // asking for group 3 while group 1 is cached closes group 1's cursor, opens
                    // group 3's and sets childCursorPos to 3; repeated calls for group 3 reuse it.
                    if (childCursor != null) childCursor.close();
                    childCursor = VmobContacts.getPhonesCursor(activity, cid);
                    childCursorPos = pos;
                }
                // A null phones cursor counts as zero children.
                if (childCursor != null) cnt += childCursor.getCount();
            }
            return (cnt);
        }

		@Override
		public Object getChild(int groupPosition, int childPosition) {return null;}

		@Override
		public long getChildId(int groupPosition, int childPosition) {return childPosition;}

        @Override
        public View
        getChildView
            (int groupPosition, int childPosition, boolean isLastChild, View convertView,
             ViewGroup parent)
        {
            // Children are drawn from the cursor that getChildrenCount opens for this same group,
            // again when the last child closed it.
            getChildrenCount(groupPosition);
            // This happens when the contact row could not be read, so no cursor was opened for
            // this group, or when no phones cursor was returned; the method then returns no view.
            if (childCursorPos != groupPosition || childCursor == null)
            {
                vmlog("contacts child cursor mismatch");
                return (null);
            }
            // The row is built in code: 64dp high, with the label taking one third of the width
            // and the number two thirds (weights 1 and 2).
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(new AbsListView.LayoutParams
                    (AbsListView.LayoutParams.MATCH_PARENT, activity.dp(64)));
            ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.setBackgroundColor(Color.WHITE);
            int cnt = childCursor.getCount();
            // A childPosition past the cursor's count gives an empty white row.
            if (childPosition < cnt)
            {
                TextView tv1 = new TextView(activity);
                tv1.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                tv1.setTextSize(20);
                tv1.setTextColor(Color.BLACK);
                tv1.setPadding(activity.dp(16), 0, 0, 0);
                ll.addView(tv1);

                TextView tv2 = new TextView(activity);
                tv2.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 2));
                tv2.setTextSize(20);
                tv2.setTextColor(Color.BLACK);
                ll.addView(tv2);

                if (childCursor.moveToPosition(childPosition))
                {
                    int typeix = childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int lblix = childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                    int numix = childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int type =  childCursor.getInt(typeix);
                    String s = null;
                    // Standard phone types get the platform's type label, with "Custom" passed as
                    // the fallback; TYPE_CUSTOM rows use the stored LABEL column instead.
                    if (type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    {
                        s = ContactsContract.CommonDataKinds.Phone.getTypeLabel
                                (getResources(), type, "Custom").toString();
                    }
                    else
                        s = childCursor.getString(lblix);
                    if (s != null) tv1.setText(s);
                    
                    s = childCursor.getString(numix);
                    if (s != null)
                    {
                        tv2.setText(s);
                        // The raw number is kept as the row's tag; onChildClick and the context
                        // menu read it back from the view. When the number is null the tag stays
                        // unset, and a later tap does nothing.
                        ll.setTag(s);
                    }
                }
            }
            if (isLastChild)
            {
                childCursor.close();
                // Clearing the field stops onStop and changeContactsAdapter from closing this
                // cursor again.
                childCursor = null;
            }
            return (ll);
        }

        
    }

////////////////////////////////////////////////////////////////////////


	private ExpandableListView contactsList;
	/**
	 * Position of the one expanded group, or -1 when none is expanded.
	 */
	private int expandedGroupPos = -1;
    private EditText filter;
	
	private LinphoneActivity activity;
    private TextView noContact;


	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public ContactsFragmentNew()
	{ }

	@Override
	public View onCreateView
        (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.contact_view, container, false);
		noContact = (TextView) view.findViewById(R.id.noContact);
        // The message shows and the list stays hidden until the query in onStart finds rows.
        noContact.setVisibility(View.VISIBLE);

		contactsList = (ExpandableListView) view.findViewById(R.id.contactsList);
		contactsList.setOnChildClickListener(this);
		contactsList.setOnGroupClickListener(this);
		// Lets a long press on a list row reach onCreateContextMenu.
		registerForContextMenu(contactsList);
		contactsList.setVisibility(View.GONE);
        filter = (EditText) view.findViewById(R.id.contFilt);
        filter.addTextChangedListener(this);

        return (view);
    }
	
	@Override
	public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a LinphoneActivity; any other activity makes this cast throw.
        this.activity = (LinphoneActivity) activity;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so contacts changed while the fragment was stopped show up on
		// return.
		activity.updateContactsFragmentNew(this);
        changeContactsAdapter();
	}

    @Override
    public void onStop()
    {
        InputMethodManager imm =
            (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filter.getWindowToken(), 0);
        // The phones cursor is closed here; getChildrenCount opens a new one when needed.
        ContactsListAdapter a = (ContactsListAdapter) contactsList.getExpandableListAdapter();
        if (a != null && a.childCursor != null)
        {
            a.childCursor.close();
            a.childCursor = null;
        }
        super.onStop();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged (Editable s)
    {
        // Each edit re-queries at once; typing "ann" runs three queries.
        changeContactsAdapter();
    }

    /**
     * Queries with the filter text and installs a new adapter, closing the cursors of the one it
     * replaces. On a null or empty result the list is hidden and the message shown, and the
     * previous adapter is left in place.
     */
    private void changeContactsAdapter()
    {
        String f = null;
        Editable t = filter.getText();
        if (t != null) f = t.toString();
        Cursor cursor = VmobContacts.getContactsByFilter(activity, f);
        if (cursor == null || cursor.getCount() == 0)
        {
            if (cursor != null) cursor.close();
            contactsList.setVisibility(View.GONE);
            noContact.setVisibility(View.VISIBLE);
        }
        else
        {
            noContact.setVisibility(View.GONE);
            contactsList.setVisibility(View.VISIBLE);
            // Positions from the previous cursor do not apply to the new one.
            expandedGroupPos = -1;
            ContactsListAdapter old = (ContactsListAdapter) contactsList.getExpandableListAdapter();
            // The new adapter is installed before the old cursors are closed, so the list never
            // draws from a closed cursor.
            contactsList.setAdapter(new ContactsListAdapter(null, cursor));
            if (old != null)
            {
                if (old.groupCursor != null) old.groupCursor.close();
                if (old.childCursor != null) old.childCursor.close();
            }
        }
    }

    @Override
    public void
    onCreateContextMenu
        (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Group rows give a child position of -1, so they get no menu.
        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // Only create a context menu for child items
        if (childPos >= 0)
        {
            String num = (String) info.targetView.getTag();
            menu.setHeaderTitle(num);
            // Item ids reuse the string resource ids, which onContextItemSelected compares
            // against. The call item is left out in chat-only mode, and the chat item is left out
            // while mAddCall is set.
            if (!activity.chatOnly)
                menu.add(0, R.string.call, 0, getString(R.string.call));
            if (!activity.mAddCall)
                menu.add(0, R.string.chat, 1, getString(R.string.chat));
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        if (childPos >= 0)
        {
            String trg = (String) info.targetView.getTag();
            // A tag that was never set stays null here, so neither action runs.
            trg = digitOnly(trg);

            if (trg != null && trg.length() > 0)
            {
                if(item.getItemId() == R.string.call)
                {
                    activity.newOutgoingCall(trg);
                }
                else if(item.getItemId() == R.string.chat)
                {
                    activity.displayChat(trg);
                }
            }
        }
        return true;
    }
    
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
        InputMethodManager imm =
            (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filter.getWindowToken(), 0);

		// Opening a group first collapses the one already open, so at most one stays expanded.
		// Returning true consumes the click, so the list's own toggle does not run as well.
		if (!parent.isGroupExpanded(groupPosition))
		{
			if (expandedGroupPos >= 0)
				parent.collapseGroup(expandedGroupPos);
			parent.expandGroup(groupPosition);
			expandedGroupPos = groupPosition;
		}
		else
		{
			parent.collapseGroup(groupPosition);
			expandedGroupPos = -1;
		}
		return true;
	}

    /**
     * Keeps only the part before '@', trimmed. From it, digits are kept and a '+' only when it
     * comes first. For example, "+1 (555) 123-4567" gives "+15551234567", and "12+34" gives
     * "1234". Any ASCII letter makes the whole trimmed part come back unchanged: "sip:bob@host"
     * gives "sip:bob". Null gives null.
     */
    private static String digitOnly (String uri)
    {
        if (uri != null)
        {
            uri = uri.trim();
            int at = uri.indexOf('@');
            if (at >= 0) uri = uri.substring(0, at);
            StringBuffer num = new StringBuffer();
            int len = uri.length();
            for (int ix = 0; ix < len; ix++)
            {
                char c = uri.charAt(ix);
                if (c == '+')
                {
                    if (num.length() == 0) num.append(c);
                }
                else if (c >= '0' && c <= '9')
                    num.append(c);
                else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
                {
                    // not a phone number: keep the user part as is
                    return (uri);
                }
            }
            uri = num.toString();
        }
        return (uri);
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
        // The tag holds the raw number that getChildView stored on the row.
        String trg = (String) v.getTag();
        trg = digitOnly(trg);
        
        if (trg != null && trg.length() > 0)
        {
            // In chat-only mode a tap opens chat; otherwise the number goes to the dialer.
            if (activity.chatOnly)
                activity.displayChat(trg);
            else
                activity.gotoDialer(trg);
        }
        return true;
    }
}
