/*
 * Samples call-quality telemetry during a conference and uploads it in batches. When a JOINED
 * conference event arrives, start loads a configuration, which stays cached until it needs a
 * refresh, and schedules a repeating tick on a main-looper Handler. Each tick adds WebRTC and DVC
 * metrics to tempStats and uploads them every batch() ticks. The Handler held in runnable also
 * marks a running session: start returns early while it is set, stop clears it and flushes what is
 * left, and a configuration result that arrives after the Handler was replaced is ignored. Device
 * information, registered component versions and user actions (through the aggregator) are sent
 * alongside, and a ttl callback or a socket reconnect reloads the configuration.
 */
package com.calvofen.sdk.services;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.client.ZippedStateDump;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeCommsEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.SdkComponent;
import com.calvofen.sdk.services.telemetry.SdkEnvironment;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.services.telemetry.TelemetryConfigurationLoader;
import com.calvofen.sdk.services.telemetry.TelemetryState;
import com.calvofen.sdk.services.telemetry.TelemetryStateUpdated;
import com.calvofen.sdk.services.telemetry.TelemetryTickState;
import com.calvofen.sdk.services.telemetry.TelemetryTickUpdated;
import com.calvofen.sdk.services.telemetry.TelemetryUserActionAggregator;
import com.calvofen.sdk.services.telemetry.device.DeviceInformation;
import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.services.telemetry.device.HardwareInfo;
import com.calvofen.sdk.services.telemetry.device.MediaDevicesInfo;
import com.calvofen.sdk.services.telemetry.promises.DvcDumpPromise;
import com.calvofen.sdk.services.telemetry.promises.DvcLogPromise;
import com.calvofen.sdk.services.telemetry.promises.StateDumpPromise;
import com.calvofen.sdk.services.telemetry.promises.TelemetryDeviceInfoPromise;
import com.calvofen.sdk.services.telemetry.promises.TelemetryStatsBatchPromise;
import com.calvofen.sdk.services.telemetry.promises.TelemetryStatsPromise;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfigurationDevice;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfigurationEvents;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfigurationRts;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfigurationWebRtc;
import com.calvofen.sdk.telemetry.MetricsHolder;
import com.calvofen.sdk.telemetry.TelemetryStats;
import com.calvofen.sdk.telemetry.UserAction;
import com.calvofen.sdk.telemetry.UserActionType;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TelemetryService extends AbstractCalvofenService {
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    // Component name to version, reported with the device information; the first version
    // registered for a name is kept and later ones are ignored.
    private final ConcurrentHashMap<String, String> components = new ConcurrentHashMap<>();

    private final TelemetryConfigurationLoader concurrentConfigurationLoader = new TelemetryConfigurationLoader();

    // Non-null only while a telemetry session is active; start, stop and repost all test it, and
    // start compares its identity to detect a stale configuration callback.
    @Nullable
    private Handler runnable;

    // Ticks left before the next upload; set to batch() when ticking starts and after every flush,
    // and decremented once per tick.
    private int nextPublishIn;

    private TelemetryState state = TelemetryState.STOPPED;
    private TelemetryTickState tickState = TelemetryTickState.AGGREGATE;

    // Samples gathered since the last flush; flush hands the list to the upload and replaces it
    // with a new one rather than clearing it.
    private List<TelemetryStats> tempStats = new ArrayList<>();

    @Nullable
    private TelemetryUserActionAggregator telemetryAggregator;

    private MediaDevicesInfo mediaDevicesInfo = null;
    // Set when start runs and by mediaCurrentDeviceCallback on each device-list update; cleared by
    // stop. It is passed to mediaDevicesInfo when a sample is built.
    private MediaDevice currentMediaDevice = null;
    public static boolean dolbyVoiceDebug = true;

    // Event-bus subscriber registered in the constructor; both handlers run on the main thread,
    // the same thread as the tick Handler.
    public class WaitForConference {
        @SuppressWarnings("unused")
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull SocketStateChangeCommsEvent event) {
            // A reconnect only reloads when needed, because configuration() returns the cached
            // value unless it needs a refresh.
            if (event.getState() == WebSocketState.CONNECTED) {
                configuration()
                        .then((ThenVoid<TelemetryConfiguration>) success -> logger.d("configuration reloaded " + success))
                        .error(err -> logger.e("Configuration loading issue", err));
            }
        }

        @SuppressWarnings("unused")
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ConferenceStatusUpdatedEvent event) {
            // JOINED starts telemetry; CREATING, CREATED and JOINING are ignored, and LEFT, ERROR
            // or any other state stops it with the event's conference id, or null if the event
            // carries no conference.
            switch (event.state) {
                case CREATING:
                case CREATED:
                case JOINING:
                    //do nothing
                    break;
                case JOINED:
                    start();
                    break;
                case LEFT:
                case ERROR:
                default:
                    stop(Opt.of(event.conference).then(Conference::getId).orNull());
            }
        }
    }

    /**
     * Callback run at each sampling interval to collect the current stats and,
     * once the batch is complete, flush them for the current conference.
     */
    private final Runnable tick = () -> {
        // An exception before repost() ends the tick loop, since the next tick is only scheduled
        // at the end of this body.
        try {
            // we try to create the associated telemetry stats

            String conferenceId = Opt.of(CalvofenSDK.conference())
                    .then(ConferenceService::getConferenceId).or("");
            // Without a conference service the id falls back to an empty string; without a session
            // the participant id is null.
            String userId = Opt.of(CalvofenSDK.session())
                    .then(SessionService::getParticipantId).orNull();

            // The countdown drops on every tick, even one that records no sample, so the batch
            // size counts ticks and not samples.
            nextPublishIn--;

            final HashMap<String, JSONArray> webrtcMetrics =
                    Opt.of(CalvofenSDK.localStats())
                            .then(LocalStatsService::getTelemetryMetrics)
                            .or(new HashMap<>());

            final JSONObject dvcMetrics =
                    Opt.of(CalvofenSDK.localStats())
                            .then(LocalStatsService::getDvcTelemetryMetrics)
                            .orNull();

            // A sample is recorded only when WebRTC metrics exist. Each sample also receives the
            // previous sample's metrics holder, so consecutive samples are chained.
            if (webrtcMetrics.size() > 0) {
                HashMap<DvcAlarm, DvcSeverity> ragAlarms = CalvofenSDK.conference().getAlarmsStatus();
                JsonObject devices = mediaDevicesInfo.getDevicesInfo(currentMediaDevice);
                TelemetryStats stats = new TelemetryStats(conferenceId, userId, webrtcMetrics, this.previousWebrtcMetrics,
                        System.currentTimeMillis(), dvcMetrics, devices, ragAlarms);
                tempStats.add(stats);
                // Kept for the next tick's sample; stop resets it to null so a new session does
                // not chain onto the old one.
                previousWebrtcMetrics = stats.getWebrtcMetricsHolder();
            }

            // With a batch of 3, the countdown goes 3 to 2, 1, 0; on the third tick the state
            // becomes POST, the countdown is reset to 3 and the gathered samples are uploaded.
            if (nextPublishIn <= 0) {
                tickState = TelemetryTickState.POST;
                nextPublishIn = batch();
                flush(conferenceId);
            } else {
                tickState = TelemetryTickState.AGGREGATE;
            }
            // The tick state is broadcast on every tick, AGGREGATE or POST.
            getEventBus().post(new TelemetryTickUpdated(tickState));
            // The next tick is scheduled only while runnable is set, so once stop clears it the
            // loop ends after the current tick.
            repost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    // The last configuration loaded; a null load result never replaces it.
    @Nullable
    private TelemetryConfiguration configuration;

    @Nullable
    private MetricsHolder previousWebrtcMetrics = null;

    private boolean device_information_sent;

    // Reloads only a cached configuration that needs refreshing; setConfigurationAfterRetrieval
    // then schedules the next ttl check.
    private final Runnable ttl = () -> {
        if (null != configuration && configuration.needRefresh()) {
            configuration()
                    .then(this::setConfigurationAfterRetrieval)
                    .error(Throwable::printStackTrace);
        }
    };
    private final WaitForConference waitForConference;

    // Moves currentMediaDevice to the device reported as CONNECTED whenever the device list
    // changes; start registers it and stop unregisters it.
    private SoundManager.Call<List<MediaDevice>> mediaCurrentDeviceCallback = devices -> {
        currentMediaDevice = Map.find(devices, item -> ConnectionState.CONNECTED == item.connectionState());
    };

    //region component
    public TelemetryService(SdkEnvironmentHolder sdk_environment_holder) {
        // Registers the event subscriber and the SDK and MEDIA components at construction, so
        // these entries exist before any conference starts.
        super(sdk_environment_holder);
        this.waitForConference = new WaitForConference();
        getEventBus().register(waitForConference);
        registerInternalComponent(SdkComponent.SDK.componentName, "3.11.0");
        registerInternalComponent(SdkComponent.MEDIA.componentName, "3.11.0");
        telemetryAggregator = new TelemetryUserActionAggregator(logger);
    }

    /**
     * Collects the hardware information of the device along with the registered components.
     */
    public Promise<DeviceInformation> deviceInformation() {
        // Builds the hardware description from the service context and resolves it together with
        // the components map.
        return new Promise<>(solver -> {
            HardwareInfo info = new HardwareInfo(context);
            solver.resolve(new DeviceInformation(info, true, components));
        });
    }

    private void trySendDeviceInformation() {
        try {
            // The flag is set before the async send so that repeated calls during one session do
            // not resend. It is cleared again on failure and by stop, so a later start can try
            // once more.
            if (!device_information_sent) {
                device_information_sent = true;
                deviceInformation()
                        .then(deviceInfo -> {
                            DeviceStats stats = new DeviceStats(CalvofenSDK.session().getParticipantId(), deviceInfo,
                                    System.currentTimeMillis());

                            return new TelemetryDeviceInfoPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getWebService(IRestApiTelemetry.class),
                                    null, getEventBus(), stats).createPromise();
                        })
                        .then(answer -> {
                            logger.d("call: device information sent");
                        })
                        .error(error -> {
                            device_information_sent = false;
                            error.printStackTrace();
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    Promise<TelemetryConfiguration> configuration() {
        // A cached configuration that does not need a refresh is returned without a network call.
        if (null != configuration && !configuration.needRefresh()) {
            return Promise.resolve(configuration);
        }

        return new Promise<>(solver ->
                concurrentConfigurationLoader
                        .loadConfiguration(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getWebService(IRestApiTelemetry.class), null, getEventBus())
                        .then(configuration -> {
                            // A null result keeps the previous configuration, but null is still
                            // passed to the media device and resolved to the caller; start treats
                            // it as a failure.
                            if (null != configuration) {
                                this.configuration = configuration;
                            }
                            //trigger the configuration on the MediaDevice layer
                            CalvofenSDK.mediaDevice().onCheckForInitialTelemetryConfiguration(configuration);
                            solver.resolve(configuration);
                        })
                        .error(solver::reject));
    }

    @NonNull
    Promise<TelemetryAnswer<Boolean>> uploadStateDump(@NonNull ConferenceInformation conference, @NonNull ZippedStateDump stateDump, @NonNull File file) {
        // Unlike the stats uploads, the dump uploads get a web service for the given conference
        // and take its id from that conference.
        return new StateDumpPromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class, conference),
                conference,
                getEventBus(),
                new StateDumpPromise.StateDumpInfo(file, conference.getConference().getId(), stateDump.componentName()))
                .createPromise();
    }

    @NonNull
    Promise<TelemetryAnswer<Boolean>> uploadDvcDump(@NonNull ConferenceInformation conference, @NonNull File file) {
        return new DvcDumpPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getWebService(IRestApiTelemetry.class, conference),
                conference, getEventBus(), file, conference.getConference().getId()).createPromise();
    }

    @NonNull
    Promise<Boolean> uploadDvcLog(@NonNull ConferenceInformation conference, @NonNull File file) {
        // Same route as uploadDvcDump, but the promise resolves to a plain Boolean and not a
        // TelemetryAnswer.
        return new DvcLogPromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class, conference),
                conference,
                getEventBus(),
                file,
                conference.getConference().getId())
                .createPromise();
    }

    @SuppressWarnings("unused")
    @NonNull
    private Promise<TelemetryAnswer<Boolean>> upload(@NonNull String conferenceId, TelemetryStats stats) {
        return new TelemetryStatsPromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(),
                stats).createPromise();
    }

    @NonNull
    private Promise<TelemetryAnswer<Boolean>> upload(@NonNull String conferenceId, List<TelemetryStats> stats) {
        // Uploads all samples in one request, resolving the conference information from the id
        // given by flush.
        return new TelemetryStatsBatchPromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(),
                stats).createPromise();
    }

    @NonNull
    public TelemetryState getState() {
        return state;
    }

    @NonNull
    public TelemetryTickState getTickState() {
        return tickState;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    TelemetryConfiguration getConfiguration() {
        return configuration;
    }

    //endregion
    //region implementation

    private int batch() {
        // Uses the configured batch size, or the default when no configuration is loaded or it
        // yields none.
        return Opt
                .of(configuration)
                .then(TelemetryConfiguration::batch)
                .or(TelemetryConfigurationWebRtc.DEFAULT_BATCH_SIZE);
    }

    private int samplingFreq() {
        // The configured sampling period in seconds, or the default, is multiplied by SEC_TO_MILIS
        // because Handler.postDelayed takes milliseconds.
        return Opt
                .of(configuration)
                .then(TelemetryConfiguration::samplingFreqSec)
                .or(TelemetryConfigurationWebRtc.DEFAULT_SAMPLING_FEQ_SEC)
                * TelemetryConfiguration.SEC_TO_MILIS;
    }

    private void flush(@NonNull String conferenceId) {
        // The upload does not wait for the server. The buffer is swapped at once so that samples
        // from later ticks cannot enter the batch in flight. A failed upload is only printed, and
        // its samples are not kept.
        if (null == tempStats) tempStats = new ArrayList<>();

        if (!tempStats.isEmpty()) {
            upload(conferenceId, tempStats)
                    .then((ThenVoid<TelemetryAnswer<Boolean>>) answer -> logger.d("uploaded stats " + answer))
                    .error(Throwable::printStackTrace);
            tempStats = new ArrayList<>();
        }
    }

    private void registerInternalComponents() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (null != applicationInfo) {
            String version = "";
            try {
                PackageInfo packageInfo = null;
                // Android 13 (TIRAMISU) and later use the PackageInfoFlags overload of
                // getPackageInfo; older releases take an int flags value.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);

                } else {
                    packageInfo = context.getPackageManager().getPackageInfo(applicationInfo.packageName, PackageManager.PackageInfoFlags.of(0));
                }
                version = packageInfo.versionName;
                // For example, an application name "App" and versionName "1.2" register as
                // "App-1.2"; if anything here throws, the APP component is skipped but the CAC
                // entries below are still tried.
                registerInternalComponent(SdkComponent.APP.componentName, applicationInfo.name + "-" + version);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        registerInternalComponent(SdkComponent.CAC.componentName, CalvofenSDK.mediaDevice().getCacVersion());
        registerInternalComponent(SdkComponent.CACDB.componentName, CalvofenSDK.mediaDevice().getCacDatabaseVersion());
    }

    // Internal registrations skip null names or versions and keep the first value; unlike
    // registerComponent they may use the reserved SdkComponent names.
    private void registerInternalComponent(@Nullable String name, @Nullable String version) {
        if (null != name && null != version) {
            if (!components.containsKey(name))
                components.put(name, version);
        }
    }

    //starts the telemetry vertical
    private synchronized void start() {
        // Components are registered even when a session is already running; the runnable check
        // that follows makes the rest of start run only once per session. start and stop are
        // synchronized with each other.
        registerInternalComponents();

        if (null != runnable) return;

        device_information_sent = false;

        // The current device is fetched asynchronously, so early ticks may see it as null; the
        // update callback keeps it current afterwards.
        CalvofenSDK.audio().currentMediaDevice().then((mediaDevice, solver) -> {
            this.currentMediaDevice = mediaDevice;
        }).error(error -> {
            this.currentMediaDevice = null;
            error.printStackTrace();
        });

        CalvofenSDK.audio().registerUpdateDevices(mediaCurrentDeviceCallback);

        this.mediaDevicesInfo = new MediaDevicesInfo(CalvofenSDK.mediaDevice().getCameraContext(), CalvofenSDK.mediaDevice().getVideoCapturerProvider(MediaStreamType.Camera));
        // These values are captured now, so the later callbacks use this session's conference even
        // if the SDK state changes meanwhile.
        String conferenceId = Opt.of(CalvofenSDK.conference().getConferenceId()).orNull();
        boolean rtsListener = Opt.of(CalvofenSDK.conference().getCurrentConferenceInformation()).then(ConferenceInformation::isRtsListener).or(false);

        setState(TelemetryState.STARTING);

        // Ticks run on the main looper, the same thread as the conference event handlers that call
        // start and stop.
        Handler handler = new Handler(Looper.getMainLooper());
        this.runnable = handler;


        configuration().then(configuration -> {
            // This start's session already ended or was replaced by a new one.
            if (handler != this.runnable) return;

            if (null == configuration) {
                // A null configuration aborts the rest of this setup by throwing, and the session
                // is then stopped with the conference id captured above.
                throw new IllegalStateException("Couldn't load");
            }

            logger.d("start: configuration := " + configuration);
            setConfigurationAfterRetrieval(configuration);

            //enabled let's try device details
            if (Opt.of(configuration.getDevice())
                    .then(TelemetryConfigurationDevice::isEnabled)
                    .or(false)) {
                trySendDeviceInformation();
            }

            if (Opt.of(configuration.getEvents())
                    .then(TelemetryConfigurationEvents::isEnabled)
                    .or(false)) {
                tryConfiguringEventsAggregator(configuration.getEvents(), conferenceId);
            }

            boolean shouldSendTick;
            // RTS listeners tick only when RTS telemetry is enabled, and others only when WebRTC
            // telemetry is. If ticking is disabled the state stays STARTING, while runnable
            // remains set until stop.
            if (rtsListener) {
                shouldSendTick = Opt.of(configuration.getRts())
                        .then(TelemetryConfigurationRts::isEnabled)
                        .or(false);
            } else {
                shouldSendTick = configuration.webrtcEnabled();
            }

            if (shouldSendTick) {
                this.nextPublishIn = batch();
                setState(TelemetryState.STARTED);
                // Any tick already queued on this Handler is removed first, so exactly one tick
                // loop is pending.
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, samplingFreq());
            }
        }).error(error -> stop(conferenceId));
    }

    // The aggregator starts only when a local participant id, the telemetry API and a conference
    // id are all available. The flush period is given in seconds and converted, so 30 becomes
    // 30000 ms.
    private void tryConfiguringEventsAggregator(@NonNull TelemetryConfigurationEvents events, @Nullable String conferenceId) {
        String localParticipantId = Opt.of(this.<SessionService>getSDKService(SessionService.class))
                .then(SessionService::getParticipantId)
                .orNull();

        if (null == localParticipantId) {
            return;
        }

        IRestApiTelemetry api = getWebService(IRestApiTelemetry.class);
        if (null != api && null != conferenceId) {
            if (null != telemetryAggregator)
                telemetryAggregator.start(api, conferenceId, localParticipantId, events.getFlushSec() * 1000L);
        } else {
            logger.e("The api or conference are invalid");
        }
    }

    // A null configuration is ignored, leaving the previous configuration and its pending ttl
    // check in place.
    private void setConfigurationAfterRetrieval(@Nullable TelemetryConfiguration configuration) {
        if (null != configuration) {
            this.configuration = configuration;
            postForConfigurationInvalidation();
        }
    }

    private void postForConfigurationInvalidation() {
        // The pending ttl check is removed before posting again, so only one check waits at a
        // time. A TTL of 60 schedules it after (60 + 10) * 1000 = 70000 ms.
        handler.removeCallbacks(ttl);
        if (null != configuration) {
            handler.postDelayed(this.ttl, (configuration.getTtl() + 10L) * 1000L);
        }
    }

    // The aggregator is stopped on every call; the remaining cleanup runs only for an active
    // session, which also makes repeated stops harmless.
    private synchronized void stop(@Nullable String conferenceId) {
        if (null != telemetryAggregator)
            telemetryAggregator.stop();

        if (null != runnable) {
            previousWebrtcMetrics = null;
            mediaDevicesInfo = null;
            CalvofenSDK.audio().unregisterUpdateDevices(mediaCurrentDeviceCallback);
            currentMediaDevice = null;
            device_information_sent = false;
            setState(TelemetryState.STOPPED);
            // Pending ticks are removed and runnable is cleared before the final flush, so a tick
            // already queued cannot add samples or reschedule itself.
            runnable.removeCallbacks(tick);
            runnable = null;

            // The remaining samples are uploaded only when a conference id is known; otherwise
            // they stay in tempStats.
            if (null != conferenceId)
                flush(conferenceId);
        }
    }

    private void repost() {
        try {
            // Scheduling needs both a loaded configuration and a live session Handler.
            if (null != configuration && null != runnable) {
                runnable.postDelayed(this.tick, samplingFreq());
            }

            //reposting the TTL is the duty of setConfigurationAfterRetrieval
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Every state change is also posted on the event bus as a TelemetryStateUpdated event.
    private void setState(@NonNull TelemetryState state) {
        this.state = state;
        getEventBus().post(new TelemetryStateUpdated(state));
    }
    //endregion

    //region user factory
    @DeprecatedSince("3.8")
    @Deprecated
    public void registerEnvironment(@Nullable SdkEnvironment name, @Nullable String version) {
        // Only UXKIT, CORDOVA and REACT_NATIVE map to component names; any other environment, or a
        // null argument, registers nothing.
        if (null != name && null != version) {
            String componentName = null;
            switch (name) {
                case UXKIT:
                    componentName = "android-uxkit";
                    break;
                case CORDOVA:
                    componentName = "android-cordova";
                    break;
                case REACT_NATIVE:
                    componentName = "react-native-sdk";
                    break;
                default:
                    //other environments are not registered
                    return;
            }
            registerComponent(componentName, version);
        }
    }

    @DeprecatedSince("3.8")
    @Deprecated
    public static void register(@Nullable SdkEnvironment name, @Nullable String version) {
        // Static entry point that forwards to the SDK's telemetry service instance.
        CalvofenSDK.telemetry().registerEnvironment(name, version);
    }

    public void registerComponent(@Nullable String name, @Nullable String version) {
        // Names reserved by SdkComponent are rejected so that callers cannot override internal
        // entries, and an existing name keeps its first version.
        if (null != name && null != version && !SdkComponent.contains(name)) {
            if (!components.containsKey(name))
                components.put(name, version);
        }
    }

    public <T> void post(@NonNull String category, @NonNull UserActionType actionType,
                         @NonNull String clientComponent, @NonNull String clientAction,
                         @NonNull T payload, @Nullable String info) {
        // The payload is wrapped in a one-element list; List.of throws NullPointerException on a
        // null payload.
        post(new UserAction<>(category, actionType, info, clientComponent, clientAction, List.of(payload)));
    }

    public <T> void post(UserAction<T> action) {
        // Actions go to the aggregator, which is created in the constructor; this method does not
        // check the session state.
        if (null != telemetryAggregator) {
            telemetryAggregator.pushEvent(action);
        }
    }
    //endregion
}
