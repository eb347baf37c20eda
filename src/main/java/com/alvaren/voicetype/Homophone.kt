/*
 * Finds characters in a text that belong to a group of same-sounding characters read from a JSON
 * asset, and returns each one's position, its group as options and a short context label. groups
 * parses the asset on first use and caches the result. A failed parse is cached as an empty map,
 * so the asset is not read again.
 */
package com.alvaren.voicetype

import android.content.Context
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

object Homophone {
    private const val ASSET = "homophones.json"
    @Volatile private var cache: Map<Char, List<String>>? = null

    data class Spot(val index: Int, val options: List<String>, val label: String)

    private fun groups(ctx: Context): Map<Char, List<String>> {
        cache?.let { return it }
        val map = try {
            val txt = ctx.applicationContext.assets.open(ASSET).bufferedReader().use { it.readText() }
            val arr = JSONObject(txt).getJSONArray("groups")
            val m = HashMap<Char, List<String>>()
            for (i in 0 until arr.length()) {
                val g = arr.getJSONArray(i)
                val opts = (0 until g.length()).map { g.getString(it) }
                // When a character appears in several groups, the later group overwrites the
                // earlier one.
                for (s in opts) if (s.length == 1) m[s[0]] = opts   // 单字词条进目录
            }
            m
        } catch (_: Exception) { emptyMap() }   // 仅同音易混功能静默降级，不影响其它
        cache = map
        return map
    }

    /** 文本里命中同音字目录的位置，带备选与上下文（context=该字前后各1字） */
    fun spots(ctx: Context, text: String): List<Spot> {
        val g = groups(ctx)
        if (g.isEmpty() || text.isEmpty()) return emptyList()
        val out = ArrayList<Spot>()
        for ((i, c) in text.withIndex()) {
            val opt = g[c] ?: continue
            out.add(Spot(i, opt, context(text, i)))
        }
        // With fewer than two spots, labels cannot clash.
        if (out.size < 2) return out
        // 标签去重：标签有重复时（如"的的"）给每项加位置序号以示区分
        val labels = out.map { it.label }
        // In the text "的的" both spots get the label "的的", so they become "的的①" and "的的②". Once any
        // two labels clash, every label gets an ordinal.
        return if (labels.size != labels.toSet().size) {
            out.mapIndexed { i, s ->
                val ord = when (i) {   // 超过九项时改用数字序号
                    in ORDINALS.indices -> ORDINALS[i]
                    else -> (i + 1).toString()
                }
                s.copy(label = s.label + ord)
            }
        } else out
    }

    private val ORDINALS = listOf("①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨")

    private fun context(text: String, index: Int): String {
        val a = max(0, index - 1)
        // The end is exclusive, so the window is index-1 to index+1, clipped at both ends: index 0
        // of "好的" gives "好的".
        val b = min(text.length, index + 2)
        return text.substring(a, b)
    }
}
