/*
 * Parses a CIN input-method table file into memory and answers code lookups. parse walks the lines
 * once, tracks whether it is inside a %keyname or %chardef block, and passes the resulting maps to
 * the private constructor, so tables come only from parse. candidates returns the exact matches
 * for a code, then widens to longer codes that share it as a prefix. codeFor uses a reverse map
 * that is built lazily on first use.
 */
package com.alvaren.voicetype

import java.io.File
import java.util.Locale

/**
 * CIN 輸入法表的解析與查詢，整份載入記憶體。
 *
 *  - 讀取 `%ename` / `%cname` / `%selkey`，以及 `%keyname`、`%chardef` 區塊。
 *  - 其餘 `%` 開頭的行忽略；參數以 `end` 開頭的 `%` 行結束目前區塊。
 */
class CinTable private constructor(
  val ename: String,
  val cname: String,
  val selKeys: String,
  val keyNames: Map<Char, String>,
  private val charDef: Map<String, List<String>>,
) : InputTable {
  override val displayName: String get() = cname.ifEmpty { ename }
  override val size: Int get() = charDef.size
  override val keys: Set<Char> get() = keyNames.keys
  override fun label(key: Char): String = keyNames[key] ?: key.toString()
  // 反查：每個字取最短的碼（lazy，第一次反查才建）。
  private val reverse: Map<String, String> by lazy {
    val map = HashMap<String, String>()
    for ((code, words) in charDef) {
      for (word in words) {
        val current = map[word]
        // When a word has several codes, the shortest one wins; among codes of equal length, the
        // first in file order stays, because only a strictly shorter code replaces it.
        if (current == null || code.length < current.length) map[word] = code
      }
    }
    map
  }

  override fun codeFor(ch: Char): String? = reverse[ch.toString()]

  override fun candidates(code: String, limit: Int): List<String> {
    if (code.isEmpty()) return emptyList()
    val exact = charDef[code].orEmpty()
    // When there are enough exact entries, prefix expansion is skipped entirely.
    if (exact.size >= limit) return exact.take(limit)
    val out = ArrayList<String>(exact)
    val seen = HashSet(exact)
    // 較短的碼先（最可能想打的那個字）
    for (extra in charDef.keys.asSequence()
      .filter { it.length > code.length && it.startsWith(code) }
      .sortedWith(compareBy({ it.length }, { it }))) {
      for (word in charDef[extra].orEmpty()) {
        if (seen.add(word)) out.add(word)
        if (out.size >= limit) return out
      }
    }
    return out
  }

  /** 該 code 是否為整碼（chardef 有直接條目）。 */
  fun isComplete(code: String): Boolean = code in charDef

  override fun close() { /* no-op */ }

  companion object {
    private const val MAX_LINES = 400_000

    fun parse(file: File): CinTable {
      var ename = ""
      var cname = ""
      var selKeys = "1234567890"
      val keyNames = HashMap<Char, String>()
      val charDef = LinkedHashMap<String, MutableList<String>>()
      var section = "" // keyname / chardef / ""

      file.useLines { seq ->
        var lineNo = 0
        for (raw in seq) {
          // Lines beyond MAX_LINES are dropped silently rather than causing a failure.
          if (++lineNo > MAX_LINES) break
          val line = raw.trim()
          if (line.isEmpty() || line.startsWith("#")) continue

          if (line.startsWith("%")) {
            val tokens = line.split(Regex("\\s+"), limit = 2)
            val name = tokens[0].lowercase(Locale.ROOT) // 大寫 %ENAME 也認
            val arg = tokens.getOrNull(1)?.trim() ?: ""
            when {
              name == "%ename" -> ename = arg
              name == "%cname" -> cname = arg
              name == "%selkey" -> if (arg.isNotEmpty()) selKeys = arg
              name == "%keyname" && arg.startsWith("begin") -> section = "keyname"
              name == "%chardef" && arg.startsWith("begin") -> section = "chardef"
              // Any % line whose argument starts with end closes the current block, whatever the
              // directive's name.
              arg.startsWith("end") -> section = ""
            }
            // 其餘 % 行一律忽略
            continue
          }

          // Only the first run of whitespace splits the line, so a mapping may itself contain
          // spaces.
          val fields = line.split(Regex("[\\s\\t]+"), limit = 2)
          if (fields.size < 2) continue
          val code = fields[0]
          val mapping = fields[1].trim()
          if (mapping.isEmpty()) continue
          when (section) {
            "keyname" -> if (code.length == 1) keyNames[code[0]] = mapping
            "chardef" -> charDef.getOrPut(code.lowercase(Locale.ROOT)) { ArrayList(1) }.add(mapping)
          }
        }
      }

      // A file whose %chardef block is empty is rejected here, so every constructed table has at
      // least one code.
      if (charDef.isEmpty()) throw IllegalArgumentException("這個檔案裡沒有任何字碼（%chardef 區塊是空的）")
      if (keyNames.isEmpty()) {
        // Without a %keyname block, every character used in any code becomes a key labelled by
        // itself.
        charDef.keys.forEach { for (c in it) keyNames[c] = c.toString() }
      }
      return CinTable(ename.ifEmpty { "custom" }, cname, selKeys, keyNames, charDef)
    }
  }
}
