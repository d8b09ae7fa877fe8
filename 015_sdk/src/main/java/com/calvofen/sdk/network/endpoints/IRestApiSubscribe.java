package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;

import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit endpoints of the notification subscriptions: each one is sent with its type and fields
 * (a conference alias for the conference and participant notifications).
 */
public interface IRestApiSubscribe {

    @POST("v1/notifications/subscribe")
    Call<ResponseBody> subscribe(@Body Subscriptions body);

    @POST("v1/notifications/unsubscribe")
    Call<ResponseBody> unsubscribe(@Body Subscriptions body);

    class Subscriptions {
        @NonNull
        public List<BaseSubscription> subscriptions;

        public Subscriptions(@NonNull List<BaseSubscription> subscriptions) {
            this.subscriptions = subscriptions;
        }
    }
}
