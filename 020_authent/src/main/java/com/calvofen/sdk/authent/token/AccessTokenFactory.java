/*
 * Builds AccessToken instances and decodes a token's middle segment: the Base64 text is decoded,
 * then parsed into AccessTokenBody by a shared Jackson mapper.
 */
package com.calvofen.sdk.authent.token;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.utils.Base64;

public class AccessTokenFactory
{
    private static final String TAG = AccessTokenFactory.class.getSimpleName();

    /**
     * One mapper is shared by every static call in this class.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    private AccessTokenFactory()
    {

    }

    @Nullable
    public static AccessToken from(@NonNull String accessToken)
    {
        return new AccessToken(accessToken);
    }

    @Nullable
    static AccessTokenBody bodyFromJson(@NonNull String dataDecodedJson)
    {
        // Any parse failure, such as malformed JSON, is logged and turned into a null return
        // instead of an exception.
        try {
            return objectMapper.readValue(dataDecodedJson, AccessTokenBody.class);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "failed to decode accessToken's json := " + t.getMessage());
        }
        return null;
    }

    @Nullable
    static AccessTokenBody bodyFromBase64(@NonNull String base64)
    {
        return AccessTokenFactory.bodyFromJson(Base64.decode(base64, 2));
    }
}
