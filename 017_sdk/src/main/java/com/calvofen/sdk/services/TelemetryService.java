/*
 * Samples local media metrics while a conference is joined and uploads them in batches to the
 * telemetry REST endpoint, along with one device-information report per run. The inner
 * WaitForConference subscriber drives the lifecycle: a socket CONNECTED event reloads the remote
 * configuration, JOINED calls start, and any later conference state calls stop. start loads the
 * configuration, then schedules the tick runnable on a main-looper Handler every samplingFreq
 * milliseconds; each tick appends a TelemetryStats sample to tempStats and flushes them every
 * batch ticks. The runnable field doubles as the running flag: start builds its setup only while
 * it is null and stop clears it, and both methods are synchronized. A separate ttl runnable
 * re-fetches the configuration once its time-to-live has passed.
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
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.BuildConfig;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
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
import com.calvofen.sdk.services.telemetry.device.DeviceInformation;
import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.services.telemetry.device.HardwareInfo;
import com.calvofen.sdk.services.telemetry.device.MediaDevicesInfo;
import com.calvofen.sdk.services.telemetry.network.NetworkInformationProvider;
import com.calvofen.sdk.services.telemetry.promises.DvcDumpPromise;
import com.calvofen.sdk.services.telemetry.promises.DvcLogPromise;
import com.calvofen.sdk.services.telemetry.promises.TelemetryDeviceInfoPromise;
import com.calvofen.sdk.services.telemetry.promises.TelemetryStatsBatchPromise;
import com.calvofen.sdk.services.telemetry.promises.TelemetryStatsPromise;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.telemetry.MetricsHolder;
import com.calvofen.sdk.telemetry.TelemetryStats;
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

/**
 * Collects and uploads {@link TelemetryStats} while a conference is joined
 */
public class TelemetryService extends AbstractCalvofenService {

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * Maps a component name to its version string and is reported inside DeviceInformation; both
     * register methods skip keys already present, so the first version registered for a name is
     * kept.
     */
    private final ConcurrentHashMap<String, String> components = new ConcurrentHashMap<>();

    /**
     * Registered on the event bus by the constructor; both handlers use ThreadMode.MAIN, so start
     * and stop are reached from the main thread here.
     */
    public class WaitForConference {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull SocketStateChangeEvent event) {
            // configuration() returns the cached value without loading when it does not need a
            // refresh, so a reconnect with a fresh configuration only logs it.
            if (event.state == WebSocketState.CONNECTED) {
                //reloads the telemetry configuration once the socket is connected
                configuration().then(configuration -> {
                    logger.d("configuration reloaded " + configuration);
                }).error(err -> {
                    logger.e("Configuration loading issue", err);
                });
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(@NonNull ConferenceStatusUpdatedEvent event) {
            // Intermediate states leave telemetry as it is and JOINED starts it. Every other state
            // stops it and passes the conference id when the event carries a conference, so
            // remaining samples are flushed.
            switch (event.state) {
                case JOINING:
                case CREATING:
                case CREATED:
                    break;

                case JOINED:
                    start();
                    break;

                default:
                    // The Opt chain yields null when the event has no conference, and stop then
                    // skips the final flush.
                    stop(Opt.of(event.conference)
                            .then(Conference::getId)
                            .orNull());
                    break;
            }
        }
    }

    private final WaitForConference waitForConference;


    private final NetworkInformationProvider networkProvider;


    private final TelemetryConfigurationLoader concurrentConfigurationLoader = new TelemetryConfigurationLoader();

    /**
     * Maps the three known environments to fixed component names and registers them through the
     * public registerComponent. A null argument or any other enum value registers nothing.
     */
    @DeprecatedSince("3.8")
    @Deprecated
    public void registerEnvironment(@Nullable SdkEnvironment name,
                            @Nullable String version) {
        if (null != name && null != version) {
            String _name = null;
            switch (name) {
                case UXKIT:
                    _name = "android-uxkit";
                    break;
                case CORDOVA:
                    _name = "android-cordova";
                    break;
                case REACT_NATIVE:
                    _name = "react-native-sdk";
                    break;
                default:
                    return;
            }

            registerComponent(_name, version);
        }
    }

