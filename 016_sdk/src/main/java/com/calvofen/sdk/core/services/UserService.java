/*
 * Fetches an upload token from the user endpoint, reports the outcome on the event bus and saves
 * the token in preferences when the request succeeds. The Retrofit interface is built by the base
 * class from IUserRService.
 */
package com.calvofen.sdk.core.services;

import com.calvofen.sdk.core.AbstractCalvofenService;
import com.calvofen.sdk.core.CalvofenSdkTemplate;
import com.calvofen.sdk.core.network.endpoints.IUserRService;
import com.calvofen.sdk.core.preferences.CalvofenPreferences;
import com.calvofen.sdk.events.error.GetUploadTokenErrorEvent;
import com.calvofen.sdk.events.error.NewLoginRequiredEvent;
import com.calvofen.sdk.events.success.GetTokenUploadSuccessEvent;
import com.calvofen.sdk.utils.annotate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@annotate
public class UserService extends AbstractCalvofenService<IUserRService> {

    /**
     * Callback contract for login and logout results; nothing in this class calls it.
     */
    public interface UserServiceListener {
        void onLoginSuccess(String externalId);

        void onLogoutSucesss();
    }

    public UserService(CalvofenSdkTemplate instance) {
        super(instance, IUserRService.class);
    }

    /**
     * Asynchronous, and results go out only on the event bus. On HTTP success the response body
     * is posted and the token is stored. Any other status asks for a new login, and a network
     * failure posts GetUploadTokenErrorEvent.
     */
    public final void getUploadToken() {
        Call<GetTokenUploadSuccessEvent> call = getService().getUploadToken();
        call.enqueue(new Callback<GetTokenUploadSuccessEvent>() {

            @Override
            public void onResponse(Call<GetTokenUploadSuccessEvent> call, Response<GetTokenUploadSuccessEvent> response) {
                if (response.isSuccessful()) {
                    getEventBus().post(response.body());
                    CalvofenPreferences.setUploadToken(response.body().getUploadToken());
                } else {
                    getEventBus().post(new NewLoginRequiredEvent("New login required"));
                }
            }

            @Override
            public void onFailure(Call<GetTokenUploadSuccessEvent> call, Throwable t) {
                // handleError, inherited from the base class, turns the throwable into the value
                // that the error event carries.
                getEventBus().post(new GetUploadTokenErrorEvent(handleError(t)));
            }

        });
    }

}
