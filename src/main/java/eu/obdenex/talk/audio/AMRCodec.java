/*
 * Wraps a pair of Android MediaCodec instances, an encoder and a decoder for audio/3gpp at 8000 Hz
 * mono, and adds two static helpers that shift a 32-byte block by two bits in place. prepareAmr
 * must succeed before amrencode or amrdecode do any work; until then, and after releaseAmr, both
 * return 0. Each encode or decode call is non-blocking. It first drains at most one finished
 * output buffer and then queues the new input, so a call returns data from input queued by an
 * earlier call. The two shift helpers don't touch the codec fields.
 */
package eu.obdenex.talk.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import eu.obdenex.talk.VMLog;

import java.nio.ByteBuffer;

public class AMRCodec {

    MediaCodec amrenc;
    MediaCodec.BufferInfo encBufferInfo;

    MediaCodec amrdec;
    MediaCodec.BufferInfo decBufferInfo;

    /**
     * Creates the encoder, then the decoder; if either step fails, both are released, so a false
     * result leaves both fields null.
     */
    public boolean prepareAmr() {
        if (!prepareAmrEncoder()) {
            releaseAmr();
            return false;
        }

        if (!prepareAmrDecoder()) {
            releaseAmr();
            return false;
        }
        return true;
    }

    /**
     * Each release nulls its field, so calling this twice, or before prepareAmr, does nothing
     * more.
     */
    public void releaseAmr() {
        releaseAmrDecoder();
        releaseAmrEncoder();
    }

