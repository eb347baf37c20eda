/*
 * Builds a reverse lookup from typed codes to multi-character words, using the current table's
 * code for each character. Candidate words come first from VocabStore's visible entries and then
 * from UserDict's most-picked phrases. The result is cached per layout and vocabulary revision,
 * and of() rebuilds it under a lock. matchIfReady reads the volatile cache without the lock and
 * returns nothing until a build for that layout exists. buildInBackground runs of() on a daemon
 * thread.
 */
package com.alvaren.voicetype

import android.content.Context
import android.util.Log

/**
 * 使用者詞彙的「反向碼」索引。
 *
 * 做法：把每個詞彙依當前碼表逐字取碼，串成「全碼」（各字碼串接）與「首碼」
 * （各字碼的第一個字母串接）兩個鍵 → 詞的清單。
 *
 * 索引來源：VocabStore 可見詞彙 + UserDict 依點選累計的詞彙（由高頻到低頻截斷）。
 * 依使用中的碼表與詞彙修訂版快取，換表或詞彙一變就重建；可在背景執行緒建立。
 */
object UserWordIndex {
    private const val MAX_WORDS = 2000   // 最多索引幾個詞（高頻優先）
    private const val MAX_PER_CODE = 8   // 一個鍵下最多幾個詞，免得同首碼洗版

    @Volatile private var cachedTable: String? = null
    @Volatile private var cachedRevision: Long = -1
    @Volatile private var cache: Map<String, List<String>> = emptyMap()

    /**
     * 對「當前碼表 + 當前詞彙修訂版」的索引：鍵 → 詞清單。
     * 碼表或詞彙修訂版一變就重建。
     */
    @Synchronized
    fun of(context: Context, layoutId: String, table: InputTable): Map<String, List<String>> {
        val rev = VocabStore.revision(context)
        // The cache counts as current only if both the layout and the vocabulary revision match.
        if (cachedTable == layoutId && cachedRevision == rev) return cache

        // 來源詞彙：可見詞彙 + 使用者常用詞（UserDict 依點選累計）。
        val words = LinkedHashSet<String>()
        // The insertion-ordered set puts visible vocabulary ahead of UserDict phrases and drops
        // duplicates, so take(MAX_WORDS) keeps vocabulary first.
        for (t in VocabStore.visible(context)) if (t.text.length >= 2) words.add(t.text)
        UserDict.ensureLoaded(context)
        words.addAll(UserDict.phrases(MAX_WORDS))

        val index = HashMap<String, MutableList<String>>()
        wordLoop@ for (w in words.take(MAX_WORDS)) {
            // 逐字取碼；任一字碼表不識就整詞跳過（索引只保證可達的詞）。
            val chars = ArrayList<String>(w.length)
            for (ch in w) {
                val c = table.codeFor(ch)
                if (c.isNullOrEmpty()) continue@wordLoop
                chars.add(c)
            }
            // 全碼 = 各字碼串接；首碼 = 各字碼的第一個字母串接。
            val full = chars.joinToString("")
            // With character codes "ab" and "cd", the full key is "abcd" and the abbreviated key
            // is "ac".
            val abbrev = chars.joinToString("") { it.first().toString() }
            // The set stops a word from being added twice when every character code is one letter
            // and both keys match.
            for (key in setOf(full, abbrev)) {
                val bucket = index.getOrPut(key) { ArrayList(2) }
                // Buckets fill in word order, so earlier words claim the MAX_PER_CODE slots.
                if (bucket.size < MAX_PER_CODE && w !in bucket) bucket.add(w)
            }
        }
        // The three fields are assigned together only after a build completes; a failed build
        // leaves the previous index in place.
        cache = index; cachedTable = layoutId; cachedRevision = rev
        return cache
    }

    /** 查詢輸入碼的反向命中（只讀）：索引不是此碼表建的就回空。 */
    fun matchIfReady(layoutId: String, code: String): List<String> =
        if (cachedTable == layoutId) cache[code] ?: emptyList() else emptyList()

    /** 背景建索引；已是最新就不動。建妥回呼 onDone（在背景執行緒上）。 */
    fun buildInBackground(context: Context, layoutId: String, onDone: () -> Unit = {}) {
        // Checked on the caller's thread, so an up-to-date index starts no thread.
        if (cachedTable == layoutId && cachedRevision == VocabStore.revision(context)) return
        val app = context.applicationContext
        Thread {
            // If the layout has no table, the thread ends without building and onDone is never
            // called.
            val table = LayoutStore.table(app, layoutId) ?: return@Thread
            try {
                of(app, layoutId, table)
                // onDone is skipped when the build throws; the failure is only logged.
                onDone()
            } catch (e: Exception) {
                Log.w("VoiceType", "使用者詞索引建立失敗：$e")
            }
        }.apply { isDaemon = true }.start()
    }
}
