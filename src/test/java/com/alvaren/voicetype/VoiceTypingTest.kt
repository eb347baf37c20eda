/*
 * Tests voice typing in the keyboard from touch to committed text. Host.feed supplies the audio a
 * take records, built by Host.tones from the text to say, and the mic key is held, tapped or
 * released with touch events. Recognition ends after the touch returns, so each test waits on the
 * editor text or the status line.
 */
package com.alvaren.voicetype

import android.view.MotionEvent
import android.view.inputmethod.BaseInputConnection
import com.alvaren.voicetype.Host.Ime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceTypingTest {
    private val app get() = Host.app
    private val mic get() = app.getString(R.string.mic_emoji)

    @Before fun phone() { Host.installModel(); Host.grantMic() }

    /** Holds the mic over [text]'s tones, releases it, and waits for the take to end. */
    private fun Ime.say(text: String, key: String = mic) {
        val source = Host.feed(Host.tones(text))
        Host.touch(key(key), MotionEvent.ACTION_DOWN)
        Host.waitUntil { source.done }
        Host.touch(key(key), MotionEvent.ACTION_UP)
    }

    @Test fun holdSpeakReleaseCommitsTheTakeAsAListAndLogsIt() {
        val ime = Ime().apply { waitReady() }
        // The list key sets list mode for the next take and shows it in the status.
        Host.tap(ime.key(app.getString(R.string.key_list)))
        Host.idle()
        assertEquals(app.getString(R.string.status_list_mode), ime.status())
        ime.say("第一買菜第二煮飯")
        Host.waitUntil { ime.text().isNotEmpty() }
        // 第一 and 第二 become numbered lines.
        assertEquals("1. 買菜\n2. 煮飯", ime.text())
        assertTrue(AsrLog.read(app).contains("送出"))
        // list mode lasts one take
        ime.say("我在家")
        // The list text is 11 characters, so a length above 12 means the second take has typed at
        // least two characters of its own, appended without numbering.
        Host.waitUntil { ime.text().length > 12 }
        assertEquals("1. 買菜\n2. 煮飯我在家", ime.text())
    }

    @Test fun aTakeUnderThreeTenthsOfASecondCommitsNothing() {
        val ime = Ime().apply { waitReady() }
        Host.feed(FloatArray(0))
        Host.touch(ime.key(mic), MotionEvent.ACTION_DOWN)
        // Press and release come back to back with nothing fed, shorter than the 0.3 s minimum.
        // The test waits for the recognizing status to go and then expects an empty editor.
        Host.touch(ime.key(mic), MotionEvent.ACTION_UP)
        Host.waitUntil { ime.status() != app.getString(R.string.status_recognizing) }
        assertEquals("", ime.text())
    }

    @Test fun withoutModelOrMicPermissionTheTakeSendsToSetup() {
        // With the models folder deleted, a tap on the mic shows the need-model status and opens
        // setup.
        java.io.File(app.filesDir, "models").deleteRecursively()
        val ime = Ime()
        Host.tap(ime.key(mic))
        Host.idle()
        assertEquals(app.getString(R.string.status_need_model), ime.status())
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        Host.installModel()
        // With a model back but the mic permission denied, the status asks for permission instead.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        Host.tap(ime.key(mic))
        Host.idle()
        assertEquals(app.getString(R.string.status_need_permission), ime.status())
    }

    @Test fun theSmallKeyTypesATakeWithoutPunctuation() {
        // Own-word vocabulary is off, so the only change checked is the dropped punctuation. The
        // small key's label is the mic with 不加標點 on a second line.
        VocabStore.setEnabled(app, false)
        val ime = Ime().apply { waitReady() }
        ime.say("我，在家", "${mic}\n不加標點")
        Host.waitUntil { ime.text().isNotEmpty() }
        assertEquals("我在家", ime.text())
    }

    @Test fun handsFreeEndsTheTakeAfterSilence() {
        VocabStore.setHandsFree(app, true)
        val ime = Ime().apply { waitReady() }
        Host.feed(Host.tones("我在家我在家"), lead = 16000)
        // In hands-free mode a single tap starts the take, which ends on its own. The long wait
        // leaves room to reach the silence after the speech.
        Host.tap(ime.key(mic))
        Host.waitUntil(15_000) { ime.text().isNotEmpty() }
        assertEquals("我在家我在家", ime.text())

        // a take cancelled just before its silence stop does not end the take started right after it
        VocabStore.setSilenceMs(app, 800)
        val cancelled = Host.feed(Host.tones("我在"), lead = 16000)
        Host.tap(ime.key(mic))
        Host.waitUntil { cancelled.pos >= 32000 }
        // Leaving to 符號 and back cancels the first take. The second take must still type its whole
        // 我在家 rather than be cut short by the earlier silence timer.
        ime.tap("符號", "返回")
        Host.feed(Host.tones("我在家"), lead = 16000)
        Host.tap(ime.key(mic))
        Host.waitUntil(15_000) { ime.text().length > 6 }
        assertEquals("我在家我在家我在家", ime.text())
    }

    @Test fun livePreviewShowsComposingTextWhileSpeaking() {
        VocabStore.setLivePreview(app, true)
        val ime = Ime().apply { waitReady() }
        val source = Host.feed(Host.tones("我在家我在家我在家"))
        Host.touch(ime.key(mic), MotionEvent.ACTION_DOWN)
        // A composing span appears while speaking and already holds the first 我在家. It clears after
        // release, leaving the whole text committed.
        Host.waitUntil { BaseInputConnection.getComposingSpanStart(ime.editor.text) >= 0 }
        assertTrue(ime.text().startsWith("我在家"))
        Host.waitUntil { source.done }
        Host.touch(ime.key(mic), MotionEvent.ACTION_UP)
        Host.waitUntil { BaseInputConnection.getComposingSpanStart(ime.editor.text) < 0 }
        assertEquals("我在家我在家我在家", ime.text())
    }
}
