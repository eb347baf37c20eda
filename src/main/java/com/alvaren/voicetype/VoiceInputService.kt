/*
 * Runs a voice-typing input method. Keyboard callbacks start and stop microphone capture. A record
 * thread reads 16 kHz float audio into a shared chunk list, and on stop the chunks are joined,
 * padded and decoded, first by a cloud service when chosen, otherwise by a sherpa-onnx offline
 * recognizer, then post-processed and committed. While recording, a second executor decodes the
 * audio so far and shows it as composing text; the final decode and these previews share one lock
 * on the recognizer. A generation counter, bumped on cancels and session restarts, lets late
 * results be dropped.
 */
package com.alvaren.voicetype

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.github.houbb.opencc4j.util.ZhConverterUtil
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Implements both the input method and KeyboardUi.Callback, so key and voice events arrive as the
 * onXxx overrides below.
 */
class VoiceInputService : InputMethodService(), KeyboardUi.Callback {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs recognizer loading and final decodes one at a time, so a load queued by
     * ensureRecognizer finishes before a later final decode on this executor starts.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from executor so previews never queue behind a final decode; previewBusy keeps at
     * most one preview in flight.
     */
    private val previewExecutor = Executors.newSingleThreadExecutor()
    private val previewBusy = AtomicBoolean(false)
    /**
     * Held by every decode: the final decode waits for it, while a preview only tries it and skips
     * its round when it is taken.
     */
    private val decodeLock = ReentrantLock()
    /**
     * Milliseconds between preview decodes; reset to 800 at each take and retuned after every
     * preview from how long it took.
     */
    @Volatile private var previewInterval = PREVIEW_INTERVAL_MS
    @Volatile private var previewText = ""
    /**
     * When the preview text last changed, 0 until the first preview of a take; hands-free mode
     * uses it to end a take when speech detection never triggered.
     */
    @Volatile private var previewChangedAt = 0L
    @Volatile private var previewOn = false
    /**
     * Summary of the hands-free detector's numbers, written when it decides to stop and logged
     * when nothing was heard.
     */
    @Volatile private var vadInfo = ""
    private var ui: KeyboardUi? = null

    /**
     * Incremented whenever a take is cancelled or the input session is abandoned; a final result
     * whose captured value no longer matches is logged and dropped.
     */
    private val generation = AtomicInteger(0)
    /**
     * True from startRecording until cancelRecording or stopRecordingAndRecognize flips it with
     * getAndSet, so only one of them handles the end of a take.
     */
    private val recording = AtomicBoolean(false)

    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    /**
     * Buffers of up to 1600 samples appended by the record thread; every access synchronizes on
     * the list itself.
     */
    private val chunks = ArrayList<FloatArray>()

    override fun onCreate() {
        super.onCreate()
        watchOutsideTouch()
        // Starts loading the recognizer at once so it is likely ready when the keyboard first
        // shows.
        ensureRecognizer()
        TwConvert.ensureLoaded(this)
        Sync.syncIfPossible(this)
        ContactsImport.autoSyncIfDue(this)
        Updater.checkInBackground(this) { info ->
            setStatus(getString(R.string.status_update, info.versionName))
        }
    }

    /**
     * Key for the loaded recognizer. For sensevoice the ASR language is appended after a '|',
     * because that engine's config takes the language, so changing either the model or the
     * language forces a reload.
     */
    private fun wantedRecognizerId(): String {
        val base = ModelStore.currentId(this)
        return if (ModelStore.currentEngine(this) == "sensevoice") {
            "$base|${VocabStore.asrLanguage(this)}"
        } else {
            base
        }
    }

