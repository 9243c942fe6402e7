/*
 * Opens the chat list, the call history and the contacts list through the dialer's tabs and checks
 * their rows, the counts they show, and where a tap leads. setUp stores an account, creates the
 * service and grants the permissions before any test launches the activity; tearDown destroys that
 * service. content() drains the main looper before each read of the views, so work the app has
 * posted shows up in them, and the list views are looked up again after each change because the
 * screen builds new ones.
 */
package eu.obdenex.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11, 12 and 13: chat list, history and contacts, opened from the dialer's tabs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    MainActivity a;

    @Before
    public void setUp() {
        Host.account("alice", "secret");
        Host.createService();
        shadowOf(Host.app()).grantPermissions(MainActivity.perms);
    }

    @After
    public void tearDown() {
        // Not guarded against null, since setUp always creates the service.
        Host.service.onDestroy();
        Host.service = null;
    }

    View content() {
        // Runs everything queued on the main looper, so layouts, list rows and posted updates are
        // in place before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getWindow().getDecorView();
    }

    static RoboMenuItem menuItem(int id, final ContextMenu.ContextMenuInfo info) {
        // A RoboMenuItem carries no menu info of its own; this override hands back the row info
        // that a long press would have supplied.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void chatListShowsRoomsWithUnreadCountsOpensAndDeletes() {
        PhoneContacts.register().add("Anna", "359888");
        a = Host.launch().get();
        // Two messages received from 359888 and one sent to 4420 make two rooms, the first with
        // two unread messages.
        a.chatdb.saveTextMessage("359888", null, "one");
        a.chatdb.saveTextMessage("359888", null, "two");
        a.chatdb.saveTextMessage(null, "4420", "sent");
        a.findViewById(MainActivity.CLICK_ID_CHATS).performClick();
        ListView list = (ListView) Host.find(content(), ListView.class::isInstance);
        assertEquals(2, list.getAdapter().getCount());
        String rows = Host.texts(list).toString();
        assertTrue(rows, rows.contains("359888") && rows.contains("4420"));
        // Rows are located by their order in the collected texts rather than assumed, so the test
        // holds whichever room is listed first.
        int row = rows.indexOf("359888") < rows.indexOf("4420") ? 0 : 1;
        View v = list.getChildAt(row);
        assertTrue(Host.texts(v).contains("2"));
        // The name comes from the contact added through PhoneContacts for 359888.
        assertTrue(Host.texts(v).contains("Anna"));
        // the row drawn again for the room without a contact shows no name of the other
        View again = list.getAdapter().getView(1 - row, v, list);
        assertTrue(Host.texts(again).toString(), Host.texts(again).contains("4420") && !Host.texts(again).contains("Anna"));
        // Draws the original row back into the recycled view so the list shows it as before.
        list.getAdapter().getView(row, again, list);
        a.onContextItemSelected(menuItem(310, new AdapterView.AdapterContextMenuInfo(v, row, row)));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete asks for confirmation; the positive button carries it out, and idling runs
        // the work that follows.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.chatdb.getChatRooms().size());
        list = (ListView) Host.find(content(), ListView.class::isInstance);
        // The one room left is the one with 4420, so its chat has to show the sent text.
        list.performItemClick(list.getChildAt(0), 0, 0);
        String chat = Host.texts(content()).toString();
        assertTrue(chat, chat.contains("sent"));
    }

    @Test
    public void historyGroupsCallsCountsMissedAndDials() {
        a = Host.launch().get();
        long t = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Entries 0 and 1 are missed incoming calls from 0888123 at t and t - 1000, and entry
            // 2 an answered call from 4420 at t - 2000, which makes two groups.
            VmobCallLog log = new VmobCallLog();
            log.remote = i < 2 ? "0888123" : "4420";
            log.incoming = true;
            log.missed = i < 2;
            log.timestamp = t - i * 1000;
            a.calldb.writeLog(log);
        }
        a.findViewById(MainActivity.CLICK_ID_HISTORY).performClick();
        ExpandableListView list = (ExpandableListView) Host.find(content(), ExpandableListView.class::isInstance);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        int g = String.valueOf(Host.texts(list.getChildAt(0))).contains("0888123") ? 0 : 1;
        // The 0888123 group shows a count of 2, one for each of its calls.
        assertTrue(Host.texts(list.getChildAt(g)).toString(), Host.texts(list.getChildAt(g)).contains("2"));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(g));
        list.performItemClick(list.getChildAt(g), g, 0);
        assertTrue(list.isGroupExpanded(g));
        // Expanding the group has to clear the missed count, and after Back no notification 102
        // may remain.
        assertEquals(0, a.calldb.getMissedCallsCount());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        a.onBackPressed();
        assertNull(shadowOf(nm).getNotification(102));
        a.findViewById(MainActivity.CLICK_ID_HISTORY).performClick();
        list = (ExpandableListView) Host.find(content(), ExpandableListView.class::isInstance);
        list.performItemClick(list.getChildAt(g), g, 0);
        content();
        // In the expanded list the group sits at flat position g and its first call at g + 1;
        // tapping that call fills the dial field.
        View child = list.getChildAt(g + 1);
        list.performItemClick(child, g + 1, 0);
        EditText dial = (EditText) Host.find(content(), eu.obdenex.talk.layout.AddressText.class::isInstance);
        assertEquals("0888123", dial.getText().toString());
    }

    @Test
    public void contactsListFilterAndNumbers() throws Exception {
        PhoneContacts phone = PhoneContacts.register();
        // Nobody has no number, so only Anna and Bert are expected as groups.
        phone.add("Anna", "0888111", "0888222");
        phone.add("Bert", "4420");
        phone.add("Nobody");
        a = Host.launch().get();
        a.findViewById(MainActivity.CLICK_ID_CONTACTS).performClick();
        ExpandableListView list = (ExpandableListView) Host.find(content(), ExpandableListView.class::isInstance);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Keeps the first adapter so its cursor can still be checked after filtering replaces the
        // list.
        Object all = list.getExpandableListAdapter();
        ((EditText) Host.find(content(), EditText.class::isInstance)).setText("Be");
        // the replaced list's cursor is closed
        assertTrue(((android.database.Cursor) CallTest.field(all, "groupCursor")).isClosed());
        list = (ExpandableListView) Host.find(content(), ExpandableListView.class::isInstance);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        ((EditText) Host.find(content(), EditText.class::isInstance)).setText("An");
        list = (ExpandableListView) Host.find(content(), ExpandableListView.class::isInstance);
        list.performItemClick(list.getChildAt(0), 0, 0);
        content();
        // a child drawn again after the last one
        assertTrue(list.getExpandableListAdapter().getChildView(0, 0, false, null, list) != null);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        String rows = Host.texts(list).toString();
        assertTrue(rows, rows.contains("0888111") && rows.contains("0888222"));
        // With group 0 expanded, flat positions 1 and 2 hold Anna's two numbers; position 2 is the
        // second number, 0888222.
        list.performItemClick(list.getChildAt(2), 2, 0);
        EditText dial = (EditText) Host.find(content(), eu.obdenex.talk.layout.AddressText.class::isInstance);
        assertEquals("0888222", dial.getText().toString());
    }
}
