/*
 * Runs WebRTC codec setup at app start by posing as a content provider that serves no data. When
 * the platform attaches it, attachInfo checks the manifest authority and then calls init before
 * the base attach. init swaps a private list in HardwareVideoEncoderFactory on one device model,
 * registers hardware encoder and decoder descriptors with CodecDescriptorFactory, and, on
 * emulators, turns on OMX.google and registers goldfish descriptors. The public static
 * HAS_SPECIFIC_DEVICE_MANAGEMENT flag holds the outcome of the device-model check for other code
 * to read.
 */
package com.calvofen.sdk.support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.webrtc.CodecDescriptorFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.VideoCodecMimeType;
import org.webrtc.codecs.CodecDescriptor;

public final class EnableDeviceSupportManifestComponent extends ContentProvider {

    /**
     * Written only by addImproperNexus7BlacklistFlagRegistration: true after a successful list
     * swap, false when the model or product does not match, and left at its previous value if
     * reflection throws before the swap.
     */
    public static boolean HAS_SPECIFIC_DEVICE_MANAGEMENT = false;

    private static final String TAG = EnableDeviceSupportManifestComponent.class.getSimpleName();

    /**
     * Called from attachInfo before the provider is attached.
     * <p>
     * Based on the model and product of this device, codec registrations and
     * private fields of the WebRTC codec factories will be updated.
     */
    protected void init(@NonNull Context context) {
        addImproperNexus7BlacklistFlagRegistration();

        // The vendor registrations below are not gated by any model or product check, so each one
        // runs on every device.
        addMissingQComCodecRegistration();

        addMissingAmazonRegistration();

        addMissingHisiCodecRegistration();

        enableSoftwareCodecForEmulators();
    }

    /**
     * On a Nexus 7 reporting product "razor", replaces the static H264 exclusion list by
     * reflection. The new list omits "Nexus 7", the model that matched here.
     */
    private void addImproperNexus7BlacklistFlagRegistration() {
        Log.d(TAG, "addImproperNexus7BlacklistFlagRegistration() called");

        try {
            if ("Nexus 7".equals(Build.MODEL) &&
                    "razor".equals(Build.PRODUCT)) {
                // replace the list of models excluded from H264 hardware encoding
                final Class<HardwareVideoEncoderFactory> klass = HardwareVideoEncoderFactory.class;
                // If the field does not exist under this name, NoSuchFieldException jumps to the
                // catch and the flag keeps its previous value.
                Field exceptionModels = klass.getDeclaredField("H264_HW_EXCEPTION_MODELS");
                exceptionModels.setAccessible(true);
                List<String> models = Arrays.asList("SAMSUNG-SGH-I337", "Nexus 4");
                // The target is null because the field is static.
                exceptionModels.set(null, models);
                // Resets accessibility only on this Field object; the new list stays in place.
                exceptionModels.setAccessible(false);

                HAS_SPECIFIC_DEVICE_MANAGEMENT = true;
            } else {
                HAS_SPECIFIC_DEVICE_MANAGEMENT = false;
            }
        } catch (Exception e) {
            // Failures are only printed, so init goes on with the remaining registrations.
            e.printStackTrace();
        }
    }

