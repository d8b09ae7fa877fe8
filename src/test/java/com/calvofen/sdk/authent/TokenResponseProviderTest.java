/*
 * Drives token timing on Robolectric's paused loopers. AccessTokenScheduler ticks at fixed
 * fractions of a token's lifetime. OAuthTokenResponseProvider refreshes through the app's callback
 * on its REFRESH_THREAD looper and reports expiry when refreshing fails. Its OkHttp interceptor
 * retries a 401 with a renewed bearer. Time moves by idleFor rather than by sleeping, so seconds
 * of token life pass instantly.
 */
package com.calvofen.sdk.authent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.sdk.authent.token.AccessTokenFactory;
import com.calvofen.sdk.authent.token.AccessTokenScheduler;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TokenResponseProviderTest {

    /**
     * An access token whose body expires the given number of seconds from now.
     */
    private static String jwt(long expiresInSeconds) {
        // exp is in whole seconds since the epoch, the unit of the JWT claim.
        long exp = System.currentTimeMillis() / 1000 + expiresInSeconds;
        String body = "{\"exp\":" + exp + ",\"sub\":\"user\"}";
        // The middle part is the Base64 of a JSON body holding exp and sub; the outer parts are
        // plain words.
        return "header." + Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    @Test
    public void refreshesAreScheduledAtHalfThreeQuartersAndJustBeforeExpiry() {
        List<Boolean> ticks = new ArrayList<>();
        // ticks records the boolean passed on each tick: false for a refresh, true for the last
        // tick.
        AccessTokenScheduler scheduler = new AccessTokenScheduler(new Handler(Looper.getMainLooper()), ticks::add);

        // start returns true when the token still has time left to schedule.
        assertTrue(scheduler.start(AccessTokenFactory.from(jwt(100))));
        // With a 100 s lifetime the half mark is 50 s, so nothing fires by 49 s and one tick fires
        // by 51 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertEquals(List.of(), ticks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(false), ticks);
        // Now at 76 s, past the three-quarter mark at 75 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(List.of(false, false), ticks);
        // Now at 100 s, so the tick just before expiry has run with true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals(List.of(false, false, true), ticks);

        // An expired token schedules nothing.
        assertFalse(scheduler.start(AccessTokenFactory.from(jwt(-10))));
        // With a false start, nothing else fires even 100 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(3, ticks.size());
    }

    @Test
    public void theLastTickReportsTheExpirationWhenNoNewTokenComes() {
        List<Boolean> refreshes = new CopyOnWriteArrayList<>();
        String token = jwt(100);
        RefreshTokenCallback refresh = (isExpired, callback) -> {
            refreshes.add(isExpired);
            // Only the first ask succeeds, with a 100 s token; every later ask fails.
            if (1 == refreshes.size()) callback.ok(token);
            else callback.error(new IOException("refused"));
        };
        AtomicInteger expirations = new AtomicInteger();
        // There is no initial token, so the first token has to come from the callback; the error
        // listener ignores what it receives.
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider(null, refresh, "3.11.0", error -> { });
        provider.registerTokenExpirationListener(expirations::incrementAndGet);

        // execute starts the first refresh. The main looper is idled before the refresh thread's
        // looper is looked up and idled.
        provider.refreshTokenResponsePromise().execute();
        shadowOf(Looper.getMainLooper()).idle();
        Looper refreshLooper = refreshLooper();
        shadowOf(refreshLooper).idle();
        assertEquals(token, provider.getTokenResponse().access_token);

        // After 80 s, the first fetch plus the failed asks at 50 s and 75 s make three asks with
        // false, and expiry is not yet reported.
        shadowOf(refreshLooper).idleFor(Duration.ofSeconds(80));
        assertEquals(List.of(false, false, false), refreshes);
        assertEquals(0, expirations.get());

        // At 100 s the last tick asks with true; that ask fails, so the listener counts one
        // expiry.
        shadowOf(refreshLooper).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of(false, false, false, true), refreshes);
        assertEquals(1, expirations.get());
    }

    private static Looper refreshLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The refresh looper is found by its thread's name.
            if ("REFRESH_THREAD".equals(looper.getThread().getName())) return looper;
        }
        throw new IllegalStateException("no refresh thread");
    }

    @Test
    public void aRefusedRequestIsRetriedWithTheTokenOfAnExpiredRefresh() throws Exception {
        List<Boolean> expired = new CopyOnWriteArrayList<>();
        RefreshTokenCallback refresh = (isExpired, callback) -> {
            expired.add(isExpired);
            callback.ok("renewed");
        };
        // Starts with "initial"; every refresh hands back "renewed".
        OAuthTokenResponseProvider provider = new OAuthTokenResponseProvider("initial", refresh, "3.11.0", Throwable::printStackTrace);

        try (MockWebServer server = new MockWebServer()) {
            // The server answers 401 first and then 200, in enqueue order.
            server.enqueue(new MockResponse().setResponseCode(401));
            server.enqueue(new MockResponse().setBody("ok"));

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The request modifier adds the conference header that both attempts must carry.
            provider.configureOkHttpClientBuilder(builder, "test",
                    request -> request.header("X-conf-access-token", "conference"), true, true);

            try (Response response = builder.build().newCall(new Request.Builder().url(server.url("/v1/conferences")).build()).execute()) {
                assertEquals(200, response.code());
            }

            RecordedRequest first = server.takeRequest();
            RecordedRequest retried = server.takeRequest();
            // The retried request keeps the conference header and takes the renewed bearer, after
            // exactly one ask with isExpired true.
            assertEquals("conference", first.getHeader("X-conf-access-token"));
            assertEquals("Bearer renewed", retried.getHeader("Authorization"));
            assertEquals("conference", retried.getHeader("X-conf-access-token"));
            assertEquals(List.of(true), expired);
        }
    }
}
