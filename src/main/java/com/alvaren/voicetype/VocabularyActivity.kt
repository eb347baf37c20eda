package com.alvaren.voicetype

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自有詞語管理：設定辨識後要改成的寫法；登入後詞庫會與電腦版同步。
 */
class VocabularyActivity : Activity() {
    // 同音同聲調=預設；同音不分聲調=較寬鬆；只用別名字面取代
    private val matchKeys = listOf("tone", "loose", "exact")
    /**
     * matchKeys and matchLabels are parallel lists. The index of a stored key picks its label, and
     * a spinner position maps back to a key, so both lists must keep the same order and length.
     */
    private val matchLabels = listOf("同音同聲調（建議）", "同音不分聲調（較寬鬆）", "只用別名字面取代")

    private lateinit var accountText: TextView
    private lateinit var syncText: TextView
    private lateinit var loginButton: Button
    private lateinit var syncButton: Button
    private lateinit var emptyText: TextView
    private lateinit var adapter: TermAdapter

    /**
     * Snapshot of VocabStore.visible taken in refresh. The adapter and both list click handlers
     * index into it by position, so it must only be replaced together with notifyDataSetChanged.
     */
    private var terms: List<Term> = emptyList()
    /**
     * Posts work to the main thread. The contacts reader thread and the Sync.now callback both use
     * it, because views and toasts must be touched on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "自有詞語"
        // 16dp converted to pixels, reused for the root padding and passed to applyBarInsets.
        val pad = dp(16)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(TextView(this).apply {
            text = "辨識時只要講到同音的字，就自動改成你設定的寫法。\n例如加入「皓皓」，講到 hào hào 都會輸出「皓皓」。"
            textSize = 14f
        })

        // 帳號與同步狀態
        accountText = TextView(this).apply {
            textSize = 15f
            setPadding(0, dp(14), 0, dp(6))
        }
        root.addView(accountText)

        val accountRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        loginButton = Button(this).apply { text = "登入"; setOnClickListener { onLoginClicked() } }
        syncButton = Button(this).apply { text = "立即同步"; setOnClickListener { syncNow() } }
        accountRow.addView(loginButton, rowParams())
        accountRow.addView(syncButton, rowParams())
        root.addView(accountRow)

        // Each checkbox takes its first state from its store and writes back on every change. No
        // refresh is needed, because refresh() reads none of these flags.
        root.addView(CheckBox(this).apply {
            text = "開啟鍵盤時自動同步"
            isChecked = Account.autoSync(this@VocabularyActivity)
            setOnCheckedChangeListener { _, on -> Account.setAutoSync(this@VocabularyActivity, on) }
        })
        root.addView(CheckBox(this).apply {
            text = "啟用自有詞語修正"
            isChecked = VocabStore.isEnabled(this@VocabularyActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setEnabled(this@VocabularyActivity, on)
            }
        })
        root.addView(CheckBox(this).apply {
            text = "內建成語修正（共體時間→共體時艱）"
            isChecked = VocabStore.idiomsEnabled(this@VocabularyActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setIdiomsEnabled(this@VocabularyActivity, on)
            }
        })
        root.addView(CheckBox(this).apply {
            text = "台灣模糊音（賓=冰、志=自，只作用於自有詞語）"
            isChecked = VocabStore.fuzzyEnabled(this@VocabularyActivity)
            setOnCheckedChangeListener { _, on ->
                VocabStore.setFuzzyEnabled(this@VocabularyActivity, on)
            }
        })
        syncText = TextView(this).apply {
            textSize = 12f
            setPadding(0, dp(4), 0, dp(10))
        }
        root.addView(syncText)

        root.addView(Button(this).apply {
            text = "＋ 新增詞語"
            setOnClickListener { showTermDialog(null) }
        })

        val importRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        importRow.addView(Button(this).apply {
            text = "從聯絡人匯入"
            setOnClickListener { importContacts() }
        }, rowParams())
        importRow.addView(Button(this).apply {
            text = "貼上名單匯入"
            setOnClickListener { showPasteImportDialog() }
        }, rowParams())
        root.addView(importRow)

        root.addView(Button(this).apply {
            text = "匯出詞語"
            setOnClickListener { showExportDialog() }
        })

        root.addView(CheckBox(this).apply {
            text = "自動同步聯絡人（每天檢查新名字）"
            isChecked = ContactsImport.autoSyncEnabled(this@VocabularyActivity)
            setOnCheckedChangeListener { _, on ->
                ContactsImport.setAutoSync(this@VocabularyActivity, on)
                // Uses the same request code 2 as importContacts, so granting the permission here
                // also starts a contacts import through onRequestPermissionsResult.
                if (on && !ContactsImport.hasPermission(this@VocabularyActivity)) {
                    requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), 2)
                }
            }
        })

        emptyText = TextView(this).apply {
            text = "\n還沒有任何詞語。\n先加一個常被打錯的名字試試看。"
            gravity = Gravity.CENTER
            textSize = 14f
        }
        root.addView(emptyText)

        adapter = TermAdapter()
        val list = ListView(this).apply {
            this.adapter = this@VocabularyActivity.adapter
            // Positions map straight into `terms`, whose size is also the adapter count, so a
            // tapped row always has a matching term.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
                showTermDialog(terms[pos])
            }
            onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, pos, _ ->
                confirmDelete(terms[pos])
                // Returning true consumes the long press, so the item click does not also open the
                // edit dialog.
                true
            }
        }
        // Zero height with weight 1 makes the list take all the vertical space left under the
        // fixed controls.
        root.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        setContentView(root)
        applyBarInsets(root, pad)
        // Covers the case where the login redirect itself starts this activity fresh.
        handleAuthRedirect()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleAuthRedirect reads `intent`, so the new intent must be stored first; otherwise the
        // old launch intent would be inspected again.
        setIntent(intent)
        handleAuthRedirect()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads account, last sync stamp and terms each time the screen returns, such as after
        // the browser login.
        refresh()
    }

    /** 處理登入網頁導回 voicetype:// 的回跳。 */
    private fun handleAuthRedirect() {
        val uri = intent?.data ?: return
        if (uri.scheme != "voicetype") return
        // Clearing the data makes a later call on the same Intent return early, so one callback is
        // not handled twice.
        intent?.data = null
        // An empty email still counts as success, so a generic message is shown. The screen then
        // refreshes and syncs at once.
        Account.handleCallback(this, uri).onSuccess { email ->
            toast(if (email.isEmpty()) "登入成功" else "已登入 $email")
            refresh()
            syncNow()
        }.onFailure { toast("登入失敗：${it.message}") }
    }

