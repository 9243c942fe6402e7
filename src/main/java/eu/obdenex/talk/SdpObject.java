/*
 * Parses SDP text into session-level fields and a list of SdpMedia streams, and writes them back
 * out as SDP. build walks the text with a cursor shared by the match helpers, dispatching on the
 * c=, m= and a= line letters. Each m= line becomes a media registered through addMedia, and later
 * c= and a= lines apply to it. buildAnswer and parseOffer run build, then
 * disableUnsupportedMedias, then prune codecs and save contacts on the audio and video streams
 * that remain. toString emits the session header followed by each media's own text.
 */
package eu.obdenex.talk;

import java.util.ArrayList;

public class SdpObject {
    /**
     * First audio and first video media with profile RTP/AVP, kept in step with medias by
     * addMedia, removeMedia and disableUnsupportedMedias; null when there is none.
     */
    public SdpMedia maudio = null;
    public SdpMedia mvideo = null;
    /**
     * Session id written into the o= line, taken from the creation time in milliseconds.
     */
    private long sid = System.currentTimeMillis();
    public int ver = 0;
    public String addr = null;
    
    /**
     * Set by buildAnswer and parseOffer when they fail, and by audioMode when there is no audio
     * stream.
     */
    public String errMsg;

    public static final int UNDEFINED = -1;
    public static final int INACTIVE = 0;
    public static final int RECVONLY = 1;
    public static final int SENDONLY = 2;
    public static final int SENDRECV = 3;
    /**
     * Session-level direction; UNDEFINED makes toString write no session direction line.
     */
    public int sendrecv = UNDEFINED;

    public ArrayList<SdpMedia> medias = new ArrayList<SdpMedia>();

    /**
     * Parse cursor shared by the match helpers: parsePos only moves forward, and parseEnd is the
     * string length.
     */
    private String parseStr;
    private int parseEnd;
    private int parsePos;


    public SdpObject () {
        maudio = null;
        mvideo = null;
    }

    /**
     * Consumes one character only when it equals c; on a mismatch or at the end the cursor stays
     * put.
     */
    boolean match (char c) {
        if (parsePos >= parseEnd)
            return false;
        if (parseStr.charAt(parsePos) != c)
            return false;
        ++ parsePos;
        return true;
    }

    /**
     * Consumes str only when the text at the cursor starts with it; for example, at "IN IP4"
     * match("IN") advances the cursor by 2.
     */
    boolean match (String str) {
        if (parsePos >= parseEnd)
            return false;
        if (!parseStr.startsWith(str, parsePos))
            return false;
        parsePos += str.length();
        return true;
    }

    /**
     * Consumes a run of ASCII digits and is true only if at least one was read; signs are not
     * accepted.
     */
    boolean matchNum () {
        int pos = parsePos;
        while (parsePos < parseEnd) {
            if (parseStr.charAt(parsePos) < '0')
                break;
            if (parseStr.charAt(parsePos) > '9')
                break;
            ++ parsePos;
        }
        return (parsePos != pos);
    }

    /**
     * Accepts four digit runs separated by dots, such as 10.0.0.1. The cursor is not restored on
     * failure, but build abandons the parse in that case anyway.
     */
    boolean matchAddr () {
        if (!matchNum()) return (false);
        if (!match('.')) return (false);
        if (!matchNum()) return (false);
        if (!match('.')) return (false);
        if (!matchNum()) return (false);
        if (!match('.')) return (false);
        if (!matchNum()) return (false);
        return (true);
    }

    /**
     * Returns the payload number after "rtpmap:" and skips the spaces after it, leaving the cursor
     * on the value. For "rtpmap:0 PCMU/8000" it returns 0 with the cursor at 'P'. Returns -1 and
     * restores the cursor when the prefix or the number is missing.
     */
    private int matchRtpmap () {
        int pos = parsePos;
        if (!match("rtpmap:")) {
            parsePos = pos;
            return -1;
        }
        int pos1 = parsePos;
    
        if (!matchNum()) {
            parsePos = pos;
            return -1;
        }
        int pos2 = parsePos;
    
        clearsp();
        return atoi(parseStr.substring(pos1, pos2));
    }

