package com.alvaren.voicetype

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Client-side account state.
 *
 * Login happens in the system browser; the server redirects back to
 * [REDIRECT_URI] with tokens in the query, which [handleCallback] stores.
 *
 * Tokens live in EncryptedSharedPreferences (plain app-private prefs as a
 * fallback when the keystore is unavailable).
 */
object Account {

    private const val PREFS = "voicetype_account"
    private const val KEY_SERVER = "server_url"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EXPIRES = "expires_at"
    private const val KEY_EMAIL = "email"
    private const val KEY_NAME = "name"
    private const val KEY_STATE = "pending_state"
    private const val KEY_AUTO_SYNC = "auto_sync"
    private const val KEY_FEATURES = "features"   // cached plan feature keys (comma-joined)
    private const val KEY_CLOUD_ASR = "cloud_asr_enabled"   // user's toggle (feature-gated too)

    /** Plan feature flag enabling the cloud-STT toggle. */
    const val FEATURE_CLOUD_ASR = "cloud_asr"

    const val REDIRECT_URI = "voicetype://auth"

    const val DEFAULT_SERVER = "https://sync.example"

    /** Refresh the access token this far ahead of its real expiry. */
    private const val REFRESH_MARGIN_MS = 2 * 60 * 1000L
    // Short timeouts so the ASR auth refresh fails fast.
    private const val ASR_AUTH_CONNECT_MS = 3_000
    private const val ASR_AUTH_READ_MS = 3_000
    /** Guards against two concurrent background refreshes racing each other. */
    private val refreshing = AtomicBoolean(false)

