/*
 * Pairs the noise reduction level and voice font reported for STANDARD audio capture.
 */
package com.calvofen.sdk.telemetry.payloads

import com.calvofen.android.media.capture.audio.VoiceFont
import com.calvofen.android.media.capture.audio.noise.NoiseReduction

data class ModeOptions(
    val noiseReduction: NoiseReduction,
    val voiceFont: VoiceFont
)
