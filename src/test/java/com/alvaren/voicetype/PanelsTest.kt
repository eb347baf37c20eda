package com.alvaren.voicetype

import android.content.ClipData
import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.alvaren.voicetype.Host.Ime
import com.alvaren.voicetype.Host.find
import com.alvaren.voicetype.Host.texts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelsTest {
    private val app get() = Host.app

    @Test fun emojiAndPunctuationPanelsSingleShotOrNot() {
        val ime = Ime()
        ime.tap("⌨", "符號", "「")
        assertEquals("「", ime.text())
        assertTrue(ime.has("ㄅ"))
        ime.tap("符號", "返回")
        // the emoji panel by swipe; the emoji tapped comes first next time
        VocabStore.setPanelSingleShot(app, false)
        ime.swipe(-200f, 0f)
        assertTrue(ime.has("😀"))
        ime.tap("😂", "😂")
        assertEquals("「😂😂", ime.text())
        assertTrue(ime.has("😀"))
        assertEquals("😂", VocabStore.recentEmoji(app).first())
    }

    @Test fun clipboardHistoryPastesRemovesAndClears() {
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        clip.setPrimaryClip(ClipData.newPlainText("a", "第一段"))
        Ime()
        clip.setPrimaryClip(ClipData.newPlainText("b", "第二段"))
        val ime = Ime()
        ime.tap("剪貼")
        assertEquals(listOf("第二段", "第一段"), texts(ime.view).filter { it.startsWith("第") })
        ime.tap("第一段")
        assertEquals("第一段", ime.text())
        ime.tap("剪貼")
        ime.key("第二段").performLongClick()
        Host.idle()
        assertEquals(listOf("第一段"), Clipboard.items(app))
        ime.tap("清除")
        assertEquals(emptyList<String>(), Clipboard.items(app))
    }

    @Test fun editAndCursorKeys() {
        val ime = Ime()
        ime.editor.setText("你好世界")
        ime.editor.setSelection(4)
        ime.tap("編輯", "←")
        ime.tap("←")
        assertEquals(2, ime.editor.selectionStart)
        ime.tap("→", "全選")
        assertEquals(0, ime.editor.selectionStart)
        assertEquals(4, ime.editor.selectionEnd)
        ime.tap("複製")
        assertEquals("你好世界", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        ime.tap("剪下")
        assertEquals("", ime.text())
        ime.tap("貼上")
        assertEquals("你好世界", ime.text())
    }

    @Test fun numpadForNumberLikeFieldsOrByHand() {
        val phone = Ime(InputType.TYPE_CLASS_PHONE)
        assertTrue(phone.has("返回") && phone.has("0"))
        phone.tap("0", "9", "+")
        assertEquals("09+", phone.text())

        val text = Ime(InputType.TYPE_CLASS_TEXT)
        assertFalse(text.has("返回"))
        text.tap("123")
        assertTrue(text.has("0"))
        text.tap("返回")
        assertNotNull(find(text.view, app.getString(R.string.mic_emoji)))
        assertNull(find(text.view, "0"))
    }

    @Test fun homophoneFixReplacesOnlyWhileTheFieldIsUnchanged() {
        Host.installModel(); Host.grantMic()
        VocabStore.setEnabled(app, false)
        val ime = Ime().apply { waitReady() }
        fun take() {
            val mic = ime.key(app.getString(R.string.mic_emoji))
            val source = Host.feed(Host.tones("我在家"))
            Host.touch(mic, MotionEvent.ACTION_DOWN)
            Host.waitUntil { source.done }
            Host.touch(mic, MotionEvent.ACTION_UP)
            Host.waitUntil { ime.text().endsWith("我在家") }
        }
        take()
        ime.tap("我在家", "再")
        assertEquals("我再家", ime.text())
        take()
        ime.editor.append("！")
        ime.tap("我在家", "再")
        assertEquals("我再家我在家！", ime.text())
    }

    /** Plays the system's side of requestHideSelf: records that the input method asked to hide. */
    private fun hideRequests(service: InputMethodService): MutableList<String> {
        val asked = mutableListOf<String>()
        val ops = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations")
        val proxy = java.lang.reflect.Proxy.newProxyInstance(ops.classLoader, arrayOf(ops)) { _, m, args ->
            if (m.name.startsWith("hide")) asked += m.name
            // answers the call's future, as the system does
            args?.filter { it?.javaClass?.name?.endsWith("AndroidFuture") == true }
                ?.forEach { it.javaClass.getMethod("complete", Any::class.java).invoke(it, null) }
            if (m.name == "asBinder") android.os.Binder() else null
        }
        val priv = InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(service)
        priv.javaClass.getMethod("set", ops).invoke(priv, proxy)
        return asked
    }

    @Test fun outsideTouchHidesAfterADelayButNotWhileRecording() {
        Host.installModel(); Host.grantMic()
        val ime = Ime().apply { waitReady() }
        val service = ime.service
        // the system gives the input method's window its token
        service.window.javaClass.getDeclaredMethod("setToken", android.os.IBinder::class.java)
            .apply { isAccessible = true }.invoke(service.window, android.os.Binder())
        service.showWindow(true)
        Host.idle()
        assertTrue(service.isInputViewShown)
        val asked = hideRequests(service)
        fun outside() {
            val t = android.os.SystemClock.uptimeMillis()
            service.window.window!!.callback.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        }
        Host.feed(Host.tones("我"))
        Host.touch(ime.key(app.getString(R.string.mic_emoji)), MotionEvent.ACTION_DOWN)
        outside()
        assertEquals(emptyList<String>(), asked)
        Host.touch(ime.key(app.getString(R.string.mic_emoji)), MotionEvent.ACTION_UP)
        outside()
        assertEquals(1, asked.size)
    }
}

/** The layouts, each drawn to target/layout-*.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LayoutsTest {
    private val app get() = Host.app
    private fun body(ime: Ime) = (ime.view as ViewGroup).getChildAt(0)

    private fun shot(name: String, set: () -> Unit): Ime {
        set()
        val ime = Ime()
        if (ime.has("⌨")) ime.tap("⌨")
        Launch.save(ime.view, "layout-$name")
        return ime
    }

    @Test fun bigOneHandedSplitAndFloating() {
        val width = app.resources.displayMetrics.widthPixels
        val normal = shot("normal") {}
        val big = shot("big") { VocabStore.setBigKeyboard(app, true) }
        assertTrue(big.view.measuredHeight > normal.view.measuredHeight * 1.2)
        VocabStore.setBigKeyboard(app, false)

        val left = shot("one-handed-left") { VocabStore.setOneHanded(app, true); VocabStore.setOneHandedLeft(app, true) }
        assertEquals(width * 3 / 4, body(left).width)
        assertEquals(0, body(left).left)
        val right = shot("one-handed-right") { VocabStore.setOneHandedLeft(app, false) }
        assertEquals(width, body(right).right)
        VocabStore.setOneHanded(app, false)

        val split = shot("split") { VocabStore.setSplitKeyboard(app, true) }
        assertNotNull(split.view.findViewById<View>(R.id.split_done))
        VocabStore.setSplitKeyboard(app, false)

        val floating = shot("floating") { VocabStore.setFloatingKeyboard(app, true) }
        val root = floating.view as LinearLayout
        assertTrue(root.paddingLeft > 0 && root.paddingBottom > 0)
        val insets = InputMethodService.Insets()
        floating.service.onComputeInsets(insets)
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets)
        assertEquals(root.width - root.paddingLeft - root.paddingRight, insets.touchableRegion.bounds.width())
    }
}
