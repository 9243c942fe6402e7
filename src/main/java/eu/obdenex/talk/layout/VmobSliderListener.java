/*
 * Callback for slider views, given the slider's ID when its left or right handle is dragged across
 * the track.
 */
package eu.obdenex.talk.layout;

//-----------------------------------------------------------------------------
public interface VmobSliderListener {
//-----------------------------------------------------------------------------
	public void onLeftHandleTriggered(int slider);
	public void onRightHandleTriggered(int slider);
}