    private boolean prepareAmrEncoder() {
        encBufferInfo = new MediaCodec.BufferInfo();
        String mime = "audio/3gpp";
        try {
            amrenc = MediaCodec.createEncoderByType(mime);
            if (amrenc == null) return false;

            // Encoder runs at 12200 bit/s; the decoder uses the same format without a bit rate.
            MediaFormat mediaformat = MediaFormat.createAudioFormat(mime, 8000, 1);
            mediaformat.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
            amrenc.configure(mediaformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            amrenc.start();
        } catch (Exception e) {
            // Any failure while creating, configuring or starting is logged and returned as false,
            // and prepareAmr then releases what was created.
            vmlog(e.toString());
            return false;
        }
        return true;
    }

    private void releaseAmrEncoder() {
        if (amrenc != null) {
            amrenc.release();
            amrenc = null;
        }
    }

    /**
     * Takes exactly 160 samples (320 bytes) from input per call and returns the count of encoded
     * bytes written at offset, or 0 when no output was ready. Output is read before input is
     * queued, both with zero timeouts, so the first calls return 0 and later calls return bytes
     * from earlier frames.
     */
    public int amrencode(short[] input, byte[] output, int offset) {
        if (amrenc == null) return 0;

        int size = 0;

        int buffIndex = amrenc.dequeueOutputBuffer(encBufferInfo, 0);
        if (buffIndex >= 0) {
            ByteBuffer outputBuffer = amrenc.getOutputBuffer(buffIndex);
            size = encBufferInfo.size;
            // The size comes from the codec, not the caller, so output must have room for it past
            // offset.
            outputBuffer.get(output, offset, size);
            amrenc.releaseOutputBuffer(buffIndex, 0);
        } else if (buffIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            vmlog("amrenc output changed " + amrenc.getOutputFormat().toString());
        } else {
            vmlog("amrenc no output buffer");
        }

        int ibuffIndex = amrenc.dequeueInputBuffer(0);
        if (ibuffIndex >= 0) {
            ByteBuffer inputBuffer = amrenc.getInputBuffer(ibuffIndex);
            inputBuffer.asShortBuffer().put(input, 0, 160);
            // Presentation time and flags stay 0; when no input buffer is free, this call's
            // samples are dropped.
            amrenc.queueInputBuffer(ibuffIndex, 0, 320, 0, 0);
        } else {
            vmlog("amrenc no input buffer");
        }
        return size;
    }

    private boolean prepareAmrDecoder() {
        decBufferInfo = new MediaCodec.BufferInfo();
        String mime = "audio/3gpp";
        try {
            amrdec = MediaCodec.createDecoderByType(mime);
            if (amrdec == null) return false;

            MediaFormat mediaformat = MediaFormat.createAudioFormat(mime, 8000, 1);

            amrdec.configure(mediaformat, null, null, 0);
            amrdec.start();
        } catch (Exception e) {
            vmlog(e.toString());
            return false;
        }
        return true;
    }

    private void releaseAmrDecoder() {
        if (amrdec != null) {
            amrdec.release();
            amrdec = null;
        }
    }

    /**
     * Queues length bytes from input at offset and returns how many 16-bit samples were copied
     * into output from a frame queued earlier; for example, a 320-byte output buffer gives 160
     * samples.
     */
    public int amrdecode(byte[] input, int offset, int length, short[] output) {
        if (amrdec == null) return 0;

        int out = 0;
        int buffIndex = amrdec.dequeueOutputBuffer(decBufferInfo, 0);
        if (buffIndex >= 0) {
            ByteBuffer obuff = amrdec.getOutputBuffer(buffIndex);
            out = decBufferInfo.size / 2;
            obuff.asShortBuffer().get(output, 0, out);
            amrdec.releaseOutputBuffer(buffIndex, 0);
        } else if (buffIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The new format is read but not kept; this call returns 0 samples.
            amrdec.getOutputFormat();
        }

        int ibuffIndex = amrdec.dequeueInputBuffer(0);
        if (ibuffIndex >= 0) {
            ByteBuffer inputBuffer = amrdec.getInputBuffer(ibuffIndex);
            inputBuffer.put(input, offset, length);
            amrdec.queueInputBuffer(ibuffIndex, 0, length, 0, 0);
        } else {
            vmlog("amrdec no input buffer");
        }
        return out;
    }

    /**
     * Rewrites the 32 bytes from offset in place, and sr must hold offset+32 bytes. The original
     * byte at offset is never read and gets a fixed value from the seed in v. Each later byte
     * becomes the original bytes shifted right by two bits, its two high bits taken from the
     * previous original byte, or from the seed at offset+1. The two lowest bits of the last byte
     * are dropped.
     */
    public static void amrFile2Rtp(byte[] sr, int offset) {
        int t, v;
        v = 0x1cf;
        int last = offset + 32;
        for (int i = offset + 1; i < last; i++) {
            t = sr[i] & 0xff;
            // v holds a running window of original bytes, so overwriting sr[i-1] after sr[i] is
            // read loses nothing.
            v = v << 8 | t;
            sr[i - 1] = (byte) (v >> 10);
        }
        int r32 = last - 1;
        sr[r32] = (byte) (v >> 2);
    }

    /**
     * Shifts the same 32 bytes left by two bits, undoing amrFile2Rtp. Bytes offset+1 to offset+30
     * come back exactly, the last byte loses its two lowest bits, and the byte at offset gets a
     * fixed value from the seed. The two high bits at offset+1 are masked off first.
     */
    public static void amrRtp2File(byte[] sr, int offset) {
        int t, v;
        v = (0xf << 8) | (sr[offset + 1] & 0x3f);
        int last = offset + 32;
        int r32;
        for (r32 = offset + 2; r32 < last; r32++) {
            t = sr[r32] & 0xff;
            v = v << 8 | t;
            sr[r32 - 2] = (byte) (v >> 14);
        }
        // The loop leaves r32 at offset+32, so this targets the last two bytes, which take the
        // bits still held in v.
        r32 -= 2;
        sr[r32] = (byte) (v >> 6);
        sr[r32 + 1] = (byte) (v << 2);
    }

    private static void vmlog(String msg) {
        VMLog.log(msg);
    }

}
