/*
 * Checks that local statistics exist only while in a conference. Once joined, the telemetry map is
 * keyed by the local participant's id alone and holds WebRTC outbound-rtp reports, and the
 * conference service exposes the same keys. With only a session open, the queries come back empty
 * or null.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvofen.CalvofenSDK;
import com.calvofen.testing.SdkTestCase;

import org.json.JSONArray;
import org.junit.Test;

import java.util.HashMap;
import java.util.Set;

public class LocalStatsServiceTest extends SdkTestCase {

    @Test
    public void statsOfTheConferenceComeFromTheEngine() throws Throwable {
        joinConference("room");
        String self = CalvofenSDK.session().getParticipantId();

        // Keyed by participant id, and each value is a JSON array of reports.
        HashMap<String, JSONArray> metrics = CalvofenSDK.localStats().getTelemetryMetrics();

        assertEquals(Set.of(self), metrics.keySet());
        // outbound-rtp is the WebRTC stats type for the media this participant sends.
        assertTrue(metrics.get(self).toString().contains("\"outbound-rtp\""));
        assertEquals(metrics.keySet(), CalvofenSDK.conference().localStats().keySet());
        assertNotNull(CalvofenSDK.localStats().getDvcTelemetryMetrics());
    }

    @Test
    public void noStatsWithoutAConference() throws Throwable {
        openSession();

        // With a session only, the map is empty, and both the lookup by the participant's own id
        // and the device telemetry give null.
        assertTrue(CalvofenSDK.localStats().getLocalStats().isEmpty());
        assertNull(CalvofenSDK.localStats().getLocalStats(CalvofenSDK.session().getParticipantId()));
        assertNull(CalvofenSDK.localStats().getDvcTelemetryMetrics());
    }
}
