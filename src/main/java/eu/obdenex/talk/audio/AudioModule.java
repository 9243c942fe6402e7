/*
 * Owns the audio side of a call: one RTPProvider on a new RtpSocket, plus an optional Speaker and
 * Recorder built on it, with ringtone, ringback and routing controls on the AudioManager.
 * Direction is a bit mask, bit 0 for the speaker and bit 1 for the recorder, used both by the
 * constructor and by update. update applies a negotiated SdpMedia and writes back its local port.
 * Speaker and recorder are only created once a provider exists, and release closes them before the
 * provider and restores normal audio mode. The ringtone field is static, so all instances share
 * it.
 */
package eu.obdenex.talk.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;

import eu.obdenex.talk.RtpSocket;
import eu.obdenex.talk.SdpMedia;
import eu.obdenex.talk.VMLog;

public class AudioModule {

    public static final int AUDIO_PATH_HANDSET = 0;
    public static final int AUDIO_PATH_HANDSFREE = 1;
    public static final int AUDIO_PATH_HEADSET = 2;
    public static final int AUDIO_PATH_BLUETOOTH = 3;

    private Context context;
    private Recorder recorder;
    private Speaker speaker;

    private static Ringtone ringtone;
    private ToneGenerator toneGen;
    public RTPProvider provider;
    int path;

    AudioManager audioManager;

    /**
     * A value of 0 or less creates nothing and leaves the audio mode alone. Any positive value
     * creates the provider even with neither bit set: 3 creates speaker and recorder, 2 only the
     * recorder, 4 only the provider.
     */
    public AudioModule(Context ct, int value) {
        context = ct;
        audioManager = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);
        vmlog(String.format("audio create mode %d", value));
        if (value > 0) {
            createProvider();
            if ((value & 1) != 0) createSpeaker();
            if ((value & 2) != 0) createRecorder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    public void release() {
        stopRingtone();
        stopRingback();
        closeRecorder();
        closeSpeaker();
        closeProvider();
        // Undoes the speakerphone and mode changes made by setSpeaker, the constructor or update.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private void createProvider() {
        if (provider != null) return;

        RtpSocket sock = new RtpSocket();
        // An open error is only logged; the provider is still built on this socket, so provider is
        // non-null once this returns.
        String err = sock.open(160);
        if (err != null) {
            vmlog(String.format("audio socket err %s", err));
        }
        provider = new RTPProvider(sock);
    }

    private void closeProvider() {
        if (provider != null) {
            provider.close();
            provider = null;
        }
    }

    private void createSpeaker() {
        // Speaker and Recorder are built on the provider; the second check keeps at most one
        // speaker.
        if (provider == null) return;
        if (speaker != null) return;

        speaker = new Speaker(provider);
    }

    private void closeSpeaker() {
        if (speaker != null) {
            speaker.close();
            speaker = null;
        }
    }

    private void createRecorder() {
        if (provider == null) return;
        if (recorder != null) return;
        recorder = new Recorder(provider);
    }

    private void closeRecorder() {
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
    }

    public void update(SdpMedia media, int mode) {
        // the remote side's send/recv direction is the reverse of ours
        int mediaMode = media.getMode();
        if (mediaMode == SdpMedia.SENDONLY) {
            mediaMode = SdpMedia.RECVONLY;
        } else if (mediaMode == SdpMedia.RECVONLY) {
            mediaMode = SdpMedia.SENDONLY;
        }
        // Keeps only directions allowed both by the caller and by the flipped remote mode; a zero
        // result means no direction is left.
        mode &= mediaMode;
        media.setSendRecv(mode);
        if (mode == 0) {
            release();
            // Port 0 in SDP marks the stream as disabled.
            media.port = 0;
        } else {

            createProvider();
            if (provider != null) {
                provider.setRemote(media.raddr, media.rport);
                // The selected payload type decides how sendPcm encodes outgoing samples.
                provider.setCodec(media.sel_codec.code);
                media.port = provider.getLocalPort();
            } else {
                media.port = 0;
            }

            if ((mode & 1) != 0) createSpeaker();
            else closeSpeaker();
            if ((mode & 2) != 0) createRecorder();
            else {
                closeRecorder();
                // Sends one header-only RTP packet; it must come after setRemote above so it
                // reaches the negotiated address.
                if (provider != null) provider.sendEmpty();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    public void mute(boolean yes) {
        if (recorder != null) recorder.mute(yes);
    }

    /**
     * False when no recorder exists, as in a receive-only call.
     */
    public boolean muted() {
        if (recorder != null) return recorder.muted;
        return false;
    }

    /**
     * Any failure, including a null Ringtone that makes setStreamType throw, is caught and logged,
     * and nothing plays.
     */
    public static void startRingtone(Context ctx) {
        try {
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(ctx, ringtoneUri);
            ringtone.setStreamType(AudioManager.STREAM_RING);
            ringtone.play();
        } catch (Exception e) {
            vmlog(e.toString());
        }
    }

    public static void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public void startRingback() {
        if (toneGen == null) {
            // Created only when none is running, so repeated calls don't stack tones; 100 is the
            // top of ToneGenerator's volume range.
            toneGen = new ToneGenerator(AudioManager.STREAM_RING, 100);
            toneGen.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public void stopRingback() {
        if (toneGen != null) {
            toneGen.stopTone();
            // release frees the native generator, and the null lets the next startRingback make a
            // new one.
            toneGen.release();
            toneGen = null;
        }
    }

    public void setSpeaker(boolean yes) {
        if (yes) {
            audioManager.setWiredHeadsetOn(false);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
            // Wired headset routing is restored only when a headset is reported as connected.
            if (audioManager.isWiredHeadsetOn()) audioManager.setWiredHeadsetOn(true);
        }
    }

    public boolean getSpeaker() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Without a recorder, the key is dropped.
     */
    public void dtmf(char ch) {
        if (recorder != null) recorder.dtmf(ch);
    }

    private static void vmlog(String msg) {
        VMLog.log(msg);
    }
}
