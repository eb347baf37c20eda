/*
 * Keeps a per-user tally of which words were committed for each input code, plus a running total
 * per committed string, and stores both in a tab-separated file in the app's files directory.
 * ensureLoaded must run before the lookups have anything to return, since it is the only reader of
 * the file. record, clear and importEntries change only the in-memory maps, then start a single
 * delayed background save. That save prunes both tables to their caps and rewrites the whole file.
 * Every public method is synchronized on the object, so the save thread and callers share one
 * lock.
 */
package com.alvaren.voicetype

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 使用者個人詞庫：權重由使用者的選字累計。
 *
 * 兩種記錄：
 *  - 選字：以「碼 → (字 → 選字次數)」累計。
 *  - 詞：累計「上屏字串」的選用次數。
 *
 * 實作取捨：
 *  - 每次挑字只改記憶體內結構，由背景執行緒延遲 SAVE_DELAY_MS 後存檔。
 *  - prune() 只在存檔時跑：逐出次數最少的 (碼,字)，合計壓到 MAX_PICKS；詞另算上限。
 *  - 存檔格式：P\t碼\t字\t次數（選字）、W\t詞\t次數（詞）。
 */
object UserDict {
    private const val FILE = "userdict.txt"
    private const val MAX_PICKS = 4000      // 記錄上限（選字碼對 + 詞各自）
    private const val SAVE_DELAY_MS = 3000L

    // code → (word → count)
    private val picks = HashMap<String, HashMap<String, Int>>()
    // 詞 → count
    private val words = HashMap<String, Int>()

