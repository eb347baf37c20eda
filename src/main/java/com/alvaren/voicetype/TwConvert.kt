/*
 * Loads a tab-separated source-to-target phrase table from the app assets once, then rewrites text
 * by greedy longest-match replacement against it. ensureLoaded must run before apply, since until
 * then, or if the asset cannot be read, apply returns its input unchanged.
 */
package com.alvaren.voicetype

import android.content.Context

/**
 * 简→台灣詞离线字表（assets/tw_convert.txt，每行 `源\t目标`），最长匹配替换。
 */
object TwConvert {
    private var table: Map<String, String> = emptyMap()
    private var maxLength: Int = 1
    private var loaded = false

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        // The flag is set before reading, so a failed read is never retried.
        loaded = true
        val map = HashMap<String, String>(1024)
        var maxLen = 1
        try {
            context.applicationContext.assets.open("tw_convert.txt").bufferedReader().forEachLine { line ->
                val tab = line.indexOf('\t')
                // Lines with no tab, or a tab at index 0 (an empty key), are skipped.
                if (tab <= 0) return@forEachLine
                val key = line.substring(0, tab)
                // For a duplicate key, the later line overwrites the earlier one.
                map[key] = line.substring(tab + 1)
                if (key.length > maxLen) maxLen = key.length
            }
        } catch (_: Exception) {
            // 资源缺失：convert 退化为原样，识别照常
        }
        table = map
        maxLength = maxLen
    }

    /** 最长匹配替换；没命中的字符原样输出。 */
    fun apply(text: String): String {
        if (table.isEmpty() || text.isEmpty()) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            var matched = false
            // The window shrinks near the end: with maxLength 4 and two characters left, lengths 2
            // then 1 are tried.
            val maxTry = minOf(maxLength, text.length - i)
            for (len in maxTry downTo 1) {
                val chunk = text.substring(i, i + len)
                val repl = table[chunk]
                if (repl != null) {
                    out.append(repl)
                    i += len
                    matched = true
                    break
                }
            }
            // With no key matching, a single UTF-16 char is copied and the scan advances by one.
            if (!matched) {
                out.append(text[i])
                i++
            }
        }
        return out.toString()
    }
}
