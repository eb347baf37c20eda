package com.alvaren.voicetype

import android.Manifest
import android.app.Activity
import android.app.Application
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.InputConnectionWrapper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.alvaren.voicetype.server.StandInServer
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Plays the host's part for the tests: the editor an input method is bound to, the microphone
 * (tones fed in real time), and the phone's model files.
 */
object Host {
    private const val TOKENS = StandInServer.CHARS

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun installModel(dir: File = File(app.filesDir, "models/${ModelStore.DEFAULT_ID}")) {
        dir.mkdirs()
        File(dir, "model.int8.onnx").writeText("stand-in model")
        File(dir, "tokens.txt").writeText(StandInServer.TOKENS)
    }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * 200 ms of tone per character, 100 ms of silence after each. The tone is quiet enough that a
     * 20 ms frame only partly covered by it stays under the decoder's voicing level, so the unit's
     * length, and so its frequency, comes out right wherever the frames fall.
     */
    fun tones(text: String): FloatArray {
        val out = ArrayList<Float>()
        for (c in text) {
            val hz = (TOKENS.indexOf(c) + 5) * 100.0
            for (i in 0 until 3200) out.add((0.015 * sin(2 * PI * hz * i / 16000)).toFloat())
            repeat(1600) { out.add(0f) }
        }
        return out.toFloatArray()
    }

    /**
     * The microphone, one for every recorder: [feed] queues [lead] samples of silence, then the
     * samples, then silence, delivered at the real rate of 16 kHz.
     */
    object Mic : ShadowAudioRecord.AudioRecordSource {
        private var audio = FloatArray(0)
        private var startedAt = 0L
        @Volatile var pos = 0
        val done get() = pos >= audio.size

        @Synchronized fun set(samples: FloatArray) { audio = samples; pos = 0; startedAt = System.nanoTime() }

        override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            fun ready() = ((System.nanoTime() - startedAt) / 62_500 - pos).toInt()
            if (isBlocking) while (ready() < size) Thread.sleep(5)
            val n = minOf(size, ready())
            synchronized(this) {
                for (i in 0 until n) data[offset + i] = if (pos + i < audio.size) audio[pos + i] else 0f
                pos += n
            }
            return n
        }
    }

    fun feed(samples: FloatArray, lead: Int = 0): Mic {
        Mic.set(FloatArray(lead) + samples)
        ShadowAudioRecord.setSourceProvider { Mic }
        return Mic
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(timeoutMs: Long = 10_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; log: " + AsrLog.read(app) }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** The input method as the system starts it, bound to an editor of [inputType]. */
    class Ime(inputType: Int = InputType.TYPE_CLASS_TEXT) {
        val service: VoiceInputService = Robolectric.buildService(VoiceInputService::class.java).create().get()
        val editor: EditText
        private val window: android.widget.LinearLayout
        var view: View = service.onCreateInputView()
        val info = EditorInfo().apply { this.inputType = inputType; packageName = "com.example.chat" }

        init {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            editor = EditText(activity).apply { this.inputType = inputType }
            window = android.widget.LinearLayout(activity).apply { orientation = android.widget.LinearLayout.VERTICAL }
            window.addView(editor)
            window.addView(view)
            activity.setContentView(window)
            editor.requestFocus()
            start()
        }

        /** Binds the editor's connection as the system's start-input path does, then shows the view. */
        fun start() {
            val field = InputMethodService::class.java.getDeclaredField("mStartedInputConnection")
            field.isAccessible = true
            // the system delivers the input method's key events to the focused editor
            field.set(service, object : InputConnectionWrapper(editor.onCreateInputConnection(EditorInfo()), true) {
                override fun sendKeyEvent(event: KeyEvent) = editor.dispatchKeyEvent(event)
            })
            service.onStartInput(info, false)
            service.onStartInputView(info, false)
            idle()
        }

        fun text() = editor.text.toString()

        fun status(): String = texts(view).first()

        fun waitReady() = waitUntil { status() == app.getString(R.string.status_ready) }

        fun key(label: String): View = find(view, label) ?: error("no key $label in ${texts(view)}")

        fun tap(vararg labels: String) { for (l in labels) { key(l).performClick(); idle() } }

        fun has(label: String) = find(view, label) != null

        /** What the candidate strip offers. */
        fun strip(v: View = view): List<String> = when (v) {
            is android.widget.HorizontalScrollView -> texts(v)
            is ViewGroup -> (0 until v.childCount).flatMap { strip(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** A swipe over the key area, where the keyboard reads swipes. */
        fun swipe(dx: Float, dy: Float) {
            fun area(v: View): View? = if (v.javaClass.simpleName == "SwipeArea") v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { area(g.getChildAt(it)) } }
            val a = area(view)!!
            val t = SystemClock.uptimeMillis()
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 100f, 0))
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200f + dx, 100f + dy, 0))
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200f + dx, 100f + dy, 0))
            idle()
        }
    }

    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The first view whose text or content description is [label]. */
    fun find(v: View, label: String): View? {
        if ((v as? TextView)?.text?.toString() == label || v.contentDescription?.toString() == label) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    fun touch(v: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0))
    }

    fun tap(v: View) { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP) }
}
