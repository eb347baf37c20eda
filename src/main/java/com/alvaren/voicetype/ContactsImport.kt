/*
 * Reads contact display names and keeps those that, with spaces removed, are 2 to 6 characters in
 * a CJK range. Names not already in VocabStore are appended as new terms. candidates previews what
 * importInto would add. autoSyncIfDue gates importInto behind a toggle, the contacts permission
 * and a 24-hour interval stored in SharedPreferences. It calls Sync.push only when the import
 * added something.
 */
package com.alvaren.voicetype

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

/**
 * 通訊錄匯入:只留中文姓名,寫進詞庫。
 * 另有自動匯入(每天一次),有新增時同步。
 */
object ContactsImport {
    private const val PREFS = "voicetype_contacts"
    private const val KEY_AUTO = "auto_sync"
    private const val KEY_LAST = "last_sync_at"
    /**
     * Only whole strings of 2–6 characters from U+3400 to U+9FFF match, so names with Latin
     * letters, digits or punctuation are skipped.
     */
    private val cjkName = Regex("^[\\u3400-\\u9FFF]{2,6}$")

    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** 自動匯入(每天一次)開關。 */
    fun autoSyncEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO, false)
    fun setAutoSync(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO, value).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 通訊錄的中文人名(全數,已去重)。 */
    fun collectNames(context: Context): List<String> {
        // A LinkedHashSet drops repeated names while keeping the order they came from the cursor.
        val names = LinkedHashSet<String>()
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val raw = cursor.getString(0) ?: continue
                // Both ASCII and full-width spaces are removed, so a name written with spaces
                // between its characters can still match.
                val n = raw.replace(" ", "").replace("　", "").trim()
                if (cjkName.matches(n)) names.add(n)
            }
        }
        return names.toList()
    }

    /** 還沒在詞庫裡的新人名。 */
    fun candidates(context: Context): List<String> {
        if (!hasPermission(context)) return emptyList()
        val has = VocabStore.load(context).map { it.text }.toHashSet()
        return collectNames(context).filter { it !in has }.distinct()
    }

    /** 把新人名寫進詞庫;回傳實際新增幾個(已存在的略過)。權限沒開回 0。 */
    fun importInto(context: Context): Int {
        if (!hasPermission(context)) return 0
        // Names are compared by exact text against existing terms, so running the import again
        // adds only names not seen before.
        val existing = VocabStore.load(context).map { it.text }.toHashSet()
        val added = collectNames(context).filter { it !in existing }
        if (added.isEmpty()) return 0
        // The new terms are appended after the existing ones, so current terms keep their order.
        val terms = VocabStore.load(context).toMutableList()
        terms.addAll(added.map { VocabStore.newTerm(it) })
        VocabStore.save(context, terms)
        return added.size
    }

    private const val AUTO_INTERVAL_MS = 24 * 60 * 60 * 1000L  // 一天

    /** 開關沒開、沒權限、還沒到一天一次就立刻返回;符合才開執行緒匯入。 */
    fun autoSyncIfDue(context: Context) {
        if (!autoSyncEnabled(context) || !hasPermission(context)) return
        val now = System.currentTimeMillis()
        // When no time is stored, the default of 0 makes the first enabled call due at once.
        if (now - prefs(context).getLong(KEY_LAST, 0L) < AUTO_INTERVAL_MS) return
        // Because the time is stored before the thread starts, a failed or still-running import
        // still blocks retries for a day.
        prefs(context).edit().putLong(KEY_LAST, now).apply()   // 先記下,免得連開連跑
        Thread {
            try {
                // Exceptions are swallowed, so a failed import waits for the next daily window.
                if (importInto(context) > 0) Sync.push(context)
            } catch (e: Exception) {
            }
        }.start()
    }
}