    private void addMissingAmazonRegistration() {
        Log.d(TAG, "addMissingAmazonRegistration() called, first seen for Amazon device");

        try {
            //provisioning registration
            CodecDescriptor encoder = new CodecDescriptor( "OMX.MTK.VIDEO.ENCODER.", Build.VERSION_CODES.KITKAT, true);
            // Each vendor method builds a pair: the encoder descriptor is registered per MIME
            // type, and the decoder descriptor goes into a single decoder registry.
            CodecDescriptor decoder = new CodecDescriptor( "OMX.MTK.VIDEO.DECODER.", Build.VERSION_CODES.KITKAT, false);

            CodecDescriptorFactory.getEncoders(VideoCodecMimeType.H264).register(encoder);
            CodecDescriptorFactory.getDecoders().register(decoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addMissingQComCodecRegistration() {
        Log.d(TAG, "addMissingQComCodecRegistration() called, first seen for razor device");

        try {
            //provisioning registration
            CodecDescriptor encoder = new CodecDescriptor( "OMX.qcom.video.encoder.", Build.VERSION_CODES.KITKAT, true);
            CodecDescriptor decoder = new CodecDescriptor( "OMX.qcom.video.decoder.", Build.VERSION_CODES.KITKAT, false);

            CodecDescriptorFactory.getEncoders(VideoCodecMimeType.H264).register(encoder);
            CodecDescriptorFactory.getDecoders().register(decoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addMissingHisiCodecRegistration() {
        Log.d(TAG, "addMissingHisiCodecRegistration() called, first seen for VOG-L29 device");

        try {
            //provisioning registration
            CodecDescriptor encoder = new CodecDescriptor("OMX.hisi.video.encoder.", Build.VERSION_CODES.KITKAT, true);
            CodecDescriptor decoder = new CodecDescriptor("OMX.hisi.video.decoder.", Build.VERSION_CODES.KITKAT, false);

            CodecDescriptorFactory.getEncoders(VideoCodecMimeType.H264).register(encoder);
            // The same encoder descriptor object is registered under both H264 and VP8, so the
            // vendor's encoder is offered for both types.
            CodecDescriptorFactory.getEncoders(VideoCodecMimeType.VP8).register(encoder);
            CodecDescriptorFactory.getDecoders().register(decoder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableSoftwareCodecForEmulators() {
        // When no emulator marker matches, nothing below runs and OMX.google stays at whatever
        // state the factory already had.
        if (isEmulator()) {
            //provision possible software codec here
            CodecDescriptorFactory.activateOMXGoogle(true);

            // The try covers only the descriptor registration. An exception from activateOMXGoogle
            // above would leave init and make attachInfo throw.
            try
            {
                //provisioning registration
                CodecDescriptor encoder = new CodecDescriptor("c2.goldfish.h264.encoder.", 31, true);
                CodecDescriptor decoder = new CodecDescriptor("c2.goldfish.h264.decoder.", 31, false);

                CodecDescriptorFactory.getEncoders(VideoCodecMimeType.H264).register(encoder);
                CodecDescriptorFactory.getDecoders().register(decoder);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Any single clause returning true is enough. Because && binds tighter than ||, the first
     * clause needs both BRAND and DEVICE to start with "generic". For example, PRODUCT
     * "sdk_gphone_x86" contains "sdk" and returns true whatever the other fields hold.
     */
    private boolean isEmulator() {
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }

    /**
     * Used in the error messages that attachInfo builds, including the authority suggested in the
     * sample manifest entry.
     */
    protected String getComponentName() {
        return EnableDeviceSupportManifestComponent.class.getSimpleName();
    }

    /**
     * attachInfo rejects any authority that starts with this prefix.
     */
    protected String getDefaultAuthority() {
        return "com.calvofen.support.";
    }

    /**
     * Nothing to set up here, because init has already run inside attachInfo. The platform calls
     * onCreate from the base attachInfo.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Final, so the authority check and init always run before the provider is attached.
     */
    @Override
    public final void attachInfo(@NonNull Context context, @Nullable ProviderInfo info) {
        String clazz = this.getClass().getName();

        if (info == null) {
            //This check ensures the developer added the provider tag within the AndroidManifest
            throw new NullPointerException(getComponentName() + " ProviderInfo cannot be null.");
        }

        // A null authority becomes "", which does not start with the default prefix, so it passes
        // the check below.
        String authority = info.authority;
        if (null == authority) {
            authority = "";
        }

        // Any authority beginning with the default prefix is rejected. For example,
        // "com.calvofen.support.X" throws, while "${applicationId}.X" passes.
        if (authority.startsWith(getDefaultAuthority())) {
            //This check ensures the developer correctly changed the default authority
            throw new IllegalStateException(
                    "Incorrect authority provider. Please set into your AndroidManifest the following provider :\n" +
                            "    <application>\n" +
                            "        <provider\n" +
                            "            android:authorities=\"${applicationId}." + getComponentName() + "\"\n" +
                            "            android:name=\"" + clazz + "\"" +
                            "            android:enabled=\"true\"\n" +
                            "            android:exported=\"false\" />\n" +
                            "    </application>"
            );
        }

        // Running init before super.attachInfo puts the codec changes in place before onCreate. If
        // init throws, the provider is never attached.
        init(context);
        super.attachInfo(context, info);
    }

    /**
     * The provider exposes no rows. Callers get null here and null or 0 from the other data
     * methods.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        //Not return anything
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        //Not implemented
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        //Not implemented
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        //Not implemented
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        //Not implemented
        return 0;
    }
}
