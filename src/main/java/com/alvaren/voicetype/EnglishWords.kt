/*
 * Suggests English word completions from a bundled word list. ensureLoaded reads and sorts the
 * asset once. complete then binary-searches the lowercase copy for the prefix, orders the hits by
 * their original line order and recases them to match the prefix. Until loading succeeds, complete
 * returns an empty list.
 */
package com.alvaren.voicetype

import android.content.Context

object EnglishWords {
    // sorted 最后赋值：非空即表示词表已整体加载完成
    @Volatile private var sorted = arrayOf<String>()
    private var display = arrayOf<String>()   // 原大小写
    
    private var rank = intArrayOf()           // 二次排序键：asset 中的原行序 → 同前缀时行序靠前者优先
    private val lock = Any()

    fun ensureLoaded(context: Context) {
        if (sorted.isNotEmpty()) return
        synchronized(lock) {
            if (sorted.isNotEmpty()) return
            val words = try {
                context.applicationContext.assets.open("en_words.txt")
                    .bufferedReader(Charsets.UTF_8).readLines()
                    .filter { it.isNotBlank() }
            } catch (_: Exception) {
                // On a read failure sorted stays empty, so a later call tries the load again.
                return
            }
            val byLower = words.indices.sortedBy { words[it].lowercase() }
            display = Array(byLower.size) { words[byLower[it]] }
            
            rank = byLower.toIntArray()
            sorted = Array(display.size) { display[it].lowercase() }
        }
    }

    fun complete(prefix: String, limit: Int = 8): List<String> {
        val arr = sorted
        if (prefix.isEmpty() || arr.isEmpty()) return emptyList()
        val p = prefix.lowercase()
        var lo = 0
        var hi = arr.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // Lower-bound search: lo ends at the first word not less than p, and every word
            // starting with p follows it as one run.
            if (arr[mid] < p) lo = mid + 1 else hi = mid
        }
        val idx = ArrayList<Int>()
        var i = lo
        while (i < arr.size && arr[i].startsWith(p)) {
            if (arr[i].length > p.length) idx.add(i) // 补全：只要比前缀更长的词；前缀本身自己就是词，就没必要补全
            i++
        }
        
        // If the asset lists "there" before "them", the prefix "the" yields "there" first.
        if (idx.size > 1) idx.sortBy { rank[it] }
        // 前缀至少两字符且无小写字母时，结果全部大写
        val allCaps = prefix.length >= 2 && prefix.none { it.isLetter() && !it.isUpperCase() }
        // The prefix "TH" sets allCaps and gives "THEM". A lone "T" is not allCaps, so only the
        // first letter is raised, giving "Them".
        val dispCap = prefix[0].isUpperCase()
        return idx.take(limit).map { j ->
            val w = display[j]
            when {
                allCaps -> w.uppercase()
                dispCap -> w.replaceFirstChar { it.uppercaseChar() }
                else -> w
            }
        }
    }
}
