/*
 * Checks the SDK's public entry point against the backend that SdkTestCase starts. It covers
 * sign-in with a key and secret or with an app-supplied token and refresh callback, the User-Agent
 * it sends, reuse of a fetched token, and the move of its HTTP clients when the region changes.
 * Most tests call recordRequests before initialize, so that sentTo can list the recorded requests
 * for a path in the order they were sent. Failures inside an SDK promise surface from await as the
 * thrown exception, which the assertThrows cases rely on.
 */
package com.calvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calvofen.backend.Backend;
import com.calvofen.sdk.authent.exceptions.IdentifyUserTokenException;
import com.calvofen.sdk.authent.exceptions.InvalidKeySecretPairException;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.manifests.CalvofenSdkProvider;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.Request;

public class CalvofenSDKTest extends SdkTestCase {

    /**
     * Participant used by every session opened in these tests; only the name and the external id
     * are set.
     */
    private static ParticipantInfo ann() {
        return new ParticipantInfo("Ann", "ext-ann", null);
    }

    // the provider hands the application to the SDK and names it in every User-Agent
    @Test
    public void hostProviderNamesTheApplicationInTheUserAgent() throws Throwable {
        recordRequests();
        initialize();
        await(CalvofenSDK.session().open(ann()));

        // get(0) is the first identify request, sent by the open call above.
        String userAgent = sentTo("v2/users/identify").get(0).header("User-Agent");
        // The expected prefix fixes the SDK name and version. The package name is matched between
        // a space and a slash, so it has to appear as its own segment of the header.
        assertTrue(userAgent, userAgent.startsWith("Calvofen/3.11.0 ("));
        assertTrue(userAgent, userAgent.contains(" " + RuntimeEnvironment.getApplication().getPackageName() + "/"));
    }

    @Test
    public void providerUnderTheLibrarysAuthorityIsRefused() {
        // The provider installed under an authority equal to its own class name must be refused
        // with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Robolectric.setupContentProvider(CalvofenSdkProvider.class,
                "com.calvofen.sdk.manifests.CalvofenSdkProvider"));
    }

    // no request at initialize; the first call fetches the token, later calls reuse it
    @Test
    public void keyAndSecretTokenIsFetchedOnFirstUseAndReused() throws Throwable {
        recordRequests();
        initialize();
        // An empty path matches every recorded request, so an empty list means initialize sent
        // nothing at all.
        assertTrue(sentTo("").isEmpty());

        await(CalvofenSDK.session().open(ann()));
        await(CalvofenSDK.session().update("Ann B", null));

        // One token request across both calls shows that the update reused the token fetched for
        // the open.
        assertEquals(1, sentTo("v1/oauth2/token").size());
        String bearer = sentTo("v2/users/identify").get(0).header("Authorization");
        assertTrue(bearer.startsWith("Bearer "));
        // The update must carry the very same bearer string as the identify.
        assertEquals(bearer, sentTo("v2/users/update").get(0).header("Authorization"));
    }

    @Test
    public void wrongSecretRejectsTheSignIn() {
        // The key is right and the secret is not. pointAtBackend then aims the SDK at the test
        // backend before the first call.
        CalvofenSDK.initialize(KEY, "wrong");
        pointAtBackend();

        assertThrows(InvalidKeySecretPairException.class, () -> await(CalvofenSDK.session().open(ann())));
    }

    // the refused (expired) token is replaced through the app's callback and the call retried
    @Test
    public void expiredTokenIsRefreshedThroughTheAppsCallback() throws Throwable {
        // A negative lifetime makes the backend issue a token that is already expired. The
        // lifetime is restored before the callback runs, so the token it hands back is valid.
        backend.accessTokenTtl = -1;
        String expired = backend.accessToken(KEY);
        backend.accessTokenTtl = 3600;
        List<Boolean> asked = new CopyOnWriteArrayList<>();
        CalvofenSDK.initialize(expired, (isExpired, callback) -> {
            asked.add(isExpired);
            callback.ok(backend.accessToken(KEY));
        });
        pointAtBackend();

        assertTrue(await(CalvofenSDK.session().open(ann())));
        // Asked exactly once, with isExpired true, because the refused call is what asks for the
        // new token.
        assertEquals(List.of(true), asked);
    }

    @Test
    public void refusedRefreshRejectsTheSignIn() {
        List<Boolean> asked = new CopyOnWriteArrayList<>();
        // This token is refused, and every ask of the callback fails.
        CalvofenSDK.initialize("not-a-token", (isExpired, callback) -> {
            asked.add(isExpired);
            callback.error(new IllegalStateException("refused"));
        });
        pointAtBackend();

        assertThrows(IdentifyUserTokenException.class, () -> await(CalvofenSDK.session().open(ann())));
        // The test fixes the number of asks at five before the sign-in is rejected with
        // IdentifyUserTokenException.
        assertEquals(5, asked.size());
    }

    // a region switch moves the sign-in clients and the REST services to the region's host
    @Test
    public void regionSwitchMovesTheClientsToTheRegionsHost() throws Throwable {
        recordRequests();
        initialize();
        await(CalvofenSDK.session().open(ann()));
        await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().setConferenceAlias("before").build()));
        // The session is closed before the switch here; the next test switches with it open.
        await(CalvofenSDK.session().close());
        // Port 0 lets the second backend take any free port. It knows the same key and secret, so
        // sign-in works there too.
        Backend other = new Backend().addApp(KEY, SECRET).start(0);
        try {
            // The region is a host:port pair, so localhost with the second port sends the clients
            // to the other backend.
            CalvofenSDK.environment().setRegion("localhost:" + other.port());
            await(CalvofenSDK.session().open(ann()));
            await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().setConferenceAlias("after").build()));
        } finally {
            other.stop();
        }

        // Index 1 is the identify sent after the switch.
        assertEquals(other.port(), sentTo("v2/users/identify").get(1).url().port());
        List<Request> creates = sentTo("v1/conferences/create");
        // Two creates in order: the first on the original port, the second on the new one.
        assertEquals(List.of(backend.port(), other.port()), creates.stream().map(r -> r.url().port()).collect(Collectors.toList()));
    }

    // a second initialize and a region switch while a session is open: the new clients identify the participant again, once
    @Test
    public void reinitializeAndRegionSwitchKeepTheOpenSessionIdentified() throws Throwable {
        recordRequests();
        initialize();
        await(CalvofenSDK.session().open(ann()));
        // A second initialize while the session is still open.
        CalvofenSDK.initialize(KEY, SECRET);
        // There is no explicit open before this create; the identify it needs is the second one
        // recorded on the original port.
        await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().setConferenceAlias("again").build()));
        Backend other = new Backend().addApp(KEY, SECRET).start(0);
        try {
            CalvofenSDK.environment().setRegion("localhost:" + other.port());
            await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder().setConferenceAlias("moved").build()));
        } finally {
            other.stop();
        }

        List<Integer> identified = sentTo("v2/users/identify").stream().map(r -> r.url().port()).collect(Collectors.toList());
        // Three identifies, one each for the first open, the reinitialize and the region switch,
        // and none repeated.
        assertEquals(List.of(backend.port(), backend.port(), other.port()), identified);
        List<Request> creates = sentTo("v1/conferences/create");
        // Only the last create is checked, since it is the one sent after the switch.
        assertEquals(other.port(), creates.get(creates.size() - 1).url().port());
    }
}
