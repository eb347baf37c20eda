/*
 * Provides two independent character passes over text. toHalf swaps each full-width symbol found
 * in FULL_TO_HALF for its ASCII form and leaves every other character as it is. strip removes
 * sentence punctuation of either width and inserts a space only where an ASCII letter or digit is
 * next to the removed mark. It then collapses repeated spaces and trims the ends.
 */
package com.alvaren.voicetype

/** 全形標點 → 半形，以及去除句讀標點。 */
object Punct {
    private val FULL_TO_HALF = mapOf(
        '，' to ",", '。' to ".", '、' to ",", '；' to ";", '：' to ":",
        '？' to "?", '！' to "!", '（' to "(", '）' to ")",
        '【' to "[", '】' to "]", '〔' to "[", '〕' to "]",
        '《' to "<", '》' to ">", '〈' to "<", '〉' to ">",
        '「' to "\"", '」' to "\"", '『' to "'", '』' to "'",
        '…' to "...", '—' to "-", '～' to "~", '·' to "-", '‧' to "-",
        '※' to "*",
        // 全形 ASCII 區的符號
        '＄' to "$", '￥' to "$", '％' to "%", '＃' to "#", '＆' to "&",
        '＊' to "*", '＋' to "+", '－' to "-", '＝' to "=", '＠' to "@",
        '／' to "/", '＼' to "\\", '｜' to "|", '＿' to "_", '＾' to "^",
        '＜' to "<", '＞' to ">",
    )

    private val SENTENCE_FULL = "，。、；：？！…—～".toSet()
    private val SENTENCE_HALF = ",.;:?!".toSet()

    /** 僅全形→半形 (保留原本標點形式與空格) */
    fun toHalf(text: String): String {
        if (text.isEmpty()) return text
        val sb = StringBuilder(text.length)
        // Some entries expand to several characters, such as … becoming "...", so the output can
        // be longer than the initial capacity.
        for (c in text) sb.append(FULL_TO_HALF[c] ?: c)
        return sb.toString()
    }

    /** 去除句讀標點；緊鄰 ASCII 字元/數字處改補空白，小數點、千分位逗號不動 */
    fun strip(text: String): String {
        if (text.isEmpty()) return text
        val out = StringBuilder(text.length)
        for (i in text.indices) {
            val c = text[i]
            // prev and next come from the input, not the output. So "a，，b" appends two spaces,
            // which the final replace collapses to one.
            val prev = text.getOrNull(i - 1)
            val next = text.getOrNull(i + 1)
            // For example, "OK。好" becomes "OK 好", while "你好，世界" becomes "你好世界".
            if (c in SENTENCE_FULL || c in SENTENCE_HALF) {
                // A dot or comma between two digits is kept, so "3.14" and "1,000" pass through
                // unchanged.
                if ((c == '.' || c == ',') &&
                    prev?.isDigit() == true && next?.isDigit() == true
                ) {
                    out.append(c)
                    continue
                }
                // 前或後緊鄰 ASCII 字元/數字才補空白，避免字詞黏在一起
                if (isAsciiWord(prev) || isAsciiWord(next)) out.append(' ')
                // 否則僅刪除 (中文相連不補多餘空白)
            } else {
                out.append(c)
            }
        }
        // 收斂連續空格
        return out.toString().replace(Regex(" {2,}"), " ").trim()
    }

    /**
     * Char.isDigit accepts any Unicode decimal digit, so full-width digits also count here.
     */
    private fun isAsciiWord(c: Char?): Boolean =
        c != null && (c.isDigit() || c in 'a'..'z' || c in 'A'..'Z')
}
