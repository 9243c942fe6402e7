/*
 * Lays out children in one row. Children whose FrameLayout gravity is exactly RIGHT are packed
 * against the right edge, those with exactly LEFT against the left edge, and the rest share the
 * gap with equal spacing. onMeasure first measures children with fixed or wrap widths, then splits
 * the unused width among MATCH_PARENT-width children; onLayout places them by those measured
 * sizes. A child's gravity counts only when it carries FrameLayout.LayoutParams.
 */
package org.linphone.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HorizontalLayout extends ViewGroup {

	public HorizontalLayout(Context v) {
		super(v);
	}

	@Override
	public boolean shouldDelayChildPressedState()
	{
		return false;
	}

	/**
	 * Maps MATCH_PARENT and fixed sizes to EXACTLY and WRAP_CONTENT to AT_MOST around the size
	 * offered by the caller; measureChild then combines that spec with the child's own params.
	 */
	private void myMeasureChild(View v, int x, int y) {
		int w, h;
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
		// Masking keeps only the low 24 bits, which drops the spec's mode bits and leaves its
		// size, so the mode passed in is ignored.
		int wav = 0xffffff & wSpec;
		int hav = 0xffffff & hSpec;

		LayoutParams mylp = getLayoutParams();

		// A fixed width or height in this layout's own params overrides the size offered by the
		// parent.
		if (mylp.width >= 0)
			wav = mylp.width;

		if (mylp.height >= 0)
			hav = mylp.height;

		int hmax = 0;
		int count = getChildCount();
		int match_cnt = 0;

		// measure WRAP_CONTENT and numeric
		for (i=0; i<count; i++) {
			View child = getChildAt(i);

			if(child.getVisibility() != GONE) {
				LayoutParams lp = child.getLayoutParams();

				if (lp.width == LayoutParams.MATCH_PARENT)
					match_cnt++;
				else {
					myMeasureChild(child, wav, hav);

					// get measured w/h from the child
					int w = child.getMeasuredWidth();

					// Each measured child uses up width, and the remainder, floored at 0, is what
					// MATCH_PARENT children share. For example, 400 offered with two 48-wide
					// children leaves 304.
					wav -= w;
					if (wav < 0)
						wav = 0;

					int h = child.getMeasuredHeight();
					if (hmax < h)
						hmax = h;
				}
			}
		}

		// measure MATCH_PARENT
		int weq = 0;
		// Integer division drops the remainder, so 305 shared by two gives each child 152.
		if (match_cnt > 0)
			weq = wav / match_cnt;

		for (i=0; match_cnt > 0 && i<count; i++) {
			View child = getChildAt(i);

			if(child.getVisibility() == GONE)
				continue;

			LayoutParams lp = child.getLayoutParams();

			if (lp.width == LayoutParams.MATCH_PARENT) {
				myMeasureChild(child, weq, hav);

				match_cnt -= 1;

				// get measured h again from the child
				int h = child.getMeasuredHeight();

				if (hmax < h)
					hmax = h;
			}
		}

		// The tallest child is capped to the available height before it serves as the wrap height.
		if (hmax > hav)
			hmax = hav;

		// update myself
		LayoutParams lp = getLayoutParams();

		if (lp.height == LayoutParams.WRAP_CONTENT)
			setMeasuredDimension(0xffffff & wSpec, hmax);
		else if (lp.height == LayoutParams.MATCH_PARENT)
			setMeasuredDimension(0xffffff & wSpec, hav);
		else
			setMeasuredDimension(0xffffff & wSpec, lp.height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int i;
		int count = getChildCount();
		int width = r-l, left = 0;
		int height = b-t, top = 0;

		// layout 'right' children
		for(i=count-1; i>=0; i--) {
			// Right children are taken from the end of the list until the first child without
			// RIGHT gravity. count drops for each of them, GONE ones included, so the later passes
			// skip them.
			View v = getChildAt(i);
			if(!isRightChild(v))
				break;

			if(v.getVisibility() != GONE) {
				int w = v.getMeasuredWidth();
				if(w > width-left)
					w = width-left;

				v.layout(width-w, top, width, height);
				width -= w;
			}
			count--;
		}

		// layout 'left' children
		for (i=0; i<count; i++) {
			// Left children are taken from the start until the first child without LEFT gravity,
			// so a LEFT child that comes after a middle one is placed as a middle child.
			View v = getChildAt(i);
			if(!isLeftChild(v))
				break;

			if(v.getVisibility() == GONE)
				continue;

			int w = v.getMeasuredWidth();
			if(w > width-left)
				w = width-left;

			v.layout(left, top, left+w, height);
			left += w;
		}

		int idx = i;

		// measure the free space
		int wsum = 0;
		int cnt = 0;

		for (i=idx; i<count; i++) {
			View v = getChildAt(i);
			if(v.getVisibility() == GONE)
				continue;

			int w = v.getMeasuredWidth();
			wsum += w;
			cnt++;
		}

		if(wsum > width-left)
			wsum = width-left;

		// Free space splits into cnt+1 equal gaps, one before each middle child and one after the
		// last. For example, 100 free pixels and 3 children give gaps of 25; when the middle
		// widths exceed the space, the gaps are 0.
		int sp = (width-left-wsum)/(cnt+1);

		// layout the middle children
		for (i=idx; i<count; i++) {
			View v = getChildAt(i);
			if(v.getVisibility() == GONE)
				continue;

			// Middle children keep their measured width and are not clipped to the space that
			// remains.
			int w = v.getMeasuredWidth();
			int x = left+sp;
			v.layout(x, top, x+w, height);
			left = x+w;
		}
	}

	/**
	 * Only gravity exactly equal to LEFT or RIGHT counts, so combined values such as
	 * LEFT|CENTER_VERTICAL put a child in the middle group.
	 */
	boolean isLeftChild(View view)
	{
		LayoutParams lp = view.getLayoutParams();
		if(lp instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;
			if(flp.gravity == Gravity.LEFT)
				return true;
		}
		return false;
	}

	boolean isRightChild(View view)
	{
		LayoutParams lp = view.getLayoutParams();
		if(lp instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;
			if(flp.gravity == Gravity.RIGHT)
				return true;
		}
		return false;
	}
}
