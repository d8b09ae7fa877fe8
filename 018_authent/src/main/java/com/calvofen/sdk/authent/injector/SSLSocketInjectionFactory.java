/*
 * Static hooks let the application supply a certificate pinner and an SSL socket factory with its
 * trust manager for the SDK's HTTP clients. register stores a listener, and create or createPinner
 * asks it for a new value on every call. Both return null when no listener is registered or when
 * the listener throws, so callers keep OkHttp defaults. A client reads these hooks only when it is
 * built, so registering afterwards does not change existing clients.
 */
package com.calvofen.sdk.authent.injector;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;

public final class SSLSocketInjectionFactory {

    public interface Listener {
        @Nullable
        SSLSocketAndX509Holder create();
    }

    public interface ListenerCertificatePinner {
        @Nullable
        CertificatePinner create();
    }

    /**
     * OkHttp's sslSocketFactory setter needs the factory and its trust manager together, so they
     * travel as one value.
     */
    public static class SSLSocketAndX509Holder {

        @NonNull
        private SSLSocketFactory sslSocketFactory;

        @NonNull
        private X509TrustManager trustManager;

        /**
         * This constructor leaves both fields null, but it is private, so holders created outside
         * carry the values passed in.
         */
        private SSLSocketAndX509Holder() {
        }

        public SSLSocketAndX509Holder(@NonNull SSLSocketFactory sslSocketFactory, @NonNull X509TrustManager trustManager) {
            this.sslSocketFactory = sslSocketFactory;
            this.trustManager = trustManager;
        }

        @NonNull
        public SSLSocketFactory sslSocketFactory() {
            return sslSocketFactory;
        }

        @NonNull
        public X509TrustManager trustManager() {
            return trustManager;
        }
    }

    //static listeners set through register
    private static Listener listener = null;
    private static ListenerCertificatePinner listenerCertificatePinner = null;

    public static final SSLSocketInjectionFactory instance = new SSLSocketInjectionFactory();

    //disable constructor
    private SSLSocketInjectionFactory () {
        // Static fields are initialised in order, so this runs right after listener is set to
        // null. A registration can only happen after class initialisation, so none is lost.
        listener = null;
    }

    /**
     * Access the injection and be safe against exception
     */
    @Nullable
    public static CertificatePinner createPinner() {
        // Catching Throwable also turns errors thrown by the listener into a null result.
        try {
            if (null == listenerCertificatePinner) return null;
            return listenerCertificatePinner.create();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Access the injection and be safe against exception
     */
    @Nullable
    public static SSLSocketAndX509Holder create() {
        try {
            if (null == listener) return null;
            return listener.create();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Register the listener for the SSL socket factory and trust manager injection
     */
    public static void register(@Nullable Listener listener) {
        // Passing null removes the hook, and a new registration replaces the previous one.
        SSLSocketInjectionFactory.listener = listener;
    }

    /**
     * Register the listener for the certificate pinner injection
     */
    public static void register(@Nullable ListenerCertificatePinner listener) {
        SSLSocketInjectionFactory.listenerCertificatePinner = listener;
    }
}