    private fun ensureRecognizer() {
        val wanted = wantedRecognizerId()
        // Fast path on the calling thread; the same check is repeated under initLock because
        // several loads can be queued.
        if (recognizer != null && loadedModelId == wanted) return
        if (!ModelStore.isReady(this)) {
            setStatus(getString(R.string.status_need_model))
            return
        }
        setStatus(getString(R.string.status_loading))
        // Loading runs on executor, off the main thread. recognizer and loadedModelId live in the
        // companion, so every service instance in the process reuses one model.
        executor.execute {
            synchronized(initLock) {
                if (recognizer != null && loadedModelId == wanted) return@synchronized
                // The old model is released and both fields cleared before the new one is built,
                // so if construction throws, recognizer stays null and the next call tries again.
                recognizer?.release()
                recognizer = null
                loadedModelId = null
                val tokens = ModelStore.path(this, "tokens")
                val engine = ModelStore.currentEngine(this)
                // Each engine needs different files from ModelStore: paraformer and sensevoice one
                // model file, whisper an encoder and a decoder; all run on 4 CPU threads.
                val modelConfig = if (engine == "paraformer") {
                    OfflineModelConfig(
                        paraformer = OfflineParaformerModelConfig(model = ModelStore.path(this, "model")),
                        tokens = tokens,
                        numThreads = 4,
                        provider = "cpu",
                    )
                } else if (engine == "whisper") {
                    // Whisper is pinned to Chinese transcription whatever the ASR language setting
                    // says.
                    OfflineModelConfig(
                        tokens = tokens,
                        whisper = OfflineWhisperModelConfig(
                            encoder = ModelStore.path(this, "encoder"),
                            decoder = ModelStore.path(this, "decoder"),
                            language = "zh",
                            task = "transcribe",
                        ),
                        numThreads = 4,
                        provider = "cpu",
                    )
                } else {
                    // Any engine value other than paraformer or whisper falls through to
                    // SenseVoice, which takes the ASR language and inverse text normalization.
                    OfflineModelConfig(
                        tokens = tokens,
                        senseVoice = OfflineSenseVoiceModelConfig(
                            model = ModelStore.path(this, "model"),
                            language = VocabStore.asrLanguage(this),
                            useInverseTextNormalization = true,
                        ),
                        numThreads = 4,
                        provider = "cpu",
                    )
                }
                val config = OfflineRecognizerConfig(
                    modelConfig = modelConfig,
                )
                recognizer = OfflineRecognizer(config = config)
                loadedModelId = wanted
            }
            // Posted after the lock is released; also reached when an earlier queued load had
            // already produced the wanted model.
            setStatus(getString(R.string.status_ready))
        }
    }

