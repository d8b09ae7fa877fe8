/*
 * Applies device-specific video codec workarounds at process start by acting as a
 * manifest-declared ContentProvider whose attachInfo runs its setup. attachInfo checks the
 * provider authority, then calls init, which calls three of the helpers in a fixed order: replace
 * a static encoder exclusion list on one model, then add encoder and decoder descriptors to the
 * CodecDescriptorFactory registries. The static flag HAS_SPECIFIC_DEVICE_MANAGEMENT is shared
 * state, and only the exclusion-list step writes it. Every data method of the provider returns
 * null or zero.
 */
package com.calvofen.sdk.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.webrtc.CodecDescriptorFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.VideoCodecType;
import org.webrtc.codecs.CodecDescriptor;

/**
 * This ContentProvider can be added to your AndroidManifest's file
 *
 * It depends on the official google component's tool "ContentProvider" that is able to call
 * ContentProvider#attachInfo when the Android Application is launched, before any Application classes are executed.
 */
public final class EnableDeviceSupportManifestComponent extends ContentProvider {
    private static final String TAG = EnableDeviceSupportManifestComponent.class.getSimpleName();

    /**
     * Set during initialization of this component, true when a device specific workaround was applied
     */
    public static boolean HAS_SPECIFIC_DEVICE_MANAGEMENT = false;

    /**
     * Each helper catches its own exceptions, so a failed registration does not stop the ones
     * after it or abort attachInfo.
     */
    protected void init(@NonNull Context context) {
        // add any kind of missing or specific support of supported devices here

        addImproperNexus7BlacklistFlagRegistration();
        addMissingQComCodecRegistration();
        addMissingAmazonRegistration();
    }



    /**
     * The patch applies only when both Build.MODEL and Build.PRODUCT match. On any other device
     * the flag is reset to false.
     */
    private void addImproperNexus7BlacklistFlagRegistration() {
        Log.d(TAG, "addImproperNexus7BlacklistFlagRegistration() called");

        try {
            //Nexus flags
            if ("Nexus 7".equals(Build.MODEL) && "razor".equals(Build.PRODUCT)) {
                Class clazz = HardwareVideoEncoderFactory.class;
                // The field is looked up by name through reflection. If it is absent,
                // getDeclaredField throws NoSuchFieldException, the catch below handles it, and
                // the flag keeps its earlier value.
                Field field = clazz.getDeclaredField("H264_HW_EXCEPTION_MODELS");
                field.setAccessible(true);
                //replace the static list of blacklisted models into a previously code compiled SDK
                field.set(null, Arrays.asList("SAMSUNG-SGH-I337", "Nexus 4"));
                // Restores the accessibility flag on this Field object once the write is done.
                field.setAccessible(false);

                HAS_SPECIFIC_DEVICE_MANAGEMENT = true;
            } else {
                HAS_SPECIFIC_DEVICE_MANAGEMENT = false;
            }
        } catch (Exception e) {
            // The error is printed and not rethrown, so the provider still attaches.
            e.printStackTrace();
        }
    }

    private void addMissingAmazonRegistration() {
        Log.d(TAG, "addMissingAmazonRegistration() called, first seen for Amazon device");

        try {
            //amazon
            CodecDescriptor missingEncoder = new CodecDescriptor("OMX.MTK.VIDEO.ENCODER.", 19, true);
            // In each pair, the boolean is true for the encoder descriptor and false for the
            // decoder; the prefix and 19 are passed the same way to both.
            CodecDescriptor missingDecoder = new CodecDescriptor("OMX.MTK.VIDEO.DECODER.", 19, false);
            // The encoder is registered only under H264, while getDecoders takes no codec type.
            CodecDescriptorFactory.getEncoders(VideoCodecType.H264).register(missingEncoder);
            CodecDescriptorFactory.getDecoders().register(missingDecoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addMissingQComCodecRegistration() {
        Log.d(TAG, "addMissingQComCodecRegistration() called, first seen for razor device");

        try {
            //qcom
            CodecDescriptor missingEncoder = new CodecDescriptor("OMX.qcom.video.encoder.", 19, true);
            CodecDescriptor missingDecoder = new CodecDescriptor("OMX.qcom.video.decoder.", 19, false);
            CodecDescriptorFactory.getEncoders(VideoCodecType.H264).register(missingEncoder);
            CodecDescriptorFactory.getDecoders().register(missingDecoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addMissingHisiCodecRegistration() {
        Log.d(TAG, "addMissingHisiCodecRegistration() called, first seen for VOG-L29 device");

        try {
            //hisi
            CodecDescriptor missingEncoder = new CodecDescriptor("OMX.hisi.video.encoder.", 19, true);
            CodecDescriptor missingDecoder = new CodecDescriptor("OMX.hisi.video.decoder.", 19, false);
            CodecDescriptorFactory.getEncoders(VideoCodecType.H264).register(missingEncoder);
            // The same encoder descriptor is registered under both H264 and VP8.
            CodecDescriptorFactory.getEncoders(VideoCodecType.VP8).register(missingEncoder);
            CodecDescriptorFactory.getDecoders().register(missingDecoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used in the null-info message and in the authority suggested by the IllegalStateException
     * text.
     */
    protected String getComponentName() {
        return EnableDeviceSupportManifestComponent.class.getSimpleName();
    }

    /**
     * attachInfo compares the declared authority against this prefix.
     */
    protected String getDefaultAuthority() {
        return "com.calvofen.support.";
    }

    /**
     * Returns true without work, because setup already happens in attachInfo.
     */
    public boolean onCreate() {
        return true;
    }

    @Override
    public final void attachInfo(@NonNull Context context, @Nullable ProviderInfo info) {
        // Holds the runtime class's fully qualified name, so a subclass's name appears in the
        // suggested manifest entry.
        String packageName = getClass().getName();

        // A missing ProviderInfo fails before init, so no workaround is applied.
        if (null == info) {
            throw new NullPointerException(getComponentName() + " ProviderInfo cannot be null.");
        }

        // A null authority becomes an empty string, so startsWith cannot throw and never matches
        // the non-empty prefix.
        String authority = (null == info.authority ? "" : info.authority);
        // Any authority that begins with the prefix throws. For example, "com.calvofen.support.x"
        // throws, while "app.EnableDeviceSupportManifestComponent" passes.
        if (authority.startsWith(getDefaultAuthority()) ) {

            throw new IllegalStateException("Incorrect authority provider. Please set into your AndroidManifest the following provider :\n" +
                "    <application>\n" +
                "        <provider\n" +
                "            android:authorities=\"${applicationId}." + getComponentName() + "\"\n"+
                "            android:name=\"" + packageName + "\"" +
                "            android:enabled=\"true\"\n" +
                "            android:exported=\"false\" />\n" +
                "    </application>");
        }

        // init runs before super.attachInfo, which is what invokes the platform's onCreate, so
        // codecs are registered first.
        init(context);
        super.attachInfo(context, info);
    }

    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // query, getType and insert return null, and delete and update return 0, so the provider
        // exposes no data.
        return null;
    }

    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
