/*
 * Stand-in for every server the app talks to, written from the app's own callers (Account, Sync,
 * CloudAsr, ModelStore, Updater): one small HTTP server on loopback, state in memory.
 *  - sign-in (a plain stand-in: one test account, no password), token refresh and logout;
 *  - plan features (GET on the server address itself);
 *  - vocabulary and learning sync;
 *  - cloud recognition, through the stand-in decoder of stubs/sherpa-onnx;
 *  - the download host: model catalog and archives, update manifest and update file.
 * Start it with (port, then optional --features a,b and --update <code>:<name>):
 *   mvn -q -Dkotlin.compiler.daemon=false test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=com.alvaren.voicetype.server.StandInServer -Dexec.arguments=8080,--update,2:1.1
 */
package com.alvaren.voicetype.server

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(
    port: Int = 0,
    /** Plan features granted to the signed-in account. */
    var features: List<String> = listOf("cloud_asr"),
    /** Version code and name offered as an update; version 1 is the app's own, so not newer. */
    var updateCode: Long = 1,
    var updateName: String = "1.0",
) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    private val accessTokens = HashSet<String>()
    private val refreshTokens = HashSet<String>()
    /** id -> (term, server time it was stored at). */
    val terms = LinkedHashMap<String, Pair<JSONObject, String>>()
    /** "reading\tword" -> count. */
    val learning = LinkedHashMap<String, Int>()
    /** Model id -> archive; a model missing here answers 404. */
    val archives = LinkedHashMap(MODELS.associate { it to modelZip() })

    init {
        http.createContext("/") { ex ->
            try { synchronized(this) { route(ex) } }
            catch (e: Exception) { send(ex, 500, JSONObject().put("error", e.toString())) }
            finally { ex.close() }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes()
        fun json() = JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val authed = bearer != null && bearer in accessTokens
        when {
            path == "/auth/mobile/start" -> {
                val (access, refresh) = issue()
                val to = query["redirect_uri"] + "?" + listOf(
                    "state" to query["state"].orEmpty(), "access_token" to access, "refresh_token" to refresh,
                    "expires_in" to "3600", "email" to EMAIL, "name" to NAME,
                ).joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
                ex.responseHeaders.add("Location", to)
                ex.sendResponseHeaders(302, -1)
            }
            path == "/auth/refresh" -> {
                val old = json().optString("refresh_token")
                if (!refreshTokens.remove(old)) return send(ex, 401, JSONObject())
                val (access, refresh) = issue()
                send(ex, 200, JSONObject().put("access_token", access).put("refresh_token", refresh)
                    .put("expires_in", 3600).put("email", EMAIL).put("name", NAME))
            }
            path == "/auth/logout" -> {
                refreshTokens.remove(json().optString("refresh_token"))
                send(ex, 200, JSONObject())
            }
            path.startsWith("/download/") -> download(ex, path.removePrefix("/download/"))
            !authed -> send(ex, 401, JSONObject().put("error", "unauthorized"))
            path == "/" || path.isEmpty() -> send(ex, 200, JSONObject().put("features", JSONArray(features)))
            path == "/v1/vocab/sync" -> send(ex, 200, vocabSync(json()))
            path == "/v1/learning/sync" -> send(ex, 200, learningSync(json()))
            path == "/v1/asr" -> {
                val t0 = System.currentTimeMillis()
                val text = OfflineRecognizer.transcribe(fromWav(body), 16000, OfflineRecognizer.readTokens(TOKENS.lines()))
                send(ex, 200, JSONObject().put("text", text).put("ms", System.currentTimeMillis() - t0))
            }
            else -> send(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun issue(): Pair<String, String> {
        val pair = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        accessTokens += pair.first
        refreshTokens += pair.second
        return pair
    }

    /** Keeps the newer updated_at of each id; answers what changed after since (all when null). */
    private fun vocabSync(req: JSONObject): JSONObject {
        val now = now()
        val incoming = req.optJSONArray("terms") ?: JSONArray()
        for (i in 0 until incoming.length()) {
            val t = incoming.getJSONObject(i)
            val id = t.optString("id")
            val kept = terms[id]?.first
            if (kept == null || t.optString("updated_at") > kept.optString("updated_at")) terms[id] = t to now
        }
        val since = if (req.isNull("since")) null else req.optString("since")
        val changed = terms.values.filter { since == null || it.second > since }.map { it.first }
        return JSONObject().put("terms", JSONArray(changed)).put("server_time", now)
    }

    /** Keeps the larger count of each (reading, word); answers all of them. */
    private fun learningSync(req: JSONObject): JSONObject {
        val incoming = req.optJSONArray("entries") ?: JSONArray()
        for (i in 0 until incoming.length()) {
            val e = incoming.getJSONObject(i)
            val key = e.optString("reading") + "\t" + e.optString("word")
            learning[key] = maxOf(learning[key] ?: 0, e.optInt("count"))
        }
        val all = learning.map { (k, n) ->
            JSONObject().put("reading", k.substringBefore('\t')).put("word", k.substringAfter('\t')).put("count", n)
        }
        return JSONObject().put("entries", JSONArray(all))
    }

    private fun download(ex: HttpExchange, file: String) {
        when {
            file == "models/models.json" -> send(ex, 200, JSONObject().put("models", JSONArray(MODELS.map { id ->
                JSONObject().put("id", id).put("name", if (id == MODELS[0]) "標準" else "中文加強")
                    .put("engine", if (id == MODELS[0]) "sensevoice" else "paraformer")
                    .put("note", "測試用模型").put("pros", "很小").put("cons", "只認得音調")
                    .put("url", "$url/download/models/$id.zip").put("size", modelZip().size).put("disk_mb", 1)
                    .put("sha256", "").put("files", JSONObject().put("model", "model.int8.onnx").put("tokens", "tokens.txt"))
            })))
            file.startsWith("models/") -> archives[file.removePrefix("models/").removeSuffix(".zip")]
                ?.let { send(ex, 200, it) } ?: send(ex, 404, JSONObject())
            file == "update.json" -> send(ex, 200, JSONObject().put("version_code", updateCode)
                .put("version_name", updateName).put("notes", "修正與改進").put("url", "$url/download/voicetype-$updateName.apk"))
            file == "voicetype-$updateName.apk" -> send(ex, 200, ByteArray(300_000) { (it % 251).toByte() })
            else -> send(ex, 404, JSONObject())
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val EMAIL = "tester@example.com"
        const val NAME = "測試帳號"
        val MODELS = listOf("sensevoice-int8", "paraformer-zh")
        /** The stand-in model's tokens: ids 5, 6, … in this order; a tone of id × 100 Hz reads as it. */
        const val CHARS = "第一買菜二煮飯我在家皓浩视频，"
        val TOKENS: String = CHARS.mapIndexed { i, c -> "$c ${i + 5}" }.joinToString("\n")

        /** The stand-in model's archive: model.int8.onnx and tokens.txt. */
        fun modelZip(): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("model/model.int8.onnx")); zip.write("stand-in model".toByteArray())
                zip.putNextEntry(ZipEntry("model/tokens.txt")); zip.write(TOKENS.toByteArray())
            }
        }.toByteArray()

        private fun fromWav(wav: ByteArray): FloatArray {
            val pcm = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            return FloatArray(pcm.remaining()) { pcm.get(it) / 32767f }
        }

        private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        @JvmStatic fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toIntOrNull() ?: 8080)
            args.indexOf("--features").takeIf { it >= 0 }?.let { server.features = args[it + 1].split(',') }
            args.indexOf("--update").takeIf { it >= 0 }?.let {
                server.updateCode = args[it + 1].substringBefore(':').toLong()
                server.updateName = args[it + 1].substringAfter(':')
            }
            server.start()
            println("stand-in server at ${server.url}")
        }
    }
}