    private fun onLoginClicked() {
        // While logged in, the same button acts as logout behind a confirmation. The local terms
        // stay on the device.
        if (Account.isLoggedIn(this)) {
            AlertDialog.Builder(this)
                .setTitle("登出")
                .setMessage("登出後將停止同步，這台手機的詞庫會保留。要登出嗎？")
                .setPositiveButton("登出") { _, _ ->
                    Account.logout(this)
                    refresh()
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        // Any exception from building or starting the login intent becomes a toast instead of a
        // crash.
        try {
            startActivity(Account.loginIntent(this))
        } catch (e: Exception) {
            toast("找不到可用的瀏覽器")
        }
    }

    /** 從聯絡人讀出尚未在詞庫的名字讓使用者勾選匯入；沒有權限時先要求權限。 */
    private fun importContacts() {
        // After the user answers, onRequestPermissionsResult calls this method again when request
        // code 2 is granted.
        if (!ContactsImport.hasPermission(this)) {
            requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), 2)
            return
        }
        // Contacts are read off the main thread. Any exception becomes null, so the UI side can
        // tell a failure (null) from no new names (empty list).
        Thread {
            val names = try {
                ContactsImport.candidates(this)
            } catch (e: Exception) {
                null
            }
            handler.post {
                when {
                    names == null -> toast("讀取聯絡人失敗")
                    names.isEmpty() -> toast("沒有新的名字（中文姓名都已在詞庫）")
                    else -> pickAndAdd("要匯入哪些聯絡人？", names)
                }
            }
        }.start()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since exactly one permission is requested under code
        // 2.
        if (requestCode == 2 && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            importContacts()
        }
    }

