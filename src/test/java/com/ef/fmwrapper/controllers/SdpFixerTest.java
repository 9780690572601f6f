/*
 * One test that feeds a hand-written offer through SdpFixer and compares the whole rewritten SDP
 * text, so any change in line order or format fails it.
 */
package com.ef.fmwrapper.controllers;

import static org.junit.Assert.assertEquals;

import com.ef.fmwrapper.model.MediaState;

import fm.icelink.SessionDescription;
import fm.icelink.SessionDescriptionType;
import fm.icelink.sdp.Message;

import org.junit.Test;

/** The incoming bandwidth limits written into every description of a connection. */
public class SdpFixerTest {

    @Test
    public void limitsGoToBothBandwidthLinesAndOpusAloneGetsItsParameters() {
        MediaState state = new MediaState();
        state.clientAudioIncomingBandwidthLimitKB = 64;
        state.clientVideoIncomingBandwidthLimitKB = 256;
        state.canUseForwardErrorCorrection = true;
        SessionDescription description = new SessionDescription(SessionDescriptionType.Offer, Message.parse(
                "v=0\r\na=group:BUNDLE 0 1\r\nm=audio 9 RTP/AVP 111 0\r\na=mid:0\r\nb=AS:30\r\n"
                        + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n"
                        + "m=video 9 RTP/AVP 96\r\na=mid:1\r\na=rtpmap:96 VP8/90000\r\n"));

        new SdpFixer(state).fixupSdp(description);

        // Limits are given in KB: audio 64 becomes b=AS:512 (64 × 8 kbit/s), TIAS 512000 bit/s and
        // maxaveragebitrate 524288 (64 × 8192); video 256 becomes AS 2048, TIAS 2048000 and
        // 2097152. The old b=AS:30 is replaced, the BUNDLE and mid lines are gone, useinbandfec=1
        // follows from the forward error correction flag, and PCMU gets no fmtp line.
        assertEquals("v=0\r\n"
                + "m=audio 9 RTP/AVP 111 0\r\nb=AS:512\r\nb=TIAS:512000\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=fmtp:111 maxcodecaudiobandwidth=524288;maxaveragebitrate=524288;useinbandfec=1;\r\n"
                + "m=video 9 RTP/AVP 96\r\nb=AS:2048\r\nb=TIAS:2048000\r\n"
                + "a=rtpmap:96 VP8/90000\r\na=fmtp:96 max-fr=30;max-fs=3600;maxaveragebitrate=2097152;\r\n",
                description.getSdpMessage().toString());
    }
}
