/*
 * A process-wide single instance forwards each call to the singleton of the
 * com.calvofen.push.firebase controller, with the two channel helpers forwarding to its static
 * methods. Setters return this wrapper so chained calls keep the deprecated type, and results from
 * the delegate are passed back unchanged.
 */
package calvofen.com.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calvofen.promise.Promise;

/**
 * Deprecated facade delegating every call to com.calvofen.push.firebase.FirebaseController.
 */
@Deprecated
public class FirebaseController {

    @Deprecated
    public static final FirebaseController getInstance() {
        return INSTANCE;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final FirebaseController INSTANCE = new FirebaseController();

    /**
     * Private, so callers cannot create an instance and must use getInstance.
     */
    private FirebaseController() {

    }

    @Deprecated
    public FirebaseController enable(boolean is_enable) {
        com.calvofen.push.firebase.FirebaseController.getInstance().enable(is_enable);

        // Returns this wrapper, not the delegate, so a chain such as enable(true).log(true) stays
        // on this class.
        return this;
    }

    @Deprecated
    public FirebaseController log(boolean can_log) {
        com.calvofen.push.firebase.FirebaseController.getInstance().log(can_log);

        return this;
    }

    @Deprecated
    public boolean isTokenUploadAllowed() {
        return com.calvofen.push.firebase.FirebaseController.getInstance().isTokenUploadAllowed();
    }


    @Deprecated
    public FirebaseController log(@NonNull String message) {
        com.calvofen.push.firebase.FirebaseController.getInstance().log(message);
        return this;
    }

    @Deprecated
    public Promise<String> getToken() {
        return com.calvofen.push.firebase.FirebaseController.getInstance().getToken();
    }

    @Deprecated
    public static boolean createNotificationChannel(
            @NonNull Context context) {
        // Static, so it works without getInstance.
        return com.calvofen.push.firebase.FirebaseController.createNotificationChannel(context);

    }

    @Deprecated
    public static boolean createNotificationChannel(
            @NonNull Context context,
            @NonNull String id,
            @NonNull CharSequence name,
            @NonNull String description,
            int argb) {
        return com.calvofen.push.firebase.FirebaseController.createNotificationChannel(context, id, name, description, argb);
    }

}
