package com.calvofen;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.PromiseQueue;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.logger.AndroidLogger;
import com.calvofen.sdk.logger.CalvofenLoggers;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.AbstractCalvofenService;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.ChatService;
import com.calvofen.sdk.services.CommandService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.FilePresentationService;
import com.calvofen.sdk.services.LocalStatsService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.NotificationService;
import com.calvofen.sdk.services.RecordingService;
import com.calvofen.sdk.services.RtsHttp;
import com.calvofen.sdk.services.ScreenShareService;
import com.calvofen.sdk.services.SdkEnvironmentHolder;
import com.calvofen.sdk.services.SensorsService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.TelemetryService;
import com.calvofen.sdk.services.VideoPresentationService;
import com.calvofen.sdk.services.VideoService;
import com.calvofen.sdk.services.conference.SpatialAudioProvider;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.BackendAccessHolder;
import com.calvofen.sdk.utils.CalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.SdkServiceProvider;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry point of the SDK.
 * <p>
 * The SDK provider hands it the application when the application starts. The application then
 * calls one of the initialize methods with its credentials, and reaches each service through its
 * accessor, e.g. CalvofenSDK.session().open(participantInfo) then CalvofenSDK.conference().
 * <p>
 * Once the application is set, the first initialize or accessor creates the environment (URLs,
 * HTTP layers, the services registered in one SdkEnvironmentHolder); initialize sets up the HTTP
 * layers with the credentials, a later one only replaces them. Service calls made before it
 * reject. Before the application is set, every accessor returns null.
 */
public final class CalvofenSDK {

    @Nullable
    private static Context applicationContext;

    @Nullable
    private static SdkEnvironmentHolder holder;

    private CalvofenSDK() {
    }

    /**
     * Called by the CalvofenSdkProvider at application start; only the application context is kept.
     */
    public static void setApplication(@NonNull Context context) {
        Context application = context.getApplicationContext();
        applicationContext = null != application ? application : context;
    }

    /**
     * Initialize the SDK with the application's consumer key and secret. The access token is
     * requested from the backend when first needed.
     */
    public static synchronized void initialize(@NonNull String appKey, @NonNull String appSecret) {
        initialize(new BackendAccessHolder(appKey, appSecret));
    }

    /**
     * Initialize the SDK with an access token the application got from its own server. The
     * callback is asked for a new one whenever it expires.
     */
    public static synchronized void initialize(@Nullable String accessToken, @NonNull RefreshTokenCallback callback) {
        initialize(new BackendAccessHolder(accessToken, callback));
    }

    private static void initialize(@NonNull BackendAccessHolder backendAccessHolder) {
        Context context = applicationContext;
        if (null == context) {
            throw new IllegalStateException("No application set: declare the CalvofenSdkProvider in the manifest or call CalvofenSDK.setApplication first");
        }

        if (null == holder) createEnvironment(context);

        holder.calvofenHttp.init(backendAccessHolder);
        holder.rtsHttp.init();
        holder.setInitialized();
    }

    /**
     * The holder is published before the services are built, so a service constructor may already
     * reach the ones built before it. Services built earlier are the ones the later constructors
     * ask for.
     */
    private static void createEnvironment(@NonNull Context context) {
        AbstractCalvofenEnvironmentHolder environment = new CalvofenEnvironmentHolder(context);
        CalvofenPreferences.init(context, environment);
        // The session log reports go to the backend's REST host, and follow it to a region's.
        LogFactory.instance.init(environment.getServerUrl());
        environment.register(region -> LogFactory.instance.init(region.getServerUrl()));

        AndroidLogger androidLogger = new AndroidLogger();
        CalvofenLoggers.addLogger(androidLogger);

        SdkServiceProvider<AbstractCalvofenService> services = new SdkServiceProvider<>();
        SdkEnvironmentHolder instance = new SdkEnvironmentHolder(context,
                EventBus.getDefault(),
                androidLogger,
                new CalvofenHttp(environment),
                new RtsHttp(environment),
                environment,
                new ConferenceInformationHolder(),
                new SpatialAudioProvider(),
                services,
                new PromiseQueue());
        holder = instance;

        services.register(SessionService.class, new SessionService(instance));
        services.register(MediaDeviceService.class, new MediaDeviceService(instance));
        services.register(AudioService.class, new AudioService(instance));
        services.register(VideoService.class, new VideoService(instance));
        services.register(TelemetryService.class, new TelemetryService(instance));
        services.register(LocalStatsService.class, new LocalStatsService(instance));
        services.register(ConferenceService.class, new ConferenceService(instance));
        services.register(SensorsService.class, new SensorsService(instance));
        services.register(CommandService.class, new CommandService(instance));
        services.register(ChatService.class, new ChatService(instance));
        services.register(RecordingService.class, new RecordingService(instance));
        services.register(ScreenShareService.class, new ScreenShareService(instance));
        services.register(NotificationService.class, new NotificationService(instance));
        services.register(VideoPresentationService.class, new VideoPresentationService(instance));
        services.register(FilePresentationService.class, new FilePresentationService(instance));
    }

    @Nullable
    private static synchronized SdkEnvironmentHolder holder() {
        Context context = applicationContext;
        if (null == holder && null != context) createEnvironment(context);
        return holder;
    }

    @Nullable
    private static <T extends AbstractCalvofenService> T service(@NonNull Class<T> klass) {
        SdkEnvironmentHolder current = holder();
        return null != current ? current.sdkServiceProvider.get(klass) : null;
    }

    public static SessionService session() {
        return service(SessionService.class);
    }

    public static ConferenceService conference() {
        return service(ConferenceService.class);
    }

    public static AudioService audio() {
        return service(AudioService.class);
    }

    public static VideoService video() {
        return service(VideoService.class);
    }

    public static MediaDeviceService mediaDevice() {
        return service(MediaDeviceService.class);
    }

    public static CommandService command() {
        return service(CommandService.class);
    }

    public static ChatService chat() {
        return service(ChatService.class);
    }

    public static RecordingService recording() {
        return service(RecordingService.class);
    }

    public static ScreenShareService screenShare() {
        return service(ScreenShareService.class);
    }

    public static NotificationService notification() {
        return service(NotificationService.class);
    }

    public static VideoPresentationService videoPresentation() {
        return service(VideoPresentationService.class);
    }

    public static FilePresentationService filePresentation() {
        return service(FilePresentationService.class);
    }

    public static LocalStatsService localStats() {
        return service(LocalStatsService.class);
    }

    public static TelemetryService telemetry() {
        return service(TelemetryService.class);
    }

    public static SensorsService sensors() {
        return service(SensorsService.class);
    }

    /**
     * The environment the SDK points at; setRegion moves the REST and socket clients to a region's
     * URLs. Null before the application is set.
     */
    @Nullable
    public static AbstractCalvofenEnvironmentHolder environment() {
        SdkEnvironmentHolder current = holder();
        return null != current ? current.calvofenEnvironmentHolder : null;
    }
}
