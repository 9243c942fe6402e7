/*
 * Stacks children vertically, each stretched to full width. Children with exactly BOTTOM gravity
 * stack upward from the bottom edge, those with exactly TOP stack down from the top, and the rest
 * are spaced evenly in between. onMeasure gives fixed and wrap-height children their height first,
 * then divides the rest among MATCH_PARENT-height children, and onLayout places them by those
 * heights. The layout reports the full size offered by its parent as its own size.
 */
package org.linphone.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.linphone.VMLog;

public class VerticalLayout extends ViewGroup {

	public VerticalLayout(Context v) {
		super(v);
	}

	@Override
	public boolean shouldDelayChildPressedState()
	{
		return false;
	}

	private void vmlog(String s)
	{
		VMLog.log(s);
	}

	/**
	 * Builds specs as HorizontalLayout does: EXACTLY for MATCH_PARENT and fixed sizes, AT_MOST for
	 * WRAP_CONTENT.
	 */
	private void myMeasureChild(View v, int x, int y) {
		int w=0, h=0;
		LayoutParams lp = v.getLayoutParams();

		if (lp.width == LayoutParams.MATCH_PARENT)
			w = MeasureSpec.EXACTLY;
		else if (lp.width == LayoutParams.WRAP_CONTENT)
			w = MeasureSpec.AT_MOST;
		else
			w = MeasureSpec.EXACTLY;

		if (lp.height == LayoutParams.MATCH_PARENT)
			h = MeasureSpec.EXACTLY;
		else if (lp.height == LayoutParams.WRAP_CONTENT)
			h = MeasureSpec.AT_MOST;
		else
			h = MeasureSpec.EXACTLY;
 
		measureChild(v,
			MeasureSpec.makeMeasureSpec(x, w), 
			MeasureSpec.makeMeasureSpec(y, h));
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		int i;
		int wav = 0xffffff & wSpec;
		int hav = 0xffffff & hSpec;

		int count = getChildCount();
		int match_cnt = 0;

		// measure WRAP_CONTENT and numeric
		for (i=0; i<count; i++) {
			View child = getChildAt(i);

			if(child.getVisibility() != GONE) {
				LayoutParams lp = child.getLayoutParams();

				// MATCH_PARENT-height children are only counted here, because their height depends
				// on what the others leave over.
				if (lp.height == LayoutParams.MATCH_PARENT) {
					match_cnt++;
					continue;
				}

				myMeasureChild(child, wav, hav);

				// get measured h from the child
				int h = child.getMeasuredHeight();

				// For example, 800 offered with children of 100 and 200 leaves 500, so a single
				// MATCH_PARENT child gets 500 and two get 250 each.
				hav -= h;
				if (hav < 0)
					hav = 0;
			}
		}

		// measure MATCH_PARENT
		int heq = 0;
		if (match_cnt > 0)
			heq = hav / match_cnt;

		for (i=0; match_cnt > 0 && i<count; i++) {
			View child = getChildAt(i);

			if(child.getVisibility() == GONE)
				continue;

			LayoutParams lp = child.getLayoutParams();

			if (lp.height == LayoutParams.MATCH_PARENT) {
				// These children are offered the full width, not a share of it.
				myMeasureChild(child, wav, heq);

				match_cnt -= 1;
			}
		}

		// update myself
		setMeasuredDimension(0xffffff & wSpec, 0xffffff & hSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int i;
		int count = getChildCount();
		int width = r-l, left = 0;
		int height = b-t, top = 0;

		// layout 'bot' children
		for (i=count-1; i>=0; i--) {
			// Bottom children are taken from the end until the first child that is not BOTTOM, and
			// each is clipped to the height left. count shrinks so the middle pass skips them.
			View v = getChildAt(i);
			if(!isBotChild(v))
				break;

			if(v.getVisibility() != GONE) {
				int h = v.getMeasuredHeight();
				if(h > height-top)
					h = height-top;

				v.layout(left, height-h, width, height);
				height -= h;
			}
			count--;
		}

		// layout 'top' children
		for(i=0; i<count; i++) {
			// Top children are taken from the start until the first child that is not TOP.
			View v = getChildAt(i);
			if(!isTopChild(v))
				break;

			if(v.getVisibility() == GONE)
				continue;

			int h = v.getMeasuredHeight();
			if(h > height-top)
				h = height-top;

			v.layout(left, top, width, top+h);
			top += h;
		}

		int idx = i;

		// measure the free space
		int hsum = 0;
		int cnt = 0;

		for (i=idx; i<count; i++) {
			View v = getChildAt(i);
			if(v.getVisibility() == GONE)
				continue;

			int h = v.getMeasuredHeight();
			hsum += h;
			cnt++;
		}

		if(hsum > height-top)
			hsum = height-top;

		// For example, 300 free and two children of 100 leave 100, which splits into three gaps of
		// 33.
		int sp = (height-top-hsum)/(cnt+1);

		// layout the middle children
		for (i=idx; i<count; i++) {
			View v = getChildAt(i);
			if(v.getVisibility() == GONE)
				continue;

			int h = v.getMeasuredHeight();
			int y = top+sp;
			// Each middle child is clipped so that it ends at the top edge of the bottom children.
			if(h > height-y)
				h = height-y;

			v.layout(left, y, width, y+h);
			top = y+h;
		}
	}

	/**
	 * Gravity must equal TOP or BOTTOM exactly, so combined gravity values put a child in the
	 * middle group.
	 */
	boolean isTopChild(View view)
	{
		LayoutParams lp = view.getLayoutParams();
		if(lp instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;
			if(flp.gravity == Gravity.TOP)
				return true;
		}
		return false;
	}

	boolean isBotChild(View view)
	{
		LayoutParams lp = view.getLayoutParams();
		if(lp instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;
			if(flp.gravity == Gravity.BOTTOM)
				return true;
		}
		return false;
	}
}
