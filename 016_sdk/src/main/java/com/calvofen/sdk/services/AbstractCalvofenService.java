package com.calvofen.sdk.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.solve.ErrorPromise;
import com.calvofen.sdk.push.utils.NoDocumentation;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.handlers.Handlers;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractCalvofenService {

    private static final String TAG = AbstractCalvofenService.class.getSimpleName();

    private static final String BACKGROUND_THREAD = "calvofen-background";

    /**
     * One static handler on the main looper is shared by every service, so all posted work runs on
     * the main thread's queue.
     */
    @NonNull
    protected final static Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    private SdkEnvironmentHolder sdk_environment_holder;

    protected Context context;

    private AbstractCalvofenService() {
    }

    protected AbstractCalvofenService(@NonNull SdkEnvironmentHolder instance) {
        this();
        sdk_environment_holder = instance;
        this.context = instance.getApplicationContext();
    }

    /**
     * Get the SDK service of a given type, as registered in the holder's service provider. The
     * services a constructor asks for must be registered before it runs.
     *
     * @param serviceClass class of the service
     * @param <TYPE>       same type
     * @return your service
     */
    protected final <TYPE extends AbstractCalvofenService> TYPE getSDKService(Class<TYPE> serviceClass) {
        return sdk_environment_holder.sdkServiceProvider.get(serviceClass);
    }

    /**
     * Get the REST service of a given type, through the fallback client (no conference token)
     *
     * @param serviceClass class name of the service
     * @param <TYPE>       same type
     * @return your type, null while the http layer is not initialized
     */
    @Nullable
    protected final <TYPE> TYPE getWebService(Class<TYPE> serviceClass) {
        return sdk_environment_holder.calvofenHttp.getServiceFallback(serviceClass);
    }

    /**
     * Get the REST service of a given type through the client of the given conference, which sends
     * its access token. Without a conference the fallback client is used.
     */
    @Nullable
    protected final <TYPE> TYPE getWebService(Class<TYPE> serviceClass, @Nullable ConferenceInformation information) {
        if (null == information) return getWebService(serviceClass);
        return getConferenceInformationHolder().getService(sdk_environment_holder.calvofenHttp, information, serviceClass);
    }

    /**
     * Same as above, for the current conference of the given service.
     */
    @Nullable
    protected final <TYPE> TYPE getWebService(Class<TYPE> serviceClass, @NonNull ConferenceService conferenceService) {
        return getWebService(serviceClass, conferenceService.getCurrentConference());
    }

    @NonNull
    protected final ConferenceInformationHolder getConferenceInformationHolder() {
        return sdk_environment_holder.conferenceInformationHolder;
    }

    /**
     * Access token of the current token response, null before the first authentication
     */
    @Nullable
    protected final String getAccessToken() {
        return sdk_environment_holder.calvofenHttp.getTokenResponse();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Retrieve the error message from a throwable
     *
     * @param throwable error
     * @return error message
     */
    public String handleError(@Nullable Throwable throwable) {
        if (null == throwable)
            return "invalid error";

        // Only the class name is logged. The returned message is null when the throwable was
        // created without one.
        Log.d(TAG, "handleError: " + throwable.getClass().getSimpleName());
        return throwable.getMessage();
    }

    // internal : Allow every service to reset its status
    public void resetService() {

    }

    @Nullable
    protected final String getURLRoot() {
        return sdk_environment_holder.calvofenHttp.getBuiltServerUrl();
    }

    @Nullable
    protected final String getInternalToken() {
        return sdk_environment_holder.calvofenHttp.getToken();
    }

    @Nullable
    protected final String getInternalJwtToken() {
        return getCalvofenHttp().getJwtToken();
    }


    protected final CalvofenHttp getCalvofenHttp() {
        return sdk_environment_holder.calvofenHttp;
    }

    protected final SdkEnvironmentHolder getSdkEnvironmentHolder() {
        return sdk_environment_holder;
    }

    protected @NonNull
    EventBus getEventBus() {
        return sdk_environment_holder.getEventBus();
    }

    protected void registerEventBus() {
        EventBus eventBus = getEventBus();
        try {
            // The check keeps repeated calls harmless, since EventBus throws on a second
            // registration of the same subscriber. Anything else thrown by register is only
            // logged.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            Log.d(TAG, "registerEventBus: logging for debug purposes :" + e.getMessage());
        }
    }

    protected void unRegisterEventBus() {
        EventBus eventBus = getEventBus();

        try {
            if (eventBus.isRegistered(this))
                eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Post the given runnable on the main thread
     *
     * @param runnable the code to run
     */
    protected void postOnMainThread(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    /***
     * Post the given runnable on the SDK's background thread, shared by every service
     *
     * @param runnable the code to run
     */
    public void postBackground(@NonNull Runnable runnable) {
        Handlers.forThread(BACKGROUND_THREAD).post(runnable);
    }

    /***
     * Check that all given services are all built and ready to use
     *
     * @param services the services to check
     * @return true if at least one service is given and none is null
     */
    protected boolean isInProperServiceState(AbstractCalvofenService... services) {
        final boolean ret;

        // A null or empty argument list counts as not ready, so calling this with no services
        // returns false.
        if (null == services || 0 == services.length) ret = false;
        else {
            boolean all_are_valid = true;
            for (AbstractCalvofenService service : services)
                if (null == service) {
                    all_are_valid = false;
                    break;
                }
            ret = all_are_valid;
        }

        return ret;
    }

    /***
     * When all services needed are not ready throw an illegal state exception
     *
     * @return never returns
     */
    protected boolean throwInvalidServices() {
        // The boolean return type lets the call sit inside a boolean expression, though it always
        // throws.
        throw new IllegalStateException("Invalid service state... stopping...");
    }

    @NoDocumentation
    @NonNull
    protected ErrorPromise manageError() {
        // The returned handler only prints the stack trace. The error is not rethrown or passed
        // on.
        return Throwable::printStackTrace;
    }
}
