package com.calvofen.sdk.push.center.subscription.register;

/**
 * Asks for the invitations of the logged-in participant. The backend sends them in any case, so
 * this only switches their forwarding on or off locally.
 */
public class SubscribeInvitation extends BaseSubscription {

    public SubscribeInvitation() {
        super("Invitation");
    }

    @Override
    public boolean isNetworkCall() {
        return false;
    }
}
