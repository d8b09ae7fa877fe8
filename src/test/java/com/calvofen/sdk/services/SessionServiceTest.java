package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;

public class SessionServiceTest extends SdkTestCase {

    @Test
    public void openIdentifiesTheParticipantAndConnectsTheSocket() throws Throwable {
        initialize();

        assertTrue(await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null))));

        assertTrue(CalvofenSDK.session().isOpen());
        assertEquals("Ann", CalvofenSDK.session().getParticipant().getInfo().getName());
    }
}
