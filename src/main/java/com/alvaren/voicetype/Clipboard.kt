/*
 * Keeps a most-recent-first history of clipboard text in SharedPreferences, stored as one string
 * joined with SEPARATOR. record reads the clipboard's first item and puts it at the front, while
 * items, remove and clear read or rewrite the stored list. Every list write goes through save,
 * which caps it.
 */
package com.alvaren.voicetype

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences

/**
 * 剪貼簿歷史:把讀到的剪貼簿內容記下來當「最近剪貼」,最多保留 MAX_ITEMS 筆。
 */
object Clipboard {
    private const val PREFS = "voicetype_clipboard"
    private const val KEY_ITEMS = "items"
    private const val MAX_ITEMS = 20
    private const val MAX_LENGTH = 500
    private const val SEPARATOR = "\u0001"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * With no stored history, splitting the empty string yields one empty element, which the
     * filter drops, so the result is an empty list.
     */
    fun items(context: Context): List<String> =
        prefs(context).getString(KEY_ITEMS, "")
            .orEmpty()
            .split(SEPARATOR)
            .filter { it.isNotEmpty() }

    private fun save(context: Context, list: List<String>) {
        // take keeps the first MAX_ITEMS, and the newest entries are at index 0, so a 21st
        // recorded item drops the oldest one.
        prefs(context).edit()
            .putString(KEY_ITEMS, list.take(MAX_ITEMS).joinToString(SEPARATOR))
            .apply()
    }

    /** 讀取目前剪貼簿,有內容就記下來(最新的排第一,重複的往前挪)。 */
    fun record(context: Context) {
        // Any exception while reading the clipboard becomes null and then an empty string, so
        // record returns without changing anything.
        val text = try {
            (context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
                as? ClipboardManager)?.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(context)?.toString()
        } catch (e: Exception) {
            null
        }?.trim().orEmpty()
        // Text longer than MAX_LENGTH (500) characters is not stored at all. It is not truncated.
        if (text.isEmpty() || text.length > MAX_LENGTH) return

        val list = items(context).toMutableList()
        // Removing before inserting at 0 moves a repeated text to the front instead of storing it
        // twice.
        list.remove(text)
        list.add(0, text)
        save(context, list)
    }

    fun remove(context: Context, text: String) {
        save(context, items(context).filterNot { it == text })
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_ITEMS).apply()
    }
}
