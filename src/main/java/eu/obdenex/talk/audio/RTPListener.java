/*
 * Callback through which RTPProvider's receive loop hands over decoded samples.
 */
package eu.obdenex.talk.audio;

public interface RTPListener {
    void onRtpData(short[] output, int olen, int length);
}
