package com.calvofen.push.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * The Firebase instance-id service that the library's manifest declares. A new token needs no
 * upload here: the SDK asks FirebaseController for the current one each time a session opens.
 */
public class CalvofenFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token itself is a credential and is kept out of the log.
        FirebaseController.getInstance()
                .log("Refreshed token: " + (refreshedToken != null ? "received" : "null"));
    }
}
