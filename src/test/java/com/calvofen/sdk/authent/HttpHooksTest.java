/*
 * Checks that the TLS hooks an app registers on SSLSocketInjectionFactory reach the HTTP clients
 * the SDK builds at initialize. There are two hooks: a certificate pinner, and a socket factory
 * with its trust manager. It also checks that a pinner hook which throws makes initialize itself
 * throw. The registrations are static, so dropHooks clears both after every test.
 */
package com.calvofen.sdk.authent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.authent.injector.SSLSocketInjectionFactory;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.services.SdkEnvironmentHolder;
import com.calvofen.testing.SdkTestCase;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class HttpHooksTest extends SdkTestCase {

    @After
    public void dropHooks() {
        // The casts choose which register overload receives null, one for each hook type.
        SSLSocketInjectionFactory.register((SSLSocketInjectionFactory.Listener) null);
        SSLSocketInjectionFactory.register((SSLSocketInjectionFactory.ListenerCertificatePinner) null);
    }

    // the app's interceptor sees the token and sign-in requests; its TLS hooks are set
    @Test
    public void appsInterceptorAndSslHooksReachTheSdksClients() throws Throwable {
        // The pin is bound to a test host name; a certificate whose hash differs fails the
        // pinner's check for that host.
        CertificatePinner pinner = new CertificatePinner.Builder()
                .add("calvofen.example", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").build();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        // The first trust manager from the platform's default store; its accepted issuers supply a
        // real certificate further down.
        X509TrustManager trustManager = (X509TrustManager) trust.getTrustManagers()[0];
        SSLSocketFactory sockets = SSLContext.getDefault().getSocketFactory();
        // Both hooks are registered before initialize, which is where the clients are built.
        SSLSocketInjectionFactory.register((SSLSocketInjectionFactory.ListenerCertificatePinner) () -> pinner);
        SSLSocketInjectionFactory.register((SSLSocketInjectionFactory.Listener)
                () -> new SSLSocketInjectionFactory.SSLSocketAndX509Holder(sockets, trustManager));
        recordRequests();

        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));

        assertEquals(1, sentTo("v1/oauth2/token").size());
        assertEquals(1, sentTo("v2/users/identify").size());
        // The client is reached by reflection through the private static field holder, so renaming
        // that field breaks this test.
        Field holder = CalvofenSDK.class.getDeclaredField("holder");
        holder.setAccessible(true);
        OkHttpClient client = ((SdkEnvironmentHolder) holder.get(null)).calvofenHttp.getClientFallback();
        X509Certificate unpinned = trustManager.getAcceptedIssuers()[0];
        // check rejects a certificate that is not pinned for the host, which shows the client
        // holds the app's pinner.
        assertThrows(SSLPeerUnverifiedException.class,
                () -> client.certificatePinner().check("calvofen.example", List.of(unpinned)));
        // The client keeps the exact socket factory instance that the hook returned.
        assertSame(sockets, client.sslSocketFactory());
    }

    @Test
    public void aPinningHookThatFailsKeepsTheClientsFromBeingBuiltWithoutIt() {
        SSLSocketInjectionFactory.register((SSLSocketInjectionFactory.ListenerCertificatePinner) () -> {
            throw new IllegalStateException("no pins");
        });

        // initialize throws the hook's own exception, so no client gets built without the pinner.
        assertThrows(IllegalStateException.class, this::initialize);
    }
}
