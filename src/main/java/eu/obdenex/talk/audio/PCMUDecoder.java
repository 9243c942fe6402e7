package eu.obdenex.talk.audio;

/**
 * G.711 mu-law (RTP payload type 0): 8-bit samples to 16-bit PCM and back.
 */
public class PCMUDecoder
{
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/** Decodes len bytes of src from off into dst from index 0. */
	public static void process(byte[] src, int off, int len, short[] dst)
	{
		for (int i = 0; i < len; i++)
		{
			int u = ~src[off + i] & 0xFF;
			int t = ((u & 0x0F) << 3) + BIAS;
			t <<= (u & 0x70) >> 4;
			dst[i] = (short)((u & 0x80) != 0 ? BIAS - t : t - BIAS);
		}
	}

	public static byte pcm2pcmu(short pcm)
	{
		int s = pcm;
		int sign = (s >> 8) & 0x80;
		if (sign != 0) s = -s;
		if (s > CLIP) s = CLIP;
		s += BIAS;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
		int mant = (s >> (exp + 3)) & 0x0F;
		return (byte)~(sign | (exp << 4) | mant);
	}
}
