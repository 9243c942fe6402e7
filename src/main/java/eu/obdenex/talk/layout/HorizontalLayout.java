/*
 * Lays children out in one row across the full given width and height. Measuring passes the
 * parent's specs to each visible child and takes the spec sizes as its own. Layout first pins any
 * run of right-gravity children at the end against the right edge, then any run of left-gravity
 * children at the start against the left edge. The children left in between are spread so the gaps
 * around and between them are equal. Gravity is read only from FrameLayout.LayoutParams, and every
 * child fills the full height.
 */
package eu.obdenex.talk.layout;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HorizontalLayout extends ViewGroup {
	public HorizontalLayout(Context context) {

		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("HorizontalLayout", "OnMeasure " + Integer.toHexString(widthMeasureSpec) + " " + Integer.toHexString(heightMeasureSpec));

		// Keeps the low 24 bits of each spec, dropping the mode flags stored in the top bits, so
		// the raw sizes become this view's size whatever the mode.
		int widthSize = widthMeasureSpec & 0x00FFFFFF;
		int heightSize = heightMeasureSpec & 0x00FFFFFF;
		int childCount = this.getChildCount();

		// Measure the children
		for (int i = 0; i < childCount; ++i)
		{
			View child = this.getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}

		this.setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d("HorizontalLayout", "OnLayout " + l + " " + t + " " + r + " " + b);

		int endPos = 0;
		int startPos = 0;
		int center = 0;
		int left = 0;
		int visibleCount = 0;
		View child = null;
		int childCount = this.getChildCount();
		int right = r - l;
		int bottom = b - t;

		// Right-gravity children at the end are placed against the right edge;
		// endPos ends as the exclusive end of the remaining children
		for (endPos = childCount; endPos > 0; --endPos) {
			child = getChildAt(endPos - 1);
			if (isRightChild(child)) {
				if(child.getVisibility() != View.GONE) {
					center = right - child.getMeasuredWidth();
					child.layout(center, 0, right, bottom);
					right = center;
				}
			} else {
				break;
			}
		}
		// Only a leading run counts: the first child without exact left gravity ends this loop,
		// and later left-gravity children are treated as middle ones.
		for (startPos = 0; startPos < endPos; ++startPos) {
			child = getChildAt(startPos);
			if (isLeftChild(child)) {
				if(child.getVisibility() != View.GONE) {
					center = child.getMeasuredWidth() + left;
					child.layout(left, 0, center, bottom);
					left = center;
				}
			} else {
				break;
			}
		}

		center = 0;
		// Sums the widths of the visible middle children so the free space can be shared between
		// them.
		for (int i = startPos; i < endPos; ++i) {
			child = getChildAt(i);
			if(child.getVisibility() != View.GONE) {
				center +=  child.getMeasuredWidth();
				++visibleCount;
			}
		}

		// Remaining children share the free space evenly between them
		int interval = (right - left - center) / (visibleCount + 1);
		// Example: width 300, a 50 wide left child, a 50 wide right child and two 40 wide middle
		// ones give right 250, left 50, interval (250-50-80)/3 = 40. The middle children land at
		// 90 to 130 and 170 to 210, leaving 40 before 250.
		for (; startPos < endPos; ++startPos) {
			child = getChildAt(startPos);
			if(child.getVisibility() != View.GONE) {
				center = child.getMeasuredWidth();
				left += interval;
				child.layout(left, 0, left + center, bottom);
				left += center;
			}
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * Gravity must equal Gravity.LEFT exactly, so a value combined with a vertical flag does not
	 * count.
	 */
	boolean isLeftChild(View child) {
		LayoutParams lp = child.getLayoutParams();
		if (!(lp instanceof FrameLayout.LayoutParams)) {
			return false;
		}

		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) lp;
		return (frameLayoutParams.gravity == Gravity.LEFT);
	}

	boolean isRightChild(View child) {
		LayoutParams lp = child.getLayoutParams();
		if (!(lp instanceof FrameLayout.LayoutParams)) {
			return false;
		}

		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) lp;
		return (frameLayoutParams.gravity == Gravity.RIGHT);
	}
}
