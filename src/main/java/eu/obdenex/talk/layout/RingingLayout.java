/*
 * Builds the full-screen incoming-call view: a status line, the caller's number and name, a photo
 * that fills the spare height, an optional video-answer slider and the answer/reject slider,
 * stacked from top to bottom. The constructor creates every child and then calls show, which looks
 * the number up in the contacts to choose the name and photo to display. Both sliders report to
 * the same listener and are told apart by their IDs: 2 for video and 1 for answer/reject. Its
 * window flags are passed to the base class, which applies them while the view is pushed.
 */
package eu.obdenex.talk.layout;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obdenex.talk.MainActivity;
import eu.obdenex.talk.R;
import eu.obdenex.talk.VmobContacts;

public class RingingLayout extends VmobLayout {
	/**
	 * These flags let this screen appear over the lock screen, switch the display on and keep it
	 * on; they are handed to the base class so they are set only while this layout is shown.
	 */
	private static final int winFlags =
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	
	private TextView statView, numView, nameView;
	private ImageView pictureView;
	
	public RingingLayout(MainActivity activity, VmobSliderListener sliderListener, String num, String name, int video) {
		//-------------------------------------------------------------
		super(activity, winFlags);
		//-------------------------------------------------------------
	
		//---------------------------------------------------
		setOrientation(VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(MATCH, MATCH));
		setBackgroundColor(0xff3e87be);
		//---------------------------------------------------
		
		//---------------------------------------------------
		statView = new TextView(this.activity);
		statView.setLayoutParams(new LayoutParams(MATCH, WRAP));
		statView.setTextColor(Color.WHITE);
		statView.setTextSize(26);
		statView.setText("Incoming call");
		statView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		statView.setPadding(0, dp(20), 0, 0);
		statView.setGravity(Gravity.CENTER);
		
		this.addView(statView);
		//---------------------------------------------------
		
		//---------------------------------------------------
		numView = new TextView(this.activity);
		numView.setLayoutParams(new LayoutParams(MATCH, WRAP));
		numView.setTextColor(Color.WHITE);
		numView.setTextSize(22);
		numView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		numView.setPadding(0, dp(20), 0, 0);
		numView.setGravity(Gravity.CENTER);
		
		this.addView(numView);
		//---------------------------------------------------	
		
		//---------------------------------------------------
		nameView = new TextView(this.activity);
		nameView.setLayoutParams(new LayoutParams(MATCH, WRAP));
		nameView.setTextColor(Color.WHITE);
		nameView.setTextSize(22);
		nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		nameView.setPadding(0, dp(20), 0, dp(20));
		nameView.setGravity(Gravity.CENTER);
		
		this.addView(nameView);
		//---------------------------------------------------
		
		//---------------------------------------------------
		pictureView = new ImageView(this.activity);
		// Zero height with weight 1 gives the picture all the vertical space left over after the
		// text rows and sliders, so the photo is the part that shrinks on small screens.
		pictureView.setLayoutParams(new LayoutParams(MATCH, 0, 1));
		pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		this.addView(pictureView);
		//---------------------------------------------------
		
		if (video != 0) {
			//---------------------------------------------------
			// slider id 2: video answer
			VmobSliderVideo videoSlider = new VmobSliderVideo(this.activity, sliderListener, 2);
			// The height is twice 48 dp, the same size the answer slider uses below, so both
			// tracks match.
			LayoutParams videoSliderView = new LayoutParams(MATCH, dp(48 * 2));
			videoSlider.setLayoutParams(videoSliderView);
			videoSliderView.setMargins(0, dp(40), 0, 0);
			
			this.addView(videoSlider);
			//---------------------------------------------------
		}
		
		//---------------------------------------------------
		// slider id 1: answer / reject
		VmobSlidersNew answerSlider = new VmobSlidersNew(this.activity, sliderListener, 1, true);
		LayoutParams answerSliderView = new LayoutParams(MATCH, dp(48 * 2));
		answerSlider.setLayoutParams(answerSliderView);
		// This is the last child, so it gets a bottom margin as well as a top margin to keep it
		// off the screen edge.
		answerSliderView.setMargins(0, dp(40), 0, dp(40));
		
		this.addView(answerSlider);
		//---------------------------------------------------
		
		//---------------------------------------------------
		show(num, name);
		//---------------------------------------------------
	}
	
	private void show(String num, String name) {
		//---------------------------------------------------
		numView.setText(num);
		//---------------------------------------------------
		
		//---------------------------------------------------
		Bitmap photoBM = null;
		// A positive ID means the number matched a contact; the contact's stored name then
		// replaces the name passed in, and its full-size photo is fetched.
		long cid = VmobContacts.getIdByNumber(activity, num); 
		if (cid > 0) {
			name = VmobContacts.getName(activity, cid);
			photoBM = VmobContacts.getPhotoFull(activity, cid);
		}
		// unknown numbers keep the name given by the caller
		nameView.setText(name == null ? "" : name);
		//---------------------------------------------------
		
		//---------------------------------------------------
		if (photoBM != null)
			pictureView.setImageBitmap(photoBM);
		else
			pictureView.setImageResource(R.drawable.person);
		//---------------------------------------------------
	}
	
	/**
	 * Replaces the status line, which starts as "Incoming call", with later call-state text; the
	 * number, name and photo stay unchanged.
	 */
	public void update(String msg) {
		statView.setText(msg);
	}
}
