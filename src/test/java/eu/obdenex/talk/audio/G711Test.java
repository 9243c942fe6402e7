/*
 * Checks the G.711 mu-law and A-law encoders and decoders, first on fixed samples and then by
 * encoding and decoding every 16-bit value. Each decoded value has to lie within the step allowed
 * for its size.
 */
package eu.obdenex.talk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G.711 A-law and mu-law, as RTPProvider uses them. */
public class G711Test {

    @Test
    public void knownSamples() {
        assertEquals((byte) 0xFF, PCMUDecoder.pcm2pcmu((short) 0));
        assertEquals((byte) 0x80, PCMUDecoder.pcm2pcmu(Short.MAX_VALUE));
        assertEquals((byte) 0xD5, PCMADecoder.pcm2pcma((short) 0));
        assertEquals((byte) 0xAA, PCMADecoder.pcm2pcma(Short.MAX_VALUE));
        short[] out = new short[2];
        // The arguments 2, 2 start at the third byte, so the two leading 9s are skipped and only
        // 0x80 and 0x00 are decoded.
        PCMUDecoder.process(new byte[] {9, 9, (byte) 0x80, 0x00}, 2, 2, out);
        assertEquals(32124, out[0]);
        assertEquals(-32124, out[1]);
        PCMADecoder.process(new byte[] {(byte) 0xAA, 0x2A}, 0, 2, out);
        assertEquals(32256, out[0]);
        assertEquals(-32256, out[1]);
    }

    @Test
    public void fullRangeRoundTripStaysWithinTheStepSize() {
        short[] out = new short[1];
        for (int s = Short.MIN_VALUE; s <= Short.MAX_VALUE; s++) {
            // each segment's step is 1/16 of its size; clipping costs more at the very top
            int step = Math.max(32, Math.abs(s) / 16 + 16);
            PCMUDecoder.process(new byte[] {PCMUDecoder.pcm2pcmu((short) s)}, 0, 1, out);
            // Above 32124, the value that Short.MAX_VALUE decodes to, a further 700 is allowed;
            // A-law gets 600 more above 32256.
            assertTrue("u " + s + " " + out[0], Math.abs(out[0] - s) <= step + (Math.abs(s) > 32124 ? 700 : 0));
            PCMADecoder.process(new byte[] {PCMADecoder.pcm2pcma((short) s)}, 0, 1, out);
            assertTrue("a " + s + " " + out[0], Math.abs(out[0] - s) <= step + (Math.abs(s) > 32256 ? 600 : 0));
        }
    }
}
