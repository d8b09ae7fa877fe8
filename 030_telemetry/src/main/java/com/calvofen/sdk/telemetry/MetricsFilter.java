/*
 * Reduces one WebRTC stats entry to a whitelist of keys chosen by its type, or, when the type has
 * no list, by its kind. Video entries without a type list are split into received or sent by the
 * presence of jitterBufferDelay or framesReceived. The whitelist is applied to a deep copy so the
 * input stays as it is, and entries with no matching list are returned unchanged.
 */
package com.calvofen.sdk.telemetry;

import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MetricsFilter
{
    /**
     * Whitelist for entries whose type has no list in the map and whose kind is audio.
     */
    private static String[] TRACK_AUDIO = {
            //AUDIO
            "type",
            "id",
            "kind",
            "jitterBufferDelay",
            "jitterBufferEmittedCount",
            "audioLevel",
            "totalAudioEnergy"
    };

    private static String[] TRACK_VIDEO_SENT = {
            //VIDEO
            "type",
            "id",
            "kind",

            "frameWidth",
            "frameHeight",
            "framesSent"
    };

    private static String[] TRACK_VIDEO_RECEIVED = {
            //VIDEO
            "type",
            "id",
            "kind",
            "jitterBufferDelay",
            "jitterBufferEmittedCount",
            "frameWidth",
            "frameHeight",

            "framesReceived",
            "framesDecoded"
    };


    /**
     * Static, so it is shared by all instances; every constructor call puts the same five lists
     * again, replacing the arrays stored under the same keys.
     */
    private static HashMap<String, String[]> preallocated_filtered_list_type = new HashMap();

    public MetricsFilter() {

        //BYTES RECEIVED TO BITRATE RECEIVED
        preallocated_filtered_list_type.put("inbound-rtp", new String[]{
                "id",
                "type",

                "ssrc",
                "mediaType",

                "packetsReceived",

                "bytesReceived",
                "bitrateReceived",

                "packetsLost",

                "jitter",
                "trackId",
        });

        //BYTES SENT TO BITRATE SENT
        preallocated_filtered_list_type.put("outbound-rtp", new String[]{
                "id",
                "type",
                "ssrc",
                "mediaType",

                "packetsSent",
                "bytesSent",
                "bitrateSent",
                "retransmittedPacketsSent",
                "retransmittedBytesSent",
                "contentType",
                "trackId",
        });

        preallocated_filtered_list_type.put("remote-inbound-rtp", new String[]{
                "id",
                "type",
                "ssrc",
                "localId",
                "mediaType",
                "packetsLost",
                "jitter",
                "roundTripTime",
        });


        preallocated_filtered_list_type.put("stream", new String[]{
                "type",
                "streamIdentifier",
                "trackIds"
        });

        preallocated_filtered_list_type.put("candidate-pair", new String[] {
                "type",
                "nominated",
                "availableOutgoingBitrate",
                "availableIncomingBitrate",
                "bytesSent",
                "bytesReceived",
                "totalRoundTripTime",
                "currentRoundTripTime",
                "requestsReceived",
                "requestsSent",
                "responsesReceived",
                "responsesSent",
                "consentRequestsSent",
                "bitrateReceived",
                "bitrateSent"
        });
    }

    /**
     * Compares ignoring case, so a key BytesSent is kept by the list entry bytesSent.
     */
    private boolean contains(String[] array, @NonNull String key) {

        for (String inArray : array) {
            if (key.equalsIgnoreCase(inArray)) {
                return true;
            }
        }

        return false;
    }

    public JsonObject filter(@NonNull JsonObject toFilter) {

        String[] validKeys = null;
        // The type is looked up in the map exactly, with case kept, unlike the key comparison in
        // contains.
        String type = toFilter.has("type") ? toFilter.get("type").getAsString() : "";

        if (preallocated_filtered_list_type.containsKey(type)) {
            validKeys = (String[]) preallocated_filtered_list_type.get(type);
        }
        else {
            // Without a kind, or with a kind other than audio or video, validKeys stays null and
            // the entry is returned untouched.
            if (toFilter.has("kind")) {
                String kind = toFilter.get("kind").getAsString();
                if ("audio".equalsIgnoreCase(kind)) {
                    validKeys = TRACK_AUDIO;
                }
                else if ("video".equalsIgnoreCase(kind)) {
                    //filtering between VIDEO_RECEIVED / SENT
                    if (toFilter.has("jitterBufferDelay") || toFilter.has("framesReceived")) {
                        // A video entry carrying either receive-side key counts as received; one
                        // with only frameWidth, frameHeight and framesSent counts as sent.
                        validKeys = TRACK_VIDEO_RECEIVED;
                    }
                    else {
                        validKeys = TRACK_VIDEO_SENT;
                    }
                }
            }
        }

        if (null != validKeys) {
            // Copying first keeps the caller's object intact.
            JsonElement element = toFilter.deepCopy();
            JsonObject object = element.getAsJsonObject();

            Set<String> keys = object.keySet();
            List<String> invalid = new ArrayList<>();

            // Keys to drop are gathered first and removed afterwards, because removing from a
            // JsonObject while iterating its key set would break the iteration.
            for (String key : keys) {
                if (!contains(validKeys, key))
                    invalid.add(key);
            }

            for (String key : invalid) {
                object.remove(key);
            }

            return object;
        }

        return toFilter;
    }
}
