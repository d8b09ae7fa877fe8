/*
 * Checks the automatic telecom behaviour enabled by an alias prefix in the app's meta-data. When
 * the other participant hangs up, the SDK leaves a conference whose alias starts with the prefix,
 * while a conference outside the prefix stays live. The rule writes the prefix into the app's
 * package info before the base class sets the SDK up, and benLeaves builds the two-party
 * conference and makes Ben leave it.
 */
package com.calvofen.sdk.services.conference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The host app's meta-data calvofen_automatic_telecom_conference_alias_prefix. */
public class TelecomModeTest extends SdkTestCase {

    /** In the app's manifest, so set before the host installs the SDK's provider (SdkTestCase's @Before). */
    @Rule
    public final ExternalResource telecomPrefix = new ExternalResource() {
        // JUnit runs a rule's before ahead of every @Before method, including the base class's.
        @Override
        protected void before() {
            PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
            app.applicationInfo.metaData = new Bundle();
            app.applicationInfo.metaData.putString("calvofen_automatic_telecom_conference_alias_prefix", "tel-");
        }
    };

    /** Ann joins the conference of this alias with Ben, then Ben leaves. */
    private Peer benLeaves(String alias) throws Throwable {
        openSession();
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias(alias).build()));
        await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
        Peer ben = new Peer(backend, KEY, "Ben", "ext-ben");
        ben.join(created.getId());
        // Waiting for two participants makes sure Ben is known locally before he leaves.
        waitFor(() -> 2 == CalvofenSDK.conference().getParticipants().size());

        // Ben leaves through the REST call with reason hangUp and then closes his socket.
        ben.call("POST", "v1/conferences/" + created.getId() + "/leave", Peer.map("reason", "hangUp"));
        ben.close();
        return ben;
    }

    @Test
    public void aTelecomConferenceIsLeftWhenTheOtherParticipantLeaves() throws Throwable {
        benLeaves("tel-support");

        waitFor(() -> !CalvofenSDK.conference().isLive());
    }

    @Test
    public void aConferenceOutsideThePrefixStaysWhenTheOtherParticipantLeaves() throws Throwable {
        // Only the first letter's case differs from the prefix, so the prefix match is
        // case-sensitive.
        Peer ben = benLeaves("Tel-support");

        waitFor(() -> ConferenceParticipantStatus.LEFT == CalvofenSDK.conference().findParticipantById(ben.id).getStatus());
        // Ben already shows as LEFT; the pause and one more waitFor pass give any automatic leave
        // time to run before liveness is checked.
        Thread.sleep(200);
        waitFor(() -> true);
        assertTrue(CalvofenSDK.conference().isLive());
    }
}
