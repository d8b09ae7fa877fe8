package com.calvofen.sdk.network.endpoints;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvofen.sdk.json.FileConverted;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Retrofit endpoints of the file presentation: the conversion of a file into pages, then the
 * presentation of its pages. Start, update and stop arrive as FilePresentation* events on the
 * socket; the conversion also arrives as FileConvertedEvent.
 */
public interface IRestApiFilePresentation {

    /**
     * The part is named "file" and carries the file name.
     */
    @Multipart
    @POST("v1/files/convert")
    Call<FileConverted> convert(@Part MultipartBody.Part file);

    @POST("v1/conferences/{conferenceId}/filepresentation/start")
    Call<ResponseBody> start(@Path("conferenceId") String conferenceId, @Body FilePresentationBody body);

    @POST("v1/conferences/{conferenceId}/filepresentation/update")
    Call<ResponseBody> update(@Path("conferenceId") String conferenceId, @Body FilePresentationBody body);

    @POST("v1/conferences/{conferenceId}/filepresentation/stop")
    Call<ResponseBody> stop(@Path("conferenceId") String conferenceId, @Body FilePresentationBody body);

    /**
     * Null fields are left out: stop sends the file id only.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    class FilePresentationBody {
        @NonNull
        public String fileId;
        @Nullable
        public Integer imageCount;
        @Nullable
        public Integer position;

        public FilePresentationBody(@NonNull String fileId, @Nullable Integer imageCount, @Nullable Integer position) {
            this.fileId = fileId;
            this.imageCount = imageCount;
            this.position = position;
        }
    }
}
