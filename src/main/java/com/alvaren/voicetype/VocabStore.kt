/*
 * Stores the user's term list and a set of keyboard and speech settings in one private
 * SharedPreferences file, and builds a cached Vocabulary view for inference. Term edits follow
 * load, modify, save: save rewrites the whole JSON array and stamps a revision time. vocabulary()
 * compares that revision and the idioms flag with its cached copy, and rebuilds only when either
 * differs. Bundled asset tables are read lazily and kept in process-wide fields. merge joins local
 * and remote lists by id for sync, keeping the entry with the later updated_at.
 */
package com.alvaren.voicetype

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// 詞彙表離端儲存 + 跨裝置同步合併（Android SharedPreferences 版）。
// 每個條目 { id, text, aliases, match, enabled, deleted, updated_at }；刪除走墓碑（deleted=true）。
// merge 以 updated_at 較新者為準。
object VocabStore {

    /**
     * The term list, the revision, the sync stamp and every setting below share this single
     * preferences file.
     */
    private const val PREFS = "voicetype_vocab"
    private const val KEY_TERMS = "terms"
    /**
     * Holds the wall-clock millisecond time of the last save(); vocabulary() reads it through
     * revision() as its cache key.
     */
    private const val KEY_REVISION = "revision"
    private const val KEY_LAST_SYNC = "last_sync"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_IDIOMS = "builtin_idioms"
    private const val KEY_FUZZY = "fuzzy_match"

    /**
     * Goes through applicationContext, so any Context passed in (activity, service, view) reaches
     * the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Produces a fixed-width UTC stamp with milliseconds and a literal Z, so plain string
     * comparison in merge orders two such stamps by time.
     */
    fun nowIso(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(java.util.Date())

    /**
     * The id is a random UUID with its dashes removed (32 hex characters); aliases are trimmed and
     * blank ones dropped, and the new term starts as not deleted and stamped now.
     */
    fun newTerm(text: String, aliases: List<String> = emptyList(), match: String = "tone", enabled: Boolean = true): Term =
        Term(UUID.randomUUID().toString().replace("-", ""), text.trim(),
            aliases.map { it.trim() }.filter { it.isNotEmpty() }, match, enabled, false, nowIso())

    // ── CRUD ────────────────────────────────────────────────────────────────

    fun load(context: Context): List<Term> = parse(prefs(context).getString(KEY_TERMS, "[]"))

    /**
     * Hides tombstones and sorts by the natural String order of text, which is code-point order,
     * not locale collation.
     */
    fun visible(context: Context): List<Term> =
        load(context).filter { !it.deleted }.sortedBy { it.text }

    /**
     * The revision goes into the same edit as the terms, so a reader never sees new terms with an
     * old revision; apply() updates the in-memory values at once and writes to disk in the
     * background.
     */
    fun save(context: Context, terms: List<Term>) {
        prefs(context).edit()
            .putString(KEY_TERMS, toJson(terms).toString())
            .putLong(KEY_REVISION, System.currentTimeMillis())
            .apply()
    }

    fun upsert(context: Context, term: Term) {
        // Drops any entry with the same id and appends the given one, so a replaced term moves to
        // the end; updatedAt is kept exactly as passed, so merge only prefers this version if the
        // caller refreshed it.
        save(context, load(context).filter { it.id != term.id } + term)
    }

    fun markDeleted(context: Context, id: String) {
        // Keeps the entry as a tombstone with a fresh updatedAt so a merge on another device
        // adopts the deletion; an unknown id changes nothing but still saves and bumps the
        // revision.
        save(context, load(context).map { if (it.id == id) it.copy(deleted = true, updatedAt = nowIso()) else it })
    }

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
    }

