/*
 * Sends a participant's audio spatial placement for a conference in one POST. The body is one of
 * two subclasses of a shared base. The individual form sends polar positions keyed by string. The
 * shared form sends the participant's own position and direction.
 */
package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.calvofen.android.media.spatialisation.PolarPosition;
import com.calvofen.android.media.spatialisation.SpatialDirection;
import com.calvofen.android.media.spatialisation.SpatialPosition;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRestApiSpatialisation {
    /**
     * In Retrofit a path that starts with "/" resolves against the host root, so any path segment
     * in the base URL is dropped for this call.
     */
    @POST("/v1/conferences/{conferenceId}/audio/{participantId}/update")
    @Headers({"Content-Type: application/json", "Accept: application/json",})
    Call<Boolean> update(@Path("conferenceId") String conferenceId, @Path("participantId") String participantId, @Body AbstractSpatialisationBody body);

    @JsonSubTypes({
            @JsonSubTypes.Type(value = IndividualSpatialisationBody.class),
            @JsonSubTypes.Type(value = SharedSpatialisationBody.class)
    })
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    abstract class AbstractSpatialisationBody {
        @Nullable
        public Map<String, PolarPosition> spatialPositions;

        //shared mode only
        @Nullable
        public SpatialPosition selfSpatialPosition;

        @Nullable
        public SpatialDirection selfSpatialDirection;
    }

    class IndividualSpatialisationBody extends AbstractSpatialisationBody {
        public IndividualSpatialisationBody(@NonNull Map<String, PolarPosition> spatialPositions) {
            this.spatialPositions = spatialPositions;
        }
    }

    class SharedSpatialisationBody extends AbstractSpatialisationBody {
        public SharedSpatialisationBody(@NonNull SpatialPosition selfSpatialPosition, @NonNull SpatialDirection selfSpatialDirection) {
            this.selfSpatialPosition = selfSpatialPosition;
            this.selfSpatialDirection = selfSpatialDirection;
        }
    }
}