    @DeprecatedSince("3.8")
    @Deprecated
    public static void register(@Nullable SdkEnvironment name,
                                @Nullable String version) {
        // Static entry point that routes to the SDK's telemetry service instance.
        CalvofenSDK.telemetry().registerEnvironment(name, version);
    }

    /**
     * Names listed in SdkComponent are refused, so callers cannot replace the internal SDK, MEDIA,
     * APP or CAC entries. A duplicate name keeps the version registered first.
     */
    public void registerComponent(@Nullable String module,
                                  @Nullable String version) {
        if (null != module && null != version
                && !SdkComponent.contains(module) && !components.containsKey(module)) {
            components.put(module, version);
        }
    }

    /**
     * Subscribes the conference listener and records the SDK and MEDIA components, both under the
     * build's VERSION_NAME.
     */
    public TelemetryService(SdkEnvironmentHolder sdkEnvironmentHolder) {
        super(sdkEnvironmentHolder);
        waitForConference = new WaitForConference();
        getEventBus().register(waitForConference);
        this.networkProvider = new NetworkInformationProvider(sdkEnvironmentHolder.getApplicationContext());

        //internal information
        registerInternalComponent(SdkComponent.SDK.componentName, BuildConfig.VERSION_NAME);
        registerInternalComponent(SdkComponent.MEDIA.componentName, BuildConfig.VERSION_NAME);
    }

    @NonNull
    private TelemetryState state = TelemetryState.STOPPED;

    @NonNull
    private TelemetryTickState tickState = TelemetryTickState.AGGREGATE;

    /**
     * Countdown of ticks until the next upload, reset to batch() on start and after each flush.
     * Example: with batch 3, samples are taken on ticks one, two and three, and the upload happens
     * on tick three.
     */
    private int nextPublishIn;

    @NonNull
    private List<TelemetryStats> tempStats = new ArrayList<>();

    @Nullable
    private TelemetryConfiguration configuration;

    /**
     * The Handler that posts ticks; non-null means telemetry is running, and repost and stop both
     * test it.
     */
    @Nullable
    private Handler runnable;

    /**
     * One sampling step. The conference id falls back to an empty string and the user id to null
     * when those services are absent, and the countdown drops before the sample is taken.
     */
    private Runnable tick = () -> {
        try {
            String conference_id = Opt.of(CalvofenSDK.conference())
                    .then(ConferenceService::getConferenceId)
                    .or("");

            String user_id = Opt.of(CalvofenSDK.session())
                    .then(SessionService::getParticipantId)
                    .orNull();

            nextPublishIn--;

            HashMap<String, JSONArray> metrics = Opt.of(CalvofenSDK.localStats())
                    .then(LocalStatsService::getTelemetryMetrics)
                    .or(new HashMap<>());

            JSONObject dvc_webrtc_optional = Opt.of(CalvofenSDK.localStats())
                    .then(LocalStatsService::getDvcTelemetryMetrics)
                    .orNull();

            // A sample is recorded only when local stats returned at least one metric. Each new
            // TelemetryStats receives the WebRTC metrics holder of the sample recorded before it,
            // then becomes the new previous one.
            if (metrics.size() > 0) {
                HashMap<DvcAlarm, DvcSeverity> status = CalvofenSDK.conference().getAlarmsStatus();
                JsonObject device_info = this.mediaDevicesInfo.getDevicesInfo(this.currentMediaDevice);
                TelemetryStats telemetry = new TelemetryStats(conference_id,
                        user_id, metrics, this.previousWebrtcMetrics,
                        System.currentTimeMillis(),
                        dvc_webrtc_optional,
                        device_info, status);

                tempStats.add(telemetry);

                previousWebrtcMetrics = telemetry.getWebrtcMetricsHolder();
            }

            // When the countdown reaches zero the tick becomes a POST tick. The countdown is reset
            // from the current configuration, which a refresh may have changed, and the
            // accumulated samples are uploaded under this tick's conference id.
            if (nextPublishIn <= 0) {
                tickState = TelemetryTickState.POST;
                nextPublishIn = batch();
                flush(conference_id);
            } else {
                tickState = TelemetryTickState.AGGREGATE;
            }

            // Tells listeners whether this tick only aggregated or also posted.
            getEventBus().post(new TelemetryTickUpdated(tickState));

            // Schedules the next tick, which happens only while a configuration is loaded and the
            // Handler is still set.
            repost();
        } catch (Exception e) {
            //not to break the chain
            e.printStackTrace();
        }
    };

