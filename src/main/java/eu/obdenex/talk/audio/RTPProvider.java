/*
 * Sends and receives RTP audio over one RtpSocket. The thread's run loop reads packets, decodes
 * payload types 0 and 8 into 160-sample buffers and passes them to the RTPListener. Meanwhile
 * sendPcm, sendDtmf and sendEmpty build packets in the shared 172-byte rtpBuf on the caller's
 * thread. Sequence number, timestamp and synchronisation source live in fields and are written
 * big-endian into each outgoing header. sendPcm sends nothing until setCodec has set a payload
 * type.
 */
package eu.obdenex.talk.audio;

import eu.obdenex.talk.RtpSocket;
import eu.obdenex.talk.VMLog;

import java.net.DatagramPacket;

public class RTPProvider extends Thread {

    private RtpSocket sock;
    private byte[] rtpBuf;
    private RTPListener listener;

    /**
     * All three are seeded from the clock; only the low 16 bits of rtpSeq go on the wire.
     */
    private int rtpTime, rtpSeq, rtpSync;
    public int code;
    public boolean receiving;

    /**
     * dtmfMap is the payload type of DTMF packets, dtmfEvent the event code of the current key,
     * dtmfDura the duration field, growing by 160 per sendDtmf call, and dtmfChar the held key or
     * 0.
     */
    int dtmfMap, dtmfEvent, dtmfDura = 160;
    char dtmfChar = 0;
    int dtmfVol = 10;

    public RTPProvider(RtpSocket s) {
        sock = s;
        code = -1;
        dtmfMap = 101;
        // 12 header bytes plus at most 160 payload bytes.
        rtpBuf = new byte[172];
        rtpSeq = (int) System.currentTimeMillis();
        rtpTime = (int) System.currentTimeMillis();
        rtpSync = (int) System.currentTimeMillis();
    }

    public void close() {
        listener = null;
        if (sock != null) sock.close();
    }

    public void setListener(RTPListener lsn) {
        listener = lsn;
    }

    @Override
    public void run() {
        DatagramPacket pack;
        int plen;
        byte[] rpb = new byte[172];
        pack = new DatagramPacket(rpb, 172);
        short[] samples = new short[160];
        receiving = false;
        while (true) {
            pack.setData(rpb, 0, 172);
            // A non-null result from receive ends the loop, after which the thread logs and exits.
            if (sock.receive(pack) != null) break;

            byte[] pb = pack.getData();
            if (pb == null) continue;
            plen = pack.getLength();
            if (plen <= 12) continue;
            int p0 = pb[0] & 0xff;
            // Requires exactly 0x80, RTP version 2 with no padding, extension or CSRC list, so the
            // payload always starts at byte 12.
            if (p0 != 0x80) continue;
            // Masking drops the marker bit so only the payload type is compared.
            int pt = pb[1] & 0x7f;
            plen -= 12;
            switch (pt) {
                case 0:
                    // Each payload byte is one sample, and the limit keeps it inside the
                    // 160-element samples array; the byte count is passed on as the length.
                    if (plen <= 160) {
                        PCMUDecoder.process(pb, 12, plen, samples);
                        // Read once into a local so a concurrent close nulling listener can't
                        // cause a null call between check and call.
                        RTPListener lsn = listener;
                        if (lsn != null) {
                            lsn.onRtpData(samples, 0, plen);
                        }
                        receiving = true;
                    }
                    break;
                case 8:
                    if (plen <= 160) {
                        PCMADecoder.process(pb, 12, plen, samples);
                        RTPListener lsn = listener;
                        if (lsn != null) {
                            lsn.onRtpData(samples, 0, plen);
                        }
                        receiving = true;
                    }
                    break;
                case 3:
                    // This type is not decoded. A 33-byte payload whose first byte has high nibble
                    // 0xD only sets receiving, and the listener gets nothing.
                    if (plen == 33 && (pb[12] & 0xf0) == 0xd0) {
                        receiving = true;
                    }
                    break;
            }

        }
        vmlog("rtp receiver finished");
    }

    /**
     * Writes one byte per sample after the 12-byte header, so ilen must not exceed 160. For
     * example, 160 samples give a 172-byte packet, then the timestamp grows by 160 and the
     * sequence by 1.
     */
    public void sendPcm(short[] input, int ilen) {
        if (code == -1) return;

        int j, pos = 12;
        switch (code) {
            case 0:
                for (j = 0; j < ilen; j++, pos++) {
                    rtpBuf[pos] = PCMUDecoder.pcm2pcmu(input[j]);
                }
            break;
            case 8:
                for (j = 0; j < ilen; j++, pos++) {
                    rtpBuf[pos] = PCMADecoder.pcm2pcma(input[j]);
                }
            break;
        }
        rtpBuf[0] = (byte) 0x80;
        rtpBuf[1] = (byte) code;
        rtpBuf[2] = (byte)(rtpSeq >> 8);
        rtpBuf[3] = (byte)(rtpSeq);
        rtpBuf[4] = (byte)(rtpTime >> 24);
        rtpBuf[5] = (byte)(rtpTime >> 16);
        rtpBuf[6] = (byte)(rtpTime >> 8);
        rtpBuf[7] = (byte)(rtpTime);
        rtpBuf[8] = (byte)(rtpSync >> 24);
        rtpBuf[9] = (byte)(rtpSync >> 16);
        rtpBuf[10] = (byte)(rtpSync >> 8);
        rtpBuf[11] = (byte)(rtpSync);
        if (sock != null) sock.send(rtpBuf, pos);
        rtpTime += ilen;
        rtpSeq++;
    }

