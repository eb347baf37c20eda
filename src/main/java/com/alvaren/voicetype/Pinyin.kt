package com.alvaren.voicetype

import com.github.houbb.pinyin.constant.enums.PinyinStyleEnum
import com.github.houbb.pinyin.util.PinyinHelper

/** 漢字 → 帶聲調阿拉伯數字的拼音音鍵。
 *  用 com.github.houbb.pinyin 把漢字轉成帶聲調阿拉伯數字的拼音 (NUM_LAST)，
 *  另提供去聲調、`*` 萬用鍵與模糊音正規化。 */
object Pinyin {
    // 合法音節：小寫字母 + 結尾聲調數字 1~5
    private val toneRegex = Regex("^[a-z]+[1-5]$")

    // 繁體單字拼音表，由外部設定；查表優先於 houbb。
    @Volatile var twPinyin: Map<String, String> = emptyMap()

    /** 單一漢字 → 帶聲調阿拉伯數字音字串 (拼音表優先、houbb 後備)；非中文字回 null */
    fun toned(ch: Char): String? {
        if (ch < '\u3400') return null // CJK 擴充 A 區起點以下不是漢字，省去 PinyinHelper 呼叫
        twPinyin[ch.toString()]?.let { return it } // 繁體優先 — houbb 對繁體回簡體音字
        return try {
            val s = PinyinHelper.toPinyin(ch.toString(), PinyinStyleEnum.NUM_LAST)
                .trim().lowercase().replace("ü", "v").replace("u:", "v")
            // Rejects any output that is not a single syllable ending in one tone digit.
            if (s.matches(toneRegex)) s else null
        } catch (_: Exception) {
            null
        }
    }

    /** 去掉數字聲調 → 音節語意主鍵 */
    fun stripTone(syllable: String): String = syllable.trimEnd('1', '2', '3', '4', '5')

    /** 對整串音節的每一格產生「該格去聲調+`*`」萬用鍵。
     *  例: (huai2, shou4, zen3, me) → ["huai*,shou4,zen3,me","huai2,shou*,zen3,me",...] */
    fun wildKeys(syllables: List<String>): List<String> =
        syllables.indices.map { i ->
            syllables.mapIndexed { j, s -> if (j == i) "${stripTone(s)}*" else s }.joinToString(",")
        }

    /** 模糊音正規化 — ing→in、eng→en、zh/ch/sh→z/c/s。
     *  保留聲調數字。 */
    fun fuzzy(syllable: String): String {
        var s = syllable
        // The tone digit is set aside so the ing/eng endings can be matched. Example: "zheng4"
        // becomes "zen4" and "shi" becomes "si".
        val tail = if (s.isNotEmpty() && s.last().isDigit()) s.takeLast(1) else ""
        if (tail.isNotEmpty()) s = s.dropLast(1)
        s = when {
            s.endsWith("ing") -> s.dropLast(3) + "in"
            s.endsWith("eng") -> s.dropLast(3) + "en"
            else -> s
        }
        if (s.startsWith("zh") || s.startsWith("ch") || s.startsWith("sh")) {
            // Keeps the first letter and drops the h.
            s = s[0] + s.substring(2)
        }
        return s + tail
    }
}
