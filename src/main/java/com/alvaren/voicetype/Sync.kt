/*
 * Syncs the vocabulary on one background thread. runSync posts the local terms with the last
 * cursor, merges the returned terms, and saves both the result and the server time as the next
 * cursor. It then syncs learning entries and refreshes features, swallowing any failure in either.
 * now always queues a job. push requires login, and syncIfPossible also requires auto-sync plus 60
 * seconds since lastSyncAt, which push stamps too.
 */
package com.alvaren.voicetype

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/** 專有名詞跨裝置同步：推送本地詞庫、合併回傳、更新增量游標，
 *  並同步學習資料與刷新功能權限。
 *  - [now]：無條件同步一次。
 *  - [syncIfPossible]：僅已登入且開啟自動同步才做，離上次同步不足 60 秒即跳過。
 *  - [push]：僅已登入才同步。 */
object Sync {
    data class Result(val total: Int, val updated: Int, val error: String? = null) {
        /**
         * ok is true only when no error message is set.
         */
        val ok get() = error == null
    }

    private const val MIN_INTERVAL_MS = 60_000L
    /**
     * Starting at 0 lets the first syncIfPossible pass the interval check.
     */
    private var lastSyncAt = 0L

    /** 背景同步至多一條執行緒，請求依序排隊。 */
    private val executor = Executors.newSingleThreadExecutor()

    /** 在背景執行緒同步一次，結果交給 callback (可省略)。 */
    fun now(context: Context, callback: ((Result) -> Unit)? = null) {
        // Only the application context is captured, so a queued job does not hold the caller's
        // context.
        val app = context.applicationContext
        executor.execute {
            // Any exception from runSync becomes a Result with zero counts. An auth failure
            // without a message gets "登入失效", and any other failure without a message gets "同步失敗".
            val result = try {
                runSync(app)
            } catch (e: Account.AuthException) {
                Result(0, 0, e.message ?: "登入失效")
            } catch (e: Exception) {
                Result(0, 0, e.message ?: "同步失敗")
            }
            // The callback runs on the executor thread.
            callback?.invoke(result)
        }
    }

    /** 已登入且開啟自動同步、離上次同步超過 60 秒才同步，否則靜默略過。 */
    fun syncIfPossible(context: Context) {
        if (!Account.isLoggedIn(context) || !Account.autoSync(context)) return
        val currentTime = System.currentTimeMillis()
        // For example, with the last sync at 100_000 and now 150_000, the gap of 50_000 is under
        // 60_000, so the call is skipped.
        if (currentTime - lastSyncAt < MIN_INTERVAL_MS) return
        // The stamp is set before the job runs, so even a failed sync blocks another attempt for
        // 60 seconds.
        lastSyncAt = currentTime
        now(context)
    }

    /** 推送本地詞庫上雲端 (僅已登入)。背景跑、不擋 UI。 */
    fun push(context: Context) {
        if (!Account.isLoggedIn(context)) return
        // 先更新時間，讓緊接著的 syncIfPossible 不再重複排入
        lastSyncAt = System.currentTimeMillis()
        now(context)
    }

    /** 阻塞同步核心 — 在背景執行緒呼叫。 */
    private fun runSync(context: Context): Result {
        val token = Account.accessToken(context)

        val local = VocabStore.load(context)
        val payload = JSONObject()
            .put("terms", VocabStore.toJson(local))
            .put("since", VocabStore.lastSync(context))
            .put("device", "android")
        val resp = Account.postJson("${Account.serverUrl(context)}/v1/vocab/sync", token, payload)

        val terms = resp.optJSONArray("terms")?.let { VocabStore.parseArray(it) } ?: emptyList<Term>()
        // The second value of the pair is reported as the updated count.
        val (merged, addedUpdated) = VocabStore.merge(local, terms)
        VocabStore.save(context, merged)
        // An empty server_time is stored as null.
        VocabStore.setLastSync(context, resp.optString("server_time").ifEmpty { null })

        // Learning sync and feature refresh run after the vocabulary is saved, so their swallowed
        // failures cannot undo it.
        syncLearning(context, token)
        refreshFeatures(context)
        // The total counts only terms that are not deleted, while deleted ones stay in the saved
        // list.
        return Result(merged.count { !it.deleted }, addedUpdated)
    }

    /** 刷新功能權限；失敗不影響同步結果。 */
    private fun refreshFeatures(context: Context) {
        try {
            Account.refreshFeatures(context)
        } catch (_: Exception) {
        }
    }

    /** 同步學習資料 (UserDict)；失敗不影響同步結果。 */
    private fun syncLearning(context: Context, token: String) {
        try {
            UserDict.ensureLoaded(context)
            val payload = JSONObject().put("entries", UserDict.export())
            val entries = Account.postJson("${Account.serverUrl(context)}/v1/learning/sync", token, payload)
                .optJSONArray("entries") ?: JSONArray()
            UserDict.importEntries(context, entries)
        } catch (_: Exception) {
        }
    }
}
