/*
 * Keeps one process-wide SDK object, built by either of two initialize overloads: one takes an app
 * id and password, the other an access token plus a Callable<String>. Each overload creates the
 * instance, publishes it through setInstance and only then hands it to
 * CalvofenSdkFactory.validate. initServices fills the services map from getServices, keyed by
 * class, and the typed getters read it back through getServiceForKlass. logout delegates to the
 * conference service.
 */
package calvofen.com.sdk.core;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import eu.codlab.simplepromise.Promise;

import java.util.concurrent.Callable;

import calvofen.com.sdk.core.impl.ConferenceSdkService;
import calvofen.com.sdk.core.services.AudioService;
import calvofen.com.sdk.core.services.SDKFilePresentationService;
import calvofen.com.sdk.core.services.SDKVideoPresentationService;
import calvofen.com.sdk.core.services.ScreenShareService;
import calvofen.com.sdk.core.services.UserService;
import calvofen.com.sdk.json.UserInfo;

public final class CalvofenSdk extends CalvofenSdkTemplate<ConferenceSdkService> {
    /**
     * Null until the first initialize call; every later call replaces the stored instance rather
     * than reusing it.
     */
    private static CalvofenSdk CurrentInstance = null;

    protected static void setInstance(@NonNull CalvofenSdk instance) {
        CurrentInstance = instance;
    }

    /**
     * Callers must handle null, since nothing here creates an instance on demand.
     */
    @Nullable
    public static CalvofenSdk getInstance() {
        return CurrentInstance;
    }

    /**
     * Both overloads are static synchronized, so they share the class lock and two concurrent
     * initializations cannot interleave their create-and-publish steps.
     */
    public synchronized static void initialize(final @NonNull Application application, final @NonNull String appId,
                                               final @NonNull String password,
                                               final @NonNull UserInfo userInfo) {
        CalvofenSdk instance = new CalvofenSdk(application, appId, password, userInfo);
        // Publishing happens before validate, so getInstance already returns this new object while
        // validate runs.
        setInstance(instance);

        //on sdk init
        CalvofenSdkFactory.validate(instance);
    }

    /**
     * Same create, publish, validate order as the app-id overload; only the credential arguments
     * passed to the template differ.
     */
    public synchronized static void initialize(final @NonNull Application application, final @NonNull String accessToken,
                                               final @NonNull Callable<String> refreshToken,
                                               final @NonNull UserInfo userInfo) {
        final CalvofenSdk instance = new CalvofenSdk(application, accessToken, refreshToken, userInfo);
        setInstance(instance);

        //on sdk init
        CalvofenSdkFactory.validate(instance);
    }

    private CalvofenSdk(final @NonNull Application application_context, final @NonNull String appId,
                      final @NonNull String password, final @NonNull UserInfo userInfo) {
        super(application_context, appId, password, userInfo, true);
    }

    private CalvofenSdk(final @NonNull Application application_context, final @NonNull String accessToken,
                      final @NonNull Callable<String> refreshToken, final @NonNull UserInfo userInfo) {
        super(application_context, accessToken, refreshToken, userInfo, true);
    }

    /**
     * Returns the conference service's promise unchanged.
     */
    public Promise<Boolean> logout() {
        return getConferenceService().logout();
    }

    @Override
    public void onSdkPreinit() {

    }

    @Override
    protected void initServices() {
        // Each service is stored under its own class so getServiceForKlass can find it; putting a
        // second service under the same class would overwrite the first.
        getServices().put(ConferenceSdkService.class, new ConferenceSdkService(this, 60000L));
        getServices().put(UserService.class, new UserService(this));
        getServices().put(SDKFilePresentationService.class, new SDKFilePresentationService(this));
        getServices().put(SDKVideoPresentationService.class, new SDKVideoPresentationService(this));
        getServices().put(AudioService.class, new AudioService(this));
        getServices().put(ScreenShareService.class, new ScreenShareService(this));
    }

    /**
     * Nullable because the lookup returns whatever the map holds, including nothing if the service
     * was never registered.
     */
    @Nullable
    public UserService getUserService() {
        return getServiceForKlass(UserService.class);
    }

    @Nullable
    public SDKFilePresentationService getFilePresentationService() {
        return getServiceForKlass(SDKFilePresentationService.class);
    }

    @Nullable
    public SDKVideoPresentationService getVideoPresentationService() {
        return getServiceForKlass(SDKVideoPresentationService.class);
    }

    @Override
    protected String getTag() {
        return CalvofenSdk.class.getSimpleName();
    }
}
