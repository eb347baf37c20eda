package com.alvaren.voicetype

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * 鍵盤畫面，跟設定頁一樣全部用程式組出來。按鍵與語音事件都交給 [Callback]（就是 VoiceInputService）。
 *
 * 版面由上到下：狀態列與功能列、鍵區（依模式換內容）、底列（BottomKey 樣式）。
 */
class KeyboardUi(private val context: Context, private val cb: Callback) {

    interface Callback {
        fun onModeChosen(modeKey: String)
        fun textBeforeCursor(n: Int): String
        fun onReplaceBeforeCursor(length: Int, text: String)
        fun onText(text: String)
        fun onBackspace()
        fun onReplaceCommitted(committed: String, index: Int, replacement: String): Boolean
        fun onSpace()
        fun onEnter()
        fun onSwitchIme()
        fun shouldShowImeSwitch(): Boolean
        fun onOpenVocabulary()
        fun onOpenSettings()
        fun onToggleListMode(): Boolean
        fun onComposing(buffer: String)
        fun onEditAction(action: Int)
        fun onMoveCursor(left: Boolean)
        fun onVoiceCancel()
        fun onVoiceStart(withPunctuation: Boolean)
        fun onVoiceStop()
    }

    lateinit var root: LinearLayout
        private set
    lateinit var waveView: WaveView
        private set
    /** 按住連發（StartRepeatRunnable）排在這個 Handler 上。 */
    val repeatHandler = Handler(Looper.getMainLooper())

    private val scale = VocabStore.keyboardScale(context)
    private lateinit var status: TextView
    private lateinit var listKey: Button
    private lateinit var keyArea: FrameLayout
    private lateinit var mic: ImageView
    private var voiceActive = false
    private var repeating: Runnable? = null

    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v * scale, context.resources.displayMetrics).toInt()

    fun build(): View {
        root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(bars.left, 0, bars.right, bars.bottom)
                insets
            }
        }
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        status = TextView(context).apply {
            setTextColor(TEXT)
            textSize = 13f * scale
            setPadding(dp(8f), 0, dp(8f), 0)
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
        }
        bar.addView(status, LinearLayout.LayoutParams(0, dp(36f), 1f))
        listKey = barKey(context.getString(R.string.key_list)) { setListMode(cb.onToggleListMode()) }
        bar.addView(listKey)
        bar.addView(barKey(context.getString(R.string.key_vocab)) { cb.onOpenVocabulary() })
        if (cb.shouldShowImeSwitch()) bar.addView(barKey(context.getString(R.string.key_switch)) { cb.onSwitchIme() })
        root.addView(bar)

        keyArea = FrameLayout(context)
        root.addView(keyArea, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        keyArea.addView(voicePanel())
        root.addView(bottomRow())
        return root
    }

    private fun barKey(label: String, onClick: () -> Unit) = Button(context, null, 0, R.style.BottomKey).apply {
        text = label
        textSize = 14f * scale
        minWidth = dp(48f); minimumWidth = dp(48f)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36f)).apply { setMargins(dp(2f), dp(2f), dp(2f), dp(2f)) }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun voicePanel(): View {
        val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        waveView = WaveView(context)
        panel.addView(waveView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48f)))
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // 不加標點的小麥克風：一樣按住說話、放開送出
        row.addView(Button(context, null, 0, R.style.BottomKey).apply {
            text = "${context.getString(R.string.mic_emoji)}\n不加標點"
            textSize = 12f * scale
            setOnTouchListener { _, e -> holdToTalk(e, false); true }
        }, LinearLayout.LayoutParams(dp(88f), dp(72f)).apply { setMargins(dp(8f), 0, dp(24f), 0) })
        mic = ImageView(context).apply {
            setImageResource(R.drawable.mic_idle)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = context.getString(R.string.mic_emoji)
            setOnTouchListener { _, e ->
                if (VocabStore.handsFree(context)) {
                    // 免持：點一下開始，再點一下提早送出
                    if (e.actionMasked == MotionEvent.ACTION_UP) {
                        if (voiceActive) cb.onVoiceStop() else startVoice(true)
                    }
                } else holdToTalk(e, true)
                true
            }
        }
        row.addView(mic, LinearLayout.LayoutParams(dp(96f), dp(96f)))
        row.addView(View(context), LinearLayout.LayoutParams(dp(120f), 1))
        panel.addView(row)
        return panel
    }

    private fun holdToTalk(e: MotionEvent, withPunctuation: Boolean) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> startVoice(withPunctuation)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (voiceActive) {
                cb.onVoiceStop()
                setVoiceActive(false)
            }
        }
    }

    private fun startVoice(withPunctuation: Boolean) {
        setVoiceActive(true)
        cb.onVoiceStart(withPunctuation)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bottomRow(): View {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        fun key(label: String, weight: Float) = Button(context, null, 0, R.style.BottomKey).apply {
            text = label
            textSize = 16f * scale
            layoutParams = LinearLayout.LayoutParams(0, dp(48f), weight).apply { setMargins(dp(2f), dp(2f), dp(2f), dp(2f)) }
            row.addView(this)
        }
        key(context.getString(R.string.key_space), 4f).setOnClickListener { cb.onSpace() }
        key(context.getString(R.string.key_enter), 1.5f).setOnClickListener { cb.onEnter() }
        key(context.getString(R.string.key_backspace), 1.5f).setOnTouchListener { _, e -> repeatWhileHeld(e) { cb.onBackspace() }; false }
        return row
    }

    /** 按下先動作一次，按住 400ms 後開始連發，放開就停。 */
    private fun repeatWhileHeld(e: MotionEvent, action: () -> Unit) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopRepeat()
                action()
                val r = StartRepeatRunnable(action, Ref.IntRef(), this)
                repeating = r
                repeatHandler.postDelayed(r, 400L)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRepeat()
        }
    }

    private fun stopRepeat() {
        repeating?.let { repeatHandler.removeCallbacks(it) }
        repeating = null
    }

    fun setStatus(text: String) { status.text = text }

    fun setListMode(on: Boolean) {
        listKey.setTextColor(if (on) ACCENT else Color.WHITE)
        listKey.text = if (on) "✓" + context.getString(R.string.key_list) else context.getString(R.string.key_list)
    }

    fun setVoiceActive(on: Boolean) {
        voiceActive = on
        mic.setImageResource(if (on) R.drawable.mic_recording else R.drawable.mic_idle)
    }

    fun restoreMode(modeKey: String) {}

    fun setNumpad(on: Boolean) {}

    fun forgetContext() {}

    fun onCursorMoved() {}

    fun refreshInsets() { root.requestApplyInsets() }

    /** 鍵盤收起：停掉連發。 */
    fun stop() { stopRepeat() }

    fun offerHomophoneFix(text: String) {}

    fun clearHomophoneFix() {}

    companion object {
        private const val BG = 0xFF1E2130.toInt()
        private const val TEXT = 0xFFE6E8F0.toInt()
        private const val ACCENT = 0xFFFFC857.toInt()
    }
}
