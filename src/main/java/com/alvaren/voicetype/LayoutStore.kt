/*
 * Keeps imported code tables as files in a layouts folder under the app's private files directory,
 * and keeps their descriptions (id, name, entry count, enabled flag) as one JSON array string in
 * private SharedPreferences. Import streams a user-chosen Uri into a size-capped temporary file
 * and checks the gzip magic bytes. A gzip file is unpacked as a tar archive; any other file is
 * treated as a single table. Each candidate goes through adopt, which copies it under a fresh id
 * and keeps it only if open can parse it. Every list change rereads all descriptions, edits them
 * and writes the whole array back, while table keeps one opened table cached by id and remove
 * closes that cache when its table goes away.
 */
package com.alvaren.voicetype

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 已匯入到本機的字碼表。
 *
 * 一份字碼表 = `filesDir/layouts/<id>.table` + 一筆描述（名稱、筆數、是否啟用）。
 * 描述存在 SharedPreferences。
 */
object LayoutStore {

    /**
     * PREFS names the preferences file, KEY_LIST is the key holding the JSON array, and DIR is the
     * subfolder of filesDir that holds table files.
     */
    private const val PREFS = "voicetype_layouts"
    private const val KEY_LIST = "layouts"
    private const val DIR = "layouts"

    /**
     * The id is also the base file name, so file(context, id) finds the table; entries is the size
     * the parsed table reported at import time.
     */
    data class Layout(
        val id: String,
        val name: String,
        val entries: Int,
        val enabled: Boolean,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * mkdirs runs on every call, so file and import can write into the folder without checking
     * that it exists first.
     */
    private fun dir(context: Context): File =
        File(context.applicationContext.filesDir, DIR).apply { mkdirs() }

    /** 匯入後寫入的檔名；副檔名不影響載入，因為實際用什麼引擎看檔案內容偵測 */
    fun file(context: Context, id: String): File = File(dir(context), "$id.table")

    // --------------------------------------------------------------------
    // 描述清單
    // --------------------------------------------------------------------

    fun all(context: Context): List<Layout> {
        // A missing key yields the "[]" default, so a fresh install lists nothing.
        val raw = prefs(context).getString(KEY_LIST, "[]") ?: ""
        // Stored JSON that fails to parse makes the whole list read as empty instead of throwing.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Missing name and entries fall back to an empty string and zero, and a missing
                // enabled flag counts as true.
                Layout(
                    id = id,
                    name = o.optString("name"),
                    entries = o.optInt("entries"),
                    enabled = o.optBoolean("enabled", true),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun enabled(context: Context): List<Layout> = all(context).filter { it.enabled }

    fun find(context: Context, id: String): Layout? = all(context).find { it.id == id }

    /**
     * Replaces the stored list as a whole; callers build it from all(), so existing order is kept.
     */
    private fun save(context: Context, layouts: List<Layout>) {
        val arr = JSONArray()
        layouts.forEach { l ->
            arr.put(
                JSONObject()
                    .put("", l.id)
                    .put("name", l.name)
                    .put("entries", l.entries)
                    .put("enabled", l.enabled),
            )
        }
        prefs(context).edit().putString(KEY_LIST, arr.toString()).apply()
    }

    // --------------------------------------------------------------------
    // 匯入
    // --------------------------------------------------------------------

    /** 匯入檔案的大小上限 */
    private const val MAX_BYTES = 20L * 1024 * 1024

    /**
     * 從使用者挑的檔案匯入，回傳新增的字碼表。
     *
     * 檔案一律先串流寫到暫存檔，再依檔頭判斷：
     *   - gzip：當作 tar.gz，裡面可能有多顆字碼表
     *   - 其他：當作單一字碼表，由 [open] 依內容選擇 ibus 或 .cin 引擎
     */
    @Throws(IOException::class, IllegalArgumentException::class)
    fun import(context: Context, uri: Uri, fallbackName: String): List<Layout> {
        val app = context.applicationContext
        val dir = dir(app)
        // The temporary file sits in the layouts folder and is deleted in the finally block
        // whether the import succeeds or fails.
        val download = File(dir, "import-${System.currentTimeMillis()}.tmp")
        return try {
            // 邊讀邊設上限
            app.contentResolver.openInputStream(uri)?.use { copyLimited(it, download) }
                ?: throw IOException("讀不到這個檔案")

            // Only the first two bytes are checked, so a plain uncompressed tar goes to adopt as a
            // single table.
            val imported = if (isGzip(download)) {
                importArchive(app, download, fallbackName)
            } else {
                // A single file that no engine can parse throws here, while an archive with no
                // usable entries returns an empty list and is rejected by the check below.
                listOf(adopt(app, download, fallbackName) ?: throw IllegalArgumentException(""))
            }
            if (imported.isEmpty()) {
                throw IllegalArgumentException("壓縮檔裡找不到可用的字碼表")
            }
            // 只匯入一張時自動啟用；一次匯入多張則全部停用
            val enableFirst = imported.size == 1
            // This replaces the enabled = true that adopt sets on every layout.
            val stored = imported.mapIndexed { index, layout ->
                layout.copy(enabled = enableFirst && index == 0)
            }
            // New layouts are appended after the existing ones.
            save(app, all(app) + stored)
            stored
        } finally {
            download.delete()
        }
    }

    /** 串流複製，超過上限就丟錯 */
    @Throws(IOException::class)
    private fun copyLimited(input: InputStream, target: File) {
        // The size check runs before each write, so the file never exceeds MAX_BYTES; when each
        // read fills the 64 KiB buffer, 320 reads reach exactly 20 MiB and are allowed, and one
        // more byte throws.
        var written = 0L
        target.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                written += n
                if (written > MAX_BYTES) throw IOException("檔案超過 20MB，應該不是字碼表")
                out.write(buf, 0, n)
            }
        }
    }

    @Throws(IOException::class)
    private fun isGzip(file: File): Boolean = file.inputStream().use { ins ->
        val magic = ByteArray(2)
        // 0x1F 0x8B is the gzip magic number; a file shorter than two bytes counts as not gzip.
        ins.read(magic) == 2 && magic[0] == 0x1F.toByte() && magic[1] == 0x8B.toByte()
    }

    /**
     * 解開 tar.gz，把每個一般檔案條目寫到暫存檔再交給 [adopt]。
     *
     * tar 條目之間用 512 位元組區塊對齊；這裡只讀每段開頭的檔名與大小。
     */
    @Throws(IOException::class)
    private fun importArchive(context: Context, archive: File, fallbackName: String): List<Layout> {
        val added = mutableListOf<Layout>()
        GZIPInputStream(archive.inputStream().buffered()).use { tar ->
            val header = ByteArray(512)
            // A truncated header at the end of the stream ends the loop just like the all-zero end
            // marker.
            while (readFully(tar, header)) {
                // 全零區塊代表存檔結束
                if (header.all { it == 0.toByte() }) break
                // The tar header keeps a NUL-padded name in bytes 0 to 99; only the last path
                // component is used later.
                val name = String(header, 0, 100, Charsets.UTF_8).trimEnd('\u0000')
                // The size is octal ASCII, so "00000001750" means 1000 bytes; a field that does
                // not parse counts as 0, and the entry is then skipped.
                val size = String(header, 124, 12, Charsets.UTF_8).trim().trimEnd('\u0000').toLongOrNull(8) ?: 0L
                // A type flag of NUL or '0' marks a regular file; directories, links and other
                // types are skipped.
                val isFile = header[156] == 0.toByte() || header[156] == '0'.code.toByte()
                // Rounds the data up to whole 512-byte blocks: a 1000-byte entry occupies 1024
                // bytes, and a 512-byte entry exactly 512.
                val padded = ((size + 511) / 512) * 512

                // Skipped entries still have their padded data consumed, so the next read starts
                // at a header.
                if (!isFile || size <= 0 || size > MAX_BYTES || name.isEmpty()) {
                    skipFully(tar, padded)
                    continue
                }
                val staging = File(dir(context), "entry-${System.currentTimeMillis()}.tmp")
                try {
                    staging.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var left = size
                        // If the stream ends early, the loop stops with a shorter file, and adopt
                        // decides whether that file still parses.
                        while (left > 0) {
                            val n = tar.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                    // Consumes only the padding after the data, for example 24 bytes for a
                    // 1000-byte entry.
                    skipFully(tar, padded - size)
                    // The directory part and the extension are dropped, so "tables/sample.cin"
                    // gives "sample"; this name is used only when the table has no display name of
                    // its own.
                    val base = File(name).nameWithoutExtension.ifEmpty { fallbackName }
                    adopt(context, staging, base)?.let(added::add)
                } finally {
                    staging.delete()
                }
            }
        }
        return added
    }

    @Throws(IOException::class)
    private fun readFully(input: InputStream, into: ByteArray): Boolean {
        // read may return fewer bytes than requested, so this loops until the buffer is full;
        // false means the stream ended first.
        var got = 0
        while (got < into.size) {
            val n = input.read(into, got, into.size - got)
            if (n < 0) return false
            got += n
        }
        return true
    }

    @Throws(IOException::class)
    private fun skipFully(input: InputStream, count: Long) {
        var left = count
        val sink = ByteArray(8192)
        // Returns quietly if the stream ends before count bytes; the next readFully then returns
        // false.
        while (left > 0) {
            val n = input.read(sink, 0, minOf(left, sink.size.toLong()).toInt())
            if (n <= 0) return
            left -= n
        }
    }

    /** 把暫存檔複製成正式字碼表；內容不是任何已知格式就丟掉（回 null） */
    private fun adopt(context: Context, source: File, fallbackName: String): Layout? {
        // The id is 16 hex characters from a random UUID with the dashes removed, which also makes
        // it a usable file name.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val target = file(context, id)
        return try {
            // The caller deletes the source afterwards, so the table needs a copy of its own under
            // the new id.
            source.copyTo(target, overwrite = true)
            // An unparseable copy is deleted so no stray table file remains, and the non-local
            // return skips building a layout.
            val table = open(target) ?: run {
                target.delete()
                return null
            }
            val layout = Layout(
                id = id,
                name = table.displayName.ifEmpty { fallbackName },
                entries = table.size,
                enabled = true,
            )
            // The table is opened here only to read its name and size; the keyboard reopens it
            // later through table.
            table.close()
            layout
        } catch (e: Exception) {
            target.delete()
            null
        }
    }

    /** 依檔案內容決定引擎；讀不了就回 null */
    private fun open(file: File): InputTable? =
        if (IbusTable.looksLikeIbus(file)) {
            // Parse errors from either engine become null instead of propagating.
            try { IbusTable.open(file) } catch (e: Exception) { null }
        } else {
            try { CinTable.parse(file) } catch (e: Exception) { null }
        }

    // --------------------------------------------------------------------
    // 變更與刪除
    // --------------------------------------------------------------------

    fun rename(context: Context, id: String, name: String) {
        // A blank name leaves the list untouched.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        save(context, all(context).map { if (it.id == id) it.copy(name = trimmed) else it })
    }

    fun setEnabled(context: Context, id: String, value: Boolean) {
        // An unknown id writes the list back unchanged.
        save(context, all(context).map { if (it.id == id) it.copy(enabled = value) else it })
    }

    /**
     * This shares the object lock with table, so the cache cannot be replaced while it is being
     * closed here.
     */
    @Synchronized
    fun remove(context: Context, id: String) {
        file(context, id).delete()
        if (cachedId == id) {
            cached?.close()
            cached = null
            cachedId = null
        }
        save(context, all(context).filter { it.id != id })
    }

    // --------------------------------------------------------------------
    // 供鍵盤引擎取用（有快取）
    // --------------------------------------------------------------------

    @Volatile private var cached: InputTable? = null
    /**
     * These two fields change together, and only inside synchronized methods; they hold at most
     * one opened table.
     */
    @Volatile private var cachedId: String? = null

    /** 依 id 取出字碼表；檔案不存在或無法解析就回 null */
    @Synchronized
    fun table(context: Context, id: String): InputTable? {
        // A cache hit returns the shared instance, so a caller that closed it would leave a closed
        // table in the cache.
        cached?.let { hit ->
            if (cachedId == id) return hit
        }
        val f = file(context, id)
        // A missing file returns null and leaves the cache as it is.
        if (!f.isFile) return null
        val opened = open(f)
        // A parse failure is logged with the id and also keeps the previous cache.
        if (opened == null) {
            Log.w("VoiceType", "$id")
            return null
        }
        // Asking for a different id closes the previously cached table, even if a caller still
        // holds it.
        cached?.close()
        cached = opened
        cachedId = id
        return opened
    }
}
