package eu.obdenex.talk.preferences;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.R;

public class AboutActivity extends Activity {
	/**
	 * These equal the platform's WRAP_CONTENT and MATCH_PARENT layout constants.
	 */
	final static int WRAP = -2, MATCH = -1;

	/**
	 * This must be filled before dp is called; onCreate does that before building views.
	 */
	public DisplayMetrics metrics;

	/**
	 * Converts density-independent units to pixels by multiplying by the screen density and
	 * truncating, e.g. 72 at density 1.5 gives 108.
	 */
	public int dp(int x) {
		return (int) (x * metrics.density);
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);

		// set normal mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		metrics = new DisplayMetrics();
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		d.getMetrics(metrics);

		// Get package version number
		String version;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			
			// versionName comes from the manifest; any exception during the lookup shows N/A
			// instead of stopping the screen.
			version = pInfo.versionName;
		} catch (Exception e) {
			version = "N/A";
		}

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutParams(new ViewGroup.LayoutParams(MATCH, MATCH));
		l.setGravity(Gravity.CENTER);
		l.setBackgroundColor(0xff3e87be);

		ImageView abt_image = new ImageView(this);
		abt_image.setLayoutParams(new LinearLayout.LayoutParams(dp(72), dp(72)));		
		abt_image.setImageResource(R.drawable.logo);
		abt_image.setScaleType(ScaleType.FIT_XY);
		l.addView(abt_image);

		TextView t = new TextView(this);
		t.setLayoutParams(new LinearLayout.LayoutParams(WRAP, WRAP));
		t.setPadding(0, dp(5), 0, 0);
		t.setText("Sample Talk");
		t.setTextColor(Color.WHITE);
		t.setTextSize(30);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		l.addView(t);

		t = new TextView(this);
		t.setLayoutParams(new LinearLayout.LayoutParams(WRAP, WRAP));
		t.setGravity(Gravity.CENTER);
		t.setPadding(0, dp(50), 0, 0);
		t.setTextColor(Color.WHITE);
		t.setTextSize(16);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		// Email and web addresses in the text become tappable links, coloured white to match the
		// plain text.
		t.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		t.setLinkTextColor(Color.WHITE);
		t.setText(String
				.format("\ufffd All rights reserved 2014 Sample\nVersion %s\n\nsupport@sample.example\n\nhttp://talk.sample.example",
						version));

		l.addView(t);

		setContentView(l);
	}	
}