    /**
     * Same as matchRtpmap but for the "fmtp:" prefix; returns the payload number, or -1 with the
     * cursor restored.
     */
    private int matchFmtp () {
        int pos = parsePos;
        if (!match("fmtp:")) {
            parsePos = pos;
            return -1;
        }
        int pos1 = parsePos;
    
        if (!matchNum()) {
            parsePos = pos;
            return -1;
        }
        int pos2 = parsePos;
    
        clearsp();
        return atoi(parseStr.substring(pos1, pos2));
    }

    void clearsp () {
        while (parsePos < parseEnd) {
            if (parseStr.charAt(parsePos) != ' ')
                return;
            ++ parsePos;
        }
    }

    /**
     * Skips to just past the next '\r' and an optional '\n', so only CR ends a line and a bare LF
     * does not. When there is no CR, the cursor ends past parseEnd, which ends the parse loop.
     */
    void clearrow () {
        while (parsePos < parseEnd) {
            if (parseStr.charAt(parsePos) == '\r')
                break;
            ++ parsePos;
        }
        ++ parsePos;
        if (parsePos < parseEnd && parseStr.charAt(parsePos) == '\n')
            ++ parsePos;
    }

    /**
     * Sets the back-reference and appends the media. The first matching audio or video media wins
     * the shortcut. m.mime and m.prof must be non-null.
     */
    public void addMedia (SdpMedia m) {
        m.sdp = this;
        medias.add(m);
        if (maudio == null && m.mime.equals("audio") && m.prof.equals("RTP/AVP"))
            maudio = m;
        if (mvideo == null && m.mime.equals("video") && m.prof.equals("RTP/AVP"))
            mvideo = m;
    }

    /**
     * Clears the shortcut that points at m before removing m from the list.
     */
    public void removeMedia (SdpMedia m) {
        if (mvideo == m)
            mvideo = null;
        else if (maudio == m)
            maudio = null;

        medias.remove(m);
    }

    /**
     * SENDRECV is stored as UNDEFINED, so no session attribute is written for it. Every media
     * direction is reset so that the session value alone applies. Any other mode is ignored.
     */
    public void setSendRecv (int mode) {
        if ((mode == INACTIVE) || (mode == RECVONLY) || (mode == SENDONLY)) {
            sendrecv = mode;
            for (SdpMedia m : medias)
                m.setSendRecv(UNDEFINED);
        }
        else if (mode == SENDRECV) {
            sendrecv = UNDEFINED;
            for (SdpMedia m : medias)
                m.setSendRecv(UNDEFINED);
        }
    }

