/*
 * Suggests what may follow the Chinese text before the cursor, using its last one and last two
 * characters as clues. Follow-ups learned through record are stored in UserDict under the
 * arrow-prefixed clue and come first, with the two-character clue ahead of the one-character clue.
 * Bopomofo words that begin with a clue then fill the remaining slots with the part after the
 * clue.
 */
package com.alvaren.voicetype

import android.content.Context
import java.util.LinkedHashSet

/**
 * 上一字聯想：拿「游標前已上屏的字」當線索，反查「這個線索之後接過的字／詞」，給一排候選。
 *
 * 鍵的格式是 [KEY_PREFIX] + 線索，和打字時查用的碼分開，同一張表 [UserDict] 兩邊才不會查到彼此。
 * 線索取游標前最後 1 與 2 個字各一份；查詢時優先**最長**的線索。
 *
 * 兩條來源：[UserDict] 的選詞紀錄是主源；不足時再用 [Bopomofo] 中以線索開頭的詞補上。
 */
object Assoc {
    /** 聯想記錄的鍵前綴，與打字時查的碼區分。 */
    private const val KEY_PREFIX = "→"

    /** 線索最多取幾個字。 */
    private const val MAX_CLUE = 2

    /** 取 [text] 最後 [length] 個字當線索；字數不足或不全是漢字就回 null。 */
    private fun clue(text: String, length: Int): String? {
        if (text.length < length) return null
        val tail = text.takeLast(length)
        return if (tail.all { it.isChinese() }) tail else null
    }

    private const val MAX_RESULTS = 20

    /**
     * [preceding] 游標前的原文。回傳接續候選，最長線索優先、去重、上限 [MAX_RESULTS]；
     * 沒有任何線索（游標前不是漢字等）就回空清單。
     */
    fun suggest(context: Context, preceding: String): List<String> {
        if (preceding.isEmpty()) return emptyList()
        val out = LinkedHashSet<String>()
        // The LinkedHashSet keeps first-seen order and drops duplicates, and add stops accepting
        // words once MAX_RESULTS is reached.
        fun add(word: String) {
            if (out.size < MAX_RESULTS) out.add(word)
        }

        // 主源：在地選詞紀錄——「上一字→下一字」動態學會的。優先最長線索（上一詞）。
        for (length in MAX_CLUE downTo 1) {
            val clue = clue(preceding, length) ?: continue
            for (learned in UserDict.picked(KEY_PREFIX + clue)) add(learned)
        }
        // 次源：以線索開頭的詞，取線索之後的部分補上。
        for (length in MAX_CLUE downTo 1) {
            val clue = clue(preceding, length) ?: continue
            for (w in Bopomofo.wordsStartingWith(clue[0])) {
                if (out.size >= MAX_RESULTS) break
                // For preceding text "我們" at length 2, the word "我們的" contributes "的"; a word
                // equal to the clue is skipped because nothing would remain.
                if (w.length > length && w.startsWith(clue)) add(w.substring(length))
            }
        }
        return out.take(MAX_RESULTS)
    }

    /** 記錄「[previous] 之後接了 [next]」——前一字、前兩字各記一份，查詢時各取所需。 */
    fun record(context: Context, previous: String, next: String) {
        // Only non-empty runs of at most 8 Chinese characters are learned, and each is stored
        // under both clue lengths when enough characters precede it.
        if (next.isEmpty() || next.length > 8 || !next.all { it.isChinese() }) return
        for (length in MAX_CLUE downTo 1) {
            fun key(clue: String) = KEY_PREFIX + clue
            clue(previous, length)?.let { UserDict.record(context, key(it), next) }
        }
    }

    /**
     * Counts characters from U+4E00 up to, but not including, U+A000 as Chinese.
     */
    private fun Char.isChinese(): Boolean = this >= '一' && this < '\ua000'
}
