/*
 * Reduces a WebRTC stats object to a whitelist of keys chosen by its type, and for track and
 * media-source objects also by its kind. filter picks the list, deep-copies the object and strips
 * every key not on the list, comparing names case-insensitively. Objects with no matching list
 * come back as the same instance, unfiltered. The type-keyed lists live in a static map that the
 * constructor fills, so filter only sees them after at least one MetricsFilter has been built.
 */
package com.calvofen.sdk.telemetry;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MetricsFilter {
    //track audio
    //type id kind jitterBufferDelay jitterBufferEmittedCount audioLevel totalAudioEnergy
    private static final String[] TRACK_AUDIO = new String[]{
            "type",
            "id",
            "kind",
            "jitterBufferDelay",
            "jitterBufferEmittedCount",
            "audioLevel",
            "totalAudioEnergy"
    };
    //track video (sent)
    private static final String[] TRACK_VIDEO_SENT = new String[]{
            "type",
            "id",
            "kind",
            "frameWidth",
            "frameHeight",
            "framesSent",
    };

    //track video (received)
    //type id kind jitterBufferDelay jitterBufferEmittedCount frameWidth frameHeight framesReceived framesDecoded
    private static final String[] TRACK_VIDEO_RECEIVED = new String[]{
            "type",
            "id",
            "kind",
            "jitterBufferDelay",
            "jitterBufferEmittedCount",
            "frameWidth",
            "frameHeight",
            "framesReceived",
            "framesDecoded",
    };
    //media-source
    //type id kind trackIdentifier width height framesPerSecond
    private static final String[] MEDIA_SOURCE_VIDEO = new String[] {
        "type",
        "id",
        "kind",
        "trackIdentifier",
        "width",
        "height",
        "framesPerSecond"
    };
    //media-source
    //type id kind trackIdentifier audioLevel totalAudioEnergy totalSamplesDuration
    private static final String[] MEDIA_SOURCE_AUDIO = new String[] {
            "type",
            "id",
            "kind",
            "trackIdentifier",
            "audioLevel",
            "totalAudioEnergy",
            "totalSamplesDuration"
    };

    /**
     * Shared by all instances. Each constructor puts the same five entries again, which overwrites
     * them rather than duplicating them.
     */
    private static final HashMap<String, String[]> PREALLOCATED_FILTERED_LIST_TYPE = new HashMap<>();

    public MetricsFilter() {
        PREALLOCATED_FILTERED_LIST_TYPE.put("inbound-rtp", new String[]{
                "id","type","ssrc","mediaType","packetsReceived","bytesReceived","bitrateReceived", "packetsLost", "jitter","trackId",
                "framesDecoded","keyFramesDecoded","totalInterFrameDelay","totalSquaredInterFrameDelay","framesReceived","framesDropped",
                "framesPerSecond","firCount","pliCount","nackCount","decoderImplementation", "qpSum"
        });

        PREALLOCATED_FILTERED_LIST_TYPE.put("outbound-rtp", new String[]{
                "id", "type","ssrc","mediaType","packetsSent","bytesSent","bitrateSent","retransmittedPacketsSent","retransmittedBytesSent",
                "contentType", "trackId", "nackCount", "firCount","pliCount","qualityLimitationReason", "framesEncoded", "framesSent","framesPerSecond",
                "keyFramesEncoded", "totalPacketSendDelay","encoderImplementation", "qpSum"
        });

        PREALLOCATED_FILTERED_LIST_TYPE.put("remote-inbound-rtp", new String[]{
                "id","type","ssrc","localId","mediaType","packetsLost", "jitter", "roundTripTime"
        });

        PREALLOCATED_FILTERED_LIST_TYPE.put("stream", new String[]{
                "type", "streamIdentifier", "trackIds"
        });

        // This list has no "id", so filtered candidate pairs lose their id. It does include the
        // bitrate fields that BitrateFilter adds, so bitrate must be applied before filtering for
        // those fields to survive.
        PREALLOCATED_FILTERED_LIST_TYPE.put("candidate-pair", new String[]{
                "type","nominated","availableOutgoingBitrate" , "availableIncomingBitrate" , "bytesSent", "bytesReceived",
                "totalRoundTripTime", "currentRoundTripTime","requestsReceived", "requestsSent", "responsesReceived", "responsesSent",
                "consentRequestsSent", "bitrateReceived", "bitrateSent"
        });
    }

    /**
     * Linear, case-insensitive scan, so the key "BytesSent" matches "bytesSent".
     */
    private boolean contains(String[] array, final @NonNull String key) {
        for (String inArray : array) {
            if (key.equalsIgnoreCase(inArray)) return true;
        }
        return false;
    }

    public JsonObject filter(final @NonNull JsonObject toFilter) {
        final String type = toFilter.has("type") ? toFilter.get("type").getAsString() : "";

        String[] validKeys = null;

        // This map lookup is case-sensitive, unlike the kind checks below. So "Inbound-RTP" falls
        // through to the kind branch and then stays unfiltered.
        if (PREALLOCATED_FILTERED_LIST_TYPE.containsKey(type)) {
            validKeys = PREALLOCATED_FILTERED_LIST_TYPE.get(type);
        } else if (toFilter.has("kind")){
            final String kind = toFilter.get("kind").getAsString();

            if ("track".equalsIgnoreCase(type)) {
                if ("audio".equalsIgnoreCase(kind)) {
                    validKeys = TRACK_AUDIO;
                } else if ("video".equalsIgnoreCase(kind)) {
                    // A video track that carries jitterBufferDelay or framesReceived is treated as
                    // received; any other video track is treated as sent.
                    if (toFilter.has("jitterBufferDelay") || toFilter.has("framesReceived")) {
                        validKeys = TRACK_VIDEO_RECEIVED;
                    } else {
                        validKeys = TRACK_VIDEO_SENT;
                    }
                }
            } else if ("media-source".equalsIgnoreCase(type)) {
                if ("video".equalsIgnoreCase(kind)) {
                    validKeys = MEDIA_SOURCE_VIDEO;
                } else if ("audio".equalsIgnoreCase(kind)) {
                    validKeys = MEDIA_SOURCE_AUDIO;
                }
            }
        }

        if (null != validKeys) {
            // Working on a copy leaves the caller's object intact, including the keys dropped
            // here.
            JsonElement element = toFilter.deepCopy();
            JsonObject object = element.getAsJsonObject();
            //capture the keys

            List<String> remove = new ArrayList<>();
            for (String key : object.keySet()) {
                if(!contains(validKeys, key)) remove.add(key);
            }

            for (String key : remove) {
                object.remove(key);
            }

            return object;
        }

        return toFilter;
    }
}