    private fun prefs(context: Context): SharedPreferences {
        val app = context.applicationContext
        return try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                PREFS,
                masterKey,
                app,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // Keystore unavailable — fall back to plain prefs rather than
            // losing login state entirely. Only app-private storage either way.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    // --- server url -----------------------------------------------------------

    fun serverUrl(context: Context): String =
        prefs(context).getString(KEY_SERVER, DEFAULT_SERVER)?.trimEnd(*charArrayOf()) ?: DEFAULT_SERVER

    fun setServerUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_SERVER, url.trim().trimEnd(*charArrayOf())).apply()
    }

    // --- session --------------------------------------------------------------

    fun isLoggedIn(context: Context): Boolean =
        !prefs(context).getString(KEY_REFRESH, null).isNullOrEmpty()

    fun label(context: Context): String? {
        if (!isLoggedIn(context)) return null
        val p = prefs(context)
        return (p.getString(KEY_NAME, "") ?: "").ifEmpty { p.getString(KEY_EMAIL, "") ?: "" }
    }

    fun autoSync(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_SYNC, true)

    fun setAutoSync(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SYNC, value).apply()
    }

    // --- plan features / cloud ASR toggle -------------------------------------

    /** Plan feature keys from the last refresh (offline fallback while logged
     *  in). Empty whenever logged out — a stale cache must never reopen a
     *  capability after account/plan state was cleared. */
    fun features(context: Context): Set<String> {
        if (!isLoggedIn(context)) return emptySet()
        return (prefs(context).getString(KEY_FEATURES, "") ?: "").split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    fun hasFeature(context: Context, name: String): Boolean = name in features(context)

    /** Cloud STT is usable only when the toggle is on AND the cached plan
     *  grants the feature. */
    fun cloudAsrEnabled(context: Context): Boolean =
        hasFeature(context, FEATURE_CLOUD_ASR) && prefs(context).getBoolean(KEY_CLOUD_ASR, false)

    fun setCloudAsrEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_CLOUD_ASR, value).apply()
    }

    /** Blocking (call off the main thread): pull the plan's granted feature
     *  keys from the server and cache them. Throws [AuthException] when
     *  logged out. */
    fun refreshFeatures(context: Context) {
        val bearer = accessToken(context)
        val resp = getJson("${serverUrl(context)}", bearer)
        val arr = resp.optJSONArray("features") ?: return
        val keys = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        prefs(context).edit().putString(KEY_FEATURES, keys.joinToString(",")).apply()
    }

    /**
     * Build the browser sign-in intent (FLAG_ACTIVITY_NEW_TASK already set);
     * the browser returns to [REDIRECT_URI].
     */
    fun loginIntent(context: Context): Intent {
        // 24 random bytes form the single-use state checked on callback.
        val rnd = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs(context).edit().putString(KEY_STATE, rnd).apply()
        val uri = Uri.parse("${serverUrl(context)}/auth/mobile/start").buildUpon()
            .appendQueryParameter("state", rnd)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .build()
        return Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Parse the redirect query and store the session. Returns the signed-in
     *  email, or a failure. */
    fun handleCallback(context: Context, uri: Uri): Result<String> {
        val p = prefs(context)
        val expected = p.getString(KEY_STATE, null)
        // Single-use — clear before validating so a stale/replayed callback can't retry.
        prefs(context).edit().remove(KEY_STATE).apply()
        if (expected.isNullOrEmpty() || uri.getQueryParameter("state") != expected) {
            return Result.failure(AuthException(""))
        }
        uri.getQueryParameter("error")?.let {
            return Result.failure(AuthException(it))
        }
        val refresh = uri.getQueryParameter("refresh_token")
            ?: return Result.failure(AuthException("伺服器沒有回傳憑證"))
        val expiresIn = uri.getQueryParameter("expires_in")?.toLongOrNull() ?: 3600L

        prefs(context).edit()
            .putString(KEY_ACCESS, uri.getQueryParameter("access_token") ?: "")
            .putString(KEY_REFRESH, refresh)
            .putLong(KEY_EXPIRES, System.currentTimeMillis() + expiresIn * 1000)
            .putString(KEY_EMAIL, uri.getQueryParameter("email") ?: "")
            .putString(KEY_NAME, uri.getQueryParameter("name") ?: "")
            .apply()
        uri.getQueryParameter("server_url")?.let {
            if (it.isNotBlank() && acceptsServerUrl(serverUrl(context), it)) setServerUrl(context, it)
        }
        return Result.success(uri.getQueryParameter("email") ?: "")
    }

    /** A server URL handed over by the callback must be https, or plain http
     *  only when the current server already uses plain http. */
    private fun acceptsServerUrl(current: String, candidate: String): Boolean {
        val scheme = Uri.parse(candidate.trim()).scheme?.lowercase() ?: return false
        return scheme == "https" ||
            (scheme == "http" && Uri.parse(current).scheme.equals("http", ignoreCase = true))
    }

    fun logout(context: Context) {
        val refresh = prefs(context).getString(KEY_REFRESH, null)
        val server = serverUrl(context)
        prefs(context).edit()
            .remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_EXPIRES)
            .remove(KEY_EMAIL).remove(KEY_NAME)
            .remove(KEY_FEATURES).remove(KEY_CLOUD_ASR)
            .apply()
        // Best-effort server-side revoke, off-thread; logout already cleared locally.
        if (refresh != null) {
            Thread {
                try { postJson("$server/auth/logout", null, JSONObject().put("refresh_token", refresh)) }
                catch (_: Exception) { /* ignore */ }
            }.start()
        }
    }

    /**
     * Cache-only, network-free bearer: the existing token if it is still valid
     * beyond the refresh margin, otherwise null. refreshInBackground() below
     * is what keeps this warm.
     */
    fun freshAccessToken(context: Context): String? {
        val p = prefs(context)
        if (p.getString(KEY_REFRESH, null).isNullOrEmpty()) return null
        val stored = p.getString(KEY_ACCESS, null)
        if (stored.isNullOrEmpty()) return null
        if (p.getLong(KEY_EXPIRES, 0L) - REFRESH_MARGIN_MS > System.currentTimeMillis()) return stored
        return null
    }

    fun refreshForAsr(context: Context): String? = try {
        // Bounded connect/read timeouts so ASR auth fails fast instead of
        // blocking for the default 15-30 seconds.
        accessToken(context, connectTimeoutMs = ASR_AUTH_CONNECT_MS, readTimeoutMs = ASR_AUTH_READ_MS)
    } catch (_: Exception) {
        // The caller's contract is "token or null".
        null
    }

    /**
     * Best-effort background refresh. A no-op when logged out or when a
     * refresh is already in flight. Failures are swallowed — the next
     * freshAccessToken() simply sees an expired cache and returns null.
     */
    fun refreshInBackground(context: Context) {
        if (!isLoggedIn(context)) return
        if (!refreshing.compareAndSet(false, true)) return
        val app = context.applicationContext
        Thread {
            try { accessToken(app) } catch (_: Exception) {
            } finally { refreshing.set(false) }
        }.start()
    }

    /**
     * Current access token, refreshing via the refresh token when near expiry.
     * Blocking — call off the main thread. Throws [AuthException] when logged
     * out, when the refresh fails, or on network failure.
     */
    fun accessToken(
        context: Context,
        connectTimeoutMs: Int = 15_000,
        readTimeoutMs: Int = 30_000,
    ): String {
        val p = prefs(context)
        val refresh = p.getString(KEY_REFRESH, null) ?: throw AuthException("")
        val stored = p.getString(KEY_ACCESS, null)
        if (!stored.isNullOrEmpty() && p.getLong(KEY_EXPIRES, 0L) - REFRESH_MARGIN_MS > System.currentTimeMillis()) {
            return stored
        }
        val resp = try {
            postJson(
                "${serverUrl(context)}/auth/refresh", null,
                JSONObject().put("refresh_token", refresh),
                connectTimeoutMs, readTimeoutMs,
            )
        } catch (e: AuthException) {
            // A 401: the refresh token was revoked or has expired, so the session is dead.
            logout(context)
            throw e
        } catch (e: IOException) {
            // Offline / timeout says nothing about auth state, so the session
            // is kept and only the error is reported.
            throw AuthException("連不到同步伺服器：${e.message}")
        }
        val access = resp.optString("access_token")
        if (access.isEmpty()) {
            // A well-formed response without an access token means the session
            // is dead too — clear it.
            logout(context)
            throw AuthException("")
        }
        val newRefresh = resp.optString("refresh_token")
        p.edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, newRefresh.ifEmpty { refresh })   // server may rotate it
            .putLong(KEY_EXPIRES, System.currentTimeMillis() + resp.optLong("expires_in", 3600) * 1000)
            .putString(KEY_EMAIL, resp.optString("email", p.getString(KEY_EMAIL, "")))
            .putString(KEY_NAME, resp.optString("name", p.getString(KEY_NAME, "")))
            .apply()
        return access
    }

    // --- http helpers (blocking) ----------------------------------------------

    /** GET -> parsed JSON. A 401 throws [AuthException]; any other non-2xx response throws [IOException]. */
    fun getJson(url: String, bearer: String?): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            this.connectTimeout = 15_000
            this.readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            when {
                code == 401 -> throw AuthException("")
                code !in 200..299 -> throw IOException("$code${body.take(160)}")
            }
            return if (body.isBlank()) JSONObject() else JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    fun postJson(
        url: String,
        bearer: String?,
        body: JSONObject,
        connectTimeoutMs: Int = 15_000,
        readTimeoutMs: Int = 30_000,
    ): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            this.connectTimeout = connectTimeoutMs
            this.readTimeout = readTimeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            when {
                code == 401 -> throw AuthException("")
                code !in 200..299 -> throw IOException("$code${text.take(160)}")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** Thrown when the session is gone and the user must log in again. */
    class AuthException(message: String) : Exception(message)
}
