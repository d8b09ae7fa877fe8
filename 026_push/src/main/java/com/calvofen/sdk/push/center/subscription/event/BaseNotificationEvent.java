package com.calvofen.sdk.push.center.subscription.event;

/**
 * Common type of the notification events the application receives for its subscriptions.
 */
public interface BaseNotificationEvent {
}