    // Parsing stops at the first malformed line; the result depends on what was parsed so far.
    public int build (String str) {
        // Returns 1 for null input, 2 when no audio media was parsed, 3 when the audio port is
        // negative, and 0 otherwise.
        if (str == null)
            return (1);

        // Only the cursor is reset; medias, addr and the shortcuts from an earlier call are kept.
        parseStr = str;
        parseEnd = parseStr.length();
        parsePos = 0;

        SdpMedia media = null;

        while (parsePos < parseEnd) {
            // Only "c=IN IP4 <dotted address>" is accepted. The address goes to the most recent
            // media, or to the session when no m= line has been seen yet.
            if (match('c')) {
                int pos1, pos2;
                if (!match('=')) break;
                if (!match("IN")) break;
                clearsp();
                if (!match("IP4")) break;
                clearsp();
                pos1 = parsePos;
                if (!matchAddr()) break;
                pos2 = parsePos;
                if (media != null) {
                    media.addr = parseStr.substring(pos1, pos2);
                } else {
                    addr = parseStr.substring(pos1, pos2);
                }
            }
            else if (match('m')) {
                // For example, "m=audio 4000 RTP/AVP 0 8" gives mime audio, port 4000, prof
                // RTP/AVP, and codecs 0 and 8.
                int pos1, pos2;
                if (!match('=')) break;
                pos1 = parsePos;
                // indexOf searches the whole remaining text. The check pos2 <= pos1 rejects both
                // "not found" (-1) and an empty token.
                pos2 = parseStr.indexOf(' ', pos1);
                if (pos2 <= pos1) break;
                parsePos = pos2;
                // The media becomes current before validation; a later break leaves it
                // unregistered, because addMedia runs only after the format list.
                media = new SdpMedia(parseStr.substring(pos1, pos2));
                clearsp();
                pos1 = parsePos;
                if (!matchNum()) break;
                pos2 = parsePos;
                // atoi returns -1 for a digit run too long for an int; when that media is the
                // audio, build returns 3.
                media.port = atoi(parseStr.substring(pos1, pos2));
                clearsp();
                pos1 = parsePos;
                pos2 = parseStr.indexOf(' ', pos1);
                if (pos2 <= pos1) break;
                media.prof = parseStr.substring(pos1, pos2);
                parsePos = pos2;
                // Reads payload numbers until CR or the end. A non-numeric token stops the list,
                // and clearrow then skips the rest of the line.
                while (parsePos < parseEnd) {
                    clearsp();
                    if (parsePos >= parseEnd || parseStr.charAt(parsePos) == '\r')
                        break;
                    pos1 = parsePos;
                    if (!matchNum()) break;
                    pos2 = parsePos;
                    media.addCodec(atoi(parseStr.substring(pos1, pos2)));
                }
                addMedia(media);
            }
            else if (match('a')) {
                int pos1, pos2;
                int codec;
                if (!match('=')) break;
                if (media != null) {
                    if (match("sendrecv")) {
                        media.setSendRecv(SENDRECV);
                    } else if (match("sendonly")) {
                        media.setSendRecv(SENDONLY);
                    } else if (match("recvonly")) {
                        media.setSendRecv(RECVONLY);
                    } else if (match("inactive")) {
                        media.setSendRecv(INACTIVE);
                    } else if ((codec = matchRtpmap()) >= 0) {
                        pos1 = parsePos;
                        // The value runs up to the next CR; when none exists, indexOf gives -1 and
                        // the parse stops.
                        pos2 = parseStr.indexOf('\r', pos1);
                        if (pos2 <= pos1) break;
                        // A false result from setRtpmap aborts the whole parse, and build then
                        // returns based on what was parsed so far.
                        if (!media.setRtpmap(codec, parseStr.substring(pos1, pos2)))
                            break;
                    } else if ((codec = matchFmtp()) >= 0) {
                        pos1 = parsePos;
                        pos2 = parseStr.indexOf('\r', pos1);
                        if (pos2 <= pos1) break;
                        if (!media.setFmtp(codec, parseStr.substring(pos1, pos2)))
                            break;
                    }
                } else {
                    if (match("sendrecv")) {
                        sendrecv = SENDRECV;
                    } else if (match("sendonly")) {
                        sendrecv = SENDONLY;
                    } else if (match("recvonly")) {
                        sendrecv = RECVONLY;
                    } else if (match("inactive")) {
                        sendrecv = INACTIVE;
                    }
                }
            }
            // Every line, recognised or not, is skipped to its CR; this is how v=, o=, s= and t=
            // lines are ignored.
            clearrow();
        } // parse loop

        if (maudio == null)
            return (2);
        if (maudio.port < 0)
            return (3);

        return 0;
    }

    @Override
    public String toString () {
        StringBuffer sb = new StringBuffer();

        sb.append("v=0\r\n");
        sb.append(String.format("o=- %d %d IN IP4 %s\r\n", sid, ver, (addr != null) ? addr : "127.0.0.1"));
        sb.append("s=-\r\n");
        if (addr != null)
            sb.append(String.format("c=IN IP4 %s\r\n", addr));
        sb.append("t=0 0\r\n");

        // UNDEFINED matches no case, so no session direction line is written.
        switch (sendrecv) {
            case INACTIVE: sb.append("a=inactive\r\n"); break;
            case RECVONLY: sb.append("a=recvonly\r\n"); break;
            case SENDONLY: sb.append("a=sendonly\r\n"); break;
            case SENDRECV: sb.append("a=sendrecv\r\n"); break;
        }

        for (SdpMedia m : medias)
            sb.append(m.toString());

        return sb.toString();
    }

    /**
     * Gives -1 for non-numeric or overflowing text; callers treat a negative value as invalid.
     */
    private int atoi (String s) {
        int ret = -1;
        try {
            ret = Integer.parseInt(s);
        } catch (Exception ex) {}
        return ret;
    }