    /**
     * Ensures device information is uploaded once per run. It is cleared by stop and by a failed
     * upload, so a later attempt can send it again.
     */
    private boolean device_information_sent;

    /**
     * Runs (ttl + 10) seconds after a configuration is stored. It refetches only if the
     * configuration still needs a refresh, and setConfigurationAfterRetrieval schedules it again,
     * which keeps the refresh cycle going.
     */
    private Runnable ttl = () -> {
        if (null != configuration && configuration.needRefresh()) {
            configuration()
                    .then(this::setConfigurationAfterRetrieval)
                    .error(Throwable::printStackTrace);
        }
    };

    /**
     * Registered in start and removed in stop; on each device-list update it stores the CONNECTED
     * device that Map.find returns.
     */
    private SoundManager.Call<List<MediaDevice>> mediaCurrentDeviceCallback = devices -> currentMediaDevice = Map.find(devices, device -> ConnectionState.CONNECTED == device.connectionState());

    @Nullable
    private MediaDevicesInfo mediaDevicesInfo = null;

    @Nullable
    private MediaDevice currentMediaDevice = null;

	@Nullable
	private MetricsHolder previousWebrtcMetrics = null;

    /**
     * Resolves with hardware info, the registered components, the enumerated local audio devices
     * and the network carrier and wifi info. It rejects when device enumeration fails.
     */
    public Promise<DeviceInformation> deviceInformation() {
        return new Promise<DeviceInformation>(solver -> {
            HardwareInfo hardwareInfo = new HardwareInfo(context);

            CalvofenSDK.audio()
                    .getLocal()
                    .enumerateDevices()
                    .then(list -> {
                        solver.resolve(new DeviceInformation(
                                hardwareInfo,
                                true,
                                components,
                                list,
                                networkProvider.carriers(),
                                networkProvider.wifiInfo()
                        ));
                    }).error(solver::reject);
        });
    }

