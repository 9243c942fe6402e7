/*
 * Plays received 8 kHz mono 16-bit PCM on the voice-call stream through a streaming AudioTrack.
 * The constructor creates and starts the track, then registers itself as the provider's listener
 * so that onRtpData writes each incoming block straight to the track. close() detaches from the
 * provider before releasing the track.
 */
package eu.obdenex.talk.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import eu.obdenex.talk.VMLog;

public class Speaker implements RTPListener {
	public AudioTrack track;
	private RTPProvider provider;

	public Speaker (RTPProvider provider) {
		this.provider = provider;
		int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		} catch ( Exception x ) {
			vmlog(String.format("audio speaker create %s", x.toString()));
		}
		vmlog("audio speaker created");
		play();
	}
	
	private void play () {
		try {
			if ( track != null )
				track.play();
		} catch ( Exception x ) {
			vmlog(String.format("audio speaker play %s", x.toString()));
		}
		if ( provider != null ) {
			provider.setListener(this);
			// The provider is started only while it reports NEW, so a provider already running is
			// not started a second time.
			if ( provider.getState() == Thread.State.NEW )
				provider.start();
		}
		vmlog("audio speaker started");
	}

	@Override
	public void onRtpData (short[] samples, int offset, int count) {
		// read once, since close() may clear it meanwhile
		AudioTrack t = track;
		if ( t != null )
			t.write(samples, offset, count);
	}

	public void close() {
		if ( provider != null ) {
			// Detaching first stops new onRtpData calls before the track is released.
			provider.setListener(null);
			provider = null;
		}
		if ( track != null ) {
			track.release();
			track = null;
		}
		vmlog("audio speaker closed");
	}

	private static void vmlog (String info) {
		VMLog.log(info);
	}

}
