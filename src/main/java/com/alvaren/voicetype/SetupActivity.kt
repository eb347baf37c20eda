/*
 * Builds the voice input method's single scrolling setup screen in code, with no XML layout: four
 * numbered onboarding steps, many preference checkboxes, a list of imported code tables,
 * recognition options, version info and an update checker. Each control reads its starting state
 * from VocabStore, Account, AppModeStore or LayoutStore and writes back on change, so the activity
 * keeps no preference values of its own. Model downloads, APK updates, table imports and the
 * account feature refresh run on plain threads and post their results back through one main-looper
 * Handler. onResume rebuilds the status lines, layout list, features and update banner each time
 * the user returns from system settings or a picker.
 */
package com.alvaren.voicetype

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Extends the framework Activity, so requestPermissions, checkSelfPermission and
 * startActivityForResult used below are the platform versions, not compat wrappers.
 */
class SetupActivity : Activity() {

    /**
     * These lateinit views are assigned only in onCreate. refreshStatus writes to them, so it must
     * not run before onCreate has finished.
     */
    private lateinit var modelButton: Button
    private lateinit var stepModel: TextView
    private lateinit var stepEnable: TextView
    private lateinit var stepPermission: TextView
    private lateinit var vocabStatus: TextView
    /**
     * Nullable rather than lateinit so that refreshLayoutList can return quietly when it runs
     * before this container exists.
     */
    private var layoutList: LinearLayout? = null
    /**
     * All worker threads below post their UI changes through this main-looper handler, because
     * views may only be touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Request code matched in onActivityResult to tell the code-table file picker apart from other
     * results. The microphone request uses 1.
     */
    private val pickCinRequest = 42

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Converts 16dp to pixels. At density 2.75 this gives 16 × 2.75 = 44 px. The same value is
        // passed to applyBarInsets at the end.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(TextView(this).apply {
            text = "範例智能中英文語音輸入法\n\n" +
                "按住麥克風說話、放開自動輸入文字。\n" +
                "辨識完全在手機上執行，語音不會離開你的裝置。\n\n" +
                "依序完成四個步驟："
            textSize = 16f
        })

        // The update banner and button start hidden. Only showUpdate, or report when no manual
        // check has run, makes them visible.
        updateStatus = TextView(this).apply { visibility = View.GONE }
        root.addView(updateStatus)
        updateButton = Button(this).apply {
            visibility = View.GONE
            setOnClickListener { startUpdate() }
        }
        root.addView(updateButton)

        // The step status lines start empty. refreshStatus, called from onResume, fills in each
        // ✅/❌ text.
        stepModel = TextView(this); root.addView(stepModel)
        modelButton = Button(this).apply {
            text = "1. 下載辨識模型（約 153MB，僅需一次）"
            setOnClickListener { showModelPicker() }
        }
        root.addView(modelButton)

        stepEnable = TextView(this); root.addView(stepEnable)
        root.addView(Button(this).apply {
            text = "2. 啟用這個輸入法"
            setOnClickListener {
                // Opens the system input method settings. When the user comes back, onResume calls
                // refreshStatus, which re-checks whether this IME is enabled.
                startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }
        })

        stepPermission = TextView(this); root.addView(stepPermission)
        root.addView(Button(this).apply {
            text = "3. 授權麥克風"
            setOnClickListener {
                // Request code 1 is not checked on return. onRequestPermissionsResult only calls
                // refreshStatus, which reads the current permission state.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            }
        })

        root.addView(Button(this).apply {
            text = "4. 切換到語音輸入法"
            setOnClickListener {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showInputMethodPicker()
            }
        })

        vocabStatus = TextView(this); root.addView(vocabStatus)
        root.addView(Button(this).apply {
            text = "自有詞語與雲端同步"
            setOnClickListener {
                startActivity(Intent(this@SetupActivity, VocabularyActivity::class.java))
            }
        })

        root.addView(TextView(this).apply {
            text = "\n之後在任何輸入框：\n" +
                "・右上角 🎤 → 一按進語音；語音畫面右上角 ⌨ → 回到剛才的打字鍵盤\n" +
                "・上下滑動鍵盤 → 切換注音／英文／自訂鍵盤\n" +
                "・按一下 ⇧ 只大寫下一個字，連按兩下鎖定大寫；空格兩側的 ，。也會換成 ？！\n" +
                "・左右滑動鍵盤 → 切到 Emoji 或標點符號\n" +
                "（不習慣手勢的話，下面可以關掉，左下角會改成一顆切換鍵）\n" +
                "・長按空格 → 輸入法設定（回到這一頁）與切換輸入法\n" +
                "・電話、金額這類數字欄位會自動變成數字九宮格；\n" +
                "　注音／英文的空格右邊也有「123」可以手動切\n" +
                "第一次辨識前模型需載入數秒，之後就很快。"
            textSize = 14f
        })

        root.addView(CheckBox(this).apply {
            text = "鍵盤上顯示切換輸入法鍵（🌐）"
            // Every checkbox below sets isChecked before it attaches its listener, so filling in
            // the stored value does not fire a write back to the store.
            isChecked = VocabStore.imeSwitchKey(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setImeSwitchKey(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "手機本身通常已經有系統的輸入法切換鈕，預設就不再放一顆免得重複。\n" +
                "不開也沒關係：長按空格的選單裡就有「切換輸入法」。"
            textSize = 12f
        })

        // Inserts the open-mode policy and mode radio groups at this point in the vertical order,
        // between the switch-key option and the hide-on-touch option.
        addOpenModeSetting(root)

        root.addView(CheckBox(this).apply {
            text = "點鍵盤以外的地方，自動收起鍵盤"
            isChecked = VocabStore.hideOnOutsideTouch(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setHideOnOutsideTouch(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "開著（預設）：點一下 App 的畫面或捲動，鍵盤就往下收起來，不再擋住內容。點輸入框鍵盤會照常出現；語音收音中不會收起。\n" +
                "某些 App 點輸入框時鍵盤會閃一下的話，可以關掉。"
            textSize = 12f
        })

        root.addView(CheckBox(this).apply {
            text = "滑動鍵盤切換模式（上下換輸入法、左右換 Emoji／標點）"
            isChecked = VocabStore.swipeSwitch(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setSwipeSwitch(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "開著（預設）：上下滑動鍵盤換注音／英文／自訂鍵盤，左右滑動換 Emoji 或標點。\n" +
                "關掉：左下角會出現一顆模式切換鍵，滑動則完全不作用 —— 打字時容易誤觸發手勢的人請關掉這個。"
            textSize = 12f
        })

        root.addView(CheckBox(this).apply {
            text = "標點與 Emoji 點一次就回到鍵盤"
            isChecked = VocabStore.panelSingleShot(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setPanelSingleShot(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "開著（預設）：點一個標點或 emoji 就自動回到原本的鍵盤，適合「打一個標點然後繼續打字」。\n" +
                "關掉：會留在面板裡，連續打好幾個 emoji 或括號時不必一直重開。"
            textSize = 12f
        })

        root.addView(CheckBox(this).apply {
            text = "標點依中英文自動全形／半形"
            isChecked = VocabStore.autoPunctWidth(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setAutoPunctWidth(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "開著（預設）：中文句子的逗號句號用全形「，。」，而 +886、3+5、50%、#標籤 這種用半形，跟一般人打字的習慣一致。\n" +
                "關掉：所有標點一律半形（, . ? !）—— 寫程式、填表單、貼進舊系統時會需要。語音辨識出來的標點也一起跟著換，不會同一份文件裡兩種混著。"
            textSize = 12f
        })

        root.addView(CheckBox(this).apply {
            text = "放大鍵盤（字和按鍵一起變大）"
            isChecked = VocabStore.bigKeyboard(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setBigKeyboard(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "鍵盤上的字刻意不跟著系統的「字體大小」設定走 —— 那樣只有字會變大、按鍵不會，字就會超出按鍵被切掉（平板和調過字體的手機上很常見）。\n" +
                "看不清楚請開這個，字和按鍵會一起等比放大，鍵盤會佔多一點螢幕。"
            textSize = 12f
        })

        root.addView(TextView(this).apply { text = "\n平板與橫向（三個都可以同時開，會疊加）"; textSize = 14f })
        root.addView(CheckBox(this).apply {
            text = "單手模式（鍵盤縮窄靠一邊）"
            isChecked = VocabStore.oneHanded(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setOneHanded(this@SetupActivity, on)
            }
        })
        root.addView(CheckBox(this).apply {
            text = "　└ 靠左（不勾為靠右）"
            isChecked = VocabStore.oneHandedLeft(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setOneHandedLeft(this@SetupActivity, on)
            }
        })
        root.addView(CheckBox(this).apply {
            text = "分割鍵盤（中間留空隙，兩手各管一邊）"
            isChecked = VocabStore.splitKeyboard(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setSplitKeyboard(this@SetupActivity, on)
            }
        })
        root.addView(CheckBox(this).apply {
            text = "浮動鍵盤（縮小並離開螢幕底部）"
            isChecked = VocabStore.floatingKeyboard(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setFloatingKeyboard(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "大螢幕手機與平板上，鍵盤攤開整個螢幕寬時，中間那幾顆鍵拇指其實搆不到。單手是縮窄靠一邊、分割是中間留空隙兩手各管一半、浮動是縮小並抬離底部（旁邊的空白仍然點得到下面的 App）。\n" +
                "改完回到輸入框就會生效，不必重開。"
            textSize = 12f
        })

        root.addView(TextView(this).apply { text = "\n鍵盤"; textSize = 14f })
        root.addView(CheckBox(this).apply {
            text = "使用注音鍵盤"
            isChecked = VocabStore.bopomofoEnabled(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setBopomofoEnabled(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "關掉之後，上下滑動就不會再切到注音 —— 改用嘸蝦米、倉頡這類自訂鍵盤的人用不到它，每次切模式都滑過去很煩。\n" +
                "語音與英文不能關：語音是這個 App 的主功能，英文關掉就打不出 ASCII。"
            textSize = 12f
        })

        root.addView(TextView(this).apply { text = "\n自訂鍵盤（匯入字碼表）"; textSize = 14f })
        layoutList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(layoutList)
        root.addView(Button(this).apply {
            text = "匯入字碼表"
            setOnClickListener { pickCinFile() }
        })
        root.addView(TextView(this).apply {
            text = "支援嘸蝦米官方 Linux 套件的 ibus 版（.db），以及通用的 .cin 字碼表（倉頡、行列、大易…）；.tar.gz 壓縮檔可以直接丟進來，裡面有幾種就匯入幾種。匯入幾個都可以，勾起來的會加進上下滑動的循環。\n" +
                "鍵位就是實體鍵盤的位置，手不必重新學；空格兩側是 ，。（嘸蝦米照樣能當字碼），其他標點按功能列的「符號」。\n" +
                "本 App 不內建也不散布任何字碼表 —— 請匯入你自己合法取得的檔案，匯入後只存在這支手機裡，不會上傳。"
            textSize = 12f
        })

        root.addView(TextView(this).apply { text = "\n語音辨識"; textSize = 14f })
        root.addView(CheckBox(this).apply {
            text = "只辨識中文與英文"
            // Only the stored value "zh" shows as checked. Any other value shows unchecked, and
            // toggling writes either "zh" or "auto".
            isChecked = VocabStore.asrLanguage(this@SetupActivity) == VocabStore.LANG_ZH
            setOnCheckedChangeListener { _, on ->
                VocabStore.setAsrLanguage(this@SetupActivity, if (on) VocabStore.LANG_ZH else VocabStore.LANG_AUTO)
            }
        })
        // cloudOn only adds one more sentence to the explanation text below. The cloud checkbox
        // itself is gated by a second hasFeature call further down.
        val cloudOn = Account.hasFeature(this, Account.FEATURE_CLOUD_ASR)
        root.addView(TextView(this).apply {
            text = "開著（預設）：講中文、講英文、中英混講都照樣辨識。\n" +
                "關掉：改成自動判斷語言，日文、韓文、粵語也認得 —— 代價是講中文時偶爾會被判成別的語言，整句變成一串看不懂的韓文或日文。要用這些語言再關。\n" +
                "（「中文加強」與「電腦版同款」兩顆模型本來就只認中文，不受這裡影響。）" +
                (if (cloudOn) "\n雲端高精度辨識一律以中文為主，不受這個設定影響；要講日文、韓文、粵語請先關掉雲端辨識。"
                 else "")
            textSize = 12f
        })
        root.addView(CheckBox(this).apply {
            text = "免持：點一下麥克風說話，說完自動送出"
            isChecked = VocabStore.handsFree(this@SetupActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setHandsFree(this@SetupActivity, on)
            }
        })
        root.addView(TextView(this).apply {
            // The silence timeout in milliseconds is shown in seconds with one decimal, so 1500
            // becomes "1.5". That string is then placed at the end of the leading sentence.
            text = "%.1f 秒就自動辨識送出。想提早送出再點一下麥克風即可。"
                .format(VocabStore.silenceMs(context) / 1000f).let {
                    "不用一直按著麥克風：點一下開始說話，停頓約 $it"
                }
            textSize = 12f
        })
        root.addView(CheckBox(this).apply {
            text = "說話時同步顯示辨識中的字"
            // Inside this apply block, context is the CheckBox's context, which is this activity.
            isChecked = VocabStore.livePreview(context)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setLivePreview(context, on)
            }
        })
        root.addView(TextView(this).apply {
            text = "講的時候就先把字顯示在輸入框（底下有底線的暫定字），放開時再用完整語音重算一次才定稿 —— " +
                "準確度跟不開完全一樣。\n" +
                "代價是講話時處理器要一直運算，比較耗電；手機跟不上時會自動停用。" +
                "「電腦版同款」模型不支援這個功能（它一律把語音補成 30 秒才算）。"
            textSize = 12f
        })
        // 只有帳號開通雲端辨識時才顯示
        if (Account.hasFeature(this, Account.FEATURE_CLOUD_ASR)) {
            root.addView(CheckBox(this).apply {
                text = "雲端高精度辨識（會上傳語音）"
                isChecked = Account.cloudAsrEnabled(this@SetupActivity)
                setOnCheckedChangeListener { _, on ->
                    Account.setCloudAsrEnabled(this@SetupActivity, on)
                }
            })
            root.addView(TextView(this).apply {
                text = "打開後，錄到的語音會上傳到公司自架的伺服器辨識，用的是桌機等級的模型，" +
                    "比手機上的準、也快。\n" +
                    "關著的時候完全在本機辨識，語音不會離開這支手機（預設就是關的）。\n" +
                    "沒有網路或伺服器忙碌時會自動改用本機辨識，不會因此打不出字。\n" +
                    "自有詞語與繁體轉換仍然在手機上處理，不會送上去。"
                textSize = 12f
            })
        }

        // 版本資訊：附上 assets 裡 build_info.txt 的內容，讀不到就只顯示版號
        root.addView(TextView(this).apply {
            val info = packageManager.getPackageInfo(packageName, 0)
            val code = info.versionCode
            // Any failure to open or read the asset gives an empty string. The tag then falls back
            // to "build <code>"; otherwise it becomes, for example, "build 57・<asset text>".
            val built = try { assets.open("build_info.txt").bufferedReader().use { it.readText().trim() } }
                catch (e: Exception) { "" }
            val tag = if (built.isEmpty()) "build $code" else "build $code・$built"
            text = "\n範例智能中英文語音輸入法 ${info.versionName}（${tag}）\n範例集團 開發與維護"
            textSize = 12f
        })

        root.addView(Button(this).apply {
            text = "辨識紀錄（回報問題時用）"
            setOnClickListener { showAsrLog() }
        })
        root.addView(TextView(this).apply {
            text = "記下最近幾次語音辨識走了哪條路（雲端還是本機）、結果多長、有沒有被清掉。" +
                "遇到「字出現又消失」這類問題時，把這裡的內容附上來最好查。\n" +
                "只存在這支手機裡，不會上傳。"
            textSize = 12f
        })

        root.addView(Button(this).apply {
            text = "檢查更新"
            setOnClickListener {
                // Ignores presses while an APK download is running. Setting manualFlow routes
                // every later report to manualStatus and makes showUpdate return early, for the
                // rest of this activity instance.
                if (updating) return@setOnClickListener
                manualFlow = true
                updateStatus.visibility = View.GONE
                updateButton.visibility = View.GONE
                report("檢查中…")
                // The callback goes straight to startUpdate, so a manually found update starts
                // downloading with no extra tap. The isFinishing check skips the work if the
                // screen is closing. "Already up to date" is shown only once the check has
                // answered with nothing newer, and a failed check says so instead.
                Updater.checkInBackground(this@SetupActivity, true, onNone = { failed ->
                    handler.post { if (!updating) report(if (failed) "❌ 檢查更新失敗（請確認網路後再試）" else "已經是最新版本") }
                }) { _ ->
                    handler.post { if (!isFinishing) startUpdate() }
                }
            }
        })
        // Placed right after the check button so that manual-check messages appear next to it, not
        // in the banner at the top.
        manualStatus = TextView(this).apply {
            visibility = View.GONE
            textSize = 13f
            setPadding(0, dp(4), 0, dp(8))
        }
        root.addView(manualStatus)

        // The whole column scrolls, and applyBarInsets receives the root and the same 16dp
        // padding.
        setContentView(ScrollView(this).apply { addView(root) })
        applyBarInsets(root, pad)
    }

    // ── 模型 ──

    private fun showModelPicker() {
        // ModelStore.isDownloading is shared state, so a second download cannot start while one is
        // running, even one started from an earlier screen.
        if (ModelStore.isDownloading) {
            toast("正在下載模型，請稍候"); return
        }
        val catalog = ModelStore.catalog()
        val current = ModelStore.currentId(this)
        // Labels are built in catalog order, so the index i from the dialog maps straight back to
        // catalog[i]. The size uses integer division: 160,432,128 bytes / 1,048,576 gives 153MB.
        val labels = catalog.map { m ->
            val tag = when {
                // The "in use" tag needs both conditions. A current id whose files are not ready
                // falls through to the size label, so it can be downloaded again.
                m.id == current && ModelStore.isReady(this, m.id) -> "● 使用中"
                ModelStore.isReady(this, m.id) -> "○ 已下載（點一下切換）"
                else -> "未下載・${m.size / (1024 * 1024)}MB"
            }
            buildString {
                append("${m.name}　$tag\n")
                if (m.pros.isNotEmpty()) append("　優點：${m.pros}\n")
                if (m.cons.isNotEmpty()) append("　缺點：${m.cons}")
            }
        }
        AlertDialog.Builder(this)
            .setTitle("選擇辨識模型")
            .setItems(labels.toTypedArray()) { _, i -> useModel(catalog[i]) }
            .setNeutralButton("清出空間") { _, _ -> showRemovableModels() }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 列出可清除的模型，顯示目前佔用空間讓人決定該清哪些 */
    private fun showRemovableModels() {
        val current = ModelStore.currentId(this)
        // A model counts as removable only when it is downloaded and is not the current one, so
        // the active model can never be deleted from here.
        val removable = ModelStore.catalog().filter {
            it.id != current && ModelStore.isReady(this, it.id)
        }
        if (removable.isEmpty()) {
            toast("沒有可以刪除的模型（使用中的不能刪）"); return
        }
        val labels = removable.map {
            "${it.name}（釋放約 ${ModelStore.installedSizeMb(this, it.id)}MB）"
        }
        AlertDialog.Builder(this)
            .setTitle("刪除模型")
            .setItems(labels.toTypedArray()) { _, i ->
                val m = removable[i]
                // The toast and refresh appear only when remove returns true. A false result
                // closes the dialog without any message.
                if (ModelStore.remove(this, m.id)) {
                    toast("已刪除「${m.name}」")
                    refreshStatus()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun useModel(model: ModelStore.Model) {
        // An already downloaded model switches at once with no network use. Otherwise a
        // confirmation dialog shows download size and disk use before anything is fetched.
        if (ModelStore.isReady(this, model.id)) {
            ModelStore.setCurrentId(this, model.id)
            refreshStatus()
            toast("已切換到「${model.name}」，下次辨識就會用它")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("下載「${model.name}」")
            .setMessage(buildString {
                append("下載 ${model.size / (1024 * 1024)}MB，" +
                    "手機上佔用約 ${model.diskMb}MB。\n\n")
                if (model.pros.isNotEmpty()) append("優點：${model.pros}\n\n")
                if (model.cons.isNotEmpty()) append("缺點：${model.cons}\n\n")
                append("建議在 Wi-Fi 下進行。下載後可以隨時切回其他模型。")
            })
            .setPositiveButton("下載") { _, _ -> downloadModel(model) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun downloadModel(model: ModelStore.Model) {
        // The button stays disabled while the download runs. On success, refreshStatus re-enables
        // it from ModelStore.isDownloading; on failure it is re-enabled directly.
        modelButton.isEnabled = false
        Thread {
            try {
                // ModelStore.download blocks this thread until it finishes, and its progress
                // callback posts the done text to the step line. setCurrentId runs only if
                // download returns without throwing.
                ModelStore.download(this, model) { p, done ->
                    handler.post { stepModel.text = "\u2b07\ufe0f ${model.name}：$done" }
                }
                handler.post {
                    ModelStore.setCurrentId(this, model.id)
                    refreshStatus()
                    stepModel.text = "✅ 「${model.name}」已就緒，可以開始使用"
                }
            } catch (e: Exception) {
                handler.post {
                    stepModel.text = "❌ 下載失敗：${e.message}（請確認網路後再試）"
                    modelButton.isEnabled = true
                }
            }
        }.start()
    }

    // ── 更新 ──
    private lateinit var updateStatus: TextView
    /**
     * Shown by showUpdate. Tapping it runs startUpdate, which needs Updater.available to be set.
     */
    private lateinit var updateButton: Button
    /**
     * True from the start of an APK download until it succeeds or fails. It blocks startUpdate
     * from running twice and makes the manual check button ignore presses.
     */
    private var updating = false
    private var manualFlow = false   // 這次更新是使用者手動查的
    private var manualStatus: TextView? = null
    /**
     * Sends status text to the manual-check line once a manual check has happened, and otherwise
     * to the top banner.
     */
    private fun report(msg: String) {
        if (manualFlow) { manualStatus?.apply { visibility = View.VISIBLE; text = msg } }
        else { updateStatus.visibility = View.VISIBLE; updateStatus.text = msg }
    }

    /**
     * Converts dp to whole pixels by truncating. At density 3, dp(4) is 12 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun showUpdate(info: Updater.Info) {
        if (manualFlow) return   // 手動路徑自己有狀態回報，避免重複報
        updateStatus.visibility = View.VISIBLE
        updateStatus.text = "🎉 有新版本 ${info.versionName}\n${info.notes}"
        updateButton.visibility = View.VISIBLE
        updateButton.text = "立即更新到 ${info.versionName}"
        // The button stays disabled while a download is in progress, so the banner can be
        // refreshed from onResume without starting a second install.
        updateButton.isEnabled = !updating
    }

    /**
     * Does nothing unless an update is known and none is running. If the app may not install
     * packages, it opens that permission screen and returns, and the user must tap again after
     * granting it.
     */
    private fun startUpdate() {
        val info = Updater.available ?: return
        if (updating) return
        if (!Updater.canInstall(this)) {
            report("請先允許「安裝不明應用程式」，回來後再按一次更新")
            Updater.openInstallPermission(this)
            return
        }
        updating = true
        updateButton.isEnabled = false
        report("\u2b07\ufe0f 找到新版 ${info.versionName}，開始下載…")
        Thread {
            try {
                // Updater.download blocks this thread and reports whole-percent progress. Its
                // return value is passed to Updater.install on the main thread.
                val apk = Updater.download(this, info) { p ->
                    handler.post { report("\u2b07\ufe0f 更新中…下載 ${info.versionName}　$p%") }
                }
                handler.post {
                    // updating is cleared and the button re-enabled before install starts, so if
                    // the installer is cancelled the user can tap again and download again.
                    updating = false
                    report("下載完成，請在接下來的畫面按「安裝」")
                    updateButton.isEnabled = true
                    Updater.install(this, apk)
                }
            } catch (e: Exception) {
                handler.post {
                    updating = false
                    updateButton.isEnabled = true
                    report("❌ 更新失敗：${e.message}（可到官網手動下載）")
                }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Shows the cached state at once through the direct call below. The asynchronous catalog
        // refresh then calls refreshStatus again when new data arrives.
        ModelStore.refreshCatalog { handler.post { refreshStatus() } }
        refreshStatus()
        refreshLayoutList()
        refreshFeatures()
        // 已經知道有新版就直接顯示，不必再發一次請求
        val available = Updater.available
        if (available != null) {
            showUpdate(available)
        } else {
            // Only one request per resume. A found update shows the banner through showUpdate,
            // which stays silent once a manual check has run.
            Updater.checkInBackground(this) { info ->
                handler.post { showUpdate(info) }
            }
        }
    }

    /** 重新取得帳號的功能開關；有變動才重建本頁 */
    private fun refreshFeatures() {
        // Takes a snapshot of the feature set, refreshes it on a worker thread, and calls recreate
        // only if it changed. Recreating rebuilds the whole screen, which adds or removes the
        // cloud options. Refresh failures are dropped silently.
        if (!Account.isLoggedIn(this)) return
        val before = Account.features(this)
        Thread {
            try { Account.refreshFeatures(this) } catch (e: Exception) { return@Thread }
            handler.post {
                if (!isFinishing && Account.features(this) != before) recreate()
            }
        }.start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refreshStatus()
    }

    private fun refreshStatus() {
        // Called with no id, so it tells whether the current model is ready.
        val ready = ModelStore.isReady(this)
        // If the current id is not in the catalog, for example before refreshCatalog returns, the
        // status line shows the raw id instead of a name.
        val current = ModelStore.catalog().find { it.id == ModelStore.currentId(this) }
        stepModel.text = if (ready) "✅ 辨識模型：${current?.name ?: ModelStore.currentId(this)}"
        else "❌ 辨識模型尚未下載"
        modelButton.text = if (ready) "1. 更換辨識模型" else "1. 下載辨識模型（僅需一次）"
        // This is what re-enables the model button after a successful download, since
        // downloadModel only re-enables it directly on failure.
        modelButton.isEnabled = !ModelStore.isDownloading

        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Any exception from the system service is treated as "not enabled", so the step shows ❌
        // rather than crashing.
        val enabled = try {
            imm.enabledInputMethodList.any { it.packageName == packageName }
        } catch (e: Exception) { false }
        stepEnable.text = if (enabled) "✅ 輸入法已啟用" else "❌ 輸入法尚未啟用"

        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        stepPermission.text = if (granted) "✅ 麥克風已授權" else "❌ 麥克風尚未授權"

        // Counts only the entries VocabStore.visible returns. The label tells the user whether
        // syncing is active, based on whether Account.label is null.
        val n = VocabStore.visible(this).size
        val account = Account.label(this)
        vocabStatus.text = "\n自有詞語 $n 筆" + if (account != null)
            "，已登入 $account（會自動同步）" else "，尚未登入（僅存在這台手機）"
    }

    // ── 自訂鍵盤（字碼表匯入）──

    private fun pickCinFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Accepts any MIME type because .db, .cin and .tar.gz files are all accepted.
            // LayoutStore.import decides the format from the file.
            type = "*/*"
        }
        // Without an app that handles ACTION_OPEN_DOCUMENT, startActivityForResult throws. That is
        // caught here and reported as a toast.
        try {
            startActivityForResult(intent, pickCinRequest)
        } catch (e: Exception) {
            toast("這支手機沒有檔案選擇器")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes, a cancelled picker and a result that has no URI.
        if (requestCode != pickCinRequest || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        toast("匯入中…")
        Thread {
            val result = try {
                // lastPathSegment serves as the fallback name and can be null, so "自訂鍵盤" is used
                // in that case. The import returns a list because one archive can hold several
                // tables.
                Result.success(LayoutStore.import(this, uri, uri.lastPathSegment ?: "自訂鍵盤"))
            } catch (e: Exception) {
                Result.failure(e)
            }
            handler.post {
                // Skips the toast and list rebuild when the activity is closing, because the
                // import may finish after the user has left.
                if (isFinishing) return@post
                result.onSuccess { layouts ->
                    toast(
                        if (layouts.size == 1)
                            "已匯入「${layouts[0].name}」，共 ${layouts[0].entries} 個字碼"
                        else "匯入了 ${layouts.size} 個字碼表，請在上面勾選要用的"
                    )
                    refreshLayoutList()
                }.onFailure { e ->
                    toast("匯入失敗：${e.message}")
                }
            }
        }.start()
    }

    /** 重畫自訂鍵盤清單：勾選決定加不加進循環，可改名也可刪除 */
    private fun refreshLayoutList() {
        val box = layoutList ?: return
        // The list is rebuilt from scratch on every call, so removed or renamed tables never leave
        // stale rows behind.
        box.removeAllViews()
        val layouts = LayoutStore.all(this)
        if (layouts.isEmpty()) {
            box.addView(TextView(this).apply {
                text = "（還沒有匯入任何字碼表）"
                textSize = 12f
            })
            return
        }
        for (l in layouts) {
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(CheckBox(this@SetupActivity).apply {
                    text = "${l.name}（${l.entries} 字碼）"
                    isChecked = l.enabled
                    // Width 0 with weight 1 lets the checkbox take all the space left over, while
                    // the rename and delete buttons keep their natural width.
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    // Only the stored enabled flag changes. The open-mode radio list is built once
                    // in onCreate, so it keeps the set of enabled tables from when the screen was
                    // built.
                    setOnCheckedChangeListener { _, on ->
                        LayoutStore.setEnabled(this@SetupActivity, l.id, on)
                    }
                })
                addView(Button(this@SetupActivity).apply {
                    text = "改名"
                    setOnClickListener { renameLayout(l) }
                })
                addView(Button(this@SetupActivity).apply {
                    text = "刪除"
                    setOnClickListener { confirmRemoveLayout(l) }
                })
            })
        }
    }

    private fun renameLayout(l: LayoutStore.Layout) {
        val input = EditText(this).apply { setText(l.name) }
        AlertDialog.Builder(this)
            .setTitle("鍵盤名稱")
            .setView(input)
            .setPositiveButton("好") { _, _ ->
                LayoutStore.rename(this, l.id, input.text.toString())
                refreshLayoutList()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmRemoveLayout(l: LayoutStore.Layout) {
        AlertDialog.Builder(this)
            .setTitle("刪除「${l.name}」？")
            .setMessage("字碼表會從這支手機移除，要再用就得重新匯入。")
            .setPositiveButton("刪除") { _, _ ->
                LayoutStore.remove(this, l.id)
                refreshLayoutList()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 顯示辨識紀錄，文字可選取複製，也可以清除 */
    private fun showAsrLog() {
        val log = AsrLog.read(this)
        // An empty log is replaced with a placeholder. The text is selectable so that it can be
        // copied into a report, and "清除" empties the log through AsrLog.clear.
        val text = log.ifEmpty { "（還沒有紀錄，講幾句話之後再回來看）" }
        val body = TextView(this).apply {
            this.text = text
            textSize = 11f
            setTextIsSelectable(true)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("辨識紀錄")
            .setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("關閉", null)
            .setNeutralButton("清除") { _, _ -> AsrLog.clear(this) }
            .show()
    }

    /**
     * Short toast helper used for every one-line message on this screen.
     */
    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun addOpenModeSetting(root: LinearLayout) {
        root.addView(TextView(this).apply {
            text = "\n打開鍵盤時的輸入模式"
            textSize = 16f
        })

        // 可選模式：語音永遠排第一，其餘依設定與已啟用的自訂鍵盤顯示
        val modes = mutableListOf("VOICE" to "語音")
        if (VocabStore.bopomofoEnabled(this)) modes += "BOPOMOFO" to "注音"
        modes += "ENGLISH" to "英文"
        for (l in LayoutStore.enabled(this)) modes += "CUSTOM|${l.id}" to l.name

        val group = RadioGroup(this).apply {
            setPadding(dp(32), 0, 0, 0)   // 排在政策選項底下，縮排一點看得出歸屬
        }

        // Each radio button gets a generated id because RadioGroup relies on ids to keep only one
        // button checked.
        val policyGroup = RadioGroup(this)
        val autoBtn = RadioButton(this).apply {
            id = View.generateViewId()
            text = "自動切換：每個 App 記住各自最後用的模式"
        }
        val fixedBtn = RadioButton(this).apply {
            id = View.generateViewId()
            text = "指定狀態：每次打開都是下面選的模式"
        }
        policyGroup.addView(autoBtn)
        policyGroup.addView(fixedBtn)
        root.addView(policyGroup)

        // The stored fixed mode is matched against each button's tag code. If nothing matches, for
        // example a table that has since been disabled, the first button (voice) is checked
        // instead, but only on screen, not in storage.
        val current = AppModeStore.fixedMode(this)
        val modeBtns = modes.map { (code, label) ->
            RadioButton(this).apply {
                id = View.generateViewId()
                text = label
                tag = code
                isChecked = code == current
            }
        }
        if (modeBtns.none { it.isChecked }) modeBtns[0].isChecked = true
        modeBtns.forEach { group.addView(it) }
        root.addView(group)

        // 初始狀態
        val fixed = AppModeStore.policy(this) == AppModeStore.POLICY_FIXED
        if (fixed) fixedBtn.isChecked = true else autoBtn.isChecked = true
        syncEnabled(group, fixed)

        // Saves the policy and enables or disables the mode buttons. Switching to fixed also
        // stores whichever mode is checked, so a fallback selection shown on screen is saved too.
        policyGroup.setOnCheckedChangeListener { _, checkedId ->
            val isFixed = checkedId == fixedBtn.id
            AppModeStore.setPolicy(this,
                if (isFixed) AppModeStore.POLICY_FIXED else AppModeStore.POLICY_AUTO)
            syncEnabled(group, isFixed)
            // 切到指定狀態時立刻記下目前選的模式（含語音）
            if (isFixed) {
                val sel = group.findViewById<RadioButton>(group.checkedRadioButtonId)
                sel?.let { AppModeStore.setFixedMode(this, it.tag as String) }
            }
        }
        // Saves the chosen mode's code from its tag. The buttons are disabled under "auto", so in
        // practice this runs only while the policy is fixed.
        group.setOnCheckedChangeListener { g, checkedId ->
            g.findViewById<RadioButton>(checkedId)?.let {
                AppModeStore.setFixedMode(this, it.tag as String)
            }
        }

        root.addView(TextView(this).apply {
            text = "自動切換（預設）：在 LINE 用語音、在瀏覽器用英文、在記事本用嘸蝦米 —— " +
                "切回那個 App 時，鍵盤直接是上次在那裡用的模式。\n" +
                "指定狀態：不管在哪個 App，打開鍵盤都是指定的模式；打開之後照樣可以換。"
            textSize = 12f
        })
    }

    private fun syncEnabled(group: RadioGroup, on: Boolean) {
        // Enables or disables each child button one by one. The group itself stays enabled.
        for (i in 0 until group.childCount) group.getChildAt(i).isEnabled = on
    }
}
