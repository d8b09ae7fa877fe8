/*
 * Runs the SDK's public flow once, in this order: initialize, region, session open, conference
 * create and join, a message, leave and close. Each promise is awaited before the next step, so a
 * failure at any step ends the test there. Each result is printed to standard output as a labeled
 * line.
 */
package com.calvofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example. SdkTestCase starts the backend stand-in and does the host's part (the
 * application starts and installs the SDK's provider); run() is the app's part.
 * Run with: mvn -q test -Dtest=ReadmeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class ReadmeExample extends SdkTestCase {

    @Test
    public void run() throws Throwable {
        // the user granted the microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        CalvofenSDK.initialize(KEY, SECRET);
        // The region takes host:port; here it is the local backend's port.
        CalvofenSDK.environment().setRegion("localhost:" + backend.port());

        print("session open", await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null))));
        // Read only after open has completed.
        print("participant id", CalvofenSDK.session().getParticipantId());

        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("readme").build()));
        print("conference created", created.getAlias() + " " + created.getId());

        // The join options are built from the created conference, so the conference itself is what
        // gets joined.
        Conference joined = await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
        print("conference joined", joined.getState());
        for (Participant participant : joined.getParticipants()) {
            print("participant", participant.getInfo().getName());
        }

        // The message is addressed by the joined conference's id and is sent before leaving it.
        print("message sent", await(CalvofenSDK.command().send(joined.getId(), "hello")));
        print("conference left", await(CalvofenSDK.conference().leave()));
        print("session closed", await(CalvofenSDK.session().close()));
    }

    /**
     * Writes one line per step, shaped as "what: value".
     */
    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
