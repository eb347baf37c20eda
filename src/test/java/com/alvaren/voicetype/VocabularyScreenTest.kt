/*
 * Exercises VocabularyActivity, the screen for the user's own words: the test clicks its labelled
 * controls, answers the dialogs it opens, and then checks VocabStore and the keyboard.
 * FakeContacts serves names for the contacts import. take() speaks text into the keyboard through
 * audio fed by Host, to show how stored words and switches change what a voice take types.
 */
package com.alvaren.voicetype

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.alvaren.voicetype.Host.find
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The phone's contacts, as the contacts provider holds them. */
class FakeContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query ignores its uri, projection, selection and order. It answers one DISPLAY_NAME
     * row for each entry in names, in list order, and the writes change nothing.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME)).apply { names.forEach { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    /**
     * The names live in the companion so a test can set them before Robolectric creates the
     * provider.
     */
    companion object { val names = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
class VocabularyScreenTest {
    private val app get() = Host.app
    /**
     * The activity is built lazily, so it starts only after phone() has installed the model and
     * granted the mic, and after any store setup the test does first.
     */
    private val controller by lazy { Robolectric.buildActivity(VocabularyActivity::class.java).setup() }
    private val screen get() = controller.get()

    @Before fun phone() { Host.installModel(); Host.grantMic() }

    private fun click(label: String) { find(screen.window.decorView, label)!!.performClick(); Host.idle() }
    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle() }
    private fun fields(): List<EditText> {
        val out = mutableListOf<EditText>()
        // Walks the latest dialog depth first, so index 0 is the first EditText in layout order.
        fun walk(v: View) { if (v is EditText) out += v; if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(dialog().window!!.decorView)
        return out
    }
    private fun list(): ListView {
        // Returns the first ListView found depth first, and the !! below throws if the screen has
        // none.
        fun walk(v: View): ListView? = v as? ListView ?: (v as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(screen.window.decorView)!!
    }

    private fun take(ime: Host.Ime, text: String) {
        val key = app.getString(R.string.mic_emoji)
        val before = ime.text()
        val source = Host.feed(Host.tones(text))
        Host.touch(ime.key(key), MotionEvent.ACTION_DOWN)
        Host.waitUntil { source.done }
        Host.touch(ime.key(key), MotionEvent.ACTION_UP)
        // Feeds the tones of text as mic audio and holds the mic key until the feed is used up. It
        // then releases the key and waits until the editor text differs from what it was before
        // the take.
        Host.waitUntil { ime.text() != before }
    }

    @Test fun addEditAndOwnWordsCorrectTakes() {
        click("＋ 新增詞語")
        ok()
        // Saving an empty form is refused with a toast, and nothing is stored.
        assertEquals("請輸入詞語", ShadowToast.getTextOfLatestToast())
        click("＋ 新增詞語")
        fields()[0].setText("皓皓")
        ok()
        val added = VocabStore.visible(app).single()

        val ime = Host.Ime().apply { waitReady() }
        take(ime, "浩浩")
        // The take is heard as 浩浩 and typed as the stored own word 皓皓.
        assertEquals("皓皓", ime.text())
        // own-word correction off leaves what was heard
        click("啟用自有詞語修正")
        take(ime, "浩浩")
        assertEquals("皓皓浩浩", ime.text())

        // A short pause lets the edit's updatedAt come out strictly later than the add's, as
        // checked at the end.
        Thread.sleep(5)
        list().performItemClick(list(), 0, 0)
        // Tapping the row opens the same form, filled in. The second field holds the aliases, and
        // saving keeps the term's id.
        fields()[1].setText("好好")
        ok()
        val edited = VocabStore.visible(app).single()
        assertEquals(added.id, edited.id)
        assertEquals(listOf("好好"), edited.aliases)
        assertTrue(edited.updatedAt > added.updatedAt)
    }

    @Test fun longPressDeletesKeepingATombstone() {
        VocabStore.upsert(app, VocabStore.newTerm("王小明"))
        controller.pause().resume()
        list().onItemLongClickListener.onItemLongClick(list(), null, 0, 0)
        ok()
        assertEquals(emptyList<Term>(), VocabStore.visible(app))
        // The deleted term is kept in load() marked deleted, while visible() leaves it out.
        assertTrue(VocabStore.load(app).single().deleted)
    }

    @Test fun contactsImportOffersNewChineseNamesAndRunsDaily() {
        // The names cover a space inside a name, a Latin name, one already stored, one with a
        // middle dot, and a new one.
        FakeContacts.names.apply { clear(); addAll(listOf("王 小明", "John", "李四", "歐陽·娜娜", "張三豐")) }
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        VocabStore.upsert(app, VocabStore.newTerm("李四"))
        click("從聯絡人匯入")
        // The first click only asks for READ_CONTACTS. Once that is granted, a second click reads
        // the contacts.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        click("從聯絡人匯入")
        Host.waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        // Only 王小明, with its space removed, and 張三豐 are offered. John, the already stored 李四 and
        // 歐陽·娜娜 are not.
        assertEquals(listOf("王小明", "張三豐"), shadowOf(dialog()).items.map { it.toString() })
        ok()
        assertEquals(listOf("張三豐", "李四", "王小明"), VocabStore.visible(app).map { it.text })

        // the daily automatic import, run when the keyboard starts
        ContactsImport.setAutoSync(app, true)
        FakeContacts.names += "陳大文"
        Robolectric.buildService(VoiceInputService::class.java).create()
        Host.waitUntil { VocabStore.visible(app).any { it.text == "陳大文" } }
        FakeContacts.names += "林一"
        // A second service creation right after the first does not import 林一, because the day's
        // run has already happened.
        Robolectric.buildService(VoiceInputService::class.java).create()
        Thread.sleep(300)
        assertFalse(VocabStore.visible(app).any { it.text == "林一" })
    }

    @Test fun pastedListsAndExports() {
        VocabStore.upsert(app, VocabStore.newTerm("張三"))
        click("貼上名單匯入")
        // 、, the comma and the newline all split names. A is not offered, the repeated 王小明 is
        // offered once, and 張三 is already stored.
        fields()[0].setText("王小明、李四,張三\nA\n王小明")
        ok()
        assertEquals(listOf("王小明", "李四"), shadowOf(dialog()).items.map { it.toString() })
        ok()
        click("貼上名單匯入")
        // JSON in the export's shape is read too, and only the new 趙六 is offered.
        fields()[0].setText("""{"terms":[{"text":"張三"},{"text":"趙六"}]}""")
        ok()
        assertEquals(listOf("趙六"), shadowOf(dialog()).items.map { it.toString() })
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        click("貼上名單匯入")
        fields()[0].setText("李四")
        ok()
        // When nothing is new, a toast is shown instead of a list.
        assertEquals("沒有可加入的新名字", ShadowToast.getTextOfLatestToast())

        click("匯出詞語")
        ok()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The export goes through a share chooser. The wrapped intent carries the visible terms as
        // JSON text under terms.
        val terms = JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!).getJSONArray("terms")
        assertEquals(listOf("張三", "李四", "王小明"), (0 until terms.length()).map { terms.getJSONObject(it).getString("text") })
    }

    @Test fun exportOfAnEmptyListSaysSo() {
        click("匯出詞語")
        assertEquals("詞庫是空的，沒有東西可以匯出", ShadowToast.getTextOfLatestToast())
    }

    @Test fun switchesAreStoredAndUsed() {
        VocabStore.upsert(app, VocabStore.newTerm("阿賓"))
        // Both apply by default: the built-in idiom fix, and the fuzzy 冰=賓 match to the own word
        // 阿賓.
        assertEquals("共體時艱阿賓", VocabStore.vocabulary(app).apply("共體時間阿冰"))
        click("內建成語修正（共體時間→共體時艱）")
        click("台灣模糊音（賓=冰、志=自，只作用於自有詞語）")
        click("開啟鍵盤時自動同步")
        // Each click turns one switch off, and with both fixes off apply returns the text
        // unchanged.
        assertFalse(VocabStore.idiomsEnabled(app) || VocabStore.fuzzyEnabled(app) || Account.autoSync(app))
        assertEquals("共體時間阿冰", VocabStore.vocabulary(app).apply("共體時間阿冰"))
    }

    @Test fun takesComeOutInTaiwanWordingWithPunctuationWidthAsSet() {
        val ime = Host.Ime().apply { waitReady() }
        take(ime, "视频，")
        // The heard 视频 comes out in Taiwan wording as 影片. With automatic width off, the comma
        // after 家 is half-width.
        assertEquals("影片，", ime.text())
        VocabStore.setAutoPunctWidth(app, false)
        take(ime, "我在家，")
        assertEquals("影片，我在家,", ime.text())
    }
}
