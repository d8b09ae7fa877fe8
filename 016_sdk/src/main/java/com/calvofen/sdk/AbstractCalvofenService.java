/*
 * Base class for SDK service wrappers. It holds a ServiceProviderHolder that supplies both the
 * typed service and the event bus, plus the application context taken from the CalvofenSdk
 * instance. Subclasses build the holder either from the SDK's OkHttpClient and Retrofit or from
 * one prepared elsewhere. They then reach the service through getService, the HTTP layer through
 * the template helpers, and events through registerEventBus and unRegisterEventBus. A shared
 * main-looper Handler lets subclasses post work to the UI thread, and the error helpers turn
 * throwables and JSON bodies into messages or CalvofenJsonError objects.
 */
package com.calvofen.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.push.utils.NoDocumentation;
import com.calvofen.sdk.services.holder.ServiceProviderHolder;

import eu.codlab.simplepromise.solve.ErrorPromise;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractCalvofenService<T> {
    private static final String TAG = AbstractCalvofenService.class.getSimpleName();

    /**
     * Starts as ServiceProviderHolder.DEFAULT so the field is never null, and is replaced by the
     * holder passed to the two-argument constructor.
     */
    @NonNull
    private ServiceProviderHolder<T> holder = ServiceProviderHolder.DEFAULT;

    /**
     * Static, so every subclass instance shares this single Handler bound to the main looper.
     */
    protected static final Handler handler = new Handler(Looper.getMainLooper());

    protected Context context;

    /**
     * Only reachable through this(), so subclasses must go through one of the constructors that
     * take the SDK.
     */
    private AbstractCalvofenService() {
    }

    /**
     * Assembles a holder from the SDK's main OkHttpClient and Retrofit and passes service_klass
     * straight to the builder.
     */
    protected AbstractCalvofenService(@NonNull CalvofenSdk instance, @Nullable Class<T> service_klass) {
        this(instance,
            new ServiceProviderHolder.Builder()
                .setClient(instance.getClient())
                .setRetrofit(instance.getRetrofit())
                .setService(service_klass)
                .build());
    }

    protected AbstractCalvofenService(@NonNull CalvofenSdk instance,
                                    @NonNull ServiceProviderHolder<T> holder) {
        this();
        this.context = instance.getApplicationContext();
        this.holder = holder;
    }

    protected final T getService() {
        return holder.getService();
    }

    /**
     * Extract the error message out of a Throwable. Can log the exception
     *
     * @param throwable the throwable to get information from
     * @return the message of the throwable, or "invalid error" if it is null
     */
    public String handleError(@Nullable Throwable throwable) {
        // A null throwable gives the fixed text, but a non-null throwable without a message still
        // returns null.
        if (null == throwable) return "invalid error";

        Log.d(TAG, "handleError: " + throwable.getClass().getSimpleName());

        return throwable.getMessage();
    }

    /**
     * Parse a json error body
     *
     * @param message the raw json content
     * @return the parsed error, or null if it could not be read
     */
    protected static CalvofenJsonError getErrorBody(String message) {
        ObjectMapper om = new ObjectMapper();
        CalvofenJsonError command = null;
        try {
            // Malformed JSON makes readValue throw IOException, which is logged, so the method
            // returns null instead of throwing.
            command = om.readValue(message, CalvofenJsonError.class);
        } catch (IOException e) {
            Log.e(TAG, "failed to get error body", e);
        }
        return command;
    }

    /**
     * Perform a service clean
     */
    public void resetService() {

    }

    @Nullable
    protected final String getURLRoot(@NonNull CalvofenSdk template) {
        return template.getCalvofenHttp().getBuiltServerUrl();
    }

    @Nullable
    protected final String getInternalToken(@NonNull CalvofenSdk template) {
        return template.getCalvofenHttp().getToken();
    }

    @Nullable
    protected final String getInternalJwtToken(@NonNull CalvofenSdk template) {
        return template.getCalvofenHttp().getJwtToken();
    }

    protected final CalvofenHttp getCalvofenHttp(CalvofenSdk template) {
        return template.getCalvofenHttp();
    }

    protected EventBus getEventBus() {
        return holder.getEventBus();
    }

    protected void registerEventBus() {
        EventBus eventBus = holder.getEventBus();

        //protect
        try {
            // EventBus rejects a second registration of the same subscriber, so the check keeps
            // repeated calls harmless; other failures from register are only logged.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            Log.d(TAG, "registerEventBus: logging for debug purposes :");
            e.printStackTrace();
        }
    }

    protected void unRegisterEventBus() {
        EventBus eventBus = holder.getEventBus();
        try {
            // Unregistering only when registered makes a second call a no-op.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void postOnMainThread(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    protected boolean isInProperServiceState(AbstractCalvofenService... services) {
        // Returns true only for at least one argument with none null, so (a, null) and an empty
        // call both give false.
        if (null == services || services.length == 0) return false;

        for (AbstractCalvofenService service : services) {
            if (null == service) return false;
        }

        return true;
    }

    /**
     * Declared boolean but always throws IllegalStateException, so callers can write return
     * throwInvalidServices().
     */
    protected boolean throwInvalidServices() {
        throw new IllegalStateException("Invalid service state... stopping...");
    }

    @NoDocumentation
    @NonNull
    protected ErrorPromise manageError() {
        // The error handler only prints the stack trace, for chains that need an ErrorPromise but
        // no recovery.
        return new ErrorPromise() {
            @Override
            public void onError(@NonNull Throwable error) {
                //simply print the error for debugging.
                error.printStackTrace();
            }
        };
    }
}