    /**
     * Wraps the IME window's callback by delegation so only ACTION_OUTSIDE touches are
     * intercepted; these arrive only with FLAG_WATCH_OUTSIDE_TOUCH. Returns early if the window or
     * its callback does not exist yet.
     */
    private fun watchOutsideTouch() {
        val win = window?.window ?: return
        win.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        val cb = win.callback ?: return
        win.callback = object : Window.Callback by cb {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    onOutsideTouch()
                    return true
                }
                return cb.dispatchTouchEvent(event)
            }
        }
    }

    /**
     * An outside touch only schedules hiding 600 ms later; anything that calls keepKeyboard in the
     * meantime (a show request, new input, a selection change) cancels it. Nothing is scheduled
     * while recording.
     */
    private fun onOutsideTouch() {
        if (!isInputViewShown || !VocabStore.hideOnOutsideTouch(this)) return
        if (recording.get()) return
        mainHandler.removeCallbacks(hideOnOutside)
        mainHandler.postDelayed(hideOnOutside, OUTSIDE_HIDE_DELAY_MS)
    }

    private val hideOnOutside = Runnable {
        // Both conditions are checked again when it fires, because a take may have started during
        // the delay.
        if (isInputViewShown && !recording.get()) requestHideSelf(0)
    }

    private fun keepKeyboard() {
        mainHandler.removeCallbacks(hideOnOutside)
    }

    override fun onShowInputRequested(flags: Int, configChange: Boolean): Boolean {
        keepKeyboard()
        return super.onShowInputRequested(flags, configChange)
    }

    /**
     * Layout signature and 🌐 key setting the current view was built with; onStartInputView
     * rebuilds the view when either differs.
     */
    private var builtLayout = ""

    private fun viewSignature() = VocabStore.layoutSignature(this) + shouldShowImeSwitch()

    /**
     * Also called directly from onStartInputView to rebuild; the status shown depends on whether
     * the shared recognizer is already loaded.
     */
    override fun onCreateInputView(): View {
        val keyboard = KeyboardUi(this, this)
        ui = keyboard
        builtLayout = viewSignature()
        val view = keyboard.build()
        val statusText = when {
            !ModelStore.isReady(this) -> getString(R.string.status_need_model)
            recognizer != null -> getString(R.string.status_ready)
            else -> getString(R.string.status_loading)
        }
        keyboard.setStatus(statusText)
        keyboard.setListMode(listMode)
        return view
    }

    /**
     * Toggled by onToggleListMode and cleared after one take that yields text; handed to a rebuilt
     * keyboard.
     */
    private var listMode = false

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        keepKeyboard()
        if (previewShown || recording.get()) {
            Log.i(TAG, "輸入 session 重啟（多半是送出清空），辨識作廢")
        }
        // A new session usually means the app cleared the field after sending; but if the preview
        // is still right before the cursor the field was kept, so the take continues and
        // generation is left alone.
        if (previewShown && previewStillInField()) {
            AsrLog.note(this, "輸入 session 重啟，但字還在，繼續收音")
            return
        }
        // Voids any final decode already in flight, so its text is not committed into the new
        // session.
        generation.incrementAndGet()
        previewShown = false
        if (recording.get()) {
            cancelRecording("輸入 session 重啟（多半是送出清空）")
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Layout settings changed since the view was built, so a fresh view replaces it.
        if (viewSignature() != builtLayout) {
            setInputView(onCreateInputView())
        }
        currentPackage = info?.packageName
        // With the fixed policy the stored mode is restored only if the keyboard was hidden since
        // the last show; hiddenSinceShow starts true, so the first show restores it. Otherwise
        // each app's remembered mode is used.
        val mode = if (AppModeStore.policy(this) == AppModeStore.POLICY_FIXED) {
            if (hiddenSinceShow) AppModeStore.fixedMode(this) else null
        } else {
            AppModeStore.forApp(this, currentPackage)
        }
        mode?.let { ui?.restoreMode(it) }
        hiddenSinceShow = false
        // Masking with TYPE_MASK_CLASS ignores variation and flag bits; number, phone and
        // date/time fields get the numpad. A null EditorInfo counts as class 0, so no numpad.
        val inputClass = (info?.inputType ?: 0) and EditorInfo.TYPE_MASK_CLASS
        ui?.setNumpad(
            inputClass == EditorInfo.TYPE_CLASS_NUMBER ||
                inputClass == EditorInfo.TYPE_CLASS_PHONE ||
                inputClass == EditorInfo.TYPE_CLASS_DATETIME
        )
        Clipboard.record(this)
        ui?.forgetContext()
        ensureRecognizer()
        Sync.syncIfPossible(this)
        ui?.refreshInsets()
        // Opens the microphone ahead of time so a take starts without setup; without permission
        // this returns null and nothing is shown.
        prepareRecorder()
        Updater.available?.let { setStatus(getString(R.string.status_update, it.versionName)) }
    }

    override fun onComputeInsets(outInsets: InputMethodService.Insets) {
        super.onComputeInsets(outInsets)
        val root = ui?.root ?: return
        // Only a floating keyboard narrows the touch area; a width of 0 means the view is not laid
        // out yet, so the default insets stay.
        if (!VocabStore.floatingKeyboard(this) || root.width == 0) return
        val loc = IntArray(2)
        root.getLocationInWindow(loc)
        // Touches outside the rectangle inside the root's padding are not taken by the keyboard.
        outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION
        outInsets.touchableRegion.set(
            loc[0] + root.paddingLeft,
            loc[1] + root.paddingTop,
            loc[0] + root.width - root.paddingRight,
            loc[1] + root.height - root.paddingBottom
        )
        outInsets.contentTopInsets = root.height
        outInsets.visibleTopInsets = root.height
    }

    /** True when the preview text is still sitting right before the cursor. */
    private fun previewStillInField(): Boolean {
        // Reads the volatile field once so the length and the comparison use the same string; an
        // empty preview never counts as present.
        val text = previewText
        if (text.isEmpty()) return false
        val ic = currentInputConnection ?: return false
        return ic.getTextBeforeCursor(text.length, 0)?.toString() == text
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Any caret or selection change counts as interaction and cancels a pending outside-touch
        // hide.
        if (oldSelStart != newSelStart || oldSelEnd != newSelEnd) keepKeyboard()
        if (newSelStart == newSelEnd) ui?.onCursorMoved()
        // The app dropped the composing region while a preview was showing
        if (previewShown && candidatesStart == -1 && candidatesEnd == -1) {
            // Candidates of -1 and -1 mean no composing region. If the preview text still sits
            // before the cursor, the take keeps going.
            if (previewStillInField()) {
                AsrLog.note(this, "App 說沒有組字區，但字還在，繼續收音")
                return
            }
            previewShown = false
            // Otherwise the app took the preview text, so generation is bumped and a final result
            // for this take is not committed on top of it.
            generation.incrementAndGet()
            if (recording.get()) {
                cancelRecording("暫定字被外部收走（多半是送出）")
            }
            Log.i(TAG, "暫定字被外部收走（多半是送出），這句辨識作廢")
            setStatus(getString(R.string.status_ready))
        }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        keepKeyboard()
        // Leaving the input view ends the take without recognizing it and releases the microphone,
        // which onStartInputView opens again.
        ui?.stop()
        cancelRecording("鍵盤收起來")
        releaseRecorder()
    }

    private var currentPackage: String? = null
    /**
     * Starts true so the fixed-mode policy applies on the very first show.
     */
    private var hiddenSinceShow = true

    override fun onWindowHidden() {
        super.onWindowHidden()
        hiddenSinceShow = true
    }

    override fun onModeChosen(modeKey: String) {
        AppModeStore.remember(this, currentPackage, modeKey)
    }

    override fun textBeforeCursor(n: Int): String =
        currentInputConnection?.getTextBeforeCursor(n, 0)?.toString().orEmpty()

    override fun onReplaceBeforeCursor(length: Int, text: String) {
        val ic = currentInputConnection ?: return
        // The batch edit makes the delete and the commit reach the editor as one change.
        ic.beginBatchEdit()
        ic.deleteSurroundingText(length, 0)
        ic.commitText(text, 1)
        ic.endBatchEdit()
    }

    override fun onText(text: String) { ui?.clearHomophoneFix(); currentInputConnection?.commitText(text, 1) }
    override fun onBackspace() { ui?.clearHomophoneFix(); sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL) }

    override fun onReplaceCommitted(committed: String, index: Int, replacement: String): Boolean {
        // Acts only when the text before the cursor still equals committed exactly. Example:
        // committed "abcde", index 2, replacement "X": tail is "de", the last 3 characters "cde"
        // are deleted and "Xde" committed, giving "abXde" with the cursor after it.
        if (index < 0 || index >= committed.length) return false
        val ic = currentInputConnection ?: return false
        val before = ic.getTextBeforeCursor(committed.length, 0)?.toString() ?: return false
        if (before != committed) {
            Log.i(TAG, "改字取消：輸入框內容已經不是剛才送出的那串")
            return false
        }
        val tail = committed.substring(index + 1)
        ic.beginBatchEdit()
        ic.deleteSurroundingText(committed.length - index, 0)
        ic.commitText(replacement + tail, 1)
        ic.endBatchEdit()
        return true
    }

    override fun onSpace() { currentInputConnection?.commitText(" ", 1) }
    override fun onEnter() { sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER) }
    override fun onSwitchIme() { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }
    override fun shouldShowImeSwitch(): Boolean = VocabStore.imeSwitchKey(this)
    override fun onOpenVocabulary() { startActivity(Intent(this, VocabularyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    override fun onOpenSettings() { startActivity(Intent(this, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

    override fun onToggleListMode(): Boolean {
        listMode = !listMode
        setStatus(getString(if (listMode) R.string.status_list_mode else R.string.status_ready))
        return listMode
    }

    override fun onComposing(buffer: String) {
        val ic = currentInputConnection ?: return
        // An empty buffer clears the composing text and then ends composition, so no empty region
        // stays open.
        if (buffer.isEmpty()) {
            ic.setComposingText("", 1)
            ic.finishComposingText()
        } else {
            ic.setComposingText(buffer, 1)
        }
    }

    override fun onEditAction(action: Int) {
        currentInputConnection?.performContextMenuAction(action)
    }

    override fun onMoveCursor(left: Boolean) {
        sendDownUpKeyEvents(if (left) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT)
    }

    override fun onVoiceCancel() {
        // Bumping generation first also voids a final decode that is already running.
        generation.incrementAndGet()
        cancelRecording("切模式或開面板")
        setStatus(getString(R.string.status_ready))
    }

    override fun onVoiceStart(withPunctuation: Boolean) {
        // Read by postProcess for both previews and the final result of this take.
        punctuateThisTake = withPunctuation
        startRecording()
    }
    override fun onVoiceStop() { stopRecordingAndRecognize() }
    private var punctuateThisTake = true

    @SuppressLint("MissingPermission")
    private fun startRecording() {
        // A second start while recording is ignored; a missing model or permission opens
        // SetupActivity instead.
        if (recording.get()) return
        if (!ModelStore.isReady(this)) {
            setStatus(getString(R.string.status_need_model))
            startActivity(Intent(this, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            setStatus(getString(R.string.status_need_permission))
            startActivity(Intent(this, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // Reuses the recorder opened in onStartInputView while it is still initialized.
        val record = prepareRecorder()
        if (record == null) {
            setStatus(getString(R.string.status_need_permission))
            return
        }
        synchronized(chunks) { chunks.clear() }

        // When cloud recognition is chosen and Account.freshAccessToken returns null, a refresh
        // starts now, while the user speaks.
        if (CloudAsr.shouldUse(this) && Account.freshAccessToken(this) == null) {
            Account.refreshInBackground(this)
        }
        // previewChangedAt back at 0 tells the hands-free detector that no preview has arrived in
        // this take.
        previewText = ""; previewChangedAt = 0L; vadInfo = ""
        record.startRecording()
        recording.set(true)
        setStatus(getString(R.string.status_starting))

        // Live preview is never used with whisper.
        previewOn = VocabStore.livePreview(this) && ModelStore.currentEngine(this) != "whisper"
        previewInterval = PREVIEW_INTERVAL_MS
        previewShown = false
        // Settings are read once here and captured by the record thread for the whole take.
        val hands = VocabStore.handsFree(this)
        val silenceStop = VocabStore.silenceMs(this)
        recordThread = Thread {
            // 1600 floats at 16 kHz is 100 ms of audio per blocking read.
            val buf = FloatArray(1600)
            var statusPending = true
            // The first preview comes no sooner than 800 ms after start.
            var nextPreviewAt = System.currentTimeMillis() + PREVIEW_INTERVAL_MS
            val noiseSamples = ArrayList<Float>()
            // -1 means the noise floor is not measured yet.
            var calibrated = -1f
            var speechRmsEma = 0f
            var speechMs = 0L; var silentMs = 0L; var elapsed = 0L
            fun handleChunk(n: Int) {
                if (n <= 0) return
                // Copies only the n samples read, because buf is reused for the next read.
                synchronized(chunks) { chunks.add(buf.copyOf(n)) }
                if (statusPending) {
                    statusPending = false
                    setStatus(getString(R.string.status_listening))
                }
                var sum = 0.0
                for (i in 0 until n) sum += buf[i] * buf[i]
                val rmsRaw = sqrt(sum / n).toFloat()
                // Wave level example: an RMS of 0.02 gives sqrt(0.16) = 0.4; any RMS of 0.125 or
                // more pins it at 1.
                ui?.waveView?.push(min(1f, sqrt(rmsRaw * 8f)))
                // A full chunk is 1600 × 1000 / 16000 = 100 ms; integer division truncates short
                // reads, e.g. 100 samples count as 6 ms.
                val chunkMs = n * 1000L / SAMPLE_RATE
                elapsed += chunkMs
                if (!hands) return
                // Skip the first moments while the microphone settles
                if (elapsed < WARMUP_MS) return
                // The median level of the next stretch becomes the noise floor
                if (calibrated < 0f) {
                    // With full 100 ms chunks, samples are taken at elapsed 300 through 800 ms,
                    // six values, and index 3 of the sorted list becomes the floor, so one loud
                    // chunk does not raise it.
                    noiseSamples.add(rmsRaw)
                    if (elapsed >= WARMUP_MS + NOISE_SAMPLE_MS) {
                        noiseSamples.sort()
                        calibrated = noiseSamples[noiseSamples.size / 2]
                    }
                    return
                }
                // The line differs before and after 250 ms of speech. Example with a floor of
                // 0.002: before, it is max(0.005, 0.006) = 0.006; once talking with a speech
                // average of 0.04, it is max(0.0032, 0.01, 0.004) = 0.01, so trailing sound well
                // below the speaker's level counts as silence.
                val talking = speechMs >= MIN_SPEECH_MS
                val bound = if (talking)
                    max(maxOf(calibrated * 1.6f, speechRmsEma * 0.25f), MIN_SILENCE_LINE)
                else max(calibrated * 2.5f, MIN_SPEECH_LINE)
                // A loud chunk resets the silence run. The speech average ignores the first 500 ms
                // of speech, is then seeded with one value and moves 10% toward each later loud
                // chunk.
                if (rmsRaw > bound) { silentMs = 0L; speechMs += chunkMs
                    if (speechMs > LEVEL_SKIP_MS) speechRmsEma =
                        if (speechRmsEma == 0f) rmsRaw else speechRmsEma * (1f - SPEECH_LEVEL_ALPHA) + rmsRaw * SPEECH_LEVEL_ALPHA
                }
                else if (talking) silentMs += chunkMs
                val heardSpeech = speechMs >= MIN_SPEECH_MS
                val previewBaseline = previewChangedAt
                // Without detected speech, a preview that stopped changing also ends the take
                val previewDriven = !heardSpeech && previewBaseline > 0L
                // Example: with silenceStop at 1500 and previewInterval at 800, a preview-driven
                // stop waits max(1500, 2100) = 2100 ms after the last preview change; with neither
                // speech nor a preview, the take gives up after 8 s.
                val stop = if (heardSpeech) silentMs >= silenceStop
                    else if (previewDriven) System.currentTimeMillis() - previewBaseline >=
                        maxOf(silenceStop.toLong(), previewInterval * 2 + 500L)
                    else elapsed >= NO_SPEECH_TIMEOUT_MS
                // The 60 s cap applies in every branch. The check repeats on later chunks until
                // the main thread clears recording, so autoStop can be posted more than once; its
                // recording check turns the extra posts into no-ops.
                if (stop || elapsed >= MAX_RECORD_MS) {
                    vadInfo = "底噪=%.4f 說話=%dms 預覽接手=%s".format(calibrated, speechMs, previewDriven)
                    val detected = heardSpeech || previewDriven
                    mainHandler.post { autoStop(detected) }
                }
            }
            while (recording.get()) {
                val n = record.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                handleChunk(n)
                // runPreview is called from this thread; it snapshots chunks here and hands
                // decoding to previewExecutor.
                if (previewOn && System.currentTimeMillis() >= nextPreviewAt) {
                    val interval = previewInterval
                    // previewInterval is re-read each round so the pacing set after the last
                    // preview takes effect.
                    nextPreviewAt = System.currentTimeMillis() + interval
                    runPreview()
                }
            }
            // Drain what is still buffered after recording stopped
            val settleUntil = System.currentTimeMillis() + TAIL_MS
            // Runs for 350 ms after recording turns false, polling every 10 ms;
            // stopRecordingAndRecognize joins this thread before stopping the recorder and
            // collecting chunks, so this tail is included.
            while (System.currentTimeMillis() < settleUntil) {
                val n = record.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING)
                if (n > 0) handleChunk(n) else Thread.sleep(10)
            }
        }.also { it.start() }
    }

    private fun prepareRecorder(): AudioRecord? {
        // One AudioRecord is kept across takes and returned while it is still initialized.
        audioRecord?.let { if (it.state == AudioRecord.STATE_INITIALIZED) return it }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT
        )
        // The buffer size is in bytes: at least 16000, i.e. 4000 float samples or 250 ms of mono
        // audio. A constructor exception or an uninitialized record yields null, which
        // startRecording reports as a permission problem.
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                maxOf(minBuffer, SAMPLE_RATE)
            )
        } catch (e: Exception) {
            return null
        }
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return null
        }
        audioRecord = recorder
        return recorder
    }

    private fun releaseRecorder() {
        audioRecord?.let {
            // Stopped before release when still capturing; the field is cleared either way so
            // prepareRecorder builds a new one.
            if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
            it.release()
        }
        audioRecord = null
    }

    @Suppress("LongMethod")
    private fun runPreview() {
        // getAndSet checks and claims the slot in one step; every early return below clears
        // previewBusy again.
        if (previewBusy.getAndSet(true)) return
        val rec = recognizer
        val snap = snapshot()
        // At least 1 s (16000 samples) must be captured before a preview runs.
        if (rec == null || snap.size < PREVIEW_MIN_SECONDS * SAMPLE_RATE) { previewBusy.set(false); return }
        // Past 20 s (320000 samples) previews stop for the rest of the take, since each one
        // decodes the whole recording from the start.
        if (snap.size > PREVIEW_MAX_SECONDS * SAMPLE_RATE) {
            previewOn = false
            previewBusy.set(false)
            return
        }
        previewExecutor.execute {
            val t0 = System.currentTimeMillis()
            // Skip this round if the final decode holds the recognizer
            val text = snap.takeIf { decodeLock.tryLock() }?.let {
                // Padding and postProcess match the final path, so the preview looks like the
                // result that may replace it. A decode exception gives empty text, and the lock is
                // released only when tryLock succeeded.
                try { postProcess(decode(rec, padForRecognition(it))) }
                catch (_: Exception) { "" } finally {
                decodeLock.unlock() }
            } ?: ""
            val took = System.currentTimeMillis() - t0
            mainHandler.post {
                // Applied on the main thread and only while still recording, so a preview landing
                // after stop does not reappear; empty text leaves the previous preview in place.
                if (recording.get() && text.isNotEmpty()) {
                    if (text != previewText) previewChangedAt = System.currentTimeMillis()
                    currentInputConnection?.setComposingText(text, 1)
                    previewShown = true
                    previewText = text
                }
                // Pacing example: a 600 ms decode sets the next preview 900 ms out; 400 ms gives
                // 600, raised to 800; over 1200 ms previews pause for the rest of the take.
                if (took > PREVIEW_BUDGET_MS) {
                    previewOn = false
                    setStatus(getString(R.string.status_preview_paused))
                } else previewInterval = max(PREVIEW_INTERVAL_MS, (took * PREVIEW_PACE).toLong())
            }
            previewBusy.set(false)
        }
    }

    /**
     * Copies every chunk into one array under the lock without clearing the list, so recording
     * keeps appending.
     */
    private fun snapshot(): FloatArray = synchronized(chunks) {
        val total = chunks.sumOf { it.size }
        FloatArray(total).also { out ->
            var pos = 0
            for (c in chunks) { c.copyInto(out, pos); pos += c.size }
        }
    }

    private fun decode(rec: OfflineRecognizer, padded: FloatArray): String {
        // One stream per call, released in finally even when decoding throws; the result text is
        // trimmed.
        val stream = rec.createStream()
        return try {
            stream.acceptWaveform(padded, SAMPLE_RATE)
            rec.decode(stream)
            rec.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    /** Hangul or kana in a result that was asked to be Chinese. */
    private fun foreignScriptGarbage(raw: String): Boolean {
        // Only checked when the ASR language is zh; the ranges are the Hangul syllable block and
        // the hiragana and katakana letters.
        if (VocabStore.asrLanguage(this) != VocabStore.LANG_ZH) return false
        return raw.any { c ->
            (c in '\uAC00'..'\uD7A3') || (c in '\u3041'..'\u3096') || (c in '\u30A1'..'\u30FA')
        }
    }

    /**
     * Order: drop foreign-script results, convert to Traditional Chinese and apply TwConvert,
     * apply the vocabulary when enabled, then punctuation width and stripping. A step that throws
     * leaves the text from the step before.
     */
    private fun postProcess(raw: String): String {
        if (raw.isEmpty()) return raw
        if (foreignScriptGarbage(raw)) {
            Log.i(TAG, "已指定中文卻解出諺文／假名，整句作廢：$raw")
            return ""
        }
        var text = raw
        text = try {
            TwConvert.apply(ZhConverterUtil.toTraditional(text))
        } catch (_: Exception) { text }
        if (VocabStore.isEnabled(this)) {
            text = try {
                VocabStore.vocabulary(this).apply(text)
            } catch (_: Exception) { text }
        }
        if (!VocabStore.autoPunctWidth(this)) text = Punct.toHalf(text)
        if (!punctuateThisTake) text = Punct.strip(text)
        return text
    }

    private var previewShown = false

    private fun clearPreview() {
        // previewText is always cleared, but the field's composing text is touched only when a
        // preview was placed there.
        previewText = ""
        if (!previewShown) return
        previewShown = false
        currentInputConnection?.run { setComposingText("", 1); finishComposingText() }
    }

    private fun autoStop(heard: Boolean) {
        // Posted by the record thread in hands-free mode and skipped once the take has ended. With
        // no speech and no preview text the take is cancelled instead of recognized.
        if (!recording.get()) return
        ui?.setVoiceActive(false)
        if (!heard && previewText.isEmpty()) {
            cancelRecording("免持：一直沒聽到說話，$vadInfo")
            setStatus(getString(R.string.status_empty))
            return
        }
        stopRecordingAndRecognize()
    }

    private fun cancelRecording(reason: String = "未註明") {
        // getAndSet makes a second cancel, or a cancel after stop, do nothing. Audio is discarded
        // and any preview removed from the field; the recorder is stopped but kept for the next
        // take. The record thread's drain is waited for, so it neither reads into nor stops a
        // take that starts right after.
        if (!recording.getAndSet(false)) return
        ui?.setVoiceActive(false); ui?.waveView?.stop()
        recordThread?.join(850)
        recordThread = null
        audioRecord?.let { if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop() }
        synchronized(chunks) { chunks.clear() }
        if (previewText.isNotEmpty()) AsrLog.note(this,
            "收音取消（$reason），預覽的字被清掉：${AsrLog.shorten(previewText)}")
        clearPreview()
        setStatus(getString(R.string.status_ready))
    }

    private fun stopRecordingAndRecognize() {
        if (!recording.getAndSet(false)) return
        // Captured before the decode so a cancel or session restart during it is detected when the
        // result arrives.
        val gen = generation.get()
        ui?.setVoiceActive(false); ui?.waveView?.stop()
        // Waits up to 850 ms for the record thread's last blocking read and 350 ms drain before
        // the recorder stops and chunks are collected.
        recordThread?.join(850)
        recordThread = null
        audioRecord?.let {
            if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
        }
        val raw = synchronized(chunks) {
            val total = chunks.sumOf { it.size }
            FloatArray(total).also { out ->
                var pos = 0
                for (c in chunks) {
                    c.copyInto(out, pos)
                    pos += c.size
                }
            }.also { chunks.clear() }
        }
        // Under 0.3 s (4800 samples) nothing is decoded and any preview is cleared.
        if (raw.size < SAMPLE_RATE * MIN_SECONDS) {
            clearPreview()
            setStatus(getString(R.string.status_ready))
            return
        }

        val padded = padForRecognition(raw)
        // If the model is still loading, the captured audio is dropped and the loading status is
        // shown.
        val rec = recognizer ?: run {
            setStatus(getString(R.string.status_loading))
            return
        }

        val useCloud = CloudAsr.shouldUse(this)
        setStatus(getString(if (useCloud) R.string.status_recognizing_cloud else R.string.status_recognizing))
        executor.execute {
            // Cloud first when CloudAsr.shouldUse was true at stop time; a null or foreign-script
            // reply falls back to the local recognizer, which waits on decodeLock for a running
            // preview.
            val cloud: String? = if (useCloud) CloudAsr.transcribe(this, padded) else null
            val fellBack = useCloud && cloud == null
            if (fellBack) {
                setStatus(getString(R.string.status_cloud_fallback))
            }
            // Label written to AsrLog to tell which engine produced the text.
            val engineLabel = when {
                !useCloud -> "本機"
                cloud == null -> "雲端沒回→本機"
                foreignScriptGarbage(cloud) -> "雲端回外語→本機"
                else -> "雲端"
            }
            val cloudResult = cloud?.takeUnless { foreignScriptGarbage(it) }
            if (cloud != null && cloudResult == null) {
                Log.i(TAG, "雲端回傳外語，改用本機辨識")
            }
            val rawText = cloudResult ?: decodeLock.withLock { decode(rec, padded) }
            // Computed on the raw text so an empty result can be reported as a discarded language
            // rather than as silence.
            val garbage = foreignScriptGarbage(rawText)
            var processed = postProcess(rawText)
            if (processed.isNotEmpty()) {
                // listMode is read once; a take that yields text clears it and updates the
                // keyboard on the main thread.
                val listed = listMode
                processed = try {
                    ListFormat.apply(processed, listed)
                } catch (_: Exception) { processed }
                // List mode applies to a single take only
                if (listed) {
                    listMode = false
                    mainHandler.post { ui?.setListMode(false) }
                }
            }
            val text = processed
            mainHandler.post {
                val secs = padded.size / SAMPLE_RATE.toFloat()
                // A generation mismatch means the take was voided meanwhile, so the result is only
                // logged.
                if (gen != generation.get()) {
                    AsrLog.record(this@VoiceInputService, secs, engineLabel, rawText.length, text.length,
                        previewText.length, "作廢（期間被取消過）")
                    return@post
                }
                when {

                    // An empty final result with a preview showing commits the preview text
                    // instead, which replaces the composing region.
                    text.isEmpty() && previewShown && previewText.isNotEmpty() -> {
                        AsrLog.record(this@VoiceInputService, secs, engineLabel, rawText.length, text.length,
                            previewText.length, "用預覽墊底：${AsrLog.shorten(previewText)}")
                        Log.i(TAG, "定稿是空的，改用預覽的結果：$previewText")
                        previewShown = false
                        currentInputConnection?.commitText(previewText, 1)
                        ui?.offerHomophoneFix(previewText)
                        setStatus(getString(R.string.status_preview_used))
                    }

                    text.isEmpty() -> {
                        AsrLog.record(this@VoiceInputService, secs, engineLabel, rawText.length, text.length,
                            previewText.length, "空白（預覽顯示中=$previewShown）")
                        // Nothing recognized: the preview, if any, is removed from the field.
                        clearPreview()
                        setStatus(getString(if (garbage) R.string.status_lang_discarded
                            else R.string.status_empty))
                    }
                    else -> {
                        AsrLog.record(this@VoiceInputService, secs, engineLabel, rawText.length, text.length,
                            previewText.length, "送出：${AsrLog.shorten(text)}")
                        previewShown = false
                        // Committing replaces the composing preview, so previewShown is cleared
                        // first to keep clearPreview from touching the field later.
                        currentInputConnection?.commitText(text, 1)
                        ui?.offerHomophoneFix(text)
                        setStatus(getString(
                            if (fellBack) R.string.status_cloud_fallback
                            else R.string.status_ready
                        ))
                    }
                }
            }
        }
    }

    /** Surrounds the samples with silence and keeps a minimum length for the recognizer. */
    private fun padForRecognition(samples: FloatArray): FloatArray {
        // Example: 0.5 s (8000 samples) plus 4000 zeros on each side is 16000, under the
        // 19200-sample minimum, so the result is 19200 long with the audio at offset 4000 and
        // zeros after; 3 s gives 56000.
        val leadSamples = (PAD_SECONDS * SAMPLE_RATE).toInt()
        val minimum = (MIN_FEED_SECONDS * SAMPLE_RATE).toInt()
        val out = FloatArray(maxOf(samples.size + leadSamples * 2, minimum))
        samples.copyInto(out, destinationOffset = leadSamples)
        return out
    }

    private fun setStatus(message: String) {
        // Callable from the record thread and executors, since the update is posted to the main
        // thread.
        mainHandler.post { ui?.setStatus(message) }
    }

    override fun onDestroy() {
        // Clearing the flag lets the record thread leave its loop; the shared recognizer stays
        // loaded for the process. The executors finish their queued work and then end, after the
        // record thread, which may still hand one a preview.
        recording.set(false)
        clearPreview()
        releaseRecorder()
        recordThread?.join(850)
        executor.shutdown(); previewExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * recognizer, loadedModelId and initLock belong to the process, not to one service, so a
     * recreated service reuses a loaded model.
     */
    companion object {
        private const val TAG = "VoiceType"
        private const val SAMPLE_RATE = 16000
        private const val WARMUP_MS = 300L
        private const val NOISE_SAMPLE_MS = 500L
        private const val LEVEL_SKIP_MS = 500L
        private const val MIN_SPEECH_MS = 250L
        private const val MIN_SILENCE_LINE = 0.004f
        private const val MIN_SPEECH_LINE = 0.006f
        private const val SPEECH_LEVEL_ALPHA = 0.1f
        private const val TAIL_MS = 350L
        private const val OUTSIDE_HIDE_DELAY_MS = 600L
        private const val PAD_SECONDS = 0.25f
        private const val MIN_SECONDS = 0.3f
        private const val MIN_FEED_SECONDS = 1.2f
        private const val MAX_RECORD_MS = 60_000L
        private const val PREVIEW_BUDGET_MS = 1200L
        private const val PREVIEW_PACE = 1.5f
        private const val PREVIEW_MAX_SECONDS = 20f
        private const val PREVIEW_MIN_SECONDS = 1.0f
        private const val PREVIEW_INTERVAL_MS = 800L
        private const val NO_SPEECH_TIMEOUT_MS = 8000L

        @Volatile
        private var loadedModelId: String? = null

        @Volatile
        private var recognizer: OfflineRecognizer? = null

        /**
         * Serializes loads so two queued requests never build or release the model at the same
         * time.
         */
        private val initLock = Any()
    }
}
