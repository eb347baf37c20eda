/*
 * Converts composing strings of phonetic symbols into ranked Chinese candidates, using in-memory
 * tables built once from the bopomofo.txt and bigram.txt assets plus user vocabulary terms.
 * ensureLoaded fills the character, word, frequency, abbreviation, start-character and bigram
 * tables. refreshUserTerms builds the user-term tables from VocabStore, and it needs charList from
 * ensureLoaded to derive readings. split turns a buffer into syllables, candidates merges user
 * terms, learned picks, lexicon words, a dynamic-programming sentence and single characters, and
 * learn/consume record a pick and trim the buffer. Only the two loaders are synchronized, while
 * the lookups read the object's fields directly.
 */
package com.alvaren.voicetype

import android.content.Context

/**
 * Bopomofo (注音) input engine.
 */
object Bopomofo {

    /**
     * The four symbol classes drive split: a syllable gains an initial, then a medial, then a
     * final, and a tone mark closes it; a symbol whose class is already filled, or comes too late
     * in that order, starts a new syllable.
     */
    private val INITIALS = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙ"
    private val MEDIALS = "ㄧㄨㄩ"
    private val FINALS = "ㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ"
    private val TONES = "ˊˇˋ˙"

    val ROWS: List<String> = listOf("1234567890-", "qwertyuiop", "asdfghjkl;", "zxcvbnm,./")

    /**
     * Caps on list sizes; MAX_CANDIDATES is checked only between lexicon readings, so a candidate
     * list can run past it by one reading's words, plus the single characters added afterwards.
     */
    private const val MAX_CANDIDATES = 200
    private const val MAX_PER_START = 40
    private const val MAX_PER_ABBR = 250
    private const val MAX_NEXT_CHARS = 16
    private const val MAX_TERM_LENGTH = 8
    private const val MAX_TERM_READINGS = 16
    /**
     * Scoring weights: a three-syllable lexicon word gets 2 × 2.5 = 5.0 for length, and each
     * recorded pick adds 3.0; a two-syllable user term scores 20 + 2.5 = 22.5.
     */
    private const val LENGTH_BONUS = 2.5
    private const val BIGRAM_BONUS = 1.5
    private const val LEARNED_BONUS = 3.0
    private const val USER_TERM_BONUS = 20.0
    private const val MAX_SINGLE_FOR_BIGRAM = 12
    private const val MAX_CHAR_CANDIDATES = 100
    private const val MAX_WORD_SYLLABLES = 6
    private const val MIN_SENTENCE_SYLLABLES = 3
    private const val MAX_SENTENCE_SYLLABLES = 30
    private const val WORDS_PER_SEQUENCE = 5

    /**
     * Set before parsing, so later calls return at once even if reading the asset throws part way.
     */
    private var loaded = false
    /**
     * Maps a syllable reading to a string whose characters are its candidates; charList holds the
     * same pairs in file order for prefix scans and reverse lookups.
     */
    private var chars: Map<String, String> = emptyMap()
    private var charList: List<Pair<String, String>> = emptyList()
    /**
     * words maps a reading to its phrases, counts holds that reading's frequency, and abbr maps a
     * string of syllable initials to the readings that have them.
     */
    private var words: Map<String, List<String>> = emptyMap()
    private var counts: Map<String, Int> = emptyMap()
    private var abbr: Map<String, List<String>> = emptyMap()
    /**
     * First character to lexicon phrases of 2 to 6 characters, at most MAX_PER_START each.
     */
    private var startIndex: Map<Char, List<String>> = emptyMap()
    /**
     * Sorted packed pairs `first shl 16 or second`, searched by follows.
     */
    private var bigram: IntArray = IntArray(0)
    private var userWords: Map<String, List<String>> = emptyMap()
    private var userAbbr: Map<String, List<String>> = emptyMap()
    /**
     * Starts at -1 so the first refresh rebuilds unless VocabStore reports that same value.
     */
    private var userRevision: Long = -1L
    /**
     * keyOf maps a phonetic symbol to its keyboard key and symbolOf maps the key back to the
     * symbol, both from the K lines.
     */
    private var keyOf: Map<Char, Char> = emptyMap()
    private var symbolOf: Map<Char, String> = emptyMap()

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true
        UserDict.ensureLoaded(context)
        val ch = HashMap<String, String>(2048)
        val chLst = ArrayList<Pair<String, String>>(2048)
        val wds = HashMap<String, List<String>>(160_000)
        val cnt = HashMap<String, Int>(160_000)
        val abbrTmp = HashMap<String, MutableList<String>>(40_000)
        val startTmp = HashMap<Char, MutableList<String>>(8192)
        val bigramTmp = HashMap<Char, MutableSet<Char>>(8192)
        val keyTmp = HashMap<Char, Char>(48)
        val symTmp = HashMap<Char, String>(48)