    /**
     * Set before the file is read, so a missing or broken file is never read again during this
     * process.
     */
    private var loaded = false
    private var dirty = false
    private var saveScheduled = false

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true
        try {
            val f = File(context.applicationContext.filesDir, FILE)
            if (!f.exists()) return
            f.useLines { lines ->
                for (line in lines) {
                    // Lines with the wrong column count or a non-numeric count are skipped; a
                    // later duplicate line overwrites an earlier one.
                    val cols = line.split('\t')
                    if (cols.size == 4 && cols[0] == "P") {
                        val n = cols[3].toIntOrNull() ?: continue
                        picks.getOrPut(cols[1]) { HashMap(4) }[cols[2]] = n
                    } else if (cols.size == 3 && cols[0] == "W") {
                        words[cols[1]] = cols[2].toIntOrNull() ?: continue
                    }
                }
            }
        } catch (_: Exception) {
            // 檔案壞了就從空開始，不影響輸入。
            picks.clear(); words.clear()
        }
    }

    /** 記錄一次挑字：key 為碼，word 為上屏字串。 */
    @Synchronized
    fun record(context: Context, key: String, word: String) {
        if (key.isEmpty() || word.isEmpty()) return
        // Both counters rise together, so one pick of "ab" as 我 adds 1 to that pair and 1 to the
        // total for 我 across every code.
        picks.getOrPut(key) { HashMap(4) }[word] = (picks[key]?.get(word) ?: 0) + 1
        words[word] = (words[word] ?: 0) + 1
        // Marks that the maps differ from the file; save() writes nothing unless this is set.
        dirty = true
        scheduleSave(context)
    }

    /** 某碼下有使用者親挑過的字。 */
    @Synchronized
    fun hasPicks(key: String): Boolean = !picks[key].isNullOrEmpty()

    /** 某碼下的使用者選字，次數由高到低。 */
    @Synchronized
    fun picked(key: String): List<String> =
        picks[key]?.entries?.sortedByDescending { it.value }?.map { it.key } ?: emptyList()

    /**
     * Returns 0 when either the code or the word has never been picked.
     */
    @Synchronized
    fun pickCount(key: String, word: String): Int = picks[key]?.get(word) ?: 0

    /** 某詞的累計點選次數（0 = 從未點選）。 */
    @Synchronized
    fun wordCount(word: String): Int = words[word] ?: 0

    /** 依累計點選次數降冪排序的詞彙（長度至少 2），最多 limit 個。 */
    @Synchronized
    fun phrases(limit: Int = 2000): List<String> =
        words.entries.asSequence().filter { it.key.length >= 2 }
            .sortedByDescending { it.value }
            .take(limit).map { it.key }.toList()

    @Synchronized
    fun clear(context: Context) {
        picks.clear(); words.clear(); dirty = true
        scheduleSave(context)
    }

    /**
     * Counts code/word pairs, not the entries in words.
     */
    @Synchronized
    fun size(): Int = picks.values.sumOf { it.size }

    // ---- 匯出/匯入：以選字碼對為單位 ----

    @Synchronized
    fun export(): JSONArray {
        val arr = JSONArray()
        // Only the pick pairs are exported; the separate per-word totals are not.
        val all = picks.flatMap { (code, words) ->
            words.map { Triple(code, it.key, it.value) }
        }.let { if (it.size > 1) it.sortedByDescending { t -> t.third } else it }
        // Highest counts come first, so when there are more than MAX_PICKS pairs the rarest ones
        // are left out.
        for ((code, word, count) in all.take(MAX_PICKS)) {
            arr.put(JSONObject().put("reading", code).put("word", word).put("count", count))
        }
        return arr
    }

    /**
     * 匯入合併：選字碼對與詞庫詞分別在 picks/words 兩表各取 max（重複匯入不翻倍）。
     * 只新增本機沒有或次數較低的（本機較高的不回退）。回傳新增/調升筆數。
     */
    @Synchronized
    fun importEntries(context: Context, entries: JSONArray): Int {
        var n = 0
        for (i in 0 until entries.length()) {
            val o = entries.optJSONObject(i) ?: continue
            val code = o.optString("reading")
            val word = o.optString("word")
            val count = o.optInt("count")
            if (code.isEmpty() || word.isEmpty() || count <= 0) continue
            // Takes the larger count rather than adding them: local 3 with incoming 5 becomes 5
            // and counts toward n, while incoming 2 leaves 3 untouched.
            val bucket = picks.getOrPut(code) { HashMap(4) }
            if ((bucket[word] ?: 0) < count) {
                bucket[word] = count
                // The word total is only raised here, when its pair was raised, and again keeps
                // the larger value.
                if ((words[word] ?: 0) < count) words[word] = count
                n++
            }
        }
        if (n > 0) { dirty = true; scheduleSave(context) }
        return n
    }

    private fun scheduleSave(context: Context) {
        // While one save is pending, further changes are picked up by that same write, so a burst
        // of picks within three seconds causes a single write.
        if (saveScheduled) return
        saveScheduled = true
        // Only the application context is held by the sleeping thread.
        val app = context.applicationContext
        Thread {
            Thread.sleep(SAVE_DELAY_MS)
            save(app)
        }.apply { isDaemon = true }.start()
    }

    @Synchronized
    private fun save(context: Context) {
        // Cleared before writing, so changes made after this point schedule a fresh save.
        saveScheduled = false
        if (!dirty) return
        dirty = false
        try {
            // Pruning runs under the same lock as the write, so the file reflects the capped maps.
            prune()
            val sb = StringBuilder()
            for ((code, words) in picks) for ((word, count) in words) {
                sb.append("P\t").append(code).append('\t').append(word).append('\t').append(count).append('\n')
            }
            for ((word, count) in words) {
                sb.append("W\t").append(word).append('\t').append(count).append('\n')
            }
            val target = File(context.filesDir, FILE)
            val tmp = File(context.filesDir, "$FILE.part")
            // Text goes to a side file first; the real file is replaced only by the rename.
            tmp.writeText(sb.toString())
            // If the rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
        } catch (_: Exception) {
            // 寫入失敗則忽略。
        }
    }

    /** 把總記錄數壓到上限內：逐出次數最少的選字碼對（詞庫詞另算、各自 cap）。 */
    private fun prune() {
        var total = picks.values.sumOf { it.size }
        if (total > MAX_PICKS) {
            val all = ArrayList<Triple<String, String, Int>>(total)
            for ((code, ws) in picks) for ((w, c) in ws) all.add(Triple(code, w, c))
            // Sorted ascending by count, so eviction starts at the least-picked pairs; with 4003
            // pairs, the three lowest are removed.
            all.sortBy { it.third } // 最少被選的在前 → 優先逐出
            var i = 0
            while (total > MAX_PICKS && i < all.size) {
                val (code, word, _) = all[i++]
                picks[code]?.remove(word)
                // Drops a code's bucket once it is empty, so hasPicks and picked treat that code
                // as never seen.
                if (picks[code]?.isEmpty() == true) picks.remove(code)
                total--
            }
        }
        if (words.size > MAX_PICKS) {
            // The word totals are capped on their own, keeping the MAX_PICKS largest counts.
            val keep = words.entries.sortedByDescending { it.value }.take(MAX_PICKS)
            words.clear()
            for (e in keep) words[e.key] = e.value
        }
    }
}
