package com.alvaren.voicetype

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the post-processing of a take rests on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun term(text: String, match: String = "tone", vararg aliases: String) =
        VocabStore.newTerm(text, aliases.toList(), match)

    @Test fun vocabularyMatchesByToneLooseExactAndFuzzy() {
        val v = Vocabulary(listOf(term("皓皓"), term("阿賓"), term("小美", "loose"), term("大同", "exact", "大銅")))
        assertEquals("皓皓", v.apply("浩浩"))
        assertEquals("好好", v.apply("好好"))            // another tone
        assertEquals("小美", v.apply("小妹"))            // loose: tones aside
        assertEquals("大同大童", v.apply("大銅大童"))     // exact: its alias only
        assertEquals("阿賓", v.apply("阿冰"))            // fuzzy ing/in
        assertEquals("阿冰", Vocabulary(listOf(term("阿賓")), fuzzy = false).apply("阿冰"))
        assertEquals("皓皓明", Vocabulary(listOf(term("皓皓明"), term("浩浩"))).apply("皓皓明"))   // kept whole
    }

    @Test fun idiomsMatchWithOneSyllableOffInTone() {
        val v = Vocabulary(emptyList(), mapOf("一石二鳥" to listOf("yi1", "shi2", "er4", "niao3")))
        assertEquals("一石二鳥", v.apply("一石二尿"))
        assertEquals("一石二了", v.apply("一石二了"))
    }

    @Test fun aUserAliasOverridesAFixedCorrectionAtWordBoundsOnly() {
        val corrections = mapOf("因該" to "應該")
        assertEquals("應該", Vocabulary(emptyList(), corrections = corrections).apply("因該"))
        assertEquals("音階", Vocabulary(listOf(term("音階", "tone", "因該")), corrections = corrections).apply("因該"))
        val bounded = Vocabulary(listOf(term("天華", "exact", "天花")), commonWords = setOf("今天", "花板"))
        assertEquals("今天花板", bounded.apply("今天花板"))
        assertEquals("天華", bounded.apply("天花"))
    }

    @Test fun mergeKeepsTheNewerAndParseDropsWhatItCannotUse() {
        val a = term("甲").copy(updatedAt = "2024-01-01T00:00:00.000Z")
        val newer = a.copy(text = "乙", updatedAt = "2024-02-01T00:00:00.000Z")
        val (merged, taken) = VocabStore.merge(listOf(a), listOf(newer, a.copy(id = "x")))
        assertEquals(listOf("乙", "甲"), merged.map { it.text })
        assertEquals(2, taken)
        assertEquals(listOf(a), VocabStore.merge(listOf(a), listOf(a.copy(text = "舊", updatedAt = "2023-01-01T00:00:00.000Z"))).first)
        val parsed = VocabStore.parse("""[{"id":"1","text":" 丙 ","match":"odd"},{"text":""},3]""")
        assertEquals(listOf("丙" to "tone"), parsed.map { it.text to it.match })
        assertEquals(emptyList<Term>(), VocabStore.parse("not json"))
    }

    @Test fun listFormatNeedsAStarterUnlessAsked() {
        assertEquals("1. 買菜\n2. 煮飯", ListFormat.apply("第一買菜，第二煮飯", false))
        assertEquals("接著我們測試下午，然後回家", ListFormat.apply("接著我們測試下午，然後回家", false))
        assertEquals("1. 我們測試下午\n2. 回家", ListFormat.apply("接著我們測試下午，然後回家", true))
        assertEquals("1. 買菜\n2. 煮飯", ListFormat.apply("買菜。煮飯", true))
    }

    @Test fun punctuationWidthAndStripping() {
        assertEquals("好,走.\"\"", Punct.toHalf("好，走。「」"))
        assertEquals("OK 好", Punct.strip("OK，好"))
        assertEquals("你好世界 3.14", Punct.strip("你好，世界。3.14"))
    }

    @Test fun twConvertTakesTheLongestMatch() {
        TwConvert.ensureLoaded(Host.app)
        assertEquals("視訊通話的影片在網路上", TwConvert.apply("視頻通話的視頻在網絡上"))
    }
}