        try {
            // Each line is a type letter, a tab, a key, a tab, then the value; a line whose first
            // tab is at index 0 or missing is skipped.
            val reader = context.applicationContext.assets.open("bopomofo.txt")
                .bufferedReader(Charsets.UTF_8)
            reader.forEachLine { line ->
                val tab = line.indexOf('\t')
                if (tab <= 0) return@forEachLine
                // The key runs up to the second tab; a line without one is skipped.
                val key = line.substring(tab + 1, line.indexOf('\t', tab + 1)
                    .takeIf { it >= 0 } ?: return@forEachLine)
                val value = line.substring(line.indexOf('\t', tab + 1) + 1)
                // C lines add characters for a reading, K lines map one symbol to one key, W lines
                // add words; other type letters are ignored.
                when (line[0]) {
                    'C' -> { ch[key] = value; chLst.add(key to value) }
                    'K' -> if (key.length == 1 && value.length == 1) {
                        keyTmp[key[0]] = value[0]; symTmp[value[0]] = key
                    }
                    'W' -> {
                        // A W value is a count, a tab, then space-separated phrases; a count that
                        // is not a number becomes 0.
                        val tab2 = value.indexOf('\t')
                        if (tab2 < 0) return@forEachLine
                        cnt[key] = value.substring(0, tab2).toIntOrNull() ?: 0
                        val entries = value.substring(tab2 + 1).split(' ')
                        wds[key] = entries
                        for (s in entries) {
                            // Only phrases of 2 to 6 characters feed the start index (duplicates
                            // skipped) and the lexicon-derived bigram pairs, where each character
                            // keeps its first 16 distinct followers.
                            if (s.length in 2..6) {
                                val lst = startTmp.getOrPut(s[0]) { ArrayList(4) }
                                if (lst.size < MAX_PER_START && s !in lst) lst.add(s)
                                var i = 0
                                while (i < s.length - 1) {
                                    val set = bigramTmp.getOrPut(s[i]) { LinkedHashSet(8) }
                                    if (set.size < MAX_NEXT_CHARS) set.add(s[i + 1])
                                    i++
                                }
                            }
                        }
                        // Only readings of two or more syllables are indexed by initials, up to
                        // MAX_PER_ABBR readings per abbreviation.
                        val a = abbreviate(key)
                        if (a.length >= 2) {
                            val lst = abbrTmp.getOrPut(a) { ArrayList(4) }
                            if (lst.size < MAX_PER_ABBR) lst.add(key)
                        }
                    }
                }
            }
        } catch (_: Exception) {}

