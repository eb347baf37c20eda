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
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * 鍵盤畫面，跟設定頁一樣全部用程式組出來。按鍵與語音事件都交給 [Callback]（就是 VoiceInputService）。
 *
 * 版面由上到下：狀態列、功能列、候選列、鍵區（依模式或面板換內容）、底列（BottomKey 樣式）。
 * 模式鍵：VOICE、BOPOMOFO、ENGLISH、CUSTOM|<字碼表 id>，與設定頁、AppModeStore 共用。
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
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var listKey: Button
    private lateinit var modeKey: Button
    private lateinit var strip: LinearLayout
    private lateinit var keyArea: FrameLayout
    private lateinit var bottom: LinearLayout
    private lateinit var mic: ImageView
    private var voiceActive = false
    private var repeating: Runnable? = null

    private var mode = VOICE
    private var lastTyping: String? = null
    /** 蓋在鍵區上的面板（EMOJI、PUNCT、CLIP、EDIT、NUMPAD），null 是目前模式的鍵盤。 */
    private var panel: String? = null
    private var buffer = ""
    private var shift = 0
    private var table: InputTable? = null
    /** 候選列上的聯想、英文補字或改字建議所接的字；游標前不再是它就收掉。 */
    private var stripFollows: String? = null
    private var barInsets = IntArray(4)

    private fun dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v * scale, context.resources.displayMetrics).toInt()

    fun build(): View {
        root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            setOnApplyWindowInsetsListener { _, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                barInsets = intArrayOf(bars.left, 0, bars.right, bars.bottom)
                applyLayout()
                insets
            }
        }
        body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
        }
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        status = TextView(context).apply {
            setTextColor(TEXT)
            textSize = 12f * scale
            setPadding(dp(8f), dp(2f), dp(8f), 0)
            maxLines = 1
        }
        body.addView(status)

        val bar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        fun barKey(label: String, onClick: () -> Unit) = key(label, 14f) { onClick() }.also {
            bar.addView(it, LinearLayout.LayoutParams(0, dp(36f), 1f).apply { setMargins(dp(2f), dp(2f), dp(2f), dp(2f)) })
        }
        barKey("符號") { openPanel(PUNCT) }
        barKey("剪貼") { openPanel(CLIP) }
        barKey("編輯") { openPanel(EDIT) }
        listKey = barKey(context.getString(R.string.key_list)) { setListMode(cb.onToggleListMode()) }
        barKey(context.getString(R.string.key_vocab)) { cb.onOpenVocabulary() }
        if (cb.shouldShowImeSwitch()) barKey(context.getString(R.string.key_switch)) { cb.onSwitchIme() }
        // 右上角：打字鍵盤上是 🎤（進語音），語音畫面上是 ⌨（回剛才的打字鍵盤）
        modeKey = barKey(context.getString(R.string.mic_emoji)) {
            if (mode != VOICE || panel != null) choose(VOICE)
            else typingModes().let { modes -> choose(lastTyping?.takeIf { it in modes } ?: modes.first()) }
        }
        body.addView(bar)

        strip = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        body.addView(HorizontalScrollView(context).apply { addView(strip) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40f)))

        keyArea = SwipeArea()
        body.addView(keyArea, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bottom = bottomRow()
        body.addView(bottom)
        showKeys()
        applyLayout()
        return root
    }

    private fun key(label: String, size: Float = 16f, onClick: (() -> Unit)? = null) =
        Button(context, null, 0, R.style.BottomKey).apply {
            text = label
            textSize = size * scale
            isAllCaps = false
            minWidth = 0; minimumWidth = 0
            onClick?.let { f -> setOnClickListener { f() } }
        }

    private fun row(views: List<View>, height: Float = 48f, split: Boolean = false): LinearLayout {
        val r = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        views.forEachIndexed { i, v ->
            // 分割鍵盤：每一排中間留一段空隙
            if (split && i == views.size / 2) r.addView(View(context).apply { id = R.id.split_done },
                LinearLayout.LayoutParams(0, dp(height), 2f))
            r.addView(v, LinearLayout.LayoutParams(0, dp(height), 1f).apply { setMargins(dp(2f), dp(2f), dp(2f), dp(2f)) })
        }
        return r
    }

    // ── 版面：放大、單手、分割、浮動 ──

    /** 單手與浮動都是讓 body 變窄；浮動另外抬離底部，留白都在 root 的 padding 裡，觸控會穿過去。 */
    private fun applyLayout() {
        val width = context.resources.displayMetrics.widthPixels
        val floating = VocabStore.floatingKeyboard(context)
        val side = if (floating) width / 10 else 0
        root.setBackgroundColor(if (floating) Color.TRANSPARENT else BG)
        root.setPadding(barInsets[0] + side, 0, barInsets[2] + side, barInsets[3] + if (floating) dp(48f) else 0)
        val lp = body.layoutParams as LinearLayout.LayoutParams
        if (VocabStore.oneHanded(context)) {
            lp.width = (width - 2 * side) * 3 / 4
            lp.gravity = if (VocabStore.oneHandedLeft(context)) Gravity.START else Gravity.END
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        body.layoutParams = lp
    }

    // ── 模式 ──

    private fun typingModes(): List<String> = buildList {
        if (VocabStore.bopomofoEnabled(context)) add(BOPOMOFO)
        add(ENGLISH)
        LayoutStore.enabled(context).forEach { add("$CUSTOM|${it.id}") }
    }

    /** 換模式或開面板時，收音中就取消這一段。 */
    private fun cancelTake() {
        if (voiceActive) { setVoiceActive(false); cb.onVoiceCancel() }
    }

    /** 使用者換模式：記下來，收音中就取消這一段。 */
    private fun choose(key: String) {
        cancelTake()
        show(key)
        cb.onModeChosen(mode)
    }

    /** 照上下滑或模式鍵的方向循環打字模式。 */
    private fun cycle(step: Int) {
        val modes = typingModes()
        val at = modes.indexOf(if (mode == VOICE) lastTyping else mode)
        choose(modes[Math.floorMod(at + step, modes.size)])
    }

    /** 顯示某模式；它不在了（字碼表刪掉、注音關掉）就用第一個可用的模式。 */
    fun restoreMode(modeKey: String) {
        show(modeKey)
    }

    private fun show(key: String) {
        dropBuffer()
        panel = null
        val available = listOf(VOICE) + typingModes()
        val wanted = if (key.startsWith(CUSTOM) && key in available) LayoutStore.table(context, key.substringAfter('|')) else null
        mode = if (key in available && (!key.startsWith(CUSTOM) || wanted != null)) key else available.first()
        if (mode != VOICE) lastTyping = mode
        table = if (mode == key) wanted else null
        if (mode == BOPOMOFO) { Bopomofo.ensureLoaded(context); Bopomofo.refreshUserTerms(context) }
        if (mode == ENGLISH) EnglishWords.ensureLoaded(context)
        if (table != null) { UserDict.ensureLoaded(context); UserWordIndex.buildInBackground(context, mode.substringAfter('|')) }
        showKeys()
    }

    private fun showKeys() {
        keyArea.removeAllViews()
        bottom.visibility = if (panel == NUMPAD) View.GONE else View.VISIBLE
        modeKey.text = if (mode == VOICE && panel == null) "⌨" else context.getString(R.string.mic_emoji)
        keyArea.addView(when (panel) {
            EMOJI -> grid((VocabStore.recentEmoji(context) + EMOJIS).distinct()) { e ->
                cb.onText(e); VocabStore.noteEmoji(context, e); afterPanelTap()
            }
            // 「表情」鍵：滑動切換關掉時也能開 Emoji 面板
            PUNCT -> grid(PUNCTS.map { it.toString() }, key("表情", 14f) { openPanel(EMOJI) }) { p ->
                cb.onText(p); afterPanelTap()
            }
            CLIP -> clipPanel()
            EDIT -> editPanel()
            NUMPAD -> numpad()
            else -> when {
                mode == VOICE -> voicePanel()
                mode == BOPOMOFO -> letterKeys(Bopomofo.ROWS) { Bopomofo.symbolFor(it) ?: it.toString() }
                mode == ENGLISH -> englishKeys()
                else -> letterKeys(TABLE_ROWS.map { r -> r.filter { it in table!!.keys } }.filter { it.isNotEmpty() }) {
                    table!!.label(it) ?: it.toString()
                }
            }
        })
    }

    // ── 語音 ──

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
        row.addView(key("${context.getString(R.string.mic_emoji)}\n不加標點", 12f).apply {
            setOnTouchListener { _, e -> holdToTalk(e, false); true }
        }, LinearLayout.LayoutParams(dp(88f), dp(72f)).apply { setMargins(dp(8f), 0, dp(24f), 0) })
        mic = ImageView(context).apply {
            setImageResource(if (voiceActive) R.drawable.mic_recording else R.drawable.mic_idle)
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
        clearHomophoneFix()
        setVoiceActive(true)
        cb.onVoiceStart(withPunctuation)
    }

    // ── 打字鍵盤 ──

    private fun letterKeys(rows: List<String>, label: (Char) -> String): View {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (r in rows) box.addView(row(r.map { c -> key(label(c)) { typeKey(c) } }, 46f, VocabStore.splitKeyboard(context)))
        return box
    }

    private fun englishKeys(): View {
        val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").map { r ->
            r.map { c -> key(if (shift > 0) c.uppercase() else c.toString()) { typeKey(c) } as View }
        }
        val shiftKey = key(if (shift == 2) "⇪" else "⇧") {
            shift = (shift + 1) % 3
            showKeys()
        }
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val split = VocabStore.splitKeyboard(context)
        box.addView(row(rows[0], 46f, split))
        box.addView(row(rows[1], 46f, split))
        box.addView(row(listOf<View>(shiftKey) + rows[2], 46f, split))
        return box
    }

    private fun typeKey(c: Char) {
        clearHomophoneFix()
        when {
            mode == ENGLISH -> {
                val letter = if (shift > 0) c.uppercaseChar() else c
                cb.onText(letter.toString())
                if (shift == 1) { shift = 0; showKeys() }
                val word = cb.textBeforeCursor(32).takeLastWhile { it in 'a'..'z' || it in 'A'..'Z' }
                showStrip(EnglishWords.complete(word).map { w -> w to { cb.onReplaceBeforeCursor(word.length, w); clearStrip() } })
                stripFollows = word
            }
            mode == BOPOMOFO -> compose(buffer + (Bopomofo.symbolFor(c) ?: c))
            table != null -> {
                val t = table!!
                val next = buffer + c
                // 整碼之後再打一鍵卻對不到任何字：先送出整碼的第一個候選，新的一鍵另起一碼
                if (t is CinTable && buffer.isNotEmpty() && t.isComplete(buffer) && tableCandidates(next, 1).isEmpty()) {
                    pick(tableCandidates(buffer).first())
                    compose(c.toString())
                } else compose(next)
            }
        }
    }

    private fun compose(next: String) {
        buffer = next
        cb.onComposing(buffer)
        if (buffer.isEmpty()) { clearStrip(); return }
        val list = if (table != null) tableCandidates(buffer) else buildList {
            addAll(Bopomofo.candidates(buffer))
            if (Bopomofo.looksLikeEnglish(buffer)) add(Bopomofo.latin(buffer))
        }
        stripFollows = null
        showStrip(list.map { w -> w to { pick(w) } })
    }

    private fun tableCandidates(code: String, limit: Int = 60): List<String> =
        (UserDict.picked(code) + table!!.candidates(code, limit) + UserWordIndex.matchIfReady(mode.substringAfter('|'), code)).distinct()

    /** 選了一個候選：送出，記下選字，剩下的音節繼續組字；注音的中文字之後接聯想。 */
    private fun pick(word: String) {
        val code = buffer
        cb.onText(word)
        if (table != null) {
            UserDict.record(context, code, word)
            buffer = ""
            clearStrip()
            return
        }
        val chinese = word.any { it in '一'..'\u9fff' }
        if (chinese) Bopomofo.learn(context, code, word)
        buffer = if (chinese) Bopomofo.consume(code, word) else ""
        if (buffer.isNotEmpty()) { compose(buffer); return }
        if (chinese) {
            val before = cb.textBeforeCursor(8 + word.length)
            Assoc.record(context, before.removeSuffix(word), word)
            suggest()
        } else clearStrip()
    }

    /** 聯想：游標前的字接過什麼。 */
    private fun suggest() {
        val before = cb.textBeforeCursor(8)
        val next = Assoc.suggest(context, before)
        if (next.isEmpty()) { clearStrip(); return }
        showStrip(next.map { w -> w to {
            cb.onText(w)
            Assoc.record(context, before, w)
            suggest()
        } })
        stripFollows = before
    }

    private fun dropBuffer() {
        if (buffer.isNotEmpty()) { buffer = ""; cb.onComposing("") }
        clearStrip()
    }

    // ── 底列 ──

    private fun bottomRow(): LinearLayout {
        val keys = ArrayList<View>()
        // 手勢關掉時左下角換成模式鍵
        if (!VocabStore.swipeSwitch(context)) keys += key("中/英") { cycle(1) }
        keys += key("，") { punct('，', '？') }
        keys += key(context.getString(R.string.key_space)) { space() }.apply {
            setOnLongClickListener { showStrip(listOf("輸入法設定" to { clearStrip(); cb.onOpenSettings() },
                "切換輸入法" to { clearStrip(); cb.onSwitchIme() })); true }
        }
        keys += key("。") { punct('。', '！') }
        keys += key("123") { openPanel(NUMPAD) }
        keys += key(context.getString(R.string.key_enter)) { enter() }
        keys += backspaceKey(16f)
        val r = row(keys)
        (keys[keys.size - 5].layoutParams as LinearLayout.LayoutParams).weight = 3f
        return r
    }

    private fun space() {
        if (buffer.isEmpty()) { clearHomophoneFix(); cb.onSpace(); return }
        pick((if (table != null) tableCandidates(buffer) else Bopomofo.candidates(buffer)).firstOrNull() ?: return)
    }

    private fun enter() {
        dropBuffer()
        cb.onEnter()
    }

    /** ⌫：按住連發。 */
    @SuppressLint("ClickableViewAccessibility")
    private fun backspaceKey(size: Float) = key(context.getString(R.string.key_backspace), size).apply {
        setOnTouchListener { _, e -> repeatWhileHeld(e) { backspace() }; false }
    }

    private fun backspace() {
        if (buffer.isNotEmpty()) compose(buffer.dropLast(1)) else cb.onBackspace()
    }

    /** 空格兩側的 ，。：英文字母或數字後面用半形，其餘全形；關掉自動就一律半形。字碼表用到的鍵則拿來打碼。 */
    private fun punct(normal: Char, shifted: Char) {
        val half = if (normal == '，') ',' else '.'
        val t = table
        if (t != null && buffer.isNotEmpty() && half in t.keys) { typeKey(half); return }
        if (buffer.isNotEmpty()) space()
        val p = if (shift > 0) shifted else normal
        val prev = cb.textBeforeCursor(1).lastOrNull()
        val ascii = prev != null && prev.code < 128 && prev.isLetterOrDigit()
        cb.onText(if (!VocabStore.autoPunctWidth(context) || ascii) Punct.toHalf(p.toString()) else p.toString())
        if (shift == 1) { shift = 0; showKeys() }
    }

    /** 按下先動作一次，按住 400ms 後開始連發，放開就停。 */
    private fun repeatWhileHeld(e: MotionEvent, action: () -> Unit) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopRepeat()
                action()
                val r = StartRepeatRunnable(action, this)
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

    // ── 面板 ──

    private fun openPanel(which: String) {
        cancelTake()
        dropBuffer()
        panel = which
        showKeys()
    }

    private fun closePanel() {
        panel = null
        showKeys()
    }

    /** 單次模式：點一下就回到原本的鍵盤。 */
    private fun afterPanelTap() {
        if (VocabStore.panelSingleShot(context)) closePanel()
    }

    /** [extra] 排在「返回」前面。 */
    private fun grid(items: List<String>, vararg extra: View, onTap: (String) -> Unit): View {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val keys = items.map { s -> key(s, 18f) { onTap(s) } as View } + extra + key("返回", 14f) { closePanel() }
        keys.chunked(8).forEach { chunk -> box.addView(row(chunk + List(8 - chunk.size) { View(context) }, 42f)) }
        return box
    }

    private fun clipPanel(): View {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (item in Clipboard.items(context).take(6)) {
            box.addView(row(listOf(key(item.replace('\n', ' '), 14f) { cb.onText(item); afterPanelTap() }.apply {
                maxLines = 1
                setOnLongClickListener { Clipboard.remove(context, item); showKeys(); true }
            }), 40f))
        }
        box.addView(row(listOf(key("清除", 14f) { Clipboard.clear(context); showKeys() }, key("返回", 14f) { closePanel() }), 40f))
        return box
    }

    private fun editPanel(): View {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        box.addView(row(listOf(
            key("全選") { cb.onEditAction(android.R.id.selectAll) }, key("剪下") { cb.onEditAction(android.R.id.cut) },
            key("複製") { cb.onEditAction(android.R.id.copy) }, key("貼上") { cb.onEditAction(android.R.id.paste) })))
        box.addView(row(listOf(key("←") { cb.onMoveCursor(true) }, key("→") { cb.onMoveCursor(false) },
            key("返回") { closePanel() })))
        return box
    }

    private fun numpad(): View {
        val box = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun k(s: String) = key(s, 20f) { cb.onText(s) }
        box.addView(row(listOf(k("1"), k("2"), k("3"), k("-"))))
        box.addView(row(listOf(k("4"), k("5"), k("6"), k("+"))))
        box.addView(row(listOf(k("7"), k("8"), k("9"), backspaceKey(20f))))
        box.addView(row(listOf(key("返回", 14f) { closePanel() }, k("0"), k("."),
            key(context.getString(R.string.key_space), 14f) { cb.onSpace() }, key(context.getString(R.string.key_enter)) { cb.onEnter() })))
        return box
    }

    /** 數字、電話、日期欄位由服務打開數字鍵；離開這種欄位就回到原本的模式。 */
    fun setNumpad(on: Boolean) {
        if (on) openPanel(NUMPAD) else if (panel == NUMPAD) closePanel()
    }

    // ── 候選列 ──

    private fun showStrip(items: List<Pair<String, () -> Unit>>) {
        strip.removeAllViews()
        for ((label, onTap) in items.take(40)) {
            strip.addView(TextView(context).apply {
                text = label
                textSize = 17f * scale
                setTextColor(TEXT)
                gravity = Gravity.CENTER
                setPadding(dp(10f), 0, dp(10f), 0)
                setOnClickListener { onTap() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    private fun clearStrip() {
        strip.removeAllViews()
        stripFollows = null
    }

    /** 送出後可能的同音錯字：先列出位置，點了再列出替換字。 */
    fun offerHomophoneFix(text: String) {
        val spots = Homophone.spots(context, text)
        if (spots.isEmpty()) { clearStrip(); return }
        showStrip(spots.map { spot -> spot.label to {
            showStrip(spot.options.filter { it != text[spot.index].toString() }.map { option -> option to {
                if (cb.onReplaceCommitted(text, spot.index, option)) {
                    offerHomophoneFix(text.substring(0, spot.index) + option + text.substring(spot.index + 1))
                } else clearStrip()
            } })
            stripFollows = text
        } })
        stripFollows = text
    }

    fun clearHomophoneFix() {
        if (buffer.isEmpty() && stripFollows != null) clearStrip()
    }

    /** 新的輸入框：沒打完的字與建議都不再適用。 */
    fun forgetContext() {
        buffer = ""
        clearStrip()
    }

    /** 游標動了：組字或建議已經不接在游標前就收掉。 */
    fun onCursorMoved() {
        if (buffer.isNotEmpty() && cb.textBeforeCursor(buffer.length) != buffer) { buffer = ""; clearStrip() }
        stripFollows?.let { if (cb.textBeforeCursor(it.length) != it) clearStrip() }
    }

    fun setStatus(text: String) { status.text = text }

    fun setListMode(on: Boolean) {
        listKey.setTextColor(if (on) ACCENT else Color.WHITE)
        listKey.text = if (on) "✓" + context.getString(R.string.key_list) else context.getString(R.string.key_list)
    }

    fun setVoiceActive(on: Boolean) {
        voiceActive = on
        if (::mic.isInitialized) mic.setImageResource(if (on) R.drawable.mic_recording else R.drawable.mic_idle)
    }

    fun refreshInsets() { root.requestApplyInsets() }

    /** 鍵盤收起：停掉連發。 */
    fun stop() { stopRepeat() }

    /** 上下滑循環打字模式，左右滑開 Emoji／標點；只在打字鍵盤上、且設定開著時作用。 */
    private inner class SwipeArea : FrameLayout(context) {
        private var x0 = 0f
        private var y0 = 0f
        private var done = false

        override fun onInterceptTouchEvent(e: MotionEvent): Boolean = swipe(e)

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(e: MotionEvent): Boolean { swipe(e); return true }

        private fun swipe(e: MotionEvent): Boolean {
            if (!VocabStore.swipeSwitch(context) || mode == VOICE || panel != null) return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { x0 = e.x; y0 = e.y; done = false }
                MotionEvent.ACTION_MOVE -> if (!done) {
                    val dx = e.x - x0
                    val dy = e.y - y0
                    if (maxOf(abs(dx), abs(dy)) > dp(48f)) {
                        done = true
                        post { if (abs(dy) > abs(dx)) cycle(if (dy < 0) 1 else -1) else openPanel(if (dx < 0) EMOJI else PUNCT) }
                    }
                }
            }
            return done
        }
    }

    companion object {
        private const val BG = 0xFF1E2130.toInt()
        private const val TEXT = 0xFFE6E8F0.toInt()
        private const val ACCENT = 0xFFFFC857.toInt()
        const val VOICE = "VOICE"
        const val BOPOMOFO = "BOPOMOFO"
        const val ENGLISH = "ENGLISH"
        const val CUSTOM = "CUSTOM"
        private const val EMOJI = "EMOJI"
        private const val PUNCT = "PUNCT"
        private const val CLIP = "CLIP"
        private const val EDIT = "EDIT"
        private const val NUMPAD = "NUMPAD"
        private val TABLE_ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl;", "zxcvbnm,./")
        private val EMOJIS = ("😀 😂 🤣 😊 😍 😘 😉 😎 🤔 😅 😭 😡 😱 😴 🥳 🙏 👍 👎 👏 🙌 💪 👌 ✌️ 🤝 " +
            "❤️ 💔 🔥 ✨ 🎉 🎂 🌹 🍀 ☀️ 🌙 ⭐ ☕ 🍜 🍺 🐶 🐱 💯 ✅ ❌ ❓").split(' ')
        private const val PUNCTS = "，。、；：？！「」『』（）《》〈〉【】…—～,.;:?!'\"()[]{}<>@#\$%&*-+=/\\_~|^"
    }
}
