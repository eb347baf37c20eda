/*
 * Answers ibus-table lookups straight from the SQLite file. open checks the metadata and maps each
 * lowercase valid input character to ids 1..26. assignPunctuation binds the other input characters
 * to codes above 26. keyToId then drives both directions: candidates turns typed keys into ids for
 * the m0..m4 columns, and codeFor reads those columns back through idToKey. The database stays
 * open until close.
 */
package com.alvaren.voicetype

import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * ibus-table 格式的輸入法表。這種 .db 是 SQLite 資料庫；裡面的 phrases
 * 表以「字碼 → 字/詞」存放，打字時直接用 SQL 查詢，不必把整份表讀進記憶體。
 */
class IbusTable private constructor(
    private val db: SQLiteDatabase,
    override val displayName: String,
    override val size: Int,
    private val keyToId: Map<Char, Int>,
    private val labels: Map<Char, String>
) : InputTable {

    override val keys: Set<Char> = keyToId.keys
    override fun label(key: Char): String = labels[key] ?: key.toString()

    /** 反查按需查詢一次並快取結果（查不到的也記成 null）。*/
    private val reverseCache = HashMap<Char, String?>()
    /**
     * Inverse of keyToId, used by codeFor to turn stored column ids back into keys.
     */
    private val idToKey: Map<Int, Char> = keyToId.entries.associate { it.value to it.key }

    override fun candidates(code: String, limit: Int): List<String> {
        if (code.isEmpty()) return emptyList()
        val ids = code.mapNotNull { keyToId[it] }
        // If any typed character has no id, the sizes differ and the result is empty rather than a
        // partial match. Codes longer than MAX_CODE are also rejected, because the query only
        // compares that many columns.
        if (ids.size != code.length || ids.size > MAX_CODE) return emptyList()

        // 依序比對 m0..m{n-1}，且詞的字碼長度至少為 n。
        val sql = buildString {
            for (i in ids.indices) {
                if (i > 0) append(" AND ")
                append("m").append(i).append("=?")
            }
            append(" AND mlen>=?")
        }
        val args = ids.map { it.toString() } + ids.size.toString()
        val out = ArrayList<String>(limit)
        val seen = HashSet<String>(limit * 2)
        // Shorter codes come first, then higher freq. The limit is applied in SQL, so dropping
        // duplicates afterward can return fewer than limit entries.
        db.query(
            "phrases", arrayOf("phrase"), sql, args.toTypedArray(),
            null, null, "mlen ASC, freq DESC, id ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) {
                val p = c.getString(0) ?: continue
                if (seen.add(p)) out.add(p)
            }
        }
        return out
    }

    override fun codeFor(ch: Char): String? {
        reverseCache[ch]?.let { return it }
        // A cached null skips the line above, so containsKey is what separates "looked up, no
        // code" from "never looked up".
        if (reverseCache.containsKey(ch)) return null // 之前查過了，沒有
        // Takes only the single best row for the character, ordered as in candidates, so the
        // shortest and most frequent code wins.
        val code: String? = db.query(
            "phrases", arrayOf("m0", "m1", "m2", "m3", "m4"),
            "phrase=?", arrayOf(ch.toString()),
            null, null, "mlen ASC, freq DESC, id ASC", "1"
        ).use { c ->
            if (!c.moveToFirst()) null
            else {
                val sb = StringBuilder(MAX_CODE)
                for (i in 0 until MAX_CODE) {
                    if (c.isNull(i)) break
                    val id = c.getInt(i)
                    // A null or non-positive column ends the code, so a row with ids in m0 and m1
                    // only yields two letters.
                    if (id <= 0) break
                    // 字碼裡有對不回按鍵的編碼時，這個字打不出來
                    val lower = idToKey[id] ?: return@use null
                    sb.append(lower)
                }
                // An empty result becomes null and is cached like a miss.
                sb.toString().ifEmpty { null }
            }
        }
        reverseCache[ch] = code
        return code
    }

    override fun close() {
        // Errors from closing are swallowed so that cleanup code calling close never throws.
        try { db.close() } catch (_: Exception) {}
    }

    companion object {
        /** 查詢時最多比對的字碼長度（m0..m4）。*/
        private const val MAX_CODE = 5

        /**
         * Counts how many of the two required tables exist; only a count of exactly 2 passes. Any
         * failure to open or query returns false.
         */
        fun looksLikeIbus(file: File): Boolean = try {
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery(
                    "select count(*) from sqlite_master where type='table' and name in ('ime','phrases')", null
                ).use { c -> c.moveToFirst() && c.getInt(0) == 2 }
            }
        } catch (e: Exception) {
            false
        }

        /** 把 .db 開成表格。*/
        fun open(file: File): IbusTable {
            val db = try {
                SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            } catch (e: Exception) {
                throw IllegalArgumentException("這個檔案不是可用的資料庫：${e.message}")
            }
            // From here on, any failure closes the database before rethrowing, because no
            // IbusTable will own it.
            try {
                val meta = HashMap<String, String>()
                db.rawQuery("select attr, val from ime", null).use { c ->
                    while (c.moveToNext()) {
                        // A null attr or val is stored as an empty string, so the checks below
                        // treat missing and empty alike.
                        meta[c.getString(0) ?: ""] = c.getString(1) ?: ""
                    }
                }
                val size = db.rawQuery("select count(*) from phrases", null).use {
                    if (it.moveToFirst()) it.getInt(0) else 0
                }
                if (size <= 0) throw IllegalArgumentException("這個表裡沒有任何字碼")
                val validChars = meta["valid_input_chars"] ?: ""
                if (validChars.isEmpty()) throw IllegalArgumentException("表裡沒有 valid_input_chars，無法知道有哪些按鍵")

                // 把 a..z 對到 ibus 編碼 1..26。
                val keyToId = HashMap<Char, Int>()
                val labels = HashMap<Char, String>()
                for (ch in validChars) {
                    if (ch !in 'a'..'z') continue
                    // Only lowercase letters get fixed ids, for example 'a' is 1 and 'c' is 3.
                    // Every other character is left to assignPunctuation.
                    keyToId[ch] = ch - 'a' + 1
                    labels[ch] = ch.toString() // 字碼字母：鍵上直接標字母本身
                }

                // 其餘的按鍵對到 a..z 以外的編碼，並以該編碼的代表字當標籤。
                assignPunctuation(db, validChars, keyToId, labels)

                // Uses name.zh_tw first, then name, then the file name without extension, skipping
                // empty values.
                val name = meta["name.zh_tw"]?.takeIf { it.isNotEmpty() }
                    ?: meta["name"]?.takeIf { it.isNotEmpty() }
                    ?: file.nameWithoutExtension
                return IbusTable(db, name, size, keyToId, labels)
            } catch (e: Throwable) {
                db.close()
                throw e
            }
        }

        // 依代表字的首字決定對應的鍵：開括號 → '['、關括號 → ']'、點號類 → '\''。
        private val OPENING = setOf('\u300C', '\u300E', '\uFF08', '\u3010', '\u3008', '\u300A', '\uFE41', '\uFE43', '\uFE3B', '\uFE35')
        private val CLOSING = setOf('\u300D', '\u300F', '\uFF09', '\u3011', '\u3009', '\u300B', '\uFE42', '\uFE44', '\uFE3C', '\uFE36')
        private val DOTS = setOf('\u3001', '\u2027', '\u00B7', '\uFF0E', '\u4E36', '\uFF07', '\uFF02')

        /**
         * 為 a..z 以外的按鍵分配編碼。每個 m0>26 的編碼取一個代表字（freq 最高、id 最小者）。
         *   1. 第一輪：代表字是「，」「。」或首字為括號、點號的，優先放到 , . [ ] ' 鍵。
         *   2. 第二輪：其餘編碼依 m0 升序，依序補到剩下的按鍵。
         */
        private fun assignPunctuation(db: SQLiteDatabase, validChars: String,
                                      keyToId: MutableMap<Char, Int>,
                                      labels: MutableMap<Char, String>) {
            // 一次拿所有 m0>26 的代表字，再在 Kotlin 端分配按鍵。
            val representatives = LinkedHashMap<Int, String>()
            // Ordering by m0, then freq desc and id asc, makes the first row seen for each m0 its
            // representative. The LinkedHashMap keeps ascending m0 order for the second round.
            db.rawQuery(
                "select m0, phrase from phrases where mlen=1 and m0>26 " +
                    "order by m0 asc, freq desc, id asc", null
            ).use { c ->
                while (c.moveToNext()) {
                    val m0 = c.getInt(0)
                    val p = c.getString(1) ?: continue
                    if (m0 !in representatives) representatives[m0] = p
                }
            }
            val pool = StringBuilder()
            for (ch in validChars) if (ch !in 'a'..'z') pool.append(ch)
            // Keys are offered in the order they appear in valid_input_chars.
            val remain = pool.toString().toMutableList() // 先後順位
            // 第一輪：只把標點放到對應的鍵上，其餘留到第二輪。
            val deferred = ArrayList<Pair<Int, String>>()
            for ((m0, phrase) in representatives) {
                val first = phrase.firstOrNull()
                // Example: a representative starting with "，" claims ',' if ',' is still
                // unassigned; otherwise it is deferred.
                val firstASCII = when {
                    phrase.startsWith("，") -> ','
                    phrase.startsWith("。") -> '.'
                    first != null && first in OPENING -> '['
                    first != null && first in CLOSING -> ']'
                    first != null && first in DOTS -> '\''
                    else -> null
                }
                // When two codes want the same key, the lower m0 gets it and the later one is
                // deferred.
                if (firstASCII != null && firstASCII in remain) {
                    remain.remove(firstASCII)
                    keyToId[firstASCII] = m0
                    labels[firstASCII] = phrase
                } else {
                    deferred.add(m0 to phrase)
                }
            }
            // 第二輪：依序補到剩下的按鍵。
            for ((m0, phrase) in deferred) {
                // Once keys run out, the remaining codes get no key at all.
                val k = remain.removeFirstOrNull() ?: break
                keyToId[k] = m0
                labels[k] = phrase
            }
        }
    }
}
