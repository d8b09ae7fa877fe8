/*
 * Builds a device description for telemetry from a HardwareInfo source. The private constructor
 * reads the name, OS, time zone and hardware values into strings. The public constructor then adds
 * the codec list and, when full is true, a copy of the component versions.
 */
package com.calvofen.sdk.services.telemetry.device

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.calvofen.sdk.services.telemetry.codec.Codec
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

@JsonIgnoreProperties(ignoreUnknown = true)
class DeviceInformation private constructor(info: HardwareInfo) {

    val name: String? = info.deviceName()
    val manufacturer: String? = info.deviceManufacturer()
    val model: String? = info.deviceModel()
    val os: String? = info.os()
    val timeZone: String? = info.tz()
    val hardware: Hardware
    var componentsVersion: HashMap<String, String>? = null
        private set

    init {
        val cpu = info.cpu()
        val ram = "" + info.ram()
        // Formatting uses the default locale. A width of 1080 and a height of 1920 give
        // "1080x1920", and a screen size of 5.0 gives "5.0" or "5,0" depending on the locale.
        val resolution =
            String.format(Locale.getDefault(), "%dx%d", info.width(), info.height())
        val density = String.format(Locale.getDefault(), "%d", info.screenDensity())
        val size = String.format(Locale.getDefault(), "%.1f", info.screenSize())
        hardware = Hardware(cpu, ram, Screen(resolution, density, size))
    }

    constructor(info: HardwareInfo, full: Boolean, components: ConcurrentHashMap<String, String>)
            : this(info) {
        hardware.codecs = Codec.list()

        if (full) {
            // componentsVersion stays null unless full is true. Copying into a HashMap keeps later
            // changes to the concurrent map out of this object.
            componentsVersion = HashMap()
            for ((key, value) in components) {
                componentsVersion!![key] = value
            }
        }
    }

    data class Hardware(var cpu: String?, var ram: String?, var screen: Screen) {
        var codecs: List<Codec>? = null
    }

    data class Screen(
        var resolution: String,
        var density: String,
        var sizeInches: String
    )
}
