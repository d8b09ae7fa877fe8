/*
 * Samples local WebRTC stats for every conference participant on a timer, batches the samples and
 * uploads them through the telemetry promises. Conference status events reach the inner
 * WaitForConference subscriber, which calls start or stop. start loads the telemetry configuration
 * (enabled flag, sampling frequency, batch size, ttl) and then schedules a tick on a main-looper
 * handler. Each tick builds a WebRTCStats against the previous sample, queues it, flushes on every
 * batch-th tick and reposts itself. Once per session a device-information upload is also sent, and
 * a static map keeps environment name/value pairs for that payload.
 */
package com.calvofen.sdk.services;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.telemetry.SdkEnvironment;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.services.telemetry.TelemetryState;
import com.calvofen.sdk.services.telemetry.TelemetryStateUpdated;
import com.calvofen.sdk.services.telemetry.TelemetryTickState;
import com.calvofen.sdk.services.telemetry.TelemetryTickUpdated;
import com.calvofen.sdk.services.telemetry.device.DeviceInformation;
import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.services.telemetry.device.HardwareInfo;
import com.calvofen.sdk.services.telemetry.network.NetworkInformationProvider;
import com.calvofen.sdk.services.telemetry.promises.TelemetryConfigurationPromise;
import com.calvofen.sdk.services.telemetry.promises.WebRTCDeviceInfoPromise;
import com.calvofen.sdk.services.telemetry.promises.WebRTCStatsBatchPromise;
import com.calvofen.sdk.services.telemetry.promises.WebRTCStatsPromise;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.telemetry.MetricsHolder;
import com.calvofen.sdk.telemetry.WebRTCStats;
import com.calvofen.sdk.telemetry.utils.TeleLog;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.NoDocumentation;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Annotate
public class TelemetryService extends AbstractCalvofenService {
    private static final String TAG = TelemetryService.class.getSimpleName();
    /**
     * Changed only through setState, so every change is also posted on the event bus.
     */
    private TelemetryState state = TelemetryState.STOPPED;
    private TelemetryTickState tick_state = TelemetryTickState.AGGREGATE;
    /**
     * Non-null exactly while a session runs. start also compares it with its captured handler to
     * drop configuration results from an older session.
     */
    private Handler _runnable;

    /**
     * Static, so it is shared by every instance; the first value stored for a name is kept.
     */
    private final static ConcurrentHashMap<SdkEnvironment, String> environment = new ConcurrentHashMap<>();

    private final NetworkInformationProvider networkProvider;
    private WaitForConference waitForConference;


    @NoDocumentation
    public TelemetryService(SdkEnvironmentHolder sdk_environment_holder) {
        super(sdk_environment_holder);
        this.waitForConference = new WaitForConference();

        // The inner subscriber is registered instead of this service, so the status events arrive
        // in WaitForConference.
        getEventBus().register(waitForConference);

        networkProvider = new NetworkInformationProvider(sdk_environment_holder.calvofenSdk.getApplicationContext());

        //Environment
        register(SdkEnvironment.SDK, "2.3.1-BETA-1");
        register(SdkEnvironment.MEDIA, "1.72.43-BETA-1");
    }

    /**
     * Retrieve the device information inside a solver/promise
     *
     * @return the device information
     */
    public Promise<DeviceInformation> deviceInformation() {
        // Resolves only after the audio devices are enumerated, and rejects with the enumeration
        // error.
        return new Promise<>(solver -> {
            HardwareInfo hardwareInfo = new HardwareInfo(context);

            CalvofenSDK.audio().enumerateDevices().then((ThenVoid<List>) mediaDevices -> {
                DeviceInformation deviceInformation = new DeviceInformation(hardwareInfo, true, environment, mediaDevices, networkProvider.carriers(), networkProvider.wifiInfo());
                solver.resolve(deviceInformation);
            }).error(solver::reject);
        });
    }

    private boolean device_information_sent;

