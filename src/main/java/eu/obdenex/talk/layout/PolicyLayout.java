package eu.obdenex.talk.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;

/**
 * Scrollable privacy policy with Accept and Decline buttons at the end. As a ScrollView it may
 * hold only one direct child, so all content goes into the single vertical layout below. Both
 * buttons report to the activity and are told apart only by their ids.
 */
public class PolicyLayout extends ScrollView implements View.OnClickListener {
    private static final int winFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    /**
     * WindowManager.LayoutParams inherits these constants from ViewGroup.LayoutParams, so the
     * values fit every layout params type used here.
     */
    private static final int WRAP = WindowManager.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = WindowManager.LayoutParams.MATCH_PARENT;
    private MainActivity activity;

    /**
     * Works only once activity is set, so the constructor may not call it before that assignment.
     */
    private int dp(int nb_dp) {
        return activity.dp(nb_dp);
    }

    public PolicyLayout(MainActivity act) {
        super(act);
        // Must come before the first dp() call below, which reads this field.
        activity = act;

        setLayoutParams(new ViewGroup.LayoutParams(MATCH, MATCH));
        setBackgroundColor(0xFF3E87BE);
        setPadding(0, dp(5), 0, 0);

        LinearLayout ly = new LinearLayout(activity);
        ly.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params because ScrollView is a FrameLayout. WRAP height lets the column grow
        // past the screen, which is what gives the view something to scroll.
        ly.setLayoutParams(new FrameLayout.LayoutParams(MATCH, WRAP));
        ly.setPadding(dp(10), dp(0), dp(10), dp(0));
        addView(ly);

        // Text sizes mark the hierarchy: 28 for the title, 24 for sections, 20 for subsections and
        // 16 for body text. Headings get a 10dp left indent and 20dp above, while body paragraphs
        // get only 10dp above. New entries should follow this pattern so the page stays
        // consistent.
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(10), dp(10), dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(28);
        textView.setText("Privacy Policy");
        ly.addView(textView);

        // Reusing the variable is fine, because each assignment is a new view and the one already
        // added stays in the layout.
        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Acme Telecom is committed to protect the privacy of our Acme Voice application\ufffds customers and users.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Information provided to Acme Telecom through this application will be kept confidential and used strictly for internal purposes.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Acme Telecom will not disclose your personal information to any outside organisation without your consent unless obliged to do so by law.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(24);
        textView.setText("Personal Data Collection");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Acme Telecom collects data in order to give the user an efficient product that meets their user experience requirements. The collected data can differ from the features that you are using, and can include the following:");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(20);
        textView.setText("Contacts information:");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We retrieve your contacts information in order to give you access to them, within our application.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(20);
        textView.setText("Credentials:");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We collect passwords and security information used for authentication and account access.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(20);
        textView.setText("Call logs:");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We keep a list of the recent calls made by the application for your reference and history.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(20);
        textView.setText("Content:");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We collect content data from your communications when necessary to provide you with the services you use.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("In order to be able to send your audio or video content, we need access to your microphone and camera. If your device is a mobile phone, we check its current state in order to avoid conflict with a cellular call.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Also, we keep the content of the instant messages, and let you manage them. This way, you decide if you wish to respond to them or delete them.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(20);
        textView.setText("Support:");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We also collect the customer support requests that are sent to us.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(24);
        textView.setText("Personal Data Usage");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Acme Telecom uses the collected data strictly to deliver the features expected by a VoIP Dialer and to give the user the best experience possible.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(24);
        textView.setText("Support and improvement");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We may use the collected data to improve our VoIP Dialer and support you.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(24);
        textView.setText("Security");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("We use industry-recognised security standards to protect the information you provide and that we are collecting.");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( dp(10), dp(20), 0, dp(10));
        textView.setTextColor(0xFF000000);
        textView.setTextSize(24);
        textView.setText("Questions/Concerns");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("If you have questions or concerns about any of the statements in the privacy policy, you may contact our Support Team at support@acme-telecom.example");
        ly.addView(textView);

        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding(0, dp(10), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("This privacy policy may change to reflect the evolution of the product in the future.");
        ly.addView(textView);

        // This line gets 20dp above instead of 10dp to set it apart from the body text.
        textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        textView.setPadding( 0, dp(20), 0, 0);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(16);
        textView.setText("Last updated: January 15, 2018");
        ly.addView(textView);

        LinearLayout lineLayout = new LinearLayout(activity);
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The row has a fixed 60dp height, and the buttons stretch to fill it. Margins set after
        // attaching still apply because the view holds this same params object.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, dp(60));
        lineLayout.setLayoutParams(lp);
        lp.setMargins(dp(0), dp(20), dp(0), dp(20));
        ly.addView(lineLayout);

        RelativeLayout acceptContainer = new RelativeLayout(activity);
        // Width 0 with weight 1 on both containers splits the row in half. The 15dp side padding
        // on each leaves 30dp between the buttons.
        acceptContainer.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH, 1));
        acceptContainer.setPadding(dp(15), dp(0), dp(15), dp(0));
        lineLayout.addView(acceptContainer);

        ImageView acceptButton = new ImageView(activity);
        RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(MATCH, MATCH);
        acceptButton.setLayoutParams(bp);
        bp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // FIT_XY stretches the drawable to the container size, ignoring its aspect ratio.
        acceptButton.setScaleType(ImageView.ScaleType.FIT_XY);
        acceptButton.setImageResource(R.drawable.button);
        acceptButton.setOnClickListener(activity);
        // Accept and Decline use the same drawable, so only this id and the label tell them apart.
        acceptButton.setId(MainActivity.CLICK_ID_POLICY_ACCEPT);
        acceptContainer.addView(acceptButton);

        // Added after the image so it draws on top. It has no click listener, so a tap on the
        // label passes to the image beneath and still counts as a button press.
        TextView acceptText = new TextView(activity);
        RelativeLayout.LayoutParams bp2 = new RelativeLayout.LayoutParams(WRAP, WRAP);
        acceptText.setLayoutParams(bp2);
        bp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        acceptText.setText("Accept");
        acceptText.setTextSize(20);
        acceptText.setTextColor(0xFFFFFFFF);
        acceptContainer.addView(acceptText);

        RelativeLayout declineContainer = new RelativeLayout(activity);
        declineContainer.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH, 1));
        declineContainer.setPadding(dp(15), dp(0), dp(15), dp(0));
        lineLayout.addView(declineContainer);

        ImageView declineButton = new ImageView(activity);
        // A local named dp does not hide the dp() method, since Java looks up method names
        // separately from variables.
        RelativeLayout.LayoutParams dp = new RelativeLayout.LayoutParams(MATCH, MATCH);
        declineButton.setLayoutParams(dp);
        dp.addRule(RelativeLayout.CENTER_IN_PARENT);
        declineButton.setScaleType(ImageView.ScaleType.FIT_XY);
        declineButton.setImageResource(R.drawable.button);
        declineButton.setOnClickListener(activity);
        declineButton.setId(MainActivity.CLICK_ID_POLICY_DECLINE);
        declineContainer.addView(declineButton);

        TextView declineText = new TextView(activity);
        RelativeLayout.LayoutParams dp2 = new RelativeLayout.LayoutParams(WRAP, WRAP);
        declineText.setLayoutParams(dp2);
        dp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        declineText.setText("Decline");
        declineText.setTextSize(20);
        declineText.setTextColor(0xFFFFFFFF);
        declineContainer.addView(declineText);
    }

    /**
     * The buttons send their clicks to the activity, not here, so this handler does nothing.
     */
    @Override
    public void onClick(View view) {}
}
