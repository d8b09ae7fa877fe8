/*
 * Exercises the media device service: switching from the front camera to the back one, attaching a
 * remote stream to a renderer only while its conference runs, and enabling noise reduction only
 * once joined. The camera hardware comes from MediaFixtures. Camera switches are observed through
 * the CameraSwitchSuccessEvent that this instance records once it is registered on the bus.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.events.sdk.CameraSwitchSuccessEvent;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;

public class MediaDeviceServiceTest extends SdkTestCase {

    /**
     * One entry per successful switch, telling whether the camera switched to faces front.
     */
    private final List<Boolean> switchedToFront = new ArrayList<>();

    @Subscribe
    public void onEvent(CameraSwitchSuccessEvent event) {
        switchedToFront.add(event.isFront);
    }

    @Test
    public void switchCameraMovesToTheBackCamera() throws Throwable {
        // Installs front camera "0" and back camera "1" before joining and starting local video.
        MediaFixtures.cameras();
        joinConference("room");
        EventBus.getDefault().register(this);
        await(CalvofenSDK.video().getLocal().start());

        // A single switch from the front must post exactly one event with isFront false, and
        // afterwards the camera context no longer reports front facing as its default.
        assertTrue(await(CalvofenSDK.mediaDevice().switchCamera()));

        assertEquals(List.of(false), switchedToFront);
        assertFalse(CalvofenSDK.mediaDevice().getCameraContext().isDefaultFrontFacing());
    }

    @Test
    public void remoteStreamIsAttachedToARenderer() throws Throwable {
        openSession();
        await(CalvofenSDK.conference().demo());
        // The demo conference supplies a remote participant, and its first stream is the one
        // attached.
        MediaStream stream = MediaFixtures.remote().streams().get(0);
        // Ignores frames; the test checks only the boolean results of attaching and detaching.
        VideoSink renderer = new VideoSink() {
        };

        assertTrue(CalvofenSDK.mediaDevice().attachMediaStream(stream, renderer));
        assertTrue(CalvofenSDK.mediaDevice().unAttachMediaStream(renderer));
        await(CalvofenSDK.conference().leave());
        // After leaving, attaching the same stream again returns false.
        assertFalse(CalvofenSDK.mediaDevice().attachMediaStream(stream, renderer));
    }

    @Test
    public void noiseReductionIsSetOnTheEngine() throws Throwable {
        openSession();
        // With no conference joined, setting noise reduction returns false.
        assertFalse(CalvofenSDK.mediaDevice().setNoiseReduction(true));

        await(CalvofenSDK.conference().join(await(CalvofenSDK.conference().create("room"))));
        assertTrue(CalvofenSDK.mediaDevice().setNoiseReduction(true));
        assertTrue(CalvofenSDK.mediaDevice().isNoiseReductionEnabled());
    }
}
