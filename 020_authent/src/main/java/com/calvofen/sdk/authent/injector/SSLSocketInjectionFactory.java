/*
 * Lets the application supply TLS settings and a certificate pinner for OkHttp clients built
 * later, through two static hook interfaces. Each register call replaces the earlier hook, and
 * passing null clears it. createPinner and create call the hook on every call, return null when no
 * hook is registered, and wrap any throwable in an IllegalStateException. SSLSocketAndX509Holder
 * carries what a TLS hook returns: a socket factory, a trust manager and an optional hostname
 * verifier. Hooks are read when a client is built, so they must be registered before that to take
 * effect.
 */
package com.calvofen.sdk.authent.injector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;

public final class SSLSocketInjectionFactory {
    public final static SSLSocketInjectionFactory instance = new SSLSocketInjectionFactory();

    private static Listener listener = null;
    private static ListenerCertificatePinner listenerCertificatePinner;

    private SSLSocketInjectionFactory() {
        //do nothing
    }

    @Nullable
    public static CertificatePinner createPinner() {
        // Any throwable from the hook is rethrown, so no client is built without the
        // registered pinning.
        try {
            if (null == listenerCertificatePinner) {
                return null;
            } else {
                return listenerCertificatePinner.create();
            }
        } catch (@NonNull final Throwable e) {
            throw new IllegalStateException("Certificate pinner could not be created", e);
        }
    }

    @Nullable
    public static SSLSocketAndX509Holder create() {
        // Any throwable from the hook is rethrown, so no client is built without the
        // registered TLS setup.
        try {
            if (null == listener) {
                return null;
            } else {
                // Each client build calls the hook again, so the hook decides whether clients
                // share one factory.
                return listener.create();
            }
        } catch (@NonNull final Throwable e) {
            throw new IllegalStateException("SSL socket factory could not be created", e);
        }
    }

    /**
     * The two overloads differ only by parameter type, so a bare null argument would not compile
     * without a cast.
     */
    public static void register(@Nullable Listener xListener) {
        listener = xListener;
    }

    public static void register(@Nullable ListenerCertificatePinner certificatePinner) {
        listenerCertificatePinner = certificatePinner;
    }

    public interface ListenerCertificatePinner {
        @Nullable
        CertificatePinner create();
    }

    public interface Listener {
        @Nullable
        SSLSocketAndX509Holder create();
    }

    /**
     * Plain holder whose values are only read through the getters below.
     */
    public static class SSLSocketAndX509Holder {
        @NonNull
        private SSLSocketFactory sslSocketFactory;

        @NonNull
        private X509TrustManager trustManager;

        @Nullable
        private HostnameVerifier hostNameVerifier;

        /**
         * Leaves every field null and can only be called inside this class.
         */
        private SSLSocketAndX509Holder() {
        }

        /**
         * Leaves the hostname verifier null, so the client keeps its default verifier.
         */
        public SSLSocketAndX509Holder(@NonNull SSLSocketFactory sslSocketFactory,
                                      @NonNull X509TrustManager trustManager) {
            this.sslSocketFactory = sslSocketFactory;
            this.trustManager = trustManager;
        }

        public SSLSocketAndX509Holder(@NonNull SSLSocketFactory sslSocketFactory,
                                      @NonNull X509TrustManager trustManager,
                                      @Nullable HostnameVerifier hostnameVerifier) {
            this(sslSocketFactory, trustManager);

            this.hostNameVerifier = hostnameVerifier;
        }

        @NonNull
        public SSLSocketFactory sslSocketFactory() {
            return sslSocketFactory;
        }

        @NonNull
        public X509TrustManager trustManager() {
            return trustManager;
        }

        /**
         * May be null; callers check before applying it.
         */
        public HostnameVerifier hostNameVerifier() {
            return hostNameVerifier;
        }
    }
}