    /** 貼上內容若是「匯出」產生的 JSON 就取各筆的 text 欄位，否則回傳 null。 */
    private fun parseExportedJson(raw: String): List<String>? {
        // The prefix check keeps plain name lists away from the JSON parser. The caller has
        // already trimmed raw.
        if (!raw.startsWith("{") && !raw.startsWith("[")) return null
        return try {
            // Accepts a bare array or the export shape {"terms":[...]}. An object without a terms
            // array returns null, so the caller falls back to line splitting. Missing objects or
            // text give empty strings, which are filtered out. For example,
            // [{"text":"A"},{"x":1},{"text":"A"}] gives [A].
            val arr = if (raw.startsWith("[")) JSONArray(raw)
                else JSONObject(raw).optJSONArray("terms") ?: return null
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("text") }
                .filter { it.isNotEmpty() }
                .distinct()
        } catch (e: Exception) {
            // Malformed JSON also returns null, so text that merely starts with a bracket is
            // treated as a plain list.
            null
        }
    }

    /** 讓使用者勾選要加入的名字後寫入詞庫（聯絡人與貼上匯入共用）。 */
    private fun pickAndAdd(title: String, names: List<String>) {
        // All boxes start checked. The array is the only state the positive button reads.
        val checked = BooleanArray(names.size) { true }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("匯入") { _, _ ->
                val picked = names.filterIndexed { i, _ -> checked[i] }
                if (picked.isEmpty()) {
                    toast("一筆都沒勾選")
                } else {
                    // Appends new terms to the full stored list from load and saves the whole
                    // list. No duplicate check happens here; it relies on the caller's names.
                    val list = VocabStore.load(this) + picked.map { VocabStore.newTerm(it) }
                    VocabStore.save(this, list)
                    toast("已加入 ${picked.size} 筆")
                    refresh()
                    Sync.push(this)
                }
            }
            .setNeutralButton("全不選", null)
            .setNegativeButton("取消", null)
            .show()
            .also { d ->
                d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // If every box is on, all are cleared; otherwise all are checked. Both the
                    // backing array and the visible checkmarks are set, and the label then names
                    // the opposite action.
                    val allOn = checked.all { it }
                    for (i in checked.indices) {
                        checked[i] = !allOn
                        d.listView.setItemChecked(i, !allOn)
                    }
                    (it as Button).text = if (allOn) "全選" else "全不選"
                }
            }
    }

    /** 勾選要匯出的詞條，產生 JSON 讓使用者用分享（存檔／傳送）移出去。 */
    private fun showExportDialog() {
        // Uses the same visible list the screen shows, so the export choices match the rows.
        val all = VocabStore.visible(this)
        if (all.isEmpty()) {
            toast("詞庫是空的，沒有東西可以匯出")
            return
        }
        val checked = BooleanArray(all.size) { true }
        // Aliases are appended in full-width brackets. For example, 皓皓 with aliases [浩浩] is shown
        // as 皓皓（浩浩）.
        val labels = all.map {
            val alias = if (it.aliases.isEmpty()) "" else "（${it.aliases.joinToString("、")}）"
            it.text + alias
        }
        AlertDialog.Builder(this)
            .setTitle("要匯出哪幾筆？")
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("匯出") { _, _ ->
                val picked = all.filterIndexed { i, _ -> checked[i] }
                if (picked.isEmpty()) {
                    toast("一筆都沒勾選")
                    return@setPositiveButton
                }
                // Wraps VocabStore.toJson in {"terms": ...}, indented by 2. This is the shape
                // parseExportedJson accepts, so pasting an export back yields its term texts.
                val json = JSONObject()
                    .put("terms", VocabStore.toJson(picked))
                    .toString(2)
                // The JSON goes as EXTRA_TEXT through a chooser. EXTRA_TITLE offers receiving apps
                // a file name.
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/json"
                        putExtra(Intent.EXTRA_TITLE, "vocabulary.json")
                        putExtra(Intent.EXTRA_SUBJECT, "自有詞語 ${picked.size} 筆")
                        putExtra(Intent.EXTRA_TEXT, json)
                    },
                    "匯出 ${picked.size} 筆自有詞語"
                ))
            }
            .setNeutralButton("全不選", null)
            .setNegativeButton("取消", null)
            .show()
            .also { d ->
                d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // Same toggle as in pickAndAdd: it clears all when every box is on and checks
                    // all otherwise, keeping the array and the list view in step.
                    val allOn = checked.all { it }
                    for (i in checked.indices) {
                        checked[i] = !allOn
                        d.listView.setItemChecked(i, !allOn)
                    }
                    (it as Button).text = if (allOn) "全選" else "全不選"
                }
            }
    }

    /** 貼上大量名單匯入：一行一個（也吃頓號／逗號分隔），直接跟詞庫比對去重。 */
    private fun showPasteImportDialog() {
        val pad = dp(16)
        val input = EditText(this).apply {
            hint = "把名單貼在這裡，一行一個\n（也可用「、」或逗號分隔）"
            minLines = 6
            gravity = Gravity.TOP
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(input)
            addView(TextView(this@VocabularyActivity).apply {
                text = "從 LINE、微信等 App 複製好友名稱貼上即可；重複的會自動跳過。"
                textSize = 12f
            })
        }
        AlertDialog.Builder(this)
            .setTitle("貼上名單匯入")
            .setView(wrap)
            .setPositiveButton("匯入") { _, _ ->
                val existing = VocabStore.load(this).map { it.text }.toHashSet()
                val raw = input.text.toString().trim()
                // The JSON path wins when it parses, and it only drops existing texts. Otherwise 、
                // and both commas become line breaks, and lines are trimmed, kept at 2 to 16
                // characters, made unique and stripped of existing texts. For example,
                // "王小明、李四,張三\nA\n王小明" gives [王小明, 李四, 張三].
                val names = parseExportedJson(raw)?.filter { it !in existing } ?: raw
                    .replace("、", "\n")
                    .replace("，", "\n")
                    .replace(",", "\n")
                    .lines()
                    .map { it.trim() }
                    .filter { it.length in 2..16 && it !in existing }
                    .distinct()
                if (names.isEmpty()) {
                    toast("沒有可加入的新名字")
                    return@setPositiveButton
                }
                // The parsed names still go through the checkbox dialog before anything is saved.
                pickAndAdd("要匯入哪幾筆？", names)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun syncNow() {
        if (!Account.isLoggedIn(this)) {
            toast("請先登入才能同步")
            return
        }
        // The button stays disabled while syncing so a second tap cannot start an overlapping
        // sync.
        syncButton.isEnabled = false
        syncText.text = "同步中…"
        Sync.now(this) { res ->
            handler.post {
                syncButton.isEnabled = true
                if (res.ok) toast("同步完成：共 ${res.total} 筆") else toast("同步失敗：${res.error}")
                refresh()
            }
        }
    }

    private fun refresh() {
        // A null label means logged out. It decides the account text, the login button text and
        // whether sync is enabled.
        val email = Account.label(this)
        accountText.text = if (email != null) "帳號：$email" else "尚未登入（登入後詞庫會與電腦版同步）"
        loginButton.text = if (email != null) "登出" else "登入公司帳號"
        syncButton.isEnabled = email != null

        // An empty formatted stamp is treated as never synced.
        val stamp = VocabStore.formatStamp(VocabStore.lastSync(this))
        syncText.text = if (stamp.isNotEmpty()) "上次同步：$stamp" else "尚未同步過"

        terms = VocabStore.visible(this)
        adapter.notifyDataSetChanged()
        // The empty-state hint shows only when no visible terms remain.
        emptyText.visibility = if (terms.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showTermDialog(existing: Term?) {
        val pad = dp(16)
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        // existing is null when adding, so every field starts blank or at its default.
        val word = EditText(this).apply {
            hint = "詞語（正確寫法），例如 皓皓"
            inputType = InputType.TYPE_CLASS_TEXT
            setText(existing?.text ?: "")
        }
        val aliases = EditText(this).apply {
            hint = "別名，用「、」分隔（選填）"
            inputType = InputType.TYPE_CLASS_TEXT
            setText(existing?.aliases?.joinToString("、") ?: "")
        }
        val matchSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@VocabularyActivity,
                android.R.layout.simple_spinner_dropdown_item,
                matchLabels
            )
            // indexOf gives -1 for an unknown key, and coercing to 0 selects the first entry. A
            // new term uses tone.
            setSelection(matchKeys.indexOf(existing?.match ?: "tone").coerceAtLeast(0))
        }
        val enabledBox = CheckBox(this).apply {
            text = "啟用這筆詞語"
            isChecked = existing?.enabled ?: true
        }
        wrap.addView(word)
        wrap.addView(aliases)
        wrap.addView(TextView(this).apply {
            text = "別名是「不同音、但常被辨識錯」的寫法，會直接字面取代。"
            textSize = 12f
        })
        wrap.addView(matchSpinner)
        wrap.addView(enabledBox)

        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "新增詞語" else "編輯詞語")
            .setView(wrap)
            .setPositiveButton("儲存") { _, _ ->
                val t = word.text.toString().trim()
                if (t.isEmpty()) {
                    toast("請輸入詞語")
                    return@setPositiveButton
                }
                // ASCII commas also split. Blanks and the term's own text are removed. For
                // example, "浩浩, 好好、皓皓" with word 皓皓 gives [浩浩, 好好].
                val aliasList = aliases.text.toString()
                    .replace(",", "、").split("、")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && it != t }
                // The spinner position maps back to the stored key through the parallel list.
                val matchKey = matchKeys[matchSpinner.selectedItemPosition]
                // Editing copies the existing term, keeping its other fields, and stamps a new
                // updatedAt. Adding builds a fresh term through newTerm.
                val term = existing?.copy(
                        text = t,
                        aliases = aliasList,
                        match = matchKey,
                        enabled = enabledBox.isChecked,
                        updatedAt = VocabStore.nowIso()
                    ) ?: VocabStore.newTerm(t, aliasList, matchKey, enabledBox.isChecked)
                // Same order as every other change: store, refresh the list, then push.
                VocabStore.upsert(this, term)
                refresh()
                Sync.push(this)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmDelete(term: Term) {
        AlertDialog.Builder(this)
            .setTitle("刪除「${term.text}」")
            .setMessage("刪除後，下次同步也會從其他裝置移除。")
            .setPositiveButton("刪除") { _, _ ->
                VocabStore.markDeleted(this, term.id)
                refresh()
                Sync.push(this)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Zero width with weight 1 splits a row evenly among its buttons.
     */
    private fun rowParams() = LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
    )

    private fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Scales by screen density and truncates. For example, 16 at density 2.75 gives 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Draws each row of `terms` as a title line and a smaller line with the match label and
     * aliases.
     */
    private inner class TermAdapter : BaseAdapter() {
        override fun getCount() = terms.size
        override fun getItem(position: Int) = terms[position]
        // Ids are just positions, so they change whenever the list changes.
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val term = terms[position]
            // A recycled row is reused only if it is a LinearLayout. New rows add the title and
            // then the subtitle, which is the order getChildAt relies on.
            val row = (convertView as? LinearLayout) ?: LinearLayout(this@VocabularyActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(4), dp(10), dp(4), dp(10))
                addView(TextView(context).apply { textSize = 17f })
                addView(TextView(context).apply { textSize = 12f })
            }
            (row.getChildAt(0) as TextView).text =
                term.text + if (term.enabled) "" else "（已停用）"
            // An unknown match key falls back to the first label, matching the spinner's default.
            val matchLabel = matchLabels[matchKeys.indexOf(term.match).coerceAtLeast(0)]
            val sub = buildString {
                append(matchLabel)
                if (term.aliases.isNotEmpty()) append("　別名：" + term.aliases.joinToString("、"))
            }
            (row.getChildAt(1) as TextView).text = sub
            return row
        }
    }
}
