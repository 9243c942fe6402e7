package eu.obdenex.talk.audio;

/**
 * G.711 A-law (RTP payload type 8): 8-bit samples to 16-bit PCM and back.
 */
public class PCMADecoder
{
	/** Decodes len bytes of src from off into dst from index 0. */
	public static void process(byte[] src, int off, int len, short[] dst)
	{
		for (int i = 0; i < len; i++)
		{
			int a = (src[off + i] ^ 0x55) & 0xFF;
			int exp = (a & 0x70) >> 4;
			int t = (a & 0x0F) << 4;
			if (exp == 0) t += 8;
			else t = (t + 0x108) << (exp - 1);
			dst[i] = (short)((a & 0x80) != 0 ? t : -t);
		}
	}

	public static byte pcm2pcma(short pcm)
	{
		int s = pcm;
		int sign = 0x80;
		if (s < 0)
		{
			sign = 0;
			s = -s - 1;
		}
		if (s > 32767) s = 32767;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
		int mant = (exp == 0 ? s >> 4 : s >> (exp + 3)) & 0x0F;
		return (byte)((sign | (exp << 4) | mant) ^ 0x55);
	}
}