        // The tables are published together after parsing, so lookups see the empty tables or the
        // built ones.
        chars = ch; charList = chLst; words = wds; counts = cnt
        abbr = abbrTmp; startIndex = startTmp
        // Prefer the bigram asset; fall back to the pairs derived from the lexicon
        // if the asset is missing or empty.
        bigram = loadBigramAsset(context) ?: pack(bigramTmp)
        keyOf = keyTmp; symbolOf = symTmp
    }

    /** Flatten (first, second) char pairs into a sorted array of `first shl 16 or second`. */
    private fun pack(a: Map<Char, Collection<Char>>): IntArray {
        // One int per pair: 'A' followed by 'B' packs to 65 × 65536 + 66 = 4259906; sorting lets
        // follows use binarySearch.
        val sz = a.values.sumOf { it.size }
        val arr = IntArray(sz)
        var i = 0
        for ((f, sl) in a) for (second in sl) { arr[i++] = (f.code shl 16) or second.code }
        arr.sort()
        return arr
    }

    /** Load the `bigram.txt` asset (each line: a char, a tab, then the chars that may follow it)
     *  into a packed array. Returns null if absent or empty. */
    private fun loadBigramAsset(context: Context): IntArray? {
        return try {
            val m = HashMap<Char, List<Char>>(8192)
            context.applicationContext.assets.open("bigram.txt")
                .bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    val tab = line.indexOf('\t')
                    // The tab must sit at index 1, so the first field is exactly one UTF-16 char;
                    // every char after the tab becomes a follower.
                    if (tab != 1) return@forEachLine
                    m[line[0]] = line.substring(tab + 1).toList()
                }
            // An asset with no usable lines gives null, which makes ensureLoaded use the lexicon
            // pairs.
            if (m.isEmpty()) null else pack(m)
        } catch (_: Exception) { null }
    }

    private fun abbreviate(reading: String): String {
        // atSyllableStart is true when the next non-space char begins a syllable, e.g. "ㄋㄧˇ ㄏㄠˇ"
        // gives "ㄋㄏ".
        val sb = StringBuilder(); var atSyllableStart = true
        for (c in reading) {
            if (c == ' ') atSyllableStart = true else if (atSyllableStart) { sb.append(c); atSyllableStart = false }
        }
        return sb.toString()
    }

    /**
     * Only a single tone-mark symbol counts; an empty or longer string gives false.
     */
    fun isTone(symbol: String): Boolean =
        symbol.length == 1 && TONES.contains(symbol[0])

    fun symbolFor(key: Char): String? = symbolOf[key]

    fun wordsStartingWith(ch: Char): List<String> = startIndex[ch] ?: emptyList()

    /**
     * A missing character on either side or an empty bigram table gives false.
     */
    fun follows(a: Char?, b: Char?): Boolean {
        if (a == null || b == null || bigram.isEmpty()) return false
        return bigram.binarySearch((a.code shl 16) or b.code) >= 0
    }

    /**
     * A single symbol with no key mapping makes the whole result empty rather than partial.
     */
    fun latin(buffer: String): String {
        val sb = StringBuilder(buffer.length)
        for (c in buffer) sb.append(keyOf[c] ?: return "")
        return sb.toString()
    }

    /** True when the composing `buffer` is non-empty and every symbol in it maps
     *  to a key that is a lowercase Latin letter. */
    fun looksLikeEnglish(buffer: String): Boolean {
        if (buffer.isEmpty()) return false
        for (c in buffer) {
            val letter = keyOf[c] ?: return false
            if (letter !in 'a'..'z') return false
        }
        return true
    }

    /**
     * Splits by component order: "ㄋㄧˇㄏㄠˇ" gives ["ㄋㄧˇ", "ㄏㄠˇ"], and two initials "ㄋㄏ" give ["ㄋ",
     * "ㄏ"]. A tone with nothing before it is dropped, and a symbol outside the four classes joins
     * the current syllable without changing its flags.
     */
    fun split(buffer: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var hasI = false; var hasM = false; var hasF = false
        fun flush() {
            if (cur.isNotEmpty()) out.add(cur.toString())
            cur.setLength(0); hasI = false; hasM = false; hasF = false
        }
        for (c in buffer) {
            when {
                TONES.contains(c) -> if (cur.isNotEmpty()) { cur.append(c); flush() }
                INITIALS.contains(c) -> {
                    if (hasI || hasM || hasF) flush()
                    cur.append(c); hasI = true
                }
                MEDIALS.contains(c) -> {
                    if (hasM || hasF) flush()
                    cur.append(c); hasM = true
                }
                FINALS.contains(c) -> {
                    if (hasF) flush()
                    cur.append(c); hasF = true
                }
                else -> cur.append(c)
            }
        }
        flush()
        return out
    }

    /**
     * Candidates are gathered in priority order into a LinkedHashSet, so a duplicate keeps its
     * first place: user terms for the whole buffer, learned picks, user terms for shorter
     * prefixes, lexicon words for prefixes from longest to two syllables, then single characters
     * of the first syllable.
     */
    fun candidates(buffer: String): List<String> {
        if (buffer.isEmpty()) return emptyList()
        val syll = split(buffer)
        if (syll.isEmpty()) return emptyList()
        val whole = syll.joinToString(" ")
        val result = LinkedHashSet<String>()
        result.addAll(userMatches(syll))
        result.addAll(UserDict.picked(whole))
        for (n in syll.size - 1 downTo 1) result.addAll(userMatches(syll.subList(0, n)))
        if (syll.size >= 2) {
            for (n in syll.size downTo 2) {
                for (seq in matchingSequences(syll.subList(0, n))) {
                    words[seq]?.let { result.addAll(it) }
                    if (result.size >= MAX_CANDIDATES) break
                }
                if (result.size >= MAX_CANDIDATES) break
            }
        }
        if (result.size < MAX_CANDIDATES) addSingleChars(syll[0], result)
        val list = result.toList()
        // The whole-buffer sentence goes first, unless a user term matches the whole
        // buffer; then it goes right after the first candidate.
        val sentence = sentence(syll) ?: return list
        return if (list.isNotEmpty() && userMatches(syll).isNotEmpty()) {
            buildList(list.size + 1) {
                add(list[0])
                if (sentence != list[0]) add(sentence)
                for (i in 1 until list.size) if (list[i] != sentence) add(list[i])
            }
        } else {
            buildList(list.size + 1) {
                add(sentence)
                for (word in list) if (word != sentence) add(word)
            }
        }
    }

    /**
     * Whole-buffer best segmentation by dynamic programming, weaving words of up to
     * six syllables with single characters and scoring bigram boundaries. Returns null
     * when no segmentation yields one character per syllable.
     */
    fun sentence(syllables: List<String>): String? {
        // dp[i] is the best score for the first i syllables, text[i] the piece ending there and
        // from[i] where it starts; each end is tried with pieces of one to six syllables. The
        // preceding character for bigram scoring comes from the best path chosen so far at start.
        val n = syllables.size
        if (n < MIN_SENTENCE_SYLLABLES || n > MAX_SENTENCE_SYLLABLES) return null
        // Negative infinity marks prefixes no segmentation reaches, and those are skipped as
        // starting points.
        val NEG = Double.NEGATIVE_INFINITY
        val dp = DoubleArray(n + 1) { NEG }
        val text = arrayOfNulls<String>(n + 1)
        val from = IntArray(n + 1)
        dp[0] = 0.0
        for (i in 1..n) {
            for (len in 1..minOf(MAX_WORD_SYLLABLES, i)) {
                val start = i - len
                if (dp[start] == NEG) continue
                val piece = syllables.subList(start, i)
                val prev = text[start]?.lastOrNull()
                val hit = if (len == 1) bestSingle(piece[0], prev) else bestWord(piece, prev)
                if (hit != null) {
                    val score = dp[start] + hit.second
                    if (score > dp[i]) { dp[i] = score; text[i] = hit.first; from[i] = start }
                }
            }
        }
        if (dp[n] == NEG) return null
        val pieces = ArrayList<String>()
        var i = n
        // Walks from[] back from the end and then reverses, giving the pieces in reading order.
        while (i > 0) { pieces.add(text[i] ?: return null); i = from[i] }
        pieces.reverse()
        val out = pieces.joinToString("")
        // A lexicon phrase whose character count differs from its syllable count makes the total
        // length differ, and then no sentence is returned.
        return out.takeIf { it.length == n }
    }

    /** Best phrase for an exact contiguous syllable window [segments] (len >= 2), from
     *  user terms, learned picks and the lexicon, scored by frequency, a length bonus,
     *  learned counts and a bigram bonus when it follows the preceding character.
     *  Returns (phrase, score) or null. */
    private fun bestWord(segments: List<String>, prev: Char? = null): Pair<String, Double>? {
        // User terms of matching length score USER_TERM_BONUS plus length, and learned picks score
        // length plus three per recorded pick. Lexicon words score the log frequency plus length
        // and learned counts: a frequency of 99 over two syllables gives ln 100 ≈ 4.61 + 2.5 =
        // 7.11, then +1.5 if it follows prev. Strict comparison keeps the earlier of equal scores.
        val reading = segments.joinToString(" ")
        var best: String? = null
        var bestScore = Double.NEGATIVE_INFINITY
        for (u in userMatches(segments)) {
            if (u.length == segments.size) {
                val uScore = USER_TERM_BONUS + (segments.size - 1) * LENGTH_BONUS
                if (uScore > bestScore) { bestScore = uScore; best = u }
            }
        }
        for (u in UserDict.picked(reading)) {
            if (u.length == segments.size) {
                val uScore = (segments.size - 1) * LENGTH_BONUS + UserDict.pickCount(reading, u) * LEARNED_BONUS
                if (uScore > bestScore) { bestScore = uScore; best = u }
            }
        }
        fun considerCandidate(matched: String) {
            val lst = words[matched] ?: return
            val freq = counts[matched] ?: 0
            val freqScore = Math.log(freq + 1.0)
            // Only the first WORDS_PER_SEQUENCE phrases of each reading are scored.
            val maxWords = minOf(lst.size, WORDS_PER_SEQUENCE)
            for (idx in 0 until maxWords) {
                val w = lst[idx]
                var score = freqScore + (segments.size - 1) * LENGTH_BONUS +
                    (UserDict.pickCount(reading, w) + UserDict.wordCount(w)) * LEARNED_BONUS
                if (follows(prev, w.firstOrNull())) score += BIGRAM_BONUS
                if (score > bestScore) { bestScore = score; best = w }
            }
        }
        // An exact reading in the lexicon suppresses the abbreviation matches for this window.
        if (words.containsKey(reading)) {
            considerCandidate(reading)
        } else {
            for (matched in matchingSequences(segments)) considerCandidate(matched)
        }
        return best?.let { it to bestScore }
    }

    /** Best single character for one syllable [syll], present in the character table
     *  under its bare or a tone-marked key, scored by learned usage plus a boost when
     *  it follows [prev] (bigram). Returns (char, score) or null. */
    private fun bestSingle(syll: String, prev: Char? = null): Pair<String, Double>? {
        // A bare syllable with no entry of its own uses the first tone-marked entry found, trying
        // tones in the order of TONES.
        val cands = chars[syll] ?: run {
            if (!TONES.contains(syll.last())) {
                for (tone in TONES) { chars[syll + tone]?.let { return@run it } }
            }
            null
        }
        if (cands.isNullOrEmpty()) return null
        // The first candidate wins with score 0 unless a later one, among the first twelve, earns
        // learned or bigram points.
        var bestChar = cands[0].toString(); var bestScore = 0.0
        val n = minOf(cands.length, MAX_SINGLE_FOR_BIGRAM)
        for (i in 0 until n) {
            val ch = cands[i]
            val s0 = ch.toString()
            var score = UserDict.wordCount(s0) * LEARNED_BONUS
            if (follows(prev, ch)) score += BIGRAM_BONUS
            if (score > bestScore) { bestScore = score; bestChar = s0 }
        }
        return bestChar to bestScore
    }

    /**
     * Refreshes only when VocabStore reports a new revision.
     */
    @Synchronized
    fun refreshUserTerms(context: Context) {
        val revision = try {
            VocabStore.revision(context)
        } catch (_: Exception) {
            return
        }
        // An unchanged revision skips the rebuild, and a failing revision or vocabulary read keeps
        // the current terms and is tried again next time.
        if (revision == userRevision) return

        val terms = try {
            VocabStore.visible(context)
                .asSequence()
                .filter { it.enabled }
                .map { it.text }
                .filter { it.isNotEmpty() && it.length <= MAX_TERM_LENGTH }
                .toList()
        } catch (_: Exception) {
            return
        }
        userRevision = revision
        if (terms.isEmpty()) {
            userWords = emptyMap()
            userAbbr = emptyMap()
            return
        }

        // Builds a reverse map from each character used in a term to every reading listing it,
        // taken only from charList.
        val charsNeeded = HashSet<Char>()
        for (term in terms) for (char in term) charsNeeded.add(char)
        val reverse = HashMap<Char, MutableList<String>>(charsNeeded.size)
        for ((reading, value) in charList) {
            for (char in value) {
                if (char in charsNeeded) reverse.getOrPut(char) { ArrayList(2) }.add(reading)
            }
        }

        // exact maps a full reading to its terms; abbrTmp maps the reading's initials to full
        // readings, matching how userMatches looks them up.
        val exact = HashMap<String, MutableList<String>>(terms.size * 2)
        val abbrTmp = HashMap<String, MutableList<String>>(terms.size * 2)
        for (term in terms) {
            for (reading in termReadings(term, reverse)) {
                exact.getOrPut(reading) { ArrayList(1) }.let {
                    if (term !in it) it.add(term)
                }
                val abbreviation = abbreviate(reading)
                if (abbreviation.length >= 2) {
                    abbrTmp.getOrPut(abbreviation) { ArrayList(1) }.let {
                        if (reading !in it) it.add(reading)
                    }
                }
            }
        }
        userWords = exact
        userAbbr = abbrTmp
    }

    private fun termReadings(
        term: String,
        reverse: Map<Char, List<String>>,
    ): List<String> {
        // Multiplies the reading counts per character: readings counts of 2, 3 and 2 give 12 full
        // readings. Products from 17 up to 128 keep only each character's first reading. A
        // character with no reading, or a running product past 128 before the last character,
        // leaves charReadings short and yields no readings.
        val charReadings = ArrayList<List<String>>(term.length)
        var total = 1
        for (char in term) {
            val values = reverse[char] ?: return emptyList()
            charReadings.add(values)
            total *= values.size
            if (total > MAX_TERM_READINGS * 8) break
        }
        if (charReadings.size != term.length) return emptyList()
        val readingChoices = if (total in 1..MAX_TERM_READINGS) {
            charReadings
        } else {
            // Too many combinations: keep only the first reading of each character.
            charReadings.map { listOf(it[0]) }
        }
        // Builds the cartesian product, joining syllables with spaces as lexicon readings are.
        var current = listOf("")
        for (choices in readingChoices) {
            val next = ArrayList<String>(current.size * choices.size)
            for (prefix in current) {
                for (reading in choices) {
                    next.add(if (prefix.isEmpty()) reading else "$prefix $reading")
                }
            }
            current = next
        }
        return current
    }

    /**
     * Exact reading matches come first; then readings sharing the segments' initials are added
     * when each syllable starts with the typed segment, so "ㄋ ㄏ" can reach a term read "ㄋㄧˇ ㄏㄠˇ".
     */
    private fun userMatches(segments: List<String>): List<String> {
        if (userWords.isEmpty() || segments.isEmpty()) return emptyList()
        val reading = segments.joinToString(" ")
        val result = LinkedHashSet<String>()
        userWords[reading]?.let { result.addAll(it) }
        val abbreviation = segments.mapNotNull { it.firstOrNull() }.joinToString("")
        // A segment with no first character makes the lengths differ, and then no abbreviation
        // lookup is done.
        if (abbreviation.length == segments.size) {
            userAbbr[abbreviation]?.forEach { candidate ->
                if (candidate != reading && matches(candidate, segments)) {
                    userWords[candidate]?.let { result.addAll(it) }
                }
            }
        }
        return result.toList()
    }

    /** Records [chosen] under the reading of the leading syllables it covers and returns that reading. */
    fun learn(context: Context, buffer: String, chosen: String): String? {
        // The reading covers one syllable per chosen character, at most all syllables: three
        // syllables and a two-character choice record the first two.
        val syll = split(buffer)
        if (syll.isEmpty() || chosen.isEmpty()) return null
        val readingSyll = syll.subList(0, minOf(chosen.length, syll.size))
        val reading = readingSyll.joinToString(" ")
        UserDict.record(context, reading, chosen)
        return reading
    }

    /** Records [text] under the given reading [key]. */
    fun remember(context: Context, key: String, text: String) {
        // Empty keys or texts are not recorded.
        if (key.isEmpty() || text.isEmpty()) return
        UserDict.record(context, key, text)
    }

    /**
     * The exact reading comes first, then abbreviation readings whose syllables each begin with
     * the matching segment.
     */
    private fun matchingSequences(seg: List<String>): List<String> {
        val reading = seg.joinToString(" ")
        val out = ArrayList<String>()
        if (words.containsKey(reading)) out.add(reading)
        val initials = seg.mapNotNull { it.firstOrNull() }.joinToString("")
        if (initials.length != seg.size) return out
        abbr[initials]?.forEach { key -> if (key != reading && matches(key, seg)) out.add(key) }
        return out
    }

    /** True if `joined` (space-separated syllables) matches `seg` position by position. */
    private fun matches(joined: String, seg: List<String>): Boolean {
        // Each space-separated syllable of joined must start with the segment at its position, and
        // the counts must be equal; "ㄋㄧˇ ㄏㄠˇ" matches ["ㄋㄧ", "ㄏ"] but not ["ㄋ"]. The length check
        // keeps a segment from matching past its own syllable's slot.
        var k = 0; var start = 0
        while (start <= joined.length) {
            var end = joined.indexOf(' ', start)
            if (end < 0) end = joined.length
            if (k >= seg.size) return false
            val want = seg[k]
            if (end - start < want.length) return false
            if (!joined.startsWith(want, start)) return false
            k++; start = end + 1
        }
        return k == seg.size
    }

    /**
     * Exact entries are added, then for a syllable with no tone every tone-marked entry, then
     * characters of readings that start with it, stopping once MAX_CHAR_CANDIDATES have been added
     * in this call.
     */
    private fun addSingleChars(first: String, result: LinkedHashSet<String>) {
        val before = result.size
        chars[first]?.forEach { result.add(it.toString()) }
        if (first.isNotEmpty() && !TONES.contains(first.last())) {
            for (t in TONES) chars[first + t]?.forEach { result.add(it.toString()) }
            if (result.size - before < MAX_CHAR_CANDIDATES) {
                for ((syllable, value) in charList) {
                    if (syllable.startsWith(first)) {
                        for (ch in value) {
                            result.add(ch.toString())
                            if (result.size - before >= MAX_CHAR_CANDIDATES) return
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops one syllable per chosen character and joins the rest without spaces, so the result can
     * be split again; three syllables and a two-character choice leave the third syllable.
     */
    fun consume(buffer: String, chosen: String): String {
        val syll = split(buffer)
        val used = minOf(chosen.length, syll.size)
        return syll.drop(used).joinToString("")
    }
}
