/*
 * Sends recorded 16 kHz mono float audio to the server's /v1/asr endpoint as a WAV body and
 * returns the recognized text. It returns null so the caller can fall back to on-device
 * recognition. transcribe first gets a bearer token through Account, builds the body with toWav,
 * then posts it with fixed timeouts and reads a JSON reply. Each failure path logs a reason and
 * returns null.
 */
package com.alvaren.voicetype

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * 雲端辨識。任何失敗(拿不到憑證、斷網、server 報錯、逾時)都回 null,
 * 由呼叫端退回機上辨識。
 */
object CloudAsr {
    private const val TAG = "VoiceType"
    private const val SAMPLE_RATE = 16000

    // 連線/讀取逾時,超過就放棄、退回機上辨識。
    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 10_000

    fun shouldUse(context: Context): Boolean = Account.cloudAsrEnabled(context)

    /**
     * 傳 16kHz 單聲道 float 音訊到雲端,回傳辨識出的文字。
     * null = 應該退回機上辨識(含拿不到憑證、任何例外)。
     */
    fun transcribe(context: Context, samples: FloatArray): String? {
        if (samples.isEmpty()) return null
        // 快取的 token 不可用時當場刷新一次。
        val token = Account.freshAccessToken(context) ?: Account.refreshForAsr(context)
        if (token == null) {
            // 這次拿不到 token 就先退回機上辨識,並在背景再刷一次。
            Account.refreshInBackground(context)
            Log.i(TAG, "雲端辨識退回本機：憑證續期失敗")
            return null
        }
        val wav = toWav(samples)
        val t0 = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("${Account.serverUrl(context)}/v1/asr").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                // A fixed-length body lets the request stream exactly wav.size bytes with the
                // length known up front.
                setFixedLengthStreamingMode(wav.size)
                setRequestProperty("Content-Type", "audio/wav")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            conn.outputStream.use { it.write(wav) }
            val code = conn.responseCode
            // A non-2xx status is treated as failure. Up to 160 characters of the error body are
            // read only for the log.
            if (code !in 200..299) {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
                Log.w(TAG, "雲端辨識退回本機：HTTP $code ${err.orEmpty().take(160)}")
                return null
            }
            val json = conn.inputStream.bufferedReader().use { JSONObject(it.readText()) }
            val ms = System.currentTimeMillis() - t0
            Log.i(TAG, "雲端辨識完成：${wav.size} bytes、伺服器 ${json.optInt("ms")}ms、整體 ${ms}ms")
            // A missing or blank "text" field also returns null, which the caller treats the same
            // as a failure.
            json.optString("text").trim().ifEmpty { null }
        } catch (e: IOException) {
            Log.w(TAG, "雲端辨識退回本機：${e.message}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "雲端辨識退回本機：$e")
            null
        } finally {
            // finally also runs after the early return on a bad status, so the connection is
            // disconnected on every path.
            conn?.disconnect()
        }
    }

    /** 16-bit PCM 單聲道 WAV。 */
    private fun toWav(samples: FloatArray): ByteArray {
        // Each sample takes two bytes. For example, one second of 16000 samples gives 32000 PCM
        // bytes and a 32044-byte file.
        val pcmBytes = samples.size * 2
        val out = ByteArrayOutputStream(44 + pcmBytes)
        fun ByteBuffer.ascii(s: String) { put(s.toByteArray()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the PCM
            // data.
            ascii("RIFF"); putInt(36 + pcmBytes); ascii("WAVE")
            ascii("fmt "); putInt(16); putShort(1); putShort(1)
            // The byte rate is the sample rate times 2 bytes per mono frame. The block align is 2
            // and there are 16 bits per sample.
            putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
            ascii("data"); putInt(pcmBytes)
        }
        out.write(header.array())
        val pcm = ByteBuffer.allocate(pcmBytes).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) {
            // Values are clamped before scaling, so 0.5 becomes 16383 and 1.5 becomes 32767
            // instead of wrapping around.
            val v = (s.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
            pcm.putShort(v)
        }
        out.write(pcm.array())
        return out.toByteArray()
    }
}