    /**
     * Called once per packet interval with the held key, or 0 when none. A new key starts an
     * event, the same key sends an update with a longer duration, and any other value ends the
     * current event. rtpTime is not advanced here.
     */
    public void sendDtmf(char ch) {
        if (ch == 0 && dtmfChar == 0) return;

        rtpBuf[0] = (byte) 0x80;
        rtpBuf[1] = (byte) dtmfMap;
        rtpBuf[2] = (byte)(rtpSeq >> 8);
        rtpBuf[3] = (byte)(rtpSeq);
        rtpBuf[4] = (byte)(rtpTime >> 24);
        rtpBuf[5] = (byte)(rtpTime >> 16);
        rtpBuf[6] = (byte)(rtpTime >> 8);
        rtpBuf[7] = (byte)(rtpTime);
        rtpBuf[8] = (byte)(rtpSync >> 24);
        rtpBuf[9] = (byte)(rtpSync >> 16);
        rtpBuf[10] = (byte)(rtpSync >> 8);
        rtpBuf[11] = (byte)(rtpSync);
        rtpBuf[12] = (byte)dtmfEvent;
        rtpBuf[13] = (byte)dtmfVol;
        rtpBuf[14] = (byte)(dtmfDura >> 8);
        rtpBuf[15] = (byte)(dtmfDura);

        if (ch == dtmfChar) {
            if (sock != null) sock.send(rtpBuf, 16);
        } else if (dtmfChar == 0) {
            if (ch == '*') dtmfEvent = 10;
            else if (ch == '#') dtmfEvent = 11;
            else dtmfEvent = ch - '0';
            // The marker bit flags the event's first packet, and byte 12 is rewritten because it
            // was filled above with the previous event code.
            rtpBuf[1] |= 0x80;
            rtpBuf[12] = (byte)dtmfEvent;
            if (sock != null) {
                sock.send(rtpBuf, 16);
                sock.send(rtpBuf, 16);
                sock.send(rtpBuf, 16);
            }
            dtmfChar = ch;
        } else {
            // The high bit of the volume byte marks the end, and byte 12 still holds the ended
            // key's code. A different key pressed while one is held only ends the old event here;
            // the new one starts on the next call.
            rtpBuf[13] |= 0x80;
            if (sock != null) {
                sock.send(rtpBuf, 16);
                sock.send(rtpBuf, 16);
                sock.send(rtpBuf, 16);
            }
            dtmfChar = 0;
            dtmfDura = 0;
        }
        rtpSeq++;
        // Example: with dtmfDura at 160, pressing '5' sends three packets with duration 160,
        // holding it sends 320, and releasing sends three end packets with 480, after which
        // dtmfDura is back to 160.
        dtmfDura += 160;
    }

    /**
     * Sends a 12-byte header with the current sequence and timestamp, advancing neither.
     */
    public void sendEmpty() {
        rtpBuf[0] = (byte) 0x80;
        rtpBuf[1] = (byte) code;
        rtpBuf[2] = (byte)(rtpSeq >> 8);
        rtpBuf[3] = (byte)(rtpSeq);
        rtpBuf[4] = (byte)(rtpTime >> 24);
        rtpBuf[5] = (byte)(rtpTime >> 16);
        rtpBuf[6] = (byte)(rtpTime >> 8);
        rtpBuf[7] = (byte)(rtpTime);
        rtpBuf[8] = (byte)(rtpSync >> 24);
        rtpBuf[9] = (byte)(rtpSync >> 16);
        rtpBuf[10] = (byte)(rtpSync >> 8);
        rtpBuf[11] = (byte)(rtpSync);
        if (sock != null) sock.send(rtpBuf, 12);
    }

    /**
     * Only payload types 0 and 8 make sendPcm add a payload.
     */
    public void setCodec(int payloadType) {
        code = payloadType;
    }

    public int getLocalPort() {
        if (sock == null) return 0;
        return sock.getLocalPort();
    }

    public void setRemote(String ip, int port) {
        if (sock != null) sock.setRemote(ip, port);
    }

    static void vmlog(String msg) {
        VMLog.log(msg);
    }

}
