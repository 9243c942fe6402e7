/*
 * Reads fields of up to 24 bits from a byte range, most significant bit first, and decodes
 * unsigned Exp-Golomb codes. Pending bits sit left-aligned in a 32-bit buffer that is refilled one
 * byte at a time.
 */
package eu.obdenex.talk.video;

import eu.obdenex.talk.VMLog;

public class BitStream
{
	private byte[] dat;
	private int ofs;
	private int len;
	private int buf;
	private int cnt;
	public BitStream(byte[] dat,int ofs,int len)
	{
	  this.dat=dat;
	  this.ofs=ofs;
	  this.len=len;
	  cnt=0;
	}
	public int read(int nbits) throws Exception
	{
	  int r;
	  if (nbits==0) return 0;
	  // The cap keeps the leftover bits plus whole refill bytes within the 32-bit buffer: at most
	  // 23 + 8 bits.
	  if (nbits<1 || nbits>24)
	  {
		  vmlog(String.format("bitstream read(%d)",nbits));
		  throw(new Exception(String.format("bitstream read(%d)",nbits)));
	  }
	  // refill the bit buffer byte by byte, keeping pending bits left-aligned
	  while (cnt<nbits)
	  {
		if (len<=0)
		{
			vmlog("bitstream eof");
			throw(new Exception("bitstream eof"));
		}
		if (cnt>0) buf>>=(32-(cnt+8));
		buf&=0xFFFFFF00;
		buf|=(dat[ofs]&0xFF);
		buf<<=(32-(cnt+8));
		cnt+=8;
		ofs++;
		len--;
	  }
	  r=buf;
	  buf<<=nbits;
	  cnt-=nbits;
	  r>>=(32-nbits);
	  // The right shift copies the sign bit, so this mask keeps only the low nbits bits.
	  r&=~(0xFFFFFFFF<<nbits);
	  return r;
	}
	public int read_ue() throws Exception
	{
	  int n=0;
	  while (0==read(1)) n++;
	  if (n==0) return 0;
	  // The loop has already consumed the terminating 1. Example: for bits 00101, n=2, read(2)=1,
	  // and 1+3 gives 4.
	  return read(n)+~(0xFFFFFFFF<<n);
	}
	
	private static void vmlog(String s)
	{
		VMLog.log(s);
	}
}