    /**
     * Recomputes the shortcuts from the list. Every other media is kept in place but declined:
     * port 0, only its first codec, no direction and no address, so the m= line count stays the
     * same.
     */
    private void disableUnsupportedMedias () {
        maudio = null;
        mvideo = null;
        for (SdpMedia m:medias) {
            if (maudio == null && m.mime.equals("audio") && m.prof.equals("RTP/AVP")) {
                maudio = m;
                continue;
            }
            if (mvideo == null && m.mime.equals("video") && m.prof.equals("RTP/AVP")) {
                mvideo = m;
                continue;
            }
            m.port = 0;
            while (m.codecs.size() > 1)
                m.codecs.remove(1);
            m.setSendRecv(UNDEFINED);
            m.addr = null;
        }
    }

    public static boolean validAddr (String addr) {
        if (addr == null)
            return (true);

        int pos = addr.indexOf('.');
        if (pos <= 0)
            return false;

        int num = -1;
        try {
            num = Integer.parseInt(addr.substring(0, pos));
        } catch (Exception ex) {}

        if (num < 0)
            return false;

        if (num == 0)
            return false;

        if (num == 127)
            return false;

        if (num >= 224)
            return false;

        return true;
    }

    /**
     * Always returns an object, with errMsg set on failure. Active streams, those with port > 0,
     * get their direction swapped and their contact saved.
     */
    public static SdpObject buildAnswer (String offer) {
        SdpObject sdp;
        int err;
        sdp = new SdpObject();
        if ((offer == null) || (offer.length() == 0)) {
            vmlog("sdp make answer offer empty");
            sdp.errMsg = "Missing Offer";
            return sdp;
        }
        err = sdp.build(offer);
        if (err > 0) {
            vmlog(String.format("sdp make answer build err %d", err));
            sdp.errMsg = "Bad Offer";
            return sdp;
        }

        // Must run before codec pruning so that maudio and mvideo point at the streams that are
        // kept.
        sdp.disableUnsupportedMedias();

        SdpMedia m;
        m = sdp.maudio;
        if (m != null) {
            m.removeUnsupportedAudioCodecs();
            if (m.port > 0) {
                m.swapSendRecv();
                m.saveContact();
            }
        }

        m = sdp.mvideo;
        if (m != null) {
            m.removeUnsupportedVideoCodecs();
            if (m.port > 0) {
                m.swapSendRecv();
                m.saveContact();
            }
        }

        return sdp;
    }

    /**
     * Like buildAnswer but keeps the offered directions.
     */
    public static SdpObject parseOffer (String offer) {
        SdpObject sdp;
        int err;
        sdp = new SdpObject();
        if ((offer == null) || (offer.length() == 0)) {
            vmlog("sdp parse offer missing");
            sdp.errMsg = "Missing Offer";
            return sdp;
        }
        err = sdp.build(offer);
        if (err > 0) {
            vmlog(String.format("sdp parse offer err %d", err));
            sdp.errMsg = "Bad Offer";
            return sdp;
        }

        sdp.disableUnsupportedMedias();

        SdpMedia m;
        m = sdp.maudio;
        if (m != null) {
            m.removeUnsupportedAudioCodecs();
            if (m.port > 0)
                m.saveContact();
        }

        m = sdp.mvideo;
        if (m != null) {
            m.removeUnsupportedVideoCodecs();
            if (m.port > 0)
                m.saveContact();
        }

        return sdp;
    }

    /**
     * Clears every media-level address, leaving the session address as the only one set here.
     */
    public void setContact (String addr) {
        this.addr = addr;
        for (SdpMedia m:medias)
            m.addr = null;
    }

    /**
     * Returns 0 and sets errMsg when there is no audio; otherwise returns whatever the audio media
     * reports.
     */
    public int audioMode () {
        if (maudio == null) {
            errMsg = "Missing Audio";
            return 0;
        }
        return maudio.getMode();
    }

    /**
     * Returns 0 without an error message when there is no video stream.
     */
    public int videoMode () {
        if (mvideo == null)
            return 0;
        return mvideo.getMode();
    }

    private static void vmlog (String line) {
        VMLog.log(line);
    }
}
