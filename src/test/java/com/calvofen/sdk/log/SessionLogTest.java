package com.calvofen.sdk.log;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;

public class SessionLogTest extends SdkTestCase {

    // each step of a session is reported to the log endpoints of the region's host
    @Test
    public void sessionStepsReachTheLogEndpoints() throws Throwable {
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));
        await(CalvofenSDK.session().close());

        waitFor(() -> 1 == backend.uploads("log:connect") && 1 == backend.uploads("log:identify")
                && 1 == backend.uploads("log:disconnect") && 1 == backend.uploads("log:logout"));
    }
}
