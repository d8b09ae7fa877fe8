package calvofen.com.sdk.core;

import android.app.Application;
import android.support.annotation.NonNull;

import eu.codlab.simplepromise.Promise;

import calvofen.com.sdk.core.impl.ConferenceSdkService;
import calvofen.com.sdk.core.services.SDKFilePresentationService;
import calvofen.com.sdk.core.services.UserService;
import calvofen.com.sdk.json.UserInfo;

/**
 * Singleton's SDK
 * <p>
 * Main entry point to the SDK On Android
 * <p>
 * To start the Sdk, just call {@link CalvofenSdk#initialize(Application, String, String, UserInfo)}.
 * <p>
 * Then, to open a conference or attend it, ask for the {@link CalvofenSdk#getConferenceService()}
 * and call the required features
 * <p>
 * See {@link UserService} for user management and
 * {@link SDKFilePresentationService} for file presentations.
 */
public final class CalvofenSdk extends CalvofenSdkTemplate<ConferenceSdkService> {
    /**
     * Holds the instance created by the latest initialize call, and stays null until initialize
     * has run once.
     */
    private static CalvofenSdk sCurrentInstance;

    protected static void setInstance(@NonNull CalvofenSdk service) {
        sCurrentInstance = service;
    }

    /**
     * Retrieve the associated {@link CalvofenSdk} to the SDK
     *
     * @return the current {@link CalvofenSdk} to the SDK
     */
    public static CalvofenSdk getInstance() {
        // Returns null before initialize has been called, so callers must initialize first.
        return sCurrentInstance;
    }

    /**
     * Create the {@link CalvofenSdk}, register it as the current instance and validate it
     */
    public static synchronized void initialize(@NonNull Application application,
                                               @NonNull String appId,
                                               @NonNull String password,
                                               @NonNull UserInfo userInfo) {

        // Every call builds a new instance and replaces the one registered before.
        CalvofenSdk sdk = new CalvofenSdk(
                application,
                appId,
                password,
                userInfo
        );

        // The instance is registered before validation, so getInstance already returns it while
        // validate runs, even if validate throws.
        setInstance(sdk);

        CalvofenSdkFactory.validate(sdk);
    }

    private CalvofenSdk(@NonNull Application application_context,
                      @NonNull String consumer_key,
                      @NonNull String secret_key, @NonNull UserInfo user_info) {
        super(application_context, consumer_key, secret_key, user_info, false);
    }

    /**
     * Logout from the current running context
     *
     * @return a promise of resolved/rejected value
     */
    public Promise<Boolean> logout() {
        // Delegates to the conference service registered in initServices.
        return getConferenceService().logout();
    }

    /**
     * Does nothing by default
     */
    public void onSdkPreinit() {
    }

    /**
     * Initializing the services of the SDK
     */
    protected void initServices() {
        // Each service is keyed by its own class, and the getters below look it up with that same
        // class.
        getServices().put(ConferenceSdkService.class, new ConferenceSdkService(this,
                10000L));

        getServices().put(UserService.class, new UserService(this));
        getServices().put(SDKFilePresentationService.class, new SDKFilePresentationService(this));
    }


    /**
     * Retrieve the current {@link UserService}
     *
     * @return the current {@link UserService}
     */
    public UserService getUserService() {
        return getServiceForKlass(UserService.class);
    }

    /**
     * Retrieve the current {@link SDKFilePresentationService}
     *
     * @return the current {@link SDKFilePresentationService}
     */
    public SDKFilePresentationService getFilePresentationService() {
        return getServiceForKlass(SDKFilePresentationService.class);
    }

    protected String getTag() {
        // Uses the simple class name, without the package.
        return CalvofenSdk.class.getSimpleName();
    }

}
