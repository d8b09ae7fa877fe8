/*
 * Reduces an AudioCaptureMode to a telemetry payload. STANDARD mode carries noise reduction and
 * voice font options, while UNPROCESSED carries the mode alone.
 */
package com.calvofen.sdk.telemetry.payloads

import com.calvofen.android.media.capture.audio.AudioCaptureMode
import com.calvofen.android.media.capture.audio.Mode
import com.calvofen.android.media.capture.audio.VoiceFont
import com.calvofen.android.media.capture.audio.noise.NoiseReduction

data class AudioCaptureModePayload(
    val mode: Mode,
    val modeOptions: ModeOptions? = null
){
    companion object{
        fun mapToPayload(audioCaptureMode: AudioCaptureMode): AudioCaptureModePayload {
            return when(audioCaptureMode.mode){
                Mode.STANDARD -> {
                    val mode = audioCaptureMode.mode
                    // Unset options are reported with defaults of HIGH noise reduction and no
                    // voice font, so every STANDARD payload has both fields.
                    val noiseReduction = audioCaptureMode.noiseReduction ?: NoiseReduction.HIGH
                    val voiceFont = audioCaptureMode.voiceFont ?: VoiceFont.NONE
                    AudioCaptureModePayload(mode, ModeOptions(noiseReduction, voiceFont))
                }
                Mode.UNPROCESSED -> AudioCaptureModePayload(audioCaptureMode.mode)
            }
        }
    }
}
