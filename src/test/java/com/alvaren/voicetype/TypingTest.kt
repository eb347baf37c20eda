/*
 * Drives the keyboard service under Robolectric the way a user would. Host.Ime taps keys by their
 * labels, and the tests read back the editor text and the candidate strip. The tests cover
 * Bopomofo composing with learned order and follow-on suggestions, English shift, completion and
 * punctuation width, typing through an imported code table, importing a packed archive of tables
 * from the setup screen, switching modes by swipe or key, and the space menu with a repeating
 * backspace. VocabStore, LayoutStore and AppModeStore are set directly between steps, so later
 * steps in a test depend on the state the earlier ones left.
 */
package com.alvaren.voicetype

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alvaren.voicetype.Host.Ime
import com.alvaren.voicetype.Host.find
import com.alvaren.voicetype.Host.texts
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TypingTest {
    private val app get() = Host.app

    /**
     * The composing symbols stay in the editor until a candidate is tapped and replaces them.
     * After 你好 the strip offers characters that can follow it, such as 的, and tapping one appends
     * it.
     */
    @Test fun bopomofoPicksLearnsAndAssociates() {
        val ime = Ime()
        ime.tap("⌨", "ㄋ", "ㄧ", "ˇ", "ㄏ", "ㄠ", "ˇ")
        assertEquals("ㄋㄧˇㄏㄠˇ", ime.text())
        ime.tap("你好")
        assertEquals("你好", ime.text())
        assertTrue(ime.strip().contains("的"))
        ime.tap("的")
        assertEquals("你好的", ime.text())

        // a picked character comes first next time
        ime.tap("ㄕ", "ˋ")
        assertEquals(listOf("是", "事"), ime.strip().take(2))
        // Tapping 事 commits it and is learned, so when ㄕˋ is typed again 事 and 是 have swapped
        // places.
        ime.tap("事", "ㄕ", "ˋ")
        assertEquals(listOf("事", "是"), ime.strip().take(2))
        // backspace drops a symbol, space picks the first candidate
        ime.tap("ㄇ")
        Host.tap(ime.key(app.getString(R.string.key_backspace)))
        ime.tap(app.getString(R.string.key_space))
        // ㄕˋ is still composing with 事 first. ㄇ is added and then removed by backspace, so space
        // commits 事, giving 你好的 + 事 + 事.
        assertEquals("你好的事事", ime.text())
        // suggestions that no longer follow the cursor are dropped
        ime.tap("ㄋ", "ㄧ", "ˇ", "ㄏ", "ㄠ", "ˇ", "你好")
        assertTrue(ime.strip().isNotEmpty())
        // The editor now holds seven characters, 你好的事事你好, so the cursor moves from 7 to 1. The
        // service is told by hand, with -1 for both candidate bounds, which means no composing
        // region.
        ime.editor.setSelection(1)
        ime.service.onUpdateSelection(7, 7, 1, 1, -1, -1)
        assertEquals(emptyList<String>(), ime.strip())
    }

    @Test fun englishShiftCompletionAndPunctuationWidth() {
        val ime = Ime()
        ime.tap("⌨")
        // An upward swipe moves from Bopomofo to English, as
        // swipesSwitchModesRememberedPerAppOrFixed also checks.
        ime.swipe(0f, -200f)
        // ⇧ capitalises only the next letter, and the full-width ， key types a half-width comma
        // after Latin text.
        ime.tap("⇧", "H", "i", "，")
        assertEquals("Hi,", ime.text())
        // Two ⇧ taps lock capitals, so A and B both stay upper case. The key is then tapped under
        // its label ⇪.
        ime.tap("⇧", "⇧", "A", "B", "⇪")
        assertEquals("Hi,AB", ime.text())
        // Typing hel offers the completion hello, and tapping it replaces the three typed letters.
        ime.tap(app.getString(R.string.key_space), "h", "e", "l", "hello")
        assertEquals("Hi,AB hello", ime.text())
        // completions go with their word: after space none is left to retype it
        ime.tap(app.getString(R.string.key_space), "t", "r", "a", app.getString(R.string.key_space))
        assertEquals(emptyList<String>(), ime.strip())
        ime.editor.append("家")
        // 家 is appended straight to the editor, so the 。 typed after a Chinese character keeps its
        // full width.
        ime.tap("。")
        assertEquals("Hi,AB hello tra 家。", ime.text())
        VocabStore.setAutoPunctWidth(app, false)
        // With automatic width off, the comma stays half-width even right after the full-width 。.
        ime.tap("，")
        assertTrue(ime.text().endsWith("。,"))
    }

    @Test fun importedTableTypesByCode() {
        // %keyname gives the labels 日 月 金 木 to the keys a to d. %chardef maps codes to characters,
        // and the code ab is shared by 明 and 昍.
        val cin = File(app.cacheDir, "test.cin").apply {
            writeText("%cname 測試\n%keyname begin\na 日\nb 月\nc 金\nd 木\n%keyname end\n" +
                "%chardef begin\na 日\nab 明\nab 昍\nb 月\nc 金\n%chardef end\n")
        }
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        find(setup.window.decorView, "匯入字碼表")!!.performClick()
        // The import button starts a picker, and the picked file comes back as its result, here a
        // file: URI to the .cin.
        shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cin)))
        // The import has not finished when the click returns, so the test polls until the table is
        // enabled.
        Host.waitUntil { LayoutStore.enabled(app).isNotEmpty() }
        val id = LayoutStore.enabled(app)[0].id

        // Remembering CUSTOM|id for this app makes the next keyboard open in the imported table.
        AppModeStore.remember(app, "com.example.chat", "CUSTOM|$id")
        val ime = Ime()
        ime.tap("日", "月")
        // The keys labelled 日 and 月 type their codes, so the editor shows ab while composing.
        assertEquals("ab", ime.text())
        ime.tap("昍")
        assertEquals("昍", ime.text())
        ime.tap("日", "月")
        // 昍 was picked once, so it is now listed before 明, reversing the order of the chardef
        // lines.
        assertEquals(listOf("昍", "明"), ime.strip())
        // after a whole code, a key that continues no code picks it and starts a new one
        ime.tap(app.getString(R.string.key_space), "金", "日", app.getString(R.string.key_space))
        // Space picks 昍 for ab. Then 金 starts c, and 日 makes ca, which no code starts with, so 金
        // is committed and a starts anew. Space then commits 日.
        assertEquals("昍昍金日", ime.text())
        // a code no entry starts with has no candidates
        ime.tap("木")
        // d is named in %keyname but starts no chardef entry, so the raw code d stays in the
        // editor.
        assertEquals("d", ime.text().takeLast(1))
        assertEquals(emptyList<String>(), ime.strip())
        // an own word by reverse code (明 ab + 月 b) goes on past the whole code ab
        VocabStore.upsert(app, VocabStore.newTerm("明月"))
        val own = Ime()
        // Typing abb finds 明月 only once UserWordIndex has it, so the test polls until the match is
        // ready.
        Host.waitUntil { UserWordIndex.matchIfReady(id, "abb").isNotEmpty() }
        own.tap("日", "月", "月", "明月")
        assertEquals("明月", own.text())

        // a removed table falls back to another mode
        LayoutStore.remove(app, id)
        val again = Ime()
        // With the only table gone, the remembered CUSTOM mode cannot open. The new keyboard shows
        // the mic key and no 木 key.
        assertTrue(again.has(app.getString(R.string.mic_emoji)) && !again.has("木"))
    }

    /** A .tar.gz of the given files, as a packed table download comes. */
    private fun tarGz(file: File, entries: Map<String, ByteArray>) {
        java.util.zip.GZIPOutputStream(file.outputStream()).use { out ->
            for ((name, data) in entries) {
                // Each entry starts with a 512-byte ustar header: the name at offset 0, the size
                // as 11 octal digits at offset 124, and the type flag '0' (a regular file) at
                // offset 156.
                val header = ByteArray(512)
                name.toByteArray().copyInto(header)
                "%011o".format(data.size).toByteArray().copyInto(header, 124)
                header[156] = '0'.code.toByte()
                // The data is padded to a multiple of 512. A 700-byte entry gets (512 - 188) % 512
                // = 324 zero bytes, and for an exact multiple the outer % 512 makes the padding 0.
                out.write(header); out.write(data); out.write(ByteArray((512 - data.size % 512) % 512))
            }
            // Two zero blocks, 1024 bytes, end the archive.
            out.write(ByteArray(1024))
        }
    }

    @Test fun archiveOfACinAndAnIbusTableImportsListsRenamesAndDeletes() {
        val db = File(app.cacheDir, "ibus.db")
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null).use {
            it.execSQL("create table ime (attr text, val text)")
            it.execSQL("insert into ime values ('name.zh_tw', '伊布斯'), ('valid_input_chars', 'abc,')")
            it.execSQL("create table phrases (id integer, mlen integer, m0 integer, m1 integer, m2 integer, m3 integer, m4 integer, phrase text, freq integer)")
            it.execSQL("insert into phrases values (1, 1, 1, 0, 0, 0, 0, '甲', 9), (2, 2, 1, 27, 0, 0, 0, '乙', 5), (3, 1, 27, 0, 0, 0, 0, '，', 1)")
        }
        val archive = File(app.cacheDir, "tables.tar.gz")
        // One archive carries both kinds of table: a .cin with a single code, and the ibus SQLite
        // database.
        tarGz(archive, mapOf("one.cin" to "%chardef begin\na 日\n%chardef end\n".toByteArray(), "two.db" to db.readBytes()))
        val screen = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val setup = screen.get()
        find(setup.window.decorView, "匯入字碼表")!!.performClick()
        shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archive)))
        Host.waitUntil { texts(setup.window.decorView).count { it.endsWith("字碼）") } == 2 }
        // Both tables are listed with their code counts, 1 and 3 phrases. The .cin, which has no
        // %cname, is listed as custom.
        assertEquals(listOf("custom（1 字碼）", "伊布斯（3 字碼）"), texts(setup.window.decorView).filter { it.endsWith("字碼）") })
        // Importing lists the tables but enables none of them.
        assertTrue(LayoutStore.enabled(app).isEmpty())

        find(setup.window.decorView, "伊布斯（3 字碼）")!!.performClick()
        // Clicking a listed table enables it, and it becomes the single enabled layout.
        val ibus = LayoutStore.enabled(app).single()
        var ime = Ime()
        ime.tap("⌨")
        ime.swipe(0f, -200f)
        // ⌨ and then two upward swipes, past Bopomofo and English, reach the enabled table.
        ime.swipe(0f, -200f)
        ime.tap("a")
        // a starts the codes of both 甲 and 乙, listed in the order of their freq, 9 and 5.
        assertEquals(listOf("甲", "乙"), ime.strip())
        ime.tap("，")
        // The ， key continues only 乙's code, so 甲 drops out.
        assertEquals(listOf("乙"), ime.strip())

        // Rename opens a dialog. Its field is found by the current name custom, and the new name
        // shows in the list after the looper idles.
        find(setup.window.decorView, "改名")!!.performClick()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).apply {
            (Host.find(window!!.decorView, "custom") as android.widget.EditText).setText("日月")
            getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Host.idle()
        assertTrue(texts(setup.window.decorView).contains("日月（1 字碼）"))
        LayoutStore.remove(app, ibus.id)
        ime = Ime()
        // With the ibus table removed, a fresh keyboard opens where ⌨ is shown.
        assertTrue(ime.has("⌨"))
    }

    @Test fun swipesSwitchModesRememberedPerAppOrFixed() {
        var ime = Ime()
        ime.tap("⌨")
        assertTrue(ime.has("ㄅ"))
        ime.swipe(0f, -200f)
        assertTrue(ime.has("q"))
        // The swipe is stored for this app as ENGLISH, so the next keyboard opens in English.
        assertEquals("ENGLISH", AppModeStore.forApp(app, "com.example.chat"))
        ime = Ime()
        assertTrue(ime.has("q"))
        // left opens the emoji panel
        ime.swipe(-200f, 0f)
        assertTrue(ime.has("😀"))

        // Bopomofo off leaves it out of the cycle, and ⌨ no longer goes back to it
        AppModeStore.remember(app, "com.example.chat", "BOPOMOFO")
        ime = Ime()
        VocabStore.setBopomofoEnabled(app, false)
        // start() shows the keyboard again so it reads the setting, which was turned off after the
        // keyboard was built.
        ime.start()
        ime.tap("⌨")
        assertTrue(ime.has("q"))
        ime.swipe(0f, -200f)
        assertTrue(ime.has("q"))

        // fixed open mode: every show starts in the chosen mode
        AppModeStore.setPolicy(app, "fixed")
        AppModeStore.setFixedMode(app, "VOICE")
        ime = Ime()
        ime.tap("⌨")
        // With the policy fixed and the mode VOICE, the switch made with ⌨ does not outlast the
        // hide. The next show is back in voice, where ⌨ is shown.
        ime.service.onWindowHidden()
        ime.start()
        assertTrue(ime.has("⌨"))

        // swipes off: a mode key instead, and emoji from the 符號 panel
        VocabStore.setSwipeSwitch(false)
        ime = Ime()
        // With swipes off, a 中/英 key switches modes. Emoji are reached through 符號 then 表情, and the
        // one tapped is stored first in the recent list.
        ime.tap("中/英")
        assertTrue(ime.has("q"))
        ime.tap("符號", "表情", "😂")
        assertEquals("😂", VocabStore.recentEmoji(app).first())
    }

    /**
     * Lets the test call setSwipeSwitch without passing the app each time.
     */
    private fun VocabStore.setSwipeSwitch(on: Boolean) = setSwipeSwitch(app, on)

    @Test fun spaceMenuAndRepeatingBackspace() {
        val ime = Ime()
        // Long-pressing space opens a menu. Its 輸入法設定 entry starts SetupActivity, and the menu has
        // no 切換輸入法 entry.
        ime.key(app.getString(R.string.key_space)).performLongClick()
        Host.idle()
        ime.tap("輸入法設定")
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(find(ime.view, "切換輸入法"))
        // the 🌐 setting reaches the running keyboard at its next show
        VocabStore.setImeSwitchKey(app, true)
        ime.start()
        // The 🌐 key appears only after start(), and it is looked up in the service's own window.
        assertNotNull(find(ime.service.window.window!!.decorView, app.getString(R.string.key_switch)))
        ime.tap(app.getString(R.string.key_vocab))
        assertEquals(VocabularyActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        ime.editor.setText("一二三四五六七八九十")
        ime.editor.setSelection(10)
        val back = ime.key(app.getString(R.string.key_backspace))
        Host.touch(back, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        Host.touch(back, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The text is ten characters with the cursor at the end. Backspace is held for 700 ms,
        // released, and the looper idles 500 ms more. The range 1..7 asks that at least three
        // characters are gone but not all, without fixing the repeat rate.
        val left = ime.text().length
        assertTrue("left $left", left in 1..7)
        assertNotNull(ime.view)
    }
}
