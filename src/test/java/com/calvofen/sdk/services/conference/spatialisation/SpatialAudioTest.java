/*
 * Checks spatial audio in a conference created with the individual style and joined with spatial
 * audio on. After the environment and the local direction are set, a remote position is converted
 * to polar form and sent to the backend in the local participant's audio update. A change made
 * while an update is in flight goes out in a second request. A conference joined without spatial
 * audio refuses position calls with SpatialAudioException.
 */
package com.calvofen.sdk.services.conference.spatialisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.android.media.spatialisation.PolarPosition;
import com.calvofen.android.media.spatialisation.SpatialDirection;
import com.calvofen.android.media.spatialisation.SpatialPosition;
import com.calvofen.android.media.spatialisation.SpatialScale;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;

import java.time.Duration;

import okio.Buffer;

public class SpatialAudioTest extends SdkTestCase {

    @Test
    public void positionsAreSetOnTheEngineAndSentToTheBackend() throws Throwable {
        recordRequests();
        openSession();
        Conference conference = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias("space").setParamsHolder(new ParamsHolder().setSpatialAudioStyle(SpatialAudioStyle.INDIVIDUAL)).build()));
        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(conference).setSpatialAudio(true).build()));
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // positions are sent only for participants on air
        waitFor(() -> null != CalvofenSDK.conference().findParticipantById(bob.id)
                && ConferenceParticipantStatus.ON_AIR == CalvofenSDK.conference().findParticipantById(bob.id).getStatus());
        Participant remote = CalvofenSDK.conference().findParticipantById(bob.id);

        CalvofenSDK.conference().setSpatialEnvironment(new SpatialScale(2, 2, 2), new SpatialPosition(0, 0, 1),
                new SpatialPosition(0, 1, 0), new SpatialPosition(1, 0, 0));
        CalvofenSDK.conference().setSpatialDirection(new SpatialDirection(0, 0, 0));
        // With a zero direction and a scale of 2 on each axis, a point 4 units along x reads as
        // distance 4 / 2 = 2 at azimuth 90.
        CalvofenSDK.conference().setSpatialPosition(remote, new SpatialPosition(4, 0, 0));

        PolarPosition position = CalvofenSDK.conference().getSpatialPositions().get(bob.id);
        assertEquals(90, position.azimuth, 1e-6);
        assertEquals(2, position.distance, 1e-6);
        String update = "audio/" + CalvofenSDK.session().getParticipantId() + "/update";
        // The first update must be out before the second move, so that the move happens while it
        // is in flight.
        waitFor(() -> !sentTo(update).isEmpty());
        // changed while that update is in flight: sent once it is answered
        CalvofenSDK.conference().setSpatialPosition(remote, new SpatialPosition(0, 0, 4));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the wrapper's 300 ms between updates
            return 2 == sentTo(update).size();
        });
        // One buffer serves both reads: readUtf8 drains it, so the second writeTo starts from
        // empty.
        Buffer body = new Buffer();
        sentTo(update).get(0).body().writeTo(body);
        assertTrue(body.readUtf8().contains("\"spatialPositions\":{\"" + bob.id + "\":{\"azimuth\":90.0"));
        sentTo(update).get(1).body().writeTo(body);
        // The second update carries azimuth 0 for the new position (0, 0, 4).
        assertTrue(body.readUtf8().contains("\"spatialPositions\":{\"" + bob.id + "\":{\"azimuth\":0.0"));
        bob.close();
    }

    @Test
    public void spatialAudioNeedsASpatialConference() throws Throwable {
        joinConference("flat");

        try {
            // Called for the local participant, and the refusal is thrown at once rather than
            // through a promise.
            CalvofenSDK.conference().setSpatialPosition(new SpatialPosition(1, 0, 0));
            fail("the conference was joined without spatial audio");
        } catch (SpatialAudioException expected) {
        }
    }
}
