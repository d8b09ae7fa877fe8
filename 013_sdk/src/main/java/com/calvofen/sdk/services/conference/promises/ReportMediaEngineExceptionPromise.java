/*
 * Reports a MediaEngineException to the server's error endpoint for the current conference. It
 * returns the HTTP answer promise from HttpHelper.promise under the REPORT_MEDIA origin, with no
 * extra handling of the result.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class ReportMediaEngineExceptionPromise
        extends AbstractPromiseable<HttpHelper.HttpAnswer<ResponseBody>, IRestApiConferenceAccess> {

    private static final String TAG = ReportMediaEngineExceptionPromise.class.getSimpleName();

    private final String conferenceId;
    private final MediaEngineException exception;

    public ReportMediaEngineExceptionPromise(@NonNull ConferenceService parent,
                                @NonNull MediaDeviceService mediaDeviceService,
                                @Nullable IRestApiConferenceAccess provider,
                                @Nullable ConferenceInformation information,
                                @NonNull EventBus eventBus,
                                @NonNull MediaEngineException exception) {
        super(parent, mediaDeviceService, provider, information, eventBus);
        // Captured once at construction: "_" is used when the information, its conference or the
        // id is null, and later changes to the information are not seen.
        conferenceId = Opt.of(information).then(ConferenceInformation::getConference)
                .then(Conference::getId)
                .or("_");
        this.exception = exception;
    }

    @Override
    @NonNull
    protected Promise<HttpHelper.HttpAnswer<ResponseBody>> createPromise(@NonNull IRestApiConferenceAccess api) {
        // Whether a non-success status rejects depends only on HttpHelper.promise, since this
        // class adds no checks of its own.
        Call<ResponseBody> report = api.error(conferenceId, new IRestApiConferenceAccess.MediaEngineExceptionBody(exception));
        return HttpHelper.promise(report, ServerErrorOrigin.REPORT_MEDIA);
    }
}