    /**
     * The flag is set before the asynchronous upload, so a second call made while the upload is
     * running does nothing. The error handler clears the flag so the next call retries.
     */
    private void trySendDeviceInformation() {
        try {
        //device information
            if (!device_information_sent) {
                device_information_sent = true;

                deviceInformation()
                        .then((ThenPromise<DeviceInformation, TelemetryAnswer<Boolean>>) deviceInformation -> {
                            DeviceStats deviceStats = new DeviceStats(
                                    CalvofenSDK.session().getParticipantId(),
                                    deviceInformation,
                                    System.currentTimeMillis());

                            // Runs only after device information resolves, and reads the
                            // participant id at that moment.
                            return new TelemetryDeviceInfoPromise(CalvofenSDK.conference(),
                                    CalvofenSDK.mediaDevice(), getWebService(IRestApiTelemetry.class),
                                    null, getEventBus(), deviceStats).createPromise();

                        }).then(answer -> {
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

    /**
     * Returns the cached configuration when it is present and still fresh. Otherwise it loads one,
     * caches only a non-null result, passes the result, null included, to the media device, and
     * resolves with that result.
     */
    @NonNull
    Promise<TelemetryConfiguration> configuration() {
        if (null != configuration
                && !configuration.needRefresh()) {
            return Promise.resolve(configuration);
        }

        return new Promise<>(solver ->
                concurrentConfigurationLoader.loadConfiguration(
                        CalvofenSDK.conference(),
                        CalvofenSDK.mediaDevice(),
                        getWebService(IRestApiTelemetry.class),
                        null,
                        getEventBus())
                        .then(configuration -> {
                            if (null != configuration) {
                                this.configuration = configuration;
                            }

                            CalvofenSDK.mediaDevice().onCheckForInitialTelemetryConfiguration(
                                    configuration);

                            solver.resolve(configuration);
                        })
                        .error(solver::reject));
    }

    /**
     * Both DVC uploads use a web service built for the given conference information and tag the
     * file with that conference's id.
     */
    @NonNull
    Promise<TelemetryAnswer<Boolean>> uploadDvcDump(@NonNull ConferenceInformation conferenceInformation, @NonNull File dvc_dump) {
        return new DvcDumpPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getWebService(IRestApiTelemetry.class, conferenceInformation),
                conferenceInformation, getEventBus(), dvc_dump,
                conferenceInformation.getConference().getId()).createPromise();
    }

    @NonNull
    Promise<Boolean> uploadDvcLog(@NonNull ConferenceInformation conferenceInformation, @NonNull File dvc_dump) {
        return new DvcLogPromise(CalvofenSDK.conference(), CalvofenSDK.mediaDevice(), getWebService(IRestApiTelemetry.class, conferenceInformation),
                conferenceInformation, getEventBus(), dvc_dump,
                conferenceInformation.getConference().getId()).createPromise();
    }


    /**
     * Single-sample upload; flush uses the batch overload below.
     */
    @NonNull
    private Promise<TelemetryAnswer<Boolean>> upload(@NonNull String conferenceId, TelemetryStats stats) {
        return new TelemetryStatsPromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(), stats).createPromise();
    }

    @NonNull
    private Promise<TelemetryAnswer<Boolean>> upload(@NonNull String conferenceId, List<TelemetryStats> stats) {
        // Looks up the conference information for the id given, which flush takes from the tick or
        // from stop.
        return new TelemetryStatsBatchPromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(), stats).createPromise();
    }

    @NonNull
    public TelemetryState getState() {
        return state;
    }

    @NonNull
    public TelemetryTickState getTickState() {
        return tickState;
    }

    @Nullable
    TelemetryConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Ticks per upload: the configured batch size, or 3 while no configuration is loaded.
     */
    private int batch() {
        return Opt.of(configuration)
                .then(TelemetryConfiguration::batch)
                .or(3);
    }

    /**
     * Interval in milliseconds: the configured seconds times 1000, or 10 seconds (10000 ms) by
     * default.
     */
    private int samplingFreq() {
        return 1000 * Opt.of(configuration)
                .then(TelemetryConfiguration::samplingFreqSec)
                .or(10);
    }

    private void flush(@NonNull String conferenceId) {
        if (null == tempStats) {
            tempStats = new ArrayList<>();
        }

        // An empty list uploads nothing. A failed upload is only printed, so those samples are not
        // sent again.
        if (!tempStats.isEmpty()) {
            upload(conferenceId, tempStats).then(result -> {
                logger.d("uploaded stats " + result);
            }).error(Throwable::printStackTrace);
            tempStats = new ArrayList<>();
        }
    }

    /**
     * Adds the APP entry as the application info name joined to the package versionName, then the
     * CAC and CAC database versions from the media device. Because existing keys are kept, values
     * from the first start remain on later starts.
     */
    private void registerInternalComponents() {
        ApplicationInfo info = context.getApplicationInfo();

        if (null != info) {
            //try to get app version
            String versionName = "";

            try {
                PackageInfo packageInfo = null;

                // Android API 33 added the PackageInfoFlags overload of getPackageInfo; older
                // releases only take the int flags.
                if (Build.VERSION.SDK_INT < 33) {
                    packageInfo = context.getPackageManager().getPackageInfo(info.packageName, 0);
                } else {
                    packageInfo = context.getPackageManager().getPackageInfo(info.packageName, PackageManager.PackageInfoFlags.of(0));
                }

                versionName = packageInfo.versionName;

                registerInternalComponent(SdkComponent.APP.componentName,
                        info.name + "-" + versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        registerInternalComponent(SdkComponent.CAC.componentName,
                CalvofenSDK.mediaDevice().getCacVersion());

        registerInternalComponent(SdkComponent.CACDB.componentName,
                CalvofenSDK.mediaDevice().getCacDatabaseVersion());
    }

    /**
     * Unlike registerComponent, this skips the reserved-name check, so the internal SdkComponent
     * entries can be recorded.
     */
    private void registerInternalComponent(@Nullable String module,
                                           @Nullable String version) {
        if (null != module && null != version
                && !components.containsKey(module)) {
            components.put(module, version);
        }
    }

    private synchronized void start() {
        registerInternalComponents();

        trySendDeviceInformation();

        // Setup runs only when no Handler exists, so a repeated JOINED while running only
        // re-registers components and retries the device information.
        if (null == runnable) {
            device_information_sent = false;

            CalvofenSDK.audio().currentMediaDevice()
                    .then((mediaDevice, solver) -> {
                        currentMediaDevice = mediaDevice;
                    })
                    .error(error -> {
                        currentMediaDevice = null;

                        error.printStackTrace();
                    });

            CalvofenSDK.audio().registerUpdateDevices(mediaCurrentDeviceCallback);
            mediaDevicesInfo = new MediaDevicesInfo(
                    CalvofenSDK.mediaDevice().getCameraContext(),
                    CalvofenSDK.mediaDevice().getVideoCapturerProvider(MediaStreamType.Camera));

            // The id is captured now so the failure path stops, and flushes, under the conference
            // that was joined.
            final String conference_id = Opt.of(CalvofenSDK.conference().getConferenceId()).orNull();

            // STARTING is posted before the asynchronous configuration load; STARTED follows only
            // once an enabled configuration arrives.
            setState(TelemetryState.STARTING);
            final Handler handler = new Handler(Looper.getMainLooper());
            runnable = handler;

            configuration()
                    .then(configuration -> {
                        if (null != configuration) {
                            // A disabled or null configuration throws inside then, which routes to
                            // the error handler and stops telemetry.
                            if (!configuration.enabled()) {
                                throw new IllegalStateException("Stopped telemetry");
                            }

                            setConfigurationAfterRetrieval(configuration);
                            logger.d("start: configuration := " + configuration);

                            trySendDeviceInformation();

                            nextPublishIn = batch();

                            setState(TelemetryState.STARTED);

                            // Clears any pending tick so only one chain runs, then posts the first
                            // tick one sampling interval later.
                            handler.removeCallbacks(tick);
                            handler.postDelayed(tick, samplingFreq());
                        } else {
                            throw new IllegalStateException("Couldn't load");
                        }
                    })
                    .error(error -> {
                        stop(conference_id);
                    });
        }
    }

    private void setConfigurationAfterRetrieval(@Nullable TelemetryConfiguration configuration) {
        if (null != configuration) {
            this.configuration = configuration;
            postForConfigurationInvalidation();
        }
    }

    /**
     * Removes any pending ttl first so only one refresh is waiting. The delay is (ttl + 10)
     * seconds; for example, ttl 60 gives 70000 ms.
     */
    private void postForConfigurationInvalidation() {
        this.handler.removeCallbacks(ttl);

        if (null != configuration) {
            this.handler.postDelayed(ttl, (configuration.ttl + 10L) * 1000);
        }
    }

    /**
     * Acts only while running: it clears device tracking, posts STOPPED and cancels the pending
     * tick, then flushes leftover samples when the conference id is known.
     */
    private synchronized void stop(@Nullable String conferenceId) {
        if (null != runnable) {
            previousWebrtcMetrics = null;
            mediaDevicesInfo = null;
            CalvofenSDK.audio().unregisterUpdateDevices(mediaCurrentDeviceCallback);
            currentMediaDevice = null;

            device_information_sent = false;

            setState(TelemetryState.STOPPED);

            // Once the Handler is nulled, repost's check stops a tick that is already executing
            // from scheduling another.
            runnable.removeCallbacks(tick);
            runnable = null;

            if (null != conferenceId) {
                //the telemetry stopped, flush whatever remains
                flush(conferenceId);
            }
        }
    }

    private void repost() {
        try {
            if (null != configuration && null != runnable) {
                runnable
                        .postDelayed(tick, samplingFreq());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every state change is also broadcast as a TelemetryStateUpdated event.
     */
    private void setState(@NonNull TelemetryState newState) {
        this.state = newState;
        getEventBus().post(new TelemetryStateUpdated(newState));
    }

}
