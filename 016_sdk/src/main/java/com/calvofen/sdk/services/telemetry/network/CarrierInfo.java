/*
 * Normalises one carrier's name, country and display name by replacing any null argument with an
 * empty string and turning the name into a String.
 */
package com.calvofen.sdk.services.telemetry.network;

import com.calvofen.sdk.utils.Opt;

public class CarrierInfo {
    public String country;

    public String name;

    public CharSequence displayName;

    public CarrierInfo(CharSequence name, String country, CharSequence displayName) {
        this.name = Opt.of(name).then(CharSequence::toString).or("");
        this.country = Opt.of(country).or("");
        this.displayName = Opt.of(displayName).or("");
    }
}
