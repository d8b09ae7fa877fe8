/*
 * Routes every encode and decode call through one static implementation. On first use it is
 * created lazily as a wrapper around android.util.Base64, unless a test has already installed its
 * own.
 */
package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

/**
 * Wraps base 64 encoding and decoding behind a replaceable implementation.
 */
public class Base64 {

    public static interface Impl {
        String encode(@NonNull byte[] bytes, int mode);
        String decode(@NonNull String encoded_bytes, int mode);
    }

    private static Impl impl = null;

    public static final int DEFAULT = android.util.Base64.DEFAULT;
    public static final int NO_WRAP = android.util.Base64.NO_WRAP;

    private Base64() {

    }


    @VisibleForTesting
    public static void setImpl(Impl checker) {
        // Only one implementation may be installed. Once impl is set, including by the lazy
        // default after any encode or decode, resetImpl must run first or this throws.
        if (null != impl) throw new IllegalStateException("Unble to change checker");
        impl = checker;
    }

    @VisibleForTesting
    public static void resetImpl() {
        impl = null;
    }

    private static @NonNull  Impl impl() {
        if (null == impl) {
            impl = new DefaultImpl();
        }
        return impl;
    }


    public static @NonNull String encode(@NonNull byte[] data, int mode) {
       return impl().encode(data, mode);
    }

    public static @NonNull String decode(@NonNull String encoded, int mode) {
        return impl().decode(encoded, mode);
    }

    private static class DefaultImpl implements Impl {

        @Override
        public String encode(byte[] bytes, int mode) {
            return android.util.Base64.encodeToString(bytes, mode);
        }

        @Override
        public String decode(String encoded, int mode) {
            // The decoded bytes become a String in the platform default charset, so the result is
            // only meaningful when those bytes are text in that charset.
            return new String(android.util.Base64.decode(encoded, mode));
        }
    }

}
