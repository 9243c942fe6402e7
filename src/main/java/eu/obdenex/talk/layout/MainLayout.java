package eu.obdenex.talk.layout;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;

/**
 * Dial screen built in code as a vertical stack of status line, number field, keypad, action row
 * and tab bar, in the order they are added. Only the call button reports clicks here. The tabs and
 * the tariff button report to the activity, so each of them carries its own id.
 */
public class MainLayout extends VmobLayout implements View.OnClickListener {
    private TextView status;
    private IndicView indicMissed, indicMissedChats;
    private VmobNumpad numpad;
    private AddressText mAddress;
    private EraseButton mErase;
    private LinearLayout menu;
    private RelativeLayout tabHistory, tabChats;
    private ImageView tabContact, tabSetup, tarifButton, callButton;

    public MainLayout(MainActivity act) {
        super(act, 0);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(0xFF14507E);

        status = new TextView(activity);
        status.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        status.setBackgroundColor(0xFF3E87BE);
        status.setTextColor(Color.WHITE);
        status.setTextSize(14);
        status.setPadding(dp(6), dp(3), dp(6), dp(3));
        status.setGravity(Gravity.RIGHT);
        addView(status);

        mAddress = new AddressText(activity);
        // Zero height plus a weight shares out the height left after the status line. The weights
        // 1.6, 6, 1 and 1 sum to 9.6, so the field gets about 17%, the keypad 62.5%, and the
        // action row and tab bar about 10.4% each.
        mAddress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.6f));
        mAddress.setTextColor(Color.WHITE);
        mAddress.setBackgroundColor(0xFF3E87BE);
        mAddress.setHint("Enter a number");
        mAddress.setHintTextColor(0x80FFFFFF);
        mAddress.setPadding(dp(20), dp(10), dp(20), dp(10));
        mAddress.disableKeyboard();
        addView(mAddress);

        numpad = new VmobNumpad(activity);
        // The keypad writes into the same field that getDialString reads and the erase button is
        // given.
        numpad.setAddressWidget(mAddress);
        numpad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 6));
        numpad.setBackgroundColor(0xFFB1BDC4);
        numpad.setBackColor(0xFFE0E0E0);
        addView(numpad);

        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        line.setPadding(dp(0), dp(10), dp(0), dp(10));

        tarifButton = new ImageView(activity);
        // Each action button takes a third of the row. Margins are set after the params are
        // attached, which still works because the view holds this same object and applies it at
        // layout. An outer 10dp plus inner 5dp on each side gives equal 10dp gaps.
        LinearLayout.LayoutParams tarifParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        tarifButton.setLayoutParams(tarifParams);
        tarifParams.setMargins(dp(10), 0, dp(5), 0);
        tarifButton.setScaleType(ImageView.ScaleType.FIT_XY);
        tarifButton.setImageResource(R.drawable.info_default);
        tarifButton.setOnClickListener(activity);
        tarifButton.setId(MainActivity.CLICK_ID_TARIF);
        line.addView(tarifButton);

        callButton = new ImageView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        callButton.setLayoutParams(lp);
        lp.setMargins(dp(5), 0, dp(5), 0);
        callButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        callButton.setBackgroundResource(R.drawable.camera_bg);
        callButton.setImageResource(R.drawable.call_new);
        callButton.setPadding(0, dp(6), 0, dp(6));
        // Unlike its neighbours, this button is handled by onClick below, not by the activity.
        callButton.setOnClickListener(this);
        line.addView(callButton);

        mErase = new EraseButton(activity, mAddress);
        LinearLayout.LayoutParams eraseParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        mErase.setLayoutParams(eraseParams);
        eraseParams.setMargins(dp(5), 0, dp(10), 0);
        mErase.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mErase.setBackgroundResource(R.drawable.camera_bg);
        mErase.setImageResource(R.drawable.backspace_new);
        line.addView(mErase);

        addView(line);

        menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.HORIZONTAL);
        menu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        menu.setBackgroundColor(0xFF3E87BE);

        tabHistory = new RelativeLayout(activity);
        tabHistory.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tabHistory.setOnClickListener(activity);
        tabHistory.setId(MainActivity.CLICK_ID_HISTORY);

        ImageView history_icon = new ImageView(activity);
        history_icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        history_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        history_icon.setImageResource(R.drawable.history);
        tabHistory.addView(history_icon);

        // The badge sits top-right over the icon, and is added after it so it draws on top. The
        // chats badge uses a 20dp right margin instead of 30dp.
        indicMissed = new IndicView(activity);
        RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicMissed.setLayoutParams(ip);
        ip.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ip.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ip.setMargins(0, 0, dp(30), 0);
        indicMissed.setTextSize(18);
        indicMissed.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabHistory.addView(indicMissed);

        menu.addView(tabHistory);

        tabContact = new ImageView(activity);
        tabContact.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tabContact.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tabContact.setImageResource(R.drawable.contacts);
        tabContact.setOnClickListener(activity);
        tabContact.setId(MainActivity.CLICK_ID_CONTACTS);
        menu.addView(tabContact);

        tabChats = new RelativeLayout(activity);
        tabChats.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tabChats.setOnClickListener(activity);
        tabChats.setId(MainActivity.CLICK_ID_CHATS);

        ImageView chats_icon = new ImageView(activity);
        chats_icon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        chats_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        chats_icon.setImageResource(R.drawable.chats);
        tabChats.addView(chats_icon);

        indicMissedChats = new IndicView(activity);
        RelativeLayout.LayoutParams ipChats = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicMissedChats.setLayoutParams(ipChats);
        ipChats.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ipChats.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ipChats.setMargins(0, 0, dp(20), 0);
        indicMissedChats.setTextSize(18);
        indicMissedChats.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabChats.addView(indicMissedChats);

        menu.addView(tabChats);

        tabSetup = new ImageView(activity);
        tabSetup.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tabSetup.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tabSetup.setImageResource(R.drawable.settings);
        tabSetup.setOnClickListener(activity);
        tabSetup.setId(MainActivity.CLICK_ID_SETUP);
        menu.addView(tabSetup);

        addView(menu);
    }

    /**
     * Each time this screen is shown, the typed number is dropped and both badges are reread from
     * the databases, since counts can change while another screen is up.
     */
    @Override
    public void onPush() {
        super.onPush();
        clearDialString();
        updateMissedCalls();
        updateMissedChats();
    }

    public void updateMissedCalls() {
        setMissedCalls(activity.calldb.getMissedCallsCount());
    }

    public void updateMissedChats() {
        setMissedChats(activity.chatdb.getUnreadChatsCount());
    }

    /**
     * A new message affects only the chats badge, so only that one is refreshed.
     */
    public void onMessageReceived() {
        updateMissedChats();
    }

    /**
     * Gives an empty string, not null, when nothing is entered.
     */
    public String getDialString() {
        return mAddress.getText().toString();
    }

    /**
     * Null clears the field, and a TextView also shows null text as empty.
     */
    public void setDialString(String text) {
        if (text == null) mAddress.clear();
        mAddress.setText(text);
    }

    public void clearDialString() {
        mAddress.clear();
    }

    public void setStatusString(String text) {
        status.setText(text);
    }

    /**
     * Zero or a negative count hides the badge. INVISIBLE keeps its space in the layout, and the
     * old text stays until the next positive count replaces it.
     */
    private void setMissedCalls(int count) {
        if (count <= 0) {
            indicMissed.setVisibility(View.INVISIBLE);
        } else {
            indicMissed.setText(String.valueOf(count));
            indicMissed.setVisibility(View.VISIBLE);
        }
    }

    private void setMissedChats(int count) {
        if (count <= 0) {
            indicMissedChats.setVisibility(View.INVISIBLE);
        } else {
            indicMissedChats.setText(String.valueOf(count));
            indicMissedChats.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the call button is handled here, and nothing happens when permissions_ok(0) is false. A
     * non-empty number is called. An empty field is instead filled with the last outgoing number,
     * so a second press places that call. With no last number, the press does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == callButton) {
            if (!activity.permissions_ok(0)) return;
            String s = getDialString();
            if (s != null && s.length() > 0) {
                activity.callOut(s);
            } else {
                // Empty dial string: recall the last dialed number
                s = activity.calldb.getLastOutNumber();
                if (s != null && s.length() > 0) {
                    setDialString(s);
                }
            }
        }
    }
}
