/*
 * Corrects speech-to-text output against user terms, idioms, fixed corrections and a built-in
 * lexicon. The constructor builds an alias list and several pinyin-key indexes, each keyed first
 * by character count. `apply` first rewrites alias strings, then scans the text left to right. At
 * each position it tries window lengths from `sizes`, longest first, and within one length it
 * tries the tiers in this order: exact tone, fuzzy, wildcard, toneless, then built-in. Segment
 * bounds from `commonWords` limit where aliases and built-in hits may land.
 */
package com.alvaren.voicetype

/**
 * 用户自定义词语的语音矫正器。
 *
 * 引擎无法转写不认识的词，会听成同音词或发音相近的词。这里对转写结果做二次矫正，两级：
 * 1. 别名（误识别串→正确写法）直接替换；
 * 2. 语音层面：按拼音（精确声调、模糊音、通配键、无调键）匹配用户词、成语与内置词库，命中即替换为正确写法。
 */
class Vocabulary(
    terms: List<Term>,
    idioms: Map<String, List<String>> = emptyMap(),
    /** 发音相近模糊匹配；默认开启。 */
    private val fuzzy: Boolean = true,
    /** 习惯性误识别固定校正（误识别→正确词）：与别名一同替换。 */
    corrections: Map<String, String> = emptyMap(),
    /**
     * 常用词集合。别名替换与内置词库的语音匹配只在按常用词切分的边界处进行；
     * 空集合时别名整段替换。
     */
    private val commonWords: Set<String> = emptySet(),
    /**
     * 内置核心词库，一词可带多个读音；无读音时按逐字读音生成。
     * 语音层命中段的起止都落在常用词切分边界时才采信。
     */
    builtinTerms: List<BuiltinTerm> = emptyList(),
) {
    /**
     * Disabled, deleted or blank terms never reach the aliases or the indexes.
     */
    private val active = terms.filter { it.enabled && !it.deleted && it.text.isNotBlank() }

    /** 异字别名：误识别串→正写法。含固定校正与用户词别名，长串优先。相同串时用户词别名覆盖。 */
    private val aliases: List<Pair<String, String>> = buildMap {
        // Corrections go in first, so a user alias with the same string replaces the correction.
        putAll(corrections)
        // An alias equal to the term's own text is skipped, because replacing it would change
        // nothing.
        for (t in active) for (a in t.aliases) if (a.isNotBlank() && a != t.text) put(a, t.text)
    }.toList().sortedByDescending { it.first.length }

    // 字数 → (拼音键 → 正写法)
    private val toneMaps = HashMap<Int, HashMap<String, String>>()
    private val looseMaps = HashMap<Int, HashMap<String, String>>()
    private val fuzzyToneMaps = HashMap<Int, HashMap<String, String>>()
    private val fuzzyLooseMaps = HashMap<Int, HashMap<String, String>>()
    /** 成语的通配键（[Pinyin.wildKeys]）索引。 */
    private val wildMaps = HashMap<Int, HashMap<String, String>>()
    /** 成语模糊拼音的通配键索引（模糊时附加）。 */
    private val fuzzyWildMaps = HashMap<Int, HashMap<String, String>>()
    /** 内置核心库的索引（与 toneMaps 区分），只在切分边界命中时采信。 */
    private val builtinMaps = HashMap<Int, HashMap<String, String>>()
    /**
     * Every window length present in any index, sorted descending, so `apply` tries the longest
     * candidate first.
     */
    private val sizes: IntArray

    init {
        // 内置核心库：无读音的词按逐字读音生成一条声调键。
        for (bt in builtinTerms) {
            // If any character has no toned reading, the loop breaks early and the word gets no
            // key at all.
            val sounds = bt.sounds.ifEmpty {
                val first = ArrayList<String>(bt.text.length)
                for (ch in bt.text) {
                    val t = Pinyin.toned(ch) ?: break
                    first.add(t)
                }
                if (first.size == bt.text.length) listOf(first) else emptyList()
            }
            for (s in sounds) {
                if (s.size != bt.text.length) continue   // 跳过读音数与字数不符者
                builtinMaps.getOrPut(bt.text.length) { HashMap() }[s.joinToString(",")] = bt.text
            }
        }
        // 成语：读音数与字数一致才录入；四字及以上在模糊时另建模糊键与通配键，已有键不覆盖。
        for ((word, sounds) in idioms) {
            // For example, a four-character idiom that comes with three readings is dropped.
            if (sounds.size != word.length) continue
            toneMaps.getOrPut(word.length) { HashMap() }[sounds.joinToString(",")] = word
            if (fuzzy && word.length >= 4) {
                val fz = sounds.map { Pinyin.fuzzy(it) }
                // `putIfAbsent` keeps the first idiom seen when two idioms share a fuzzy key.
                fuzzyToneMaps.getOrPut(word.length) { HashMap() }.putIfAbsent(fz.joinToString(","), word)
                val wild = wildMaps.getOrPut(word.length) { HashMap() }
                for (k in Pinyin.wildKeys(sounds)) if (k !in wild) wild[k] = word
                val fwild = fuzzyWildMaps.getOrPut(word.length) { HashMap() }
                for (k in Pinyin.wildKeys(fz)) if (k !in fwild) fwild[k] = word
            }
        }
        // 非 exact 的用户词：逐字读音齐全才录入声调键；loose 另录无调键。
        for (t in active) {
            // Exact terms are reached only through their aliases and get no pinyin keys.
            if (t.match == "exact") continue
            val sounds = ArrayList<String>(t.text.length)
            for (ch in t.text) {
                val tn = Pinyin.toned(ch) ?: break
                sounds.add(tn)
            }
            if (sounds.size != t.text.length) continue
            val len = t.text.length
            // A plain put, so a user term overwrites an idiom that has the same toned key.
            toneMaps.getOrPut(len) { HashMap() }[sounds.joinToString(",")] = t.text
            if (fuzzy) fuzzyToneMaps.getOrPut(len) { HashMap() }[sounds.joinToString(",") { Pinyin.fuzzy(it) }] = t.text
            if (t.match == "loose") {
                looseMaps.getOrPut(len) { HashMap() }[sounds.joinToString(",") { Pinyin.stripTone(it) }] = t.text
                if (fuzzy) fuzzyLooseMaps.getOrPut(len) { HashMap() }[sounds.joinToString(",") { Pinyin.fuzzy(Pinyin.stripTone(it)) }] = t.text
            }
        }
        // Idiom and user toned keys share `toneMaps`, while built-in keys stay apart so that they
        // can be guarded by segment bounds.
        sizes = (toneMaps.keys + looseMaps.keys + fuzzyToneMaps.keys + fuzzyLooseMaps.keys + wildMaps.keys + fuzzyWildMaps.keys + builtinMaps.keys)
            .sortedDescending().toIntArray()
    }

    /**
     * True only when no alias and no pinyin index entry exists, which lets `apply` return its
     * input untouched.
     */
    val isEmpty: Boolean get() = aliases.isEmpty() && sizes.isEmpty()

    /**
     * 按常用词贪心切分（每段最长 4 字，命中 commonWords 即止，否则单字成段），
     * 返回各段起点与终点位置集合。
     */
    private fun segmentBounds(s: String): Pair<Set<Int>, Set<Int>> {
        val starts = HashSet<Int>()
        val ends = HashSet<Int>()
        var i = 0
        // Example: with "我们" and "今天" in `commonWords`, "我们今天" gives starts {0, 2} and ends {2,
        // 4}.
        while (i < s.length) {
            var len = minOf(4, s.length - i)
            // Shrinks from four characters down to one, and a single character always forms a
            // segment.
            while (len > 1 && s.substring(i, i + len) !in commonWords) len--
            starts.add(i); i += len; ends.add(i)
        }
        return starts to ends
    }

    /** 把 target 替换为 replacement，仅限起止都落在切分边界处；commonWords 为空时整段替换。 */
    private fun replaceAtWordBounds(s: String, target: String, replacement: String): String {
        // 要求命中点落于语素边界：避免汉字连续语流里跨真词误命中
        if (commonWords.isEmpty()) return s.replace(target, replacement)
        // Bounds are computed once on the original string, so replacements made in this pass do
        // not shift them.
        val (starts, ends) = segmentBounds(s)
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            // Non-overlapping, left to right: a match at a position that is not on a boundary
            // copies one character and moves on.
            if (s.startsWith(target, i) && i in starts && (i + target.length) in ends) {
                sb.append(replacement)
                i += target.length
            } else {
                sb.append(s[i]); i++
            }
        }
        return sb.toString()
    }

    /** 启用中的用户词文本。 */
    fun words(): List<String> = active.map { it.text }

    fun apply(input: String): String {
        // Empty input, or a vocabulary with nothing to match, returns the same string.
        if (input.isEmpty() || isEmpty) return input
        // 别名直接替换，长串优先。
        var s = input
        // Aliases run in sequence, so a later, shorter alias sees the output of the earlier ones.
        for ((a, t) in aliases) {
            if (s.contains(a)) s = replaceAtWordBounds(s, a, t)
        }
        // With aliases only, the costly per-character pinyin lookup is skipped.
        if (sizes.isEmpty()) return s

        // 逐字声调读音；无读音的字为 null。
        val tones: List<String?> = s.map { c -> Pinyin.toned(c) }
        val keys: List<String?> = tones.map { it?.let { t -> Pinyin.stripTone(t) } }
        // 切分边界只供内置词库的守卫使用；builtinMaps 为空时不切分。
        val bounds = if (builtinMaps.isEmpty()) null else segmentBounds(s)
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            var matched: String? = null
            var matchLen = 0
            for (n in sizes) {
                // Windows that run past the end of the text are skipped, and shorter ones are
                // still tried.
                if (n > s.length - i) continue
                if (tones.subList(i, i + n).any { it == null }) continue   // 段内有无读音的字，语音层跳过
                val guarded = tones.subList(i, i + n).filterNotNull()   // 已确认无 null，收窄类型
                // 1) 精确声调键
                var out = toneMaps[n]?.get(guarded.joinToString(","))
                // 2) 模糊声调键，再试通配键与模糊通配键
                if (out == null && fuzzy) {
                    val fz = guarded.map { Pinyin.fuzzy(it) }
                    out = fuzzyToneMaps[n]?.get(fz.joinToString(","))
                        ?: wildMaps[n]?.let { m -> Pinyin.wildKeys(guarded).firstNotNullOfOrNull { m[it] } }
                        ?: fuzzyWildMaps[n]?.let { m -> Pinyin.wildKeys(fz).firstNotNullOfOrNull { m[it] } }
                }
                // 3) 无调键，再试模糊无调键
                if (out == null) { val lk = keys.subList(i, i + n).filterNotNull(); out = looseMaps[n]?.get(lk.joinToString(",")) }
                // The toneless tiers run even when `fuzzy` is off; only their fuzzy form depends
                // on the flag.
                if (out == null && fuzzy) { val fk = keys.subList(i, i + n).filterNotNull(); out = fuzzyLooseMaps[n]?.get(fk.joinToString(",") { Pinyin.fuzzy(it) }) }
                // 4) 内置词库：命中段的起止都须落在切分边界
                if (out == null && bounds != null) {
                    // Built-in keys use exact tones only, and they are tried only after every
                    // other tier has missed at this length.
                    builtinMaps[n]?.get(guarded.joinToString(","))?.let { cand ->
                        if (i in bounds.first && (i + n) in bounds.second) out = cand
                    }
                }
                // A hit equal to the text already there is kept as it is, so no shorter window
                // corrects part of it.
                if (out != null) { matched = out; matchLen = n; break }
            }
            // A hit consumes its whole window and writes the correct form; otherwise one character
            // is copied unchanged.
            if (matched != null) { sb.append(matched); i += matchLen } else { sb.append(s[i]); i++ }
        }
        return sb.toString()
    }
}
