/*
 * Turns a spoken list led by ordinal words into numbered lines. apply first tries splitByMarkers.
 * If that gives null, smart mode returns the text unchanged, while explicit mode splits on
 * sentence-ending punctuation and numbers each sentence. Text before the first marker is kept as
 * an unnumbered lead line.
 */
package com.alvaren.voicetype

/**
 * 把「第一、第二…首先、然後…」這類**順序字**的條列，
 * 套進數字標籤「1. 2. 3.」。規則式，不經網路。
 *
 * 智慧觸發：① 明示 = 使用者按了「條列」鈕（一定條列）；② 自動 = 出現兩個以上「序號字+分隔」的條列帶頭、且含首項線索才條列。
 * 不命中就原樣回傳，不影響平常講話（順敘「接著我們測試下午」不會被動到）。
 */
object ListFormat {
    /** 條列帶頭：序號字 + 可選量詞(部分/點/項…) + 分隔 + 可選「就是/是」+ 分隔 */
    private val marker = Regex(
        "(第[一二三四五六七八九十百0-9]{1,3}|首先|再來|接著|然後|其次|最後)(部分|點|項|章|節|步驟|步|件事|件|個)?[、，,．.。:：]?(就是|是)?[、，,．.。:：]?",
    )
    // 只有首項線索才足以自動觸發；第二/接著這類續項單獨出現時不能回溯套編號。
    private val starters = setOf("第一", "首先")
    private val sentenceEnd = Regex("[。；;！!？?]")

    private fun clean(s: String) = s.trim().trim('，', ',', '、', '。', ' ', '　')

    /**
     * @param explicit true = 使用者點了「條列」鈕 → 一律套標籤；false = 智慧模式，須命中條列線索
     */
    fun apply(text: String, explicit: Boolean): String {
        if (text.isBlank()) return text
        // Marker splitting is tried in both modes; explicit mode passes force, so a list without a
        // first-item cue still splits.
        splitByMarkers(text, explicit)?.let { return it }
        if (!explicit) return text

        val parts = text.split(sentenceEnd)
            .map(::clean)
            .filter(String::isNotEmpty)
        if (parts.isEmpty()) return text
        // Even a single sentence is labelled "1. " in explicit mode.
        if (parts.size == 1) return "1. ${parts[0]}"
        return parts.mapIndexed { index, part -> "${index + 1}. $part" }.joinToString("\n")
    }

    private fun splitByMarkers(text: String, force: Boolean): String? {
        val markers = marker.findAll(text).toList()
        if (markers.size < 2) return null
        // Group 1 is the ordinal word alone, so "第一點" matches the starter "第一".
        if (!force && markers.none { starters.contains(it.groupValues[1]) }) return null

        val lead = clean(text.substring(0, markers[0].range.first))
        val items = mutableListOf<String>()
        for (j in markers.indices) {
            val s = markers[j].range.last + 1
            // An item runs from just after its marker to the next marker's start, or to the end of
            // the text for the last one.
            val e = if (j + 1 < markers.size) markers[j + 1].range.first else text.length
            val item = clean(text.substring(s, e))
            if (item.isNotEmpty()) items.add(item)
        }
        // For example, "首先，買菜。然後，煮飯" gives "1. 買菜\n2. 煮飯". Empty items are dropped, and fewer than
        // two left returns null so apply can fall back.
        if (items.size < 2) return null

        return buildList {
            items.forEachIndexed { index, item -> add("${index + 1}. $item") }
            if (lead.isNotEmpty()) add(0, lead)
        }.joinToString("\n")
    }
}
