package calvofen.com.sdk.networking;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DeviceType
{

    WINDOWS(0),
    IPHONE(1),
    ANDROID(2),
    PSTN(3),
    MAC(4),
    ;

    @JsonProperty("device_type")
    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Inverse of value(); add a case here with each new constant.
     */
    public static DeviceType formId(int id) {
        switch (id) {
            case 0:
                return WINDOWS;
            case 1:
                return IPHONE;
            case 2:
                return ANDROID;
            case 3:
                return PSTN;
            case 4:
                return MAC;
            // Any id outside 0-4 falls back to WINDOWS, so unknown devices look like id 0.
            default:
                return WINDOWS;
        }
    }
}
