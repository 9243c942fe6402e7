/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM and hands it to an RTPProvider in 160-sample
 * frames. The constructor creates the AudioRecord and starts capture at once; a Timer then calls
 * loop() every 20 ms, which fills pcmBuf across one or more reads and, once a frame is complete,
 * sends it as PCM, or as silence when muted, or sends a DTMF digit instead while dtmf() has frames
 * pending. close() stops the timer and releases the recorder and any effects.
 */
package eu.obdenex.talk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import eu.obdenex.talk.VMLog;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Recorder {
	private AudioRecord recorder;
	static final int PCM = AudioFormat.ENCODING_PCM_16BIT;
	static final int MONO = AudioFormat.CHANNEL_IN_MONO;
	private Timer loopTimer;
	/**
	 * Holds one frame: 160 samples at 8000 Hz is 20 ms. pcmPos counts the samples filled so far.
	 */
	private short[] pcmBuf;
	private int pcmPos;
	private NoiseSuppressor nsp;
	private AutomaticGainControl agc;
	private AcousticEchoCanceler aec;
	private RTPProvider provider;
	boolean muted;
	/**
	 * Number of completed frames still to be replaced by a DTMF send; each frame sent as DTMF
	 * decrements it.
	 */
	int dtmfActive = 0;
	char dtmfChar = 0;

	public Recorder (RTPProvider provider) {
		this.provider = provider;
		pcmBuf = new short[160];
		pcmPos = 0;
		int size = AudioRecord.getMinBufferSize(8000, MONO, PCM);
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, MONO, PCM, size);
		} catch (Exception x) {
			vmlog(String.format("recorder create %s", x.toString()));
		}
		vmlog("audio recorder created");
		// Capture and the timer loop start inside the constructor, so frames can reach the
		// provider before the constructor returns.
		start();
	}

	private void checkEffects() {
		if (recorder == null)
			return;
		try {
			int audioSession = recorder.getAudioSessionId();
			if (AcousticEchoCanceler.isAvailable()) {
				aec = AcousticEchoCanceler.create(audioSession);
				vmlog("aec enabled " + aec.getEnabled() + " control " + aec.hasControl());
			}
			if (AutomaticGainControl.isAvailable()) {
				agc = AutomaticGainControl.create(audioSession);
				vmlog("agc enabled " + agc.getEnabled() + " control " + agc.hasControl());
			}
			if (NoiseSuppressor.isAvailable()) {
				nsp = NoiseSuppressor.create(audioSession);
				vmlog("nsp enabled " + nsp.getEnabled() + " control " + nsp.hasControl());
			}
		} catch (Exception x) {
			vmlog(x.toString());
		}
	}

	private void disableEffects() {
		if (recorder == null)
			return;
		try {
			if (aec != null) {
				vmlog("aec enabled " + aec.getEnabled());
				if (aec.getEnabled()) {
					int rc = aec.setEnabled(false);
					vmlog("aec disable " + rc);
				}
			}
			if (agc != null) {
				vmlog("agc enabled " + agc.getEnabled());
				if (agc.getEnabled()) {
					int rc = agc.setEnabled(false);
					vmlog("agc disable " + rc);
				}
			}
			if (nsp != null) {
				vmlog("nsp enabled " + nsp.getEnabled());
				if (nsp.getEnabled()) {
					int rc = nsp.setEnabled(false);
					vmlog("nsp disable " + rc);
				}
			}
		} catch (Exception x) {
			vmlog(x.toString());
		}
	}

	private boolean start() {
		pcmPos = 0;
		muted = false;
		try {
			recorder.startRecording();
		} catch (Exception x) {
			vmlog(String.format("audio recorder start %s", x.toString()));
		}
		// The first tick comes after 30 ms and then every 20 ms, matching the 20 ms frame length.
		startLoop(30, 20);
		vmlog("audio recorder started");
		return true;
	}

	/**
	 * The timer is cancelled before the recorder and provider are nulled, and loop() reads both
	 * into locals, so a tick already running sees either the old object or null.
	 */
	public void close() {
		if (loopTimer != null) {
			loopTimer.cancel();
			loopTimer = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		provider = null;
		if (aec != null)
			aec.release();
		if (agc != null)
			agc.release();
		if (nsp != null)
			nsp.release();
		vmlog("audio recorder closed");
	}

	public void mute(boolean mute) {
		muted = mute;
	}

	private void startLoop(long initialDelay, long period) {
		// Cancelling any earlier timer keeps a single loop thread filling pcmBuf.
		if ( loopTimer != null )
			loopTimer.cancel();
		loopTimer = new Timer();
		TimerTask loopTask = new TimerTask() {
			@Override
			public void run () {
				loop();
			}
		};
		loopTimer.scheduleAtFixedRate(loopTask, initialDelay, period);
	}
	
	private void loop () {
		// Local copies are used so that close() nulling the fields mid-tick cannot cause a null
		// read after the check.
		AudioRecord audio = recorder;
		if ( audio == null )
			return;
		// A short read is kept and topped up on the next tick. For example, if read returns 100,
		// pcmPos becomes 100 and the next call asks for only 60 samples at offset 100.
		int offset = pcmPos;
		int size = 160 - pcmPos;
		int count = audio.read(pcmBuf, offset, size);
		// A negative count is an AudioRecord error code. The partial frame is kept and the read is
		// retried on the next tick.
		if ( count < 0 )
			return;
		pcmPos = pcmPos + count;
		if ( pcmPos < 160 )
			return;
		pcmPos = 0;

		RTPProvider p = provider;
		if ( p == null )
			return;
		// While DTMF frames are pending, the captured audio for that frame is dropped and the
		// digit is sent in its place.
		if ( dtmfActive > 0 ) {
			p.sendDtmf(dtmfChar);
			dtmfActive--;
		} else {
			if ( muted )
				Arrays.fill(pcmBuf, 0, 160, (short)0); 
			p.sendPcm(pcmBuf, 160);
		}
	}
	
	/**
	 * A nonzero digit repeats on every frame until dtmf is called again. For example, dtmf('5')
	 * and then dtmf((char)0) sends five more DTMF frames carrying char 0, 100 ms in all, before
	 * PCM resumes.
	 */
	public void dtmf (char digit) {
		dtmfChar = digit;
		if ( dtmfChar > 0 )
			dtmfActive = Integer.MAX_VALUE;
		else
			dtmfActive = 5;
	}

	private static void vmlog (String info) {
		VMLog.log(info);
	}

	private class EffectListener implements AudioEffect.OnEnableStatusChangeListener, AudioEffect.OnControlStatusChangeListener {
		@Override
		public void onEnableStatusChange (AudioEffect effect, boolean enabled) {
		}
		@Override
		public void onControlStatusChange (AudioEffect effect, boolean controlGranted) {
		}
	}

}
