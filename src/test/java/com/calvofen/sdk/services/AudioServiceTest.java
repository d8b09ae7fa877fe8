/*
 * Robolectric tests that drive the SDK's audio service and check the results through conference
 * state, recorded requests and posted events. Most tests join a conference with joinConference
 * first, then call local or remote audio operations and read back the audio state, route, devices
 * or mute flags. The remote-participant tests take their participant from MediaFixtures.remote()
 * after demo(). The states list fills only when a test registers this instance on the default
 * EventBus, and only the mute test does so.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.capture.audio.AudioCaptureMode;
import com.calvofen.android.media.capture.audio.VoiceFont;
import com.calvofen.android.media.capture.audio.noise.StandardNoiseReduction;
import com.calvofen.android.media.utils.ComfortNoiseLevel;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.DeviceType;
import com.calvofen.sdk.events.v3.MicrophoneStateEvent;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.audio.LocalAudio;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.services.media.MicrophoneState;
import com.calvofen.testing.Peer;
import com.calvofen.testing.SdkTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.ArrayList;
import java.util.List;

public class AudioServiceTest extends SdkTestCase {

    /**
     * Only the mute test reads this, and it expects exactly MUTED then UNMUTED, so muting the
     * output there must post no microphone state.
     */
    private final List<MicrophoneState> states = new ArrayList<>();

    @Subscribe
    public void onEvent(MicrophoneStateEvent event) {
        states.add(event.state);
    }

    @Test
    public void localAudioStopsAndStartsAgain() throws Throwable {
        joinConference("room");

        assertTrue(await(CalvofenSDK.audio().getLocal().stop()));
        assertEquals(MediaState.STOPPED, CalvofenSDK.conference().getCurrentConference().getAudioState());
        assertTrue(await(CalvofenSDK.audio().getLocal().start()));
        assertEquals(MediaState.STARTED, CalvofenSDK.conference().getCurrentConference().getAudioState());
    }

    @Test
    public void localAudioStartedTwiceIsRefused() throws Throwable {
        joinConference("room");

        // A second start while audio is live must surface IllegalStateException through await and
        // leave the state STARTED; reaching fail means the call resolved instead.
        try {
            await(CalvofenSDK.audio().getLocal().start());
            fail("audio was already started by the join");
        } catch (IllegalStateException expected) {
            assertEquals(MediaState.STARTED, CalvofenSDK.conference().getCurrentConference().getAudioState());
        }
    }

    @Test
    public void remoteAudioStopsStartsAndTakesAVolume() throws Throwable {
        recordRequests();
        openSession();
        await(CalvofenSDK.conference().demo());
        Participant remote = MediaFixtures.remote();

        // The stop is recorded as one request to media/<id>/stop, which is counted further down.
        assertTrue(await(CalvofenSDK.audio().getRemote().stop(remote)));
        // the renegotiation drops the participant's audio, then brings it back
        waitFor(() -> !CalvofenSDK.audio().getRemote().setVolume(remote, 0.5f));
        assertEquals(0, CalvofenSDK.conference().audioLevel(remote), 0);
        assertTrue(await(CalvofenSDK.audio().getRemote().start(remote)));
        // Exactly one stop and one start request go to the participant's media paths, so a
        // repeated call makes either count 2.
        assertEquals(1, sentTo("media/" + remote.getId() + "/stop").size());
        assertEquals(1, sentTo("media/" + remote.getId() + "/start").size());
        // The test waits until the participant's first stream accepts a volume, and only then
        // expects the participant volume and the output volume to be accepted at once.
        waitFor(() -> CalvofenSDK.audio().getRemote().setVolume(remote.streams().get(0), 0.5f));
        assertTrue(CalvofenSDK.audio().getRemote().setVolume(remote, 0.5f));
        assertTrue(CalvofenSDK.audio().getRemote().setOutputVolume(0.25f));

        // once the conference is left there is no media engine: the volumes are refused
        await(CalvofenSDK.conference().leave());
        assertFalse(CalvofenSDK.audio().getRemote().setVolume(remote, 0.5f));
        assertFalse(CalvofenSDK.audio().getRemote().setOutputVolume(0.25f));
    }

    @Test
    public void devicesAreListedAndConnected() throws Throwable {
        joinConference("room");
        LocalAudio local = CalvofenSDK.audio().getLocal();

        List<MediaDevice> devices = await(local.enumerateDevices());
        MediaDevice earpiece = null;
        // Keeps the last device reported as INTERNAL_SPEAKER; if there is none, the whole device
        // list goes into the failure message.
        for (MediaDevice device : devices) if (DeviceType.INTERNAL_SPEAKER.equals(device.deviceType())) earpiece = device;
        assertNotNull(devices.toString(), earpiece);

        assertTrue(await(local.connect(earpiece)));
        assertEquals(earpiece.id(), await(local.currentMediaDevice()).id());
        // A device built locally, with an id absent from the enumeration, must be refused with
        // false rather than an error, and the current device stays the earpiece.
        assertFalse(await(local.connect(new MediaDevice("unlisted", "Unlisted", DeviceType.BLUETOOTH))));
        assertEquals(earpiece.id(), await(local.currentMediaDevice()).id());
    }

    @Test
    public void headsetPluggedWhileLiveTakesTheRoute() throws Throwable {
        joinConference("room");
        SoundManager sounds = CalvofenSDK.audio().getLocal().getSoundManager();
        // The route must first settle on the speaker, so the later switch to the headset can only
        // come from the plugged device.
        waitFor(() -> AudioRoute.ROUTE_SPEAKER.equals(sounds.currentRoute()));

        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Adds a wired-headset output device to Robolectric's shadow AudioManager; the true flag
        // tells the shadow to notify its registered device callbacks.
        shadowOf(audioManager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);

        waitFor(() -> AudioRoute.ROUTE_HEADSET.equals(sounds.currentRoute()));
    }

    @Test
    public void captureModeComfortNoiseAndPreviewReachTheEngine() throws Throwable {
        joinConference("room");
        LocalAudio local = CalvofenSDK.audio().getLocal();

        AudioCaptureMode mode = AudioCaptureMode.standard(StandardNoiseReduction.LOW, VoiceFont.NONE);
        // Both settings are applied after the join and must read back as the same values, and
        // preview only has to return non-null.
        local.setCaptureMode(mode);
        local.setComfortNoiseLevel(ComfortNoiseLevel.LOW);

        assertEquals(mode, local.getCaptureMode());
        assertEquals(ComfortNoiseLevel.LOW, local.getComfortNoiseLevel());
        assertNotNull(local.preview());
    }

    @Test
    public void microphoneAndOutputAreMutedAndUnmuted() throws Throwable {
        joinConference("room");
        // Registered after the join, so the list holds only the microphone states caused by the
        // mute calls below.
        EventBus.getDefault().register(this);

        assertTrue(CalvofenSDK.conference().mute(true));
        assertTrue(CalvofenSDK.conference().isMuted());
        assertTrue(CalvofenSDK.conference().mute(false));
        assertFalse(CalvofenSDK.conference().isMuted());
        assertTrue(CalvofenSDK.conference().muteOutput(true));
        assertTrue(CalvofenSDK.conference().isOutputMuted());
        assertEquals(List.of(MicrophoneState.MUTED, MicrophoneState.UNMUTED), states);
    }

    @Test
    public void unmutingWithoutTheMicrophonePermissionIsRefused() throws Throwable {
        joinConference("room");
        CalvofenSDK.conference().mute(true);
        // RECORD_AUDIO is revoked after muting, so the unmute must return false and the microphone
        // must stay muted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        assertFalse(CalvofenSDK.conference().mute(false));
        assertTrue(CalvofenSDK.conference().isMuted());
    }

    @Test
    public void remoteParticipantIsMutedForThisListenerOnly() throws Throwable {
        openSession();
        await(CalvofenSDK.conference().demo());
        Participant remote = MediaFixtures.remote();

        // Mutes the participant for the local listener, and isMuted on that participant must then
        // report it.
        assertTrue(CalvofenSDK.conference().mute(remote, true));
        assertTrue(CalvofenSDK.conference().isMuted(remote));
    }

    @Test
    public void remoteParticipantMuteIsRefusedInADvConference() throws Throwable {
        Conference conference = joinConference("room");
        Peer bob = new Peer(backend, KEY, "Bob", "ext-bob");
        bob.join(conference.getId());
        // Two participants means the SDK has seen Bob alongside the local user before the mute is
        // tried.
        waitFor(() -> CalvofenSDK.conference().getParticipants().size() == 2);

        // With a second live peer present, muting the MediaFixtures participant must return false
        // in this conference.
        assertFalse(CalvofenSDK.conference().mute(MediaFixtures.remote(), true));
        bob.close();
    }
}
