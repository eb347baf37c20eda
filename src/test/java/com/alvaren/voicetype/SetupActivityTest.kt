package com.alvaren.voicetype

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import com.alvaren.voicetype.Host.find
import com.alvaren.voicetype.Host.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app get() = Host.app

    private fun open() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    private fun SetupActivity.lines() = texts(window.decorView)
    private fun SetupActivity.view(label: String): View = find(window.decorView, label) ?: error(label)

    @Test fun statusLinesTellModelImeMicAndOwnWords() {
        var lines = open().lines()
        assertTrue(lines.containsAll(listOf("❌ 辨識模型尚未下載", "❌ 輸入法尚未啟用", "❌ 麥克風尚未授權")))
        assertTrue(lines.contains("\n自有詞語 0 筆，尚未登入（僅存在這台手機）"))

        Host.installModel(); Host.grantMic()
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(
            InputMethodInfo(app.packageName, VoiceInputService::class.java.name, "ime", SetupActivity::class.java.name)))
        VocabStore.upsert(app, VocabStore.newTerm("皓皓"))
        lines = open().lines()
        assertTrue(lines.containsAll(listOf("✅ 辨識模型：標準", "✅ 輸入法已啟用", "✅ 麥克風已授權", "\n自有詞語 1 筆，尚未登入（僅存在這台手機）")))
    }

    @Test fun onboardingButtonsStartTheirScreens() {
        val a = open()
        a.view("2. 啟用這個輸入法").performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.view("3. 授權麥克風").performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        a.view("自有詞語與雲端同步").performClick()
        assertEquals(VocabularyActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.view("4. 切換到語音輸入法").performClick()
    }

    @Test fun checkboxesAreStoredAndReadByTheKeyboard() {
        val a = open()
        val boxes = mutableListOf<CheckBox>()
        fun collect(v: View) {
            if (v is CheckBox) boxes += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(a.window.decorView)
        val reads = listOf<() -> Boolean>(
            { VocabStore.imeSwitchKey(app) }, { VocabStore.hideOnOutsideTouch(app) },
            { VocabStore.swipeSwitch(app) }, { VocabStore.panelSingleShot(app) },
            { VocabStore.autoPunctWidth(app) }, { VocabStore.bigKeyboard(app) },
            { VocabStore.oneHanded(app) }, { VocabStore.oneHandedLeft(app) },
            { VocabStore.splitKeyboard(app) }, { VocabStore.floatingKeyboard(app) },
            { VocabStore.bopomofoEnabled(app) }, { VocabStore.asrLanguage(app) == "zh" },
            { VocabStore.handsFree(app) }, { VocabStore.livePreview(app) },
        )
        assertEquals(reads.size, boxes.size)
        boxes.zip(reads).forEach { (box, read) ->
            assertEquals(box.text.toString(), box.isChecked, read())
            box.performClick()
            assertEquals(box.text.toString(), box.isChecked, read())
        }
        // the 🌐 key now shows on the keyboard
        assertTrue(VocabStore.imeSwitchKey(app))
        assertNotNull(find(Host.Ime().view, app.getString(R.string.key_switch)))
    }

    @Test fun recognitionLogShowsATakeAndClears() {
        AsrLog.note(app, "送出：我在家")
        val a = open()
        a.view("辨識紀錄（回報問題時用）").performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).any { it.contains("送出：我在家") })
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Host.idle()
        assertEquals("", AsrLog.read(app))
    }

    @Test fun versionLineWithoutBuildInfo() {
        assertTrue(open().lines().contains("\n範例智能中英文語音輸入法 1.0（build 1）\n範例集團 開發與維護"))
        assertFalse(open().lines().any { it.contains("build 1・") })
    }
}
