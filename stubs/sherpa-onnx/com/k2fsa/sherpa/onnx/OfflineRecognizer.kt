/*
 * Stand-in for the sherpa-onnx speech engine's Kotlin API (the real Android library's native code
 * does not load on a JVM). Only the classes and members VoiceInputService calls are here. It does
 * no speech recognition: it cuts the audio into 20 ms frames, takes each run of 3 or more frames
 * with an RMS of 0.01 or more as one unit, measures the unit's frequency from its zero crossings
 * and emits the token whose id is round(frequency / 100) in the tokens file ("<token> <id>" lines).
 * So a 1.2 kHz tone emits token 12. Like the real engine it refuses to build when the tokens file
 * or a model file named in the config is missing.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class OfflineParaformerModelConfig(var model: String = "")

data class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var task: String = "transcribe",
)

data class OfflineSenseVoiceModelConfig(
    var model: String = "",
    var language: String = "",
    var useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    var paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
)

data class OfflineRecognizerConfig(var modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val tokens: Map<Int, String>

    init {
        val m = config.modelConfig
        val models = listOf(m.paraformer.model, m.senseVoice.model, m.whisper.encoder, m.whisper.decoder)
            .filter { it.isNotEmpty() }
        require(models.isNotEmpty()) { "no model file in the config" }
        for (path in models + m.tokens) {
            require(File(path).isFile) { "missing file: $path" }
        }
        tokens = readTokens(File(m.tokens).readLines())
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.text = transcribe(stream.samples, stream.sampleRate, tokens)
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}

    companion object {
        fun readTokens(lines: List<String>): Map<Int, String> = lines.mapNotNull { line ->
            val cut = line.trimEnd().lastIndexOf(' ')
            if (cut <= 0) null
            else line.substring(cut + 1).trim().toIntOrNull()?.let { it to line.substring(0, cut) }
        }.toMap()

        /** The plain decoder described at the top of this file. */
        fun transcribe(samples: FloatArray, sampleRate: Int, tokens: Map<Int, String>): String {
            val frame = sampleRate / 50
            val out = StringBuilder()
            var runStart = -1
            val frames = samples.size / frame
            for (f in 0..frames) {
                val voiced = f < frames && rms(samples, f * frame, frame) >= 0.01f
                if (voiced && runStart < 0) runStart = f
                if (!voiced && runStart >= 0) {
                    if (f - runStart >= 3) {
                        val from = runStart * frame
                        val to = f * frame
                        var crossings = 0
                        for (i in from + 1 until to) {
                            if ((samples[i - 1] < 0f) != (samples[i] < 0f)) crossings++
                        }
                        val seconds = (to - from).toFloat() / sampleRate
                        val id = (crossings / 2f / seconds / 100f).roundToInt()
                        tokens[id]?.let { out.append(it) }
                    }
                    runStart = -1
                }
            }
            return out.toString()
        }

        private fun rms(a: FloatArray, from: Int, n: Int): Float {
            var sum = 0.0
            for (i in from until from + n) sum += a[i] * a[i]
            return sqrt(sum / n).toFloat()
        }
    }
}
