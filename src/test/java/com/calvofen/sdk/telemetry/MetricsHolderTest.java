/*
 * Checks how telemetry turns raw WebRTC stats into the metrics it sends. The first test builds two
 * MetricsHolder ticks one second apart, the second linked to the first, and expects three things:
 * bitrates from the difference of the byte counters, some entries and keys dropped from the sent
 * metrics, and the raw stats kept whole for the next tick. The second test feeds MetricsFilter two
 * video track entries and expects the keys it keeps to depend on whether receive counters are
 * present.
 */
package com.calvofen.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MetricsHolderTest {

    /**
     * Builds one report under the key "user" with four entries: an inbound-rtp entry pointing at a
     * codec entry, a nominated candidate pair and a pair that is not nominated. The first pair
     * carries the flag as the string "true" and the second as boolean false; only the first is
     * expected in the sent metrics.
     */
    private static HashMap<String, JSONArray> tick(long bytesReceived) throws JSONException {
        HashMap<String, JSONArray> stats = new HashMap<>();
        stats.put("user", new JSONArray("["
                + "{\"type\":\"inbound-rtp\",\"id\":\"in\",\"ssrc\":1,\"bytesReceived\":" + bytesReceived + ",\"codecId\":\"c\"},"
                + "{\"type\":\"candidate-pair\",\"nominated\":\"true\",\"bytesReceived\":" + bytesReceived + ",\"localCandidateId\":\"l\"},"
                + "{\"type\":\"candidate-pair\",\"nominated\":false,\"bytesReceived\":5},"
                + "{\"type\":\"codec\",\"id\":\"c\"}]"));
        return stats;
    }

    @Test
    public void bitratesComeFromTheByteCountersOfThePreviousTickAndOnlyListedKeysAreSent() throws JSONException {
        // The third argument is the previous tick, and null means there is none. The timestamps
        // are taken as milliseconds, so 10000 to 11000 is the one second the test relies on.
        MetricsHolder first = new MetricsHolder(tick(1000), 10_000, null);
        JsonArray firstMetrics = first.metrics.getAsJsonArray("user");
        // No previous tick: no bitrate yet.
        assertFalse(firstMetrics.get(0).getAsJsonObject().has("bitrateReceived"));

        // 128000 bytes in one second are 1000 kbit/s.
        MetricsHolder second = new MetricsHolder(tick(129_000), 11_000, first);
        JsonArray metrics = second.metrics.getAsJsonArray("user");

        // The codec entry and the pair that is not nominated are gone.
        assertEquals(2, metrics.size());

        JsonObject inbound = metrics.get(0).getAsJsonObject();
        // (129000 − 1000) bytes × 8 = 1,024,000 bits in 1000 ms, so the expected 1000.0 counts a
        // kilobit as 1024 bits.
        assertEquals(1000.0, inbound.get("bitrateReceived").getAsDouble(), 0.001);
        // Linking keys such as codecId are stripped from what is sent, while the identifying ssrc
        // stays.
        assertFalse(inbound.has("codecId"));
        assertTrue(inbound.has("ssrc"));

        // The pair comes second because the codec entry and the pair that is not nominated are
        // removed while the rest keep their order.
        JsonObject pair = metrics.get(1).getAsJsonObject();
        assertEquals(1000.0, pair.get("bitrateReceived").getAsDouble(), 0.001);
        assertFalse(pair.has("localCandidateId"));

        // The raw entries keep their counters for the next tick.
        assertTrue(second.userStats.get("user").get(0).getAsJsonObject().has("codecId"));
    }

    @Test
    public void aVideoTrackWithReceiveCountersKeepsTheReceivedKeysAndAnyOtherTheSentOnes() {
        MetricsFilter filter = new MetricsFilter();

        // A video track that has framesReceived counts as received: its receive-side keys such as
        // framesDecoded stay and framesSent goes.
        JsonObject received = filter.filter(JsonParser.parseString(
                "{\"type\":\"track\",\"kind\":\"video\",\"framesReceived\":5,\"framesDecoded\":4,\"framesSent\":1}").getAsJsonObject());
        assertTrue(received.has("framesDecoded"));
        assertFalse(received.has("framesSent"));

        // Without framesReceived the sent-side keys apply, so the same framesDecoded value is now
        // dropped.
        JsonObject sent = filter.filter(JsonParser.parseString(
                "{\"type\":\"track\",\"kind\":\"video\",\"framesDecoded\":4,\"framesSent\":1}").getAsJsonObject());
        assertTrue(sent.has("framesSent"));
        assertFalse(sent.has("framesDecoded"));
    }
}
