/*
 * Sends a chat message and asks for a tariff through MainActivity with the account from
 * stubs/account, then checks what the server side wrote under stubs/run and what the chat database
 * holds. start stores the account and creates the service before launch; a wrong password gets the
 * message refused. The tariff tests read the dialog's texts.
 */
package eu.obdenex.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.obdenex.talk.layout.Digit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9 and 14: a chat message posted to pushmsg.php, and the tariff from rates.php (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTariffTest {
    MainActivity a;

    @After
    public void tearDown() {
        // Clears the static service so that no later test reuses it.
        if (Host.service != null) Host.service.onDestroy();
        Host.service = null;
    }

    View screen() {
        return a.getWindow().getDecorView();
    }

    void start(String pass) {
        Host.account(Host.stubAccount()[0], pass);
        Host.createService();
        a = Host.launch().get();
    }

    /** Opens a new chat with the number from the chat list and sends the text. */
    void send(String number, String text) {
        // The first EditText is the search field on the chat list; after New Chat is tapped, the
        // first EditText is the message field.
        a.findViewById(MainActivity.CLICK_ID_CHATS).performClick();
        ((EditText) Host.find(screen(), v -> v instanceof EditText)).setText(number);
        Host.find(screen(), v -> v instanceof TextView && "New\nChat".equals(((TextView) v).getText().toString())).performClick();
        ((EditText) Host.find(screen(), v -> v instanceof EditText)).setText(text);
        Host.button(screen(), R.drawable.chat_send_message).performClick();
        // The in-progress icon must show at once, before any answer.
        assertNotNull(Host.button(screen(), R.drawable.chat_message_inprogress));
    }

    @Test
    public void chatMessageIsDelivered() {
        start(Host.stubAccount()[1]);
        send("4420", "Grüße, see you");
        assertTrue(Host.await(10000, () -> Host.button(screen(), R.drawable.chat_message_delivered) != null));
        // getBytes uses the platform's default charset, so the encoding of ü and ß follows it; the
        // text is URL-safe Base64 without line breaks.
        String msg = Base64.encodeToString("Grüße, see you".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        assertTrue(Host.stubFile("pushmsg.txt").contains(Host.stubAccount()[0] + " 4420 " + msg));
        assertEquals(1, a.chatdb.getMessages("4420").size());
        // Status 2 goes with the delivered icon.
        assertEquals(2, a.chatdb.getMessages("4420").get(0).getStatus());
    }

    @Test
    public void chatMessageRefusedIsNotDelivered() {
        start("wrong-password");
        send("4421", "hello");
        assertTrue(Host.await(10000, () -> Host.button(screen(), R.drawable.chat_message_not_delivered) != null));
        // Status 3 goes with the not-delivered icon.
        assertEquals(3, a.chatdb.getMessages("4421").get(0).getStatus());
    }

    String tariffShown() {
        a.findViewById(MainActivity.CLICK_ID_TARIF).performClick();
        // Waits for the newest dialog to show the tariff title.
        assertTrue(Host.await(10000, () -> ShadowDialog.getLatestDialog() != null
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Tariff information")));
        // List.toString joins the texts with ", ", which is why the expected rate text is framed
        // by commas.
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void tariffForTheDialledNumber() {
        start(Host.stubAccount()[1]);
        // The digits are only typed, not called; the tariff is for the number in the field.
        for (char c : "00421905".toCharArray()) {
            Host.find(screen(), v -> v instanceof Digit && ((Digit) v).key == c).performClick();
        }
        String shown = tariffShown();
        assertTrue(shown, shown.contains(", Rate for 00421905 (00421): 0.01 EUR/min, "));
    }

    @Test
    public void tariffWithoutUsername() {
        // Neither an account nor a service is set up; the policy is accepted first.
        a = Host.launch().get();
        a.findViewById(MainActivity.CLICK_ID_POLICY_ACCEPT).performClick();
        String shown = tariffShown();
        assertTrue(shown, shown.contains("missing username"));
    }
}
