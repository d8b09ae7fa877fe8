package calvofen.com.sdk.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import calvofen.com.sdk.core.FirebaseController;

public class CalvofenFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Called when the instance ID token changes; this override only logs whether a token arrived
     * and hands the token nowhere else.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token itself is a credential and is kept out of the log.
        FirebaseController.getInstance()
                .log("Refreshed token: " + (refreshedToken != null ? "received" : "null"));
    }
}
