/*
 * Rewrites a session description in place. It strips the BUNDLE group and mid lines from the raw
 * SDP text, reparses it, and then edits every audio and video section. In each section the
 * existing bandwidth lines are replaced by AS and TIAS limits from the media state, and fmtp
 * attributes are appended. Audio gets an fmtp line only for Opus payloads, with in-band FEC when
 * allowed. Video gets one per payload type, with a fixed frame-rate cap of 30 and frame-size cap
 * of 3600.
 */
package com.ef.fmwrapper.controllers;

import com.ef.fmwrapper.model.MediaState;

import fm.icelink.SessionDescription;
import fm.icelink.sdp.Attribute;
import fm.icelink.sdp.Bandwidth;
import fm.icelink.sdp.MediaDescription;
import fm.icelink.sdp.Message;
import fm.icelink.sdp.rtp.MapAttribute;

public class SdpFixer {
    private MediaState mediaState;

    public SdpFixer(MediaState state) {
        this.mediaState = state;
    }

    /**
     * The text is reparsed so that the regex removal is in place before the structured edits, and
     * the edited message then replaces the original.
     */
    public void fixupSdp(SessionDescription description)
    {
        Message message = Message.parse(stripBundleAndMid(description.getSdpMessage().toString()));

        fixupAudioDescriptions(message);
        fixupVideoDescriptions(message);

        description.setSdpMessage(message);
    }

    private String stripBundleAndMid(String sdp) {
        // Each pattern also consumes the line ending, whether \r\n or \n, so removed lines leave
        // no blank lines behind.
        return sdp.replaceAll("a=group:BUNDLE.*\r?\n", "")
                .replaceAll("a=mid:.*\r?\n", "");
    }

    private void fixupAudioDescriptions(Message message) {
        MediaDescription[] audioDescriptions = message.getAudioDescriptions();
        for (MediaDescription description : audioDescriptions) {
            for (Bandwidth bandwidth : description.getBandwidths()) {
                description.removeBandwidth(bandwidth);
            }

            // The KB limit is multiplied by 8, so 64 gives 512 kbps for AS and 512000 bps for TIAS.
            long audioLimit = mediaState.clientAudioIncomingBandwidthLimitKB * 8;

             description.addBandwidth(new Bandwidth("AS", audioLimit));
             description.addBandwidth(new Bandwidth("TIAS", audioLimit * 1000));

            MapAttribute[] mapAttributes = description.getRtpMapAttributes();
            for (MapAttribute attribute : mapAttributes) {
                if (!attribute.getFormatName().equals("opus")) {
                    continue;
                }
                String ptStr = Integer.toString(attribute.getPayloadType());
                // This uses 1024 per KB, so a limit of 64 gives 64*1024*8 = 524288, while the TIAS
                // line above gets 512000.
                int maxAudioBitrate = mediaState.clientAudioIncomingBandwidthLimitKB * 1024 * 8;

                String fec = mediaState.canUseForwardErrorCorrection ? "useinbandfec=1;" : "";
                // For example, payload type 111 with a limit of 64 and FEC allowed yields "111
                // maxcodecaudiobandwidth=524288;maxaveragebitrate=524288;useinbandfec=1;".
                final String parameters = String.format("%s maxcodecaudiobandwidth=%d;maxaveragebitrate=%d;%s", ptStr, maxAudioBitrate, maxAudioBitrate, fec);

                description.addMediaAttribute(Attribute.createAttribute("fmtp", parameters));
            }
        }
    }

    private void fixupVideoDescriptions(Message message) {
        MediaDescription[] videoDescriptions = message.getVideoDescriptions();
        for (MediaDescription description : videoDescriptions) {
            for (Bandwidth bandwidth : description.getBandwidths()) {
                description.removeBandwidth(bandwidth);
            }

            long videoLimit = mediaState.clientVideoIncomingBandwidthLimitKB * 8;
            description.addBandwidth(new Bandwidth("AS", videoLimit));
            description.addBandwidth(new Bandwidth("TIAS", videoLimit * 1000));

            MapAttribute[] mapAttributes = description.getRtpMapAttributes();
            for (MapAttribute attribute : mapAttributes) {
                String ptStr = Integer.toString(attribute.getPayloadType());
                int maxVideoBitrate = mediaState.clientVideoIncomingBandwidthLimitKB * 1024 * 8;
                // For example, a limit of 256 gives AS 2048, TIAS 2048000 and "96
                // max-fr=30;max-fs=3600;maxaveragebitrate=2097152;" for payload type 96.
                final String parameters = String.format("%s max-fr=%d;max-fs=%d;maxaveragebitrate=%d;", ptStr, 30, 3600, maxVideoBitrate);

                description.addMediaAttribute(Attribute.createAttribute("fmtp", parameters));
            }
        }
    }
}
