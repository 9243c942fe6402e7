/*
 * Callback that receives each accepted incoming RTP packet, header included, as a range of an
 * array.
 */
package eu.obdenex.talk.video;

public interface VideoListener
{
	void onVideoData(byte[] buf, int offset, int len);
}
