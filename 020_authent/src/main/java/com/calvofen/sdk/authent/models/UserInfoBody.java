/*
 * Carries user profile and device details as public fields. The public constructor fills name,
 * ids, avatar and SDK version, and leaves the device fields null until they are set directly.
 */
package com.calvofen.sdk.authent.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UserInfoBody {
    @Nullable
    public String name;
    @Nullable
    public String externalId;
    @Nullable
    public String avatarUrl;
    public DeviceType deviceType;
    public String deviceIdentifier;
    public String devicePushToken;
    @NonNull
    public String sdkVersion;

    /**
     * Private, so code outside the class has to go through the public constructor, which sets
     * sdkVersion.
     */
    private UserInfoBody()
    {

    }

    public UserInfoBody(@Nullable String name, @Nullable String externalId, @Nullable String avatarUrl,
                        @NonNull String sdkVersion)
    {
        this();
        this.name = name;
        this.externalId = externalId;
        this.avatarUrl = avatarUrl;
        this.sdkVersion = sdkVersion;
    }

    @Override
    public String toString() {
        // Lists every field, including the device ones, and quotes the strings; null values print
        // as null.
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", externalId='" + externalId + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", deviceType=" + deviceType +
                ", deviceIdentifier='" + deviceIdentifier + '\'' +
                ", devicePushToken='" + devicePushToken + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }
}