    // 內建「成語 + 常用詞組」庫。預設開啟。
    fun idiomsEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_IDIOMS, true)

    fun setIdiomsEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_IDIOMS, value).apply()
        cachedIdiomsFlag = null   // 資料沒動但開關變了：重組視圖
    }

    // 內建詞模糊比對。預設開啟。
    fun fuzzyEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_FUZZY, true)

    fun setFuzzyEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_FUZZY, value).apply()
        // fuzzyEnabled is not part of the cache key, so clearing the flag forces a mismatch in
        // vocabulary() and the new fuzzy setting is picked up on the next rebuild.
        cachedIdiomsFlag = null
    }

    // 語音辨識語言：LANG_AUTO = 自動偵測；LANG_ZH = 中文（預設）。
    private const val KEY_ASR_LANG = "asr_language"
    const val LANG_AUTO = "auto"
    const val LANG_ZH = "zh"

    /**
     * The elvis covers the platform-typed String? that getString returns even when a default is
     * given.
     */
    fun asrLanguage(context: Context): String = prefs(context).getString(KEY_ASR_LANG, LANG_ZH) ?: LANG_ZH

    fun setAsrLanguage(context: Context, value: String) {
        prefs(context).edit().putString(KEY_ASR_LANG, value).apply()
    }

    // 內建注音鍵盤開關。預設開。
    private const val KEY_BOPOMOFO = "bopomofo_enabled"

    fun bopomofoEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_BOPOMOFO, true)

    fun setBopomofoEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BOPOMOFO, value).apply()
    }

    // 「切換輸入法」鍵。預設關。
    private const val KEY_IME_SWITCH = "ime_switch_key"
    fun imeSwitchKey(context: Context) = prefs(context).getBoolean(KEY_IME_SWITCH, false)
    fun setImeSwitchKey(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_IME_SWITCH, value).apply()
    }

    // 點鍵盤外即收起。預設開。
    private const val KEY_HIDE_ON_OUTSIDE = "hide_on_outside_touch"
    fun hideOnOutsideTouch(context: Context) = prefs(context).getBoolean(KEY_HIDE_ON_OUTSIDE, true)
    fun setHideOnOutsideTouch(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_HIDE_ON_OUTSIDE, value).apply()
    }

    // 劃動切換輸入法。預設開。
    private const val KEY_SWIPE_SWITCH = "swipe_switch"
    fun swipeSwitch(context: Context) = prefs(context).getBoolean(KEY_SWIPE_SWITCH, true)
    fun setSwipeSwitch(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SWIPE_SWITCH, value).apply()
    }

    // 浮層單次模式。預設開。
    private const val KEY_PANEL_SINGLE = "panel_single_shot"
    fun panelSingleShot(context: Context) = prefs(context).getBoolean(KEY_PANEL_SINGLE, true)
    fun setPanelSingleShot(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_PANEL_SINGLE, value).apply()
    }

    // 單手模式（可貼左）與分離鍵盤。預設關。
    private const val KEY_ONE_HANDED = "one_handed"
    private const val KEY_ONE_HANDED_LEFT = "one_handed_left"
    private const val KEY_SPLIT = "split_keyboard"
    fun oneHanded(context: Context) = prefs(context).getBoolean(KEY_ONE_HANDED, false)
    fun setOneHanded(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ONE_HANDED, value).apply()
    }
    fun oneHandedLeft(context: Context) = prefs(context).getBoolean(KEY_ONE_HANDED_LEFT, false)
    fun setOneHandedLeft(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ONE_HANDED_LEFT, value).apply()
    }
    fun splitKeyboard(context: Context) = prefs(context).getBoolean(KEY_SPLIT, false)
    fun setSplitKeyboard(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SPLIT, value).apply()
    }

    // 浮空鍵盤。預設關。
    private const val KEY_FLOATING = "floating_keyboard"
    fun floatingKeyboard(context: Context) = prefs(context).getBoolean(KEY_FLOATING, false)
    fun setFloatingKeyboard(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_FLOATING, value).apply()
    }

    // 變形盤面簽條：任一開關（含放大/劃動切換）變了簽條就變。
    fun layoutSignature(context: Context) =
        "${oneHanded(context)}/${oneHandedLeft(context)}/${splitKeyboard(context)}/" +
            "${floatingKeyboard(context)}/${keyboardScale(context)}/${swipeSwitch(context)}"

    // 標點全/半形自動切換。預設開。
    private const val KEY_AUTO_PUNCT = "auto_punct_width"

    fun autoPunctWidth(context: Context) = prefs(context).getBoolean(KEY_AUTO_PUNCT, true)

    fun setAutoPunctWidth(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_PUNCT, value).apply()
    }

    // 最近用 emoji（最新在前，去重，上限 16）。
    private const val KEY_RECENT_EMOJI = "recent_emoji"
    private const val MAX_RECENT_EMOJI = 16

    fun recentEmoji(context: Context): List<String> =
        (prefs(context).getString(KEY_RECENT_EMOJI, "") ?: "")
            .split("\u0001").filter { it.isNotEmpty() }

    fun noteEmoji(context: Context, emoji: String) {
        // Removing first and inserting at the front moves a repeat to the top: [A, B, C] noting B
        // gives [B, A, C]; take(16) then drops the oldest beyond the limit.
        val list = recentEmoji(context).toMutableList().apply { remove(emoji); add(0, emoji) }
        prefs(context).edit()
            .putString(KEY_RECENT_EMOJI, list.take(MAX_RECENT_EMOJI).joinToString("\u0001"))
            .apply()
    }

    // 大鍵盤：盤面放大 1.25 倍。預設關（一般大小）。
    private const val KEY_BIG_KEYBOARD = "big_keyboard"

    fun bigKeyboard(context: Context) = prefs(context).getBoolean(KEY_BIG_KEYBOARD, false)

    fun setBigKeyboard(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BIG_KEYBOARD, value).apply()
    }

    /**
     * This value is also part of layoutSignature, so toggling the big keyboard changes the
     * signature.
     */
    fun keyboardScale(context: Context): Float = if (bigKeyboard(context)) 1.25f else 1.0f

    // 即時預覽（實驗）。預設關。
    private const val KEY_LIVE_PREVIEW = "live_preview"
    fun livePreview(context: Context) = prefs(context).getBoolean(KEY_LIVE_PREVIEW, false)
    fun setLivePreview(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_LIVE_PREVIEW, value).apply()
    }

    // 自動接續（VAD）。預設關。
    private const val KEY_HANDS_FREE = "hands_free"
    fun handsFree(context: Context) = prefs(context).getBoolean(KEY_HANDS_FREE, false)
    fun setHandsFree(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_HANDS_FREE, value).apply()
    }

    // 停頓自動截段的靜音門檻（毫秒；預設 1500，範圍 800–3000）。
    private const val KEY_SILENCE_MS = "silence_ms"
    /**
     * Only the setter clamps; a value already stored is returned as is, while setSilenceMs(500)
     * stores 800 and setSilenceMs(5000) stores 3000.
     */
    fun silenceMs(context: Context) =
        prefs(context).getInt(KEY_SILENCE_MS, 1500)
    fun setSilenceMs(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_SILENCE_MS, value.coerceIn(800, 3000)).apply()
    }

    /**
     * Null until a sync stamp is written; on Android, putString with null removes the key, so
     * setLastSync(null) brings this back to null.
     */
    fun lastSync(context: Context): String? = prefs(context).getString(KEY_LAST_SYNC, null)

    fun setLastSync(context: Context, value: String?) {
        prefs(context).edit().putString(KEY_LAST_SYNC, value).apply()
    }

    // UTC 時戳格式化成本地 "yyyy-MM-dd HH:mm"；壞格式原樣回。
    fun formatStamp(value: String?): String {
        if (value.isNullOrBlank()) return ""
        // Tries the millisecond pattern first, then the whole-second one; a ParseException from
        // one pattern is swallowed and the next is tried, and a value matching neither falls
        // through unchanged.
        for (pat in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
            try {
                val f = java.text.SimpleDateFormat(pat, java.util.Locale.US)
                f.timeZone = java.util.TimeZone.getTimeZone("UTC")
                val date = f.parse(value) ?: continue
                // This formatter keeps the device's default time zone, which is what converts the
                // UTC instant to local time.
                return java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(date)
            } catch (_: Exception) { }
        }
        return value
    }

    // 內建同音校正表：process 內快取，assets 只讀一次。
    private var correctionsCache: Map<String, String>? = null

    /**
     * The non-empty check is the only guard, so when loading fails and leaves an empty map, the
     * next call tries to read the asset again.
     */
    private fun ensureTwPinyin(context: Context) {
        if (Pinyin.twPinyin.isNotEmpty()) return
        try {
            val text = context.applicationContext.assets.open("tw_pinyin.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(text)
            val m = HashMap<String, String>(obj.length())
            val keys = obj.keys()
            while (keys.hasNext()) { val k = keys.next(); m[k] = obj.getString(k) }
            Pinyin.twPinyin = m
        } catch (e: Exception) {
            Pinyin.twPinyin = emptyMap()
        }
    }

    /**
     * Unlike ensureTwPinyin, an empty result from a failed read is cached too, so the asset is not
     * read again in this process.
     */
    private fun corrections(context: Context): Map<String, String> {
        correctionsCache?.let { return it }
        val map: Map<String, String> = try {
            val text = context.applicationContext.assets.open("corrections.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(text)
            val m = HashMap<String, String>(obj.length())
            val keys = obj.keys()
            while (keys.hasNext()) { val k = keys.next(); m[k] = obj.getString(k) }
            m
        } catch (e: Exception) { emptyMap() }
        correctionsCache = map
        return map
    }

    // 內建命名詞彙（builtin_terms.json），process 內快取。
    private var builtinTermsCache: List<BuiltinTerm>? = null

    private fun builtinTerms(context: Context): List<BuiltinTerm> {
        builtinTermsCache?.let { return it }
        val list: List<BuiltinTerm> = try {
            // sounds = ["huà sheng", ...]：每項以空白分音節，音節數須與詞字數相符。
            val json = context.applicationContext.assets.open("builtin_terms.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONObject(json).getJSONArray("terms")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val text = o.optString("text").trim()
                if (text.isEmpty()) return@mapNotNull null
                val sounds = mutableListOf<List<String>>()
                o.optJSONArray("sounds")?.let { sa ->
                    for (j in 0 until sa.length()) {
                        // Syllables are split on single spaces; a reading is kept only when its
                        // count equals text.length, e.g. "huà sheng" for a two-character word
                        // gives 2 and is kept.
                        val syl = sa.optString(j).trim().split(" ").filter { it.isNotEmpty() }
                        if (syl.size == text.length) sounds.add(syl)
                        else Log.w("VoiceType", "內建同音詞「${text}」的讀音「${sa.optString(j)}」音節數不符，略過")
                    }
                }
                // A term whose readings were all rejected is still kept, with an empty sounds
                // list.
                BuiltinTerm(text, sounds)
            }
        } catch (e: Exception) {
            // Any failure reading or parsing the file yields an empty list, and that empty list is
            // cached.
            Log.w("VoiceType", "內建同音詞載入失敗：$e"); emptyList()
        }
        builtinTermsCache = list
        return list
    }

    // 內建常用字集（common_words.txt）：每行一筆，去空白、略空行，process 內快取。
    private var commonWordsCache: Set<String>? = null

    private fun commonWords(context: Context): Set<String> {
        commonWordsCache?.let { return it }
        val set: Set<String> = try {
            context.applicationContext.assets.open("common_words.txt")
                .bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.map { it.trim() }.filter { it.isNotEmpty() }.toHashSet()
                }
        } catch (e: Exception) { emptySet() }
        commonWordsCache = set
        return set
    }

    // 成語字典只讀一次：讀不到回空 map。
    private var idiomsCache: Map<String, List<String>>? = null

    private fun idioms(context: Context): Map<String, List<String>> {
        idiomsCache?.let { return it }
        val map: Map<String, List<String>> = try {
            val text = context.applicationContext.assets.open("idioms.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(text)
            val m = HashMap<String, List<String>>(obj.length())
            val keys = obj.keys()
            while (keys.hasNext()) {
                // Each value is one comma-separated string; pieces are not trimmed, so "a, b"
                // yields "a" and " b".
                val k = keys.next(); m[k] = obj.getString(k).split(",")
            }
            m
        } catch (e: Exception) {
            emptyMap()
        }
        idiomsCache = map
        return map
    }

    // 編輯/同步改詞彙後 revision 變動即失效；開關變動也重組。
    // 校正（corrections）是 process 內不變資料，不入 key。
    private var cached: Vocabulary? = null
    /**
     * -1 never equals a stored revision, since revision() returns 0 when unset or a millisecond
     * time, so the first call always builds.
     */
    private var cachedRevision: Long = -1
    private var cachedIdiomsFlag: Boolean? = null

    // 推理端用的詞彙視圖（revision 快取，編輯/同步才重建）。成語、校正表與內建同音詞
    // 都隨 idiomsEnabled 開關；fuzzy 是獨立開關。
    fun vocabulary(context: Context): Vocabulary {
        // Runs on every call, even on a cache hit, so the pinyin table is loaded before any
        // Vocabulary is returned.
        ensureTwPinyin(context)
        val rev = revision(context)
        val idiomsOn = idiomsEnabled(context)
        // A hit needs both the revision and the idioms flag to match; the fuzzy setting and common
        // words are not compared, which is why setFuzzyEnabled clears the flag.
        cached?.let { if (rev == cachedRevision && idiomsOn == cachedIdiomsFlag) return it }
        // With idioms off, the idiom map, corrections and built-in terms are all passed empty,
        // while the user's terms and common words are always included.
        val vocab = Vocabulary(
            load(context),
            if (idiomsOn) idioms(context) else emptyMap(),
            fuzzyEnabled(context),
            if (idiomsOn) corrections(context) else emptyMap(),
            commonWords(context),
            if (idiomsOn) builtinTerms(context) else emptyList()
        )
        cached = vocab; cachedRevision = rev; cachedIdiomsFlag = idiomsOn
        return vocab
    }

    /**
     * Returns 0 when nothing has been saved yet.
     */
    fun revision(context: Context): Long = prefs(context).getLong(KEY_REVISION, 0)

    // ── 跨裝置同步 ────────────────────────────────────────────────────────

    // 合併：以 updated_at 較新者勝。ISO-8601 字串同格式比大小即可。回 (合併後整份, 本次採用的遠端筆數)。
    fun merge(local: List<Term>, remote: List<Term>): Pair<List<Term>, Int> {
        // linkedMapOf keeps local entries in their order, and remote entries with new ids are
        // appended after them.
        val byId = linkedMapOf<String, Term>()
        for (t in local) byId[t.id] = t
        var added = 0
        for (r in remote) {
            val cur = byId[r.id]
            // A remote entry is taken when its id is new or its stamp compares greater; on a tie
            // the local entry stays. Example: a remote stamp ending "09:00:00.000Z" loses to a
            // local one ending "10:00:00.000Z" with the same date and is not counted.
            if (cur == null) { byId[r.id] = r; added++ }
            else if (r.updatedAt > cur.updatedAt) { byId[r.id] = r; added++ }
        }
        // Live terms sort first and tombstones last (false before true), each group by text; the
        // count returned is the number of remote entries adopted.
        return byId.values.sortedWith(compareBy({ it.deleted }, { it.text })) to added
    }

    // ── (de)serialization ──────────────────────────────────────────────────

    fun parse(raw: String?): List<Term> {
        // Null, blank or malformed JSON all yield an empty list rather than an exception.
        if (raw.isNullOrBlank()) return emptyList()
        return try { parseArray(JSONArray(raw)) } catch (e: Exception) { emptyList() }
    }

    fun parseArray(arr: JSONArray): List<Term> {
        val out = ArrayList<Term>(arr.length())
        for (i in 0 until arr.length()) {
            // Elements that are not objects, or whose trimmed text is empty, are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("text").trim()
            if (text.isEmpty()) continue
            val aliases = mutableListOf<String>()
            o.optJSONArray("aliases")?.let { a ->
                for (j in 0 until a.length()) a.optString(j).trim().let { if (it.isNotEmpty()) aliases.add(it) }
            }
            // Any match value outside tone, loose and exact becomes "tone".
            val match = o.optString("match", "tone").let { if (it in setOf("tone", "loose", "exact")) it else "tone" }
            // A missing id gets a fresh random one and a missing updated_at becomes now, so
            // parsing the same id-less entry twice gives two different ids.
            out.add(Term(
                id = o.optString("id").ifEmpty { UUID.randomUUID().toString().replace("-", "") },
                text = text,
                aliases = aliases,
                match = match,
                enabled = o.optBoolean("enabled", true),
                deleted = o.optBoolean("deleted", false),
                updatedAt = o.optString("updated_at").ifEmpty { nowIso() },
            ))
        }
        return out
    }

    /**
     * Writes the same keys that parseArray reads, with aliases as a nested JSON array, so a save
     * followed by a load returns the same terms.
     */
    fun toJson(terms: List<Term>): JSONArray {
        val arr = JSONArray()
        for (t in terms) {
            arr.put(JSONObject().apply {
                put("id", t.id); put("text", t.text)
                put("aliases", JSONArray(t.aliases))
                put("match", t.match); put("enabled", t.enabled); put("deleted", t.deleted)
                put("updated_at", t.updatedAt)
            })
        }
        return arr
    }
}