    //send the "hello" telemetry service
    private void trySendDeviceInformation() {
        // The flag is set before the asynchronous upload, so repeated calls during one session
        // send a single upload. The error handler clears it, so a later call retries.
        if (device_information_sent) return;
        device_information_sent = true;

        deviceInformation().then((ThenPromise<DeviceInformation, TelemetryAnswer<Boolean>>) deviceInformation -> {
            //create the DeviceStats
            DeviceStats deviceStats = new DeviceStats(CalvofenSDK.session().getParticipantId(), deviceInformation, System.currentTimeMillis());

            //upload it like a stats
            return new WebRTCDeviceInfoPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getService(IRestApiTelemetry.class), null, getEventBus(), deviceStats).createPromise();
        }).then(answer -> Log.d(TAG, "call: device information sent"))
                .error(error -> {
                    device_information_sent = false;
                    error.printStackTrace();
                });
    }

    @Nullable
    private TelemetryConfiguration configuration;

    @NonNull
    private Promise<TelemetryConfiguration> configuration() {
        // Returns the cached configuration unless none exists or it needs a refresh. A fetched
        // configuration is not stored here; callers store it themselves.
        if (null == configuration || configuration.needRefresh()) {
            return new TelemetryConfigurationPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getService(IRestApiTelemetry.class), null, getEventBus()).createPromise();
        }
        return Promise.resolve(configuration);
    }

    @NonNull
    private Promise<TelemetryAnswer<Boolean>> upload(@NonNull String conferenceId, WebRTCStats stats) {
        return new WebRTCStatsPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getService(IRestApiTelemetry.class), CalvofenSDK.conference().getConferenceInformation(conferenceId), getEventBus(), stats).createPromise();
    }

    @NonNull
    private Promise<TelemetryAnswer<Boolean>> upload(@NonNull String conferenceId, List<WebRTCStats> stats) {
        // Batch upload used by flush, sent with the conference information for the given id.
        return new WebRTCStatsBatchPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getService(IRestApiTelemetry.class), CalvofenSDK.conference().getConferenceInformation(conferenceId), getEventBus(), stats).createPromise();
    }

    @NoDocumentation
    public @NonNull
    TelemetryState getState() {
        return state;
    }

    @NoDocumentation
    public @NonNull
    TelemetryTickState getTickState() {
        return tick_state;
    }

    /**
     * Ticks left before the next flush; it is reset to batch() on start and after each flush.
     */
    private int _next_publish_in;

    /**
     * With no configuration loaded the batch size defaults to 3 ticks.
     */
    private int batch() {
        return Opt.of(configuration)
                .then(TelemetryConfiguration::batch)
                .or(3);
    }

    /**
     * The frequency is in seconds and converted to milliseconds; with no configuration it is 10 s,
     * i.e. 10000 ms.
     */
    private int samplingFreq() {
        return Opt.of(configuration)
                        .then(TelemetryConfiguration::samplingFreqSec)
                        .or(10) *
                1000;
    }

    /**
     * The list is replaced rather than cleared, so the list handed to the pending upload is not
     * changed afterwards.
     */
    private void flush(@NonNull String conference_id) {
        if (temp_stats.size() > 0) {
            upload(conference_id, temp_stats)
                    .then((ThenVoid<TelemetryAnswer<Boolean>>) result -> Log.d(TAG, "uploaded stats " + result))
                    .error(Throwable::printStackTrace);
            temp_stats = new ArrayList<>();
        }
    }

    private List<WebRTCStats> temp_stats = new ArrayList<>();

    @Nullable
    private MetricsHolder previous_metrics = null;

    private Runnable _tick = () -> {
        // Falls back to an empty conference id when there is no conference service, and to a null
        // participant id when there is no session.
        String conference_id = Opt.of(CalvofenSDK.conference())
                .then(ConferenceService::getConferenceId)
                .or("");
        String participant_id = Opt.of(CalvofenSDK.session())
                .then(SessionService::getParticipantId)
                .orNull();

        // With batch 3: tick 1 leaves 2 (AGGREGATE), tick 2 leaves 1 (AGGREGATE), and tick 3
        // reaches 0 (POST). That tick flushes three samples and resets the count to 3.
        _next_publish_in--;

        List<Participant> participants = CalvofenSDK.conference().getParticipants();

        LocalStatsService localStatsService = CalvofenSDK.localStats();
        // One LocalStats per participant, in the order getParticipants returns.
        List<LocalStats> local_stats = Map.map(participants, participant -> localStatsService.getLocalStats(participant.getId()));
        WebRTCStats temp_stat = null;

        TeleLog.log = false;
        TeleLog.d("TICK", "TICK: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        TeleLog.d("TICK", "has previous := " + (null != previous_metrics));
        for (LocalStats local : local_stats) {
            TeleLog.d("TICK", "json := " + local.userId + " " + local.getRawJson());
        }
        // previous_metrics is null on the first tick after stop, so that sample has no prior
        // metrics to compare against.
        temp_stat = new WebRTCStats(conference_id, participant_id, local_stats, previous_metrics, System.currentTimeMillis());
        TeleLog.d("TICK", "json := " + temp_stat.toJson().toString());
        TeleLog.d("TICK", "TICK: <<<<<<<<<<<<<<<<<<<<<<<<<<<<<");


        //save in temporary list of stats
        temp_stats.add(temp_stat);

        // Kept so the next tick can compare against this sample.
        previous_metrics = temp_stat.metricsHolder;

        //Post the stats
        if (_next_publish_in <= 0) {
            tick_state = TelemetryTickState.POST;
            _next_publish_in = batch();

            //publish and reset the state
            flush(conference_id);
        } else {
            tick_state = TelemetryTickState.AGGREGATE;
        }

        getEventBus().post(new TelemetryTickUpdated(tick_state));
        // The next tick is scheduled only through repost, so the loop continues only while a
        // configuration is loaded.
        repost();
    };

    private synchronized void start() {
        //set the flag back to default when a new session begins
        if (null == _runnable) device_information_sent = false;

        // Called even when already running; the flag keeps it from sending twice.
        trySendDeviceInformation();

        // A session is already running; repeated JOINED or participant events must not start a
        // second tick loop.
        if (null != _runnable) return;

        // Captured now so the error path can still flush for this conference.
        String conference_id = Opt.of(CalvofenSDK.conference().getConferenceId()).orNull();

        //default to loading
        setState(TelemetryState.STARTING);
        _runnable = new Handler(Looper.getMainLooper());

        final Handler handler = _runnable;
        configuration().then((ThenVoid<TelemetryConfiguration>) configuration -> {
            // This start's session already ended or was replaced by a new one.
            if (handler != _runnable) return;

            // A missing configuration, or one with telemetry disabled, ends this start by throwing
            // before any tick is scheduled.
            if (null == configuration) {
                throw new IllegalStateException("Couldn't load");
            }
            if (!configuration.enabled()) {
                throw new IllegalStateException("Stopped telemetry");
            }

            setConfigurationAfterRetrieval(configuration);
            Log.d(TAG, "start: configuration := " + configuration);

            //try again to send the information for this conference
            trySendDeviceInformation();

            // The countdown restarts so the first flush of the session comes after a full batch of
            // ticks.
            _next_publish_in = batch();

            setState(TelemetryState.STARTED);
            // Removes any tick already queued on this handler before queuing one, so only one tick
            // is pending.
            handler.removeCallbacks(_tick);
            handler.postDelayed(_tick, samplingFreq());

        }).error(error -> stop(conference_id));
    }

    /**
     * Stores only a non-null configuration and re-arms the TTL timer for it.
     */
    private void setConfigurationAfterRetrieval(@Nullable TelemetryConfiguration configuration) {
        if (null != configuration) {
            this.configuration = configuration;
            postForConfigurationInvalidation();
        }
    }

    /**
     * When a refresh is due, the new configuration goes through setConfigurationAfterRetrieval,
     * which posts this runnable again. If no refresh is due, it is not posted again.
     */
    private Runnable _ttl = () -> {

        if (null != configuration && configuration.needRefresh()) {
            configuration()
                    .then((ThenVoid<TelemetryConfiguration>) this::setConfigurationAfterRetrieval)
                    .error(Throwable::printStackTrace);
        }
    };

    private void postForConfigurationInvalidation() {
        // Uses the shared main-thread handler, not _runnable, so this timer is independent of the
        // tick session.
        handler.removeCallbacks(_ttl);

        if (null != configuration) {
            // With ttl 60 the check runs after (60 + 10) * 1000 = 70000 ms.
            handler.postDelayed(_ttl, (configuration.ttl + 10L) * 1000L);
        }
    }

    /**
     * Does nothing unless a session is running. It clears previous_metrics and the device flag so
     * the next session starts fresh. It uploads leftover samples only when a conference id is
     * known; otherwise they stay queued for a later flush.
     */
    private synchronized void stop(@Nullable String conference_id_opt) {
        if (null == _runnable) {
            return;
        }
        previous_metrics = null;
        device_information_sent = false;

        setState(TelemetryState.STOPPED);
        _runnable.removeCallbacks(_tick);
        _runnable = null;

        //publish the last left stats
        if (null != conference_id_opt) {
            flush(conference_id_opt);
        }
    }

    private class WaitForConference {

        public WaitForConference() {
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull SocketStateChangeEvent event) {
            switch (event.state) {
                // Fetches the configuration when the socket connects, so a later start can use the
                // cached one. This path does not arm the TTL timer.
                case CONNECTED:
                    configuration()
                            .then((ThenVoid<TelemetryConfiguration>) configuration -> {
                                if (null != configuration) {
                                    TelemetryService.this.configuration = configuration;
                                }
                            })
                            .error(Throwable::printStackTrace);
                    break;
                default:
                    break;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ConferenceStatusUpdatedEvent statusUpdated) {
            // CREATING and CREATED are ignored, the joining and participant states start
            // telemetry, and every other state stops it.
            switch (statusUpdated.state) {
                case CREATING:
                case CREATED:
                    break;
                case JOINING:
                case JOINED:
                case FIRST_PARTICIPANT:
                case NO_MORE_PARTICIPANT:
                    start();
                    break;
                default:
                    TelemetryService.this.stop(Opt.of(statusUpdated.conference)
                            .then(Conference::getId)
                            .orNull());
                    break;
            }
        }
    }

    private void repost() {
        if (null == configuration) return;

        // The next tick is queued one sampling period from now.
        _runnable.postDelayed(_tick, samplingFreq());
    }

    private void setState(@NonNull TelemetryState new_state) {
        this.state = new_state;
        getEventBus().post(new TelemetryStateUpdated(new_state));
    }

    @NoDocumentation
    public void registerEnvironment(@Nullable SdkEnvironment name,
                                    @Nullable String value) {
        register(name, value);
    }

    @NoDocumentation
    public static void register(@Nullable SdkEnvironment name,
                                @Nullable String value) {
        // A null name or null value is ignored.
        if (null == name || null == value) return;

        // Only the first value stored for a name is kept. A later constructor or
        // registerEnvironment call with the same name does not replace it.
        if (!environment.containsKey(name)) {
            environment.put(name, value);
        }
    }
}
