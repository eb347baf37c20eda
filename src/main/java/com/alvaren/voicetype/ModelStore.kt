/*
 * Manages the speech models installed on the device, one directory per model id, and which model
 * is currently selected. A model catalog starts as a built-in list and is swapped for a remote
 * JSON list when a background refresh parses at least one usable entry. Lookups, readiness checks
 * and paths all resolve through that cached catalog and the selected id kept in shared
 * preferences. A download streams a zip into a part file, reports progress, extracts only the
 * catalog-listed files into the model directory, then confirms the directory is ready.
 */
package com.alvaren.voicetype

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * 已裝的語音模型管理（多模型）。每個模型一個資料夾 filesDir/models/<id>/。
 *
 * 模型**不寫死在 App 裡**，靠「模型目錄」動態列出
 * （catalog，HTTP 拉 models.json；掛了就退回內建清單）。
 */
object ModelStore {

    private const val PREFS = "voicetype_model"
    private const val KEY_CURRENT = "current"
    const val DEFAULT_ID = "sensevoice-int8"

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── 模型目錄 ─────────────────────────────────────────────
    data class Model(
        val id: String, val name: String, val engine: String,
        val note: String, val pros: String, val cons: String,
        val url: String, val size: Long, val diskMb: Int,
        val sha256: String, val files: Map<String, String>,
    ) {
        // Maps a role such as "model" or "tokens" to a file name through files, then to an
        // absolute path inside the model's directory; an unknown role falls back to an empty file
        // name.
        fun file(c: Context, role: String): String =
            File(dir(c, id), files[role] ?: "").absolutePath
    }

    // 內建清單（目錄拉不到時用）
    private val BUILTIN = listOf(
        Model(
            "sensevoice-int8", "標準",
            "sensevoice", "中英日韓粵通用，速度快。", "反應最快，一般手機都順；中英混講沒問題。", "準確度不如電腦版。",
            "https://downloads.example/download/models/sensevoice-int8.zip",
            160342734, 234, "",
            mapOf("model" to "model.int8.onnx", "tokens" to "tokens.txt"),
        ),
    )

    /**
     * Volatile because refreshCatalog replaces it from a worker thread while callers read it
     * elsewhere; starting as BUILTIN lets lookups work before any refresh finishes.
     */
    @Volatile private var catalogCache: List<Model> = BUILTIN

    /** 目前選用的模型 id（首次沒有就是 sensevoice-int8）。 */
    fun currentId(c: Context): String =
        prefs(c).getString(KEY_CURRENT, DEFAULT_ID) ?: DEFAULT_ID

    fun setCurrentId(c: Context, id: String) { prefs(c).edit().putString(KEY_CURRENT, id).apply() }

    /** 依 id 決定底層 engine：用目錄裡的 engine 欄；找不到就用 id 前綴大致判斷。 */
    fun currentEngine(c: Context): String {
        val id = currentId(c)
        // The prefix fallback applies only when the id is missing from the cached catalog, e.g.
        // "whisper-small" becomes "whisper" and any unmatched id becomes "sensevoice".
        return model(id)?.engine ?: when {
            id.startsWith("paraformer") -> "paraformer"
            id.startsWith("whisper") -> "whisper"
            else -> "sensevoice"
        }
    }

    fun dir(c: Context, id: String = currentId(c)): File {
        // 相容舊版：已裝過 sensevoice-int8 且在舊路徑 filesDir/sensevoice，就沿用舊資料夾，省重下
        val legacy = File(c.applicationContext.filesDir, "sensevoice")
        // Only the default id can use filesDir/sensevoice, and only when its model.int8.onnx is
        // larger than 100,000,000 bytes; otherwise the path is filesDir/models/<id>.
        if (id == DEFAULT_ID && legacy.isDirectory && File(legacy, "model.int8.onnx").length() > 100_000_000) {
            return legacy
        }
        return File(File(c.applicationContext.filesDir, "models"), id)
    }

    // ── catalog（優先拉遠端；失敗退回內建）─────────────────────
    /** 下載站；系統屬性 voicetype.download_host 可改指別處（測試時指向本機的替身伺服器）。 */
    fun downloadHost(): String = System.getProperty("voicetype.download_host") ?: "https://downloads.example"

    /**
     * A getter, so the host is read again on every fetch and a changed system property takes
     * effect on the next refresh.
     */
    private val catalogUrl get() = "${downloadHost()}/download/models/models.json"

    /**
     * Returns the first entry with that id, so a duplicate id later in the catalog is never found.
     */
    fun model(id: String): Model? = catalogCache.firstOrNull { it.id == id }
    fun currentModel(c: Context): Model? = model(currentId(c))
    fun catalog(): List<Model> = catalogCache

    /** 背景拉最新 catalog；成功就快取。 */
    fun refreshCatalog(onDone: ((List<Model>) -> Unit)? = null) {
        Thread {
            // Any failure, including bad JSON, yields an empty list, which leaves the previous
            // cache in place rather than clearing it.
            val list = try { parseCatalog(fetchCatalogText()) } catch (e: Exception) { emptyList() }
            if (list.isNotEmpty()) catalogCache = list
            // The callback runs on the worker thread and receives the cache even when the refresh
            // failed.
            onDone?.invoke(catalogCache)
        }.apply { isDaemon = true }.start()
    }

    private fun fetchCatalogText(): String {
        val conn = (URL(catalogUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000
        }
        // HttpURLConnection throws an IOException here for error status codes, which
        // refreshCatalog turns into an empty list.
        val t = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect(); return t
    }

    private fun parseCatalog(json: String): List<Model> {
        val arr = JSONObject(json).getJSONArray("models")
        val out = ArrayList<Model>()
        for (i in 0 until arr.length()) {
            // Non-object array items are skipped; missing fields become empty strings or zero, and
            // engine defaults to "sensevoice".
            val o = arr.optJSONObject(i) ?: continue
            val files = HashMap<String, String>()
            o.optJSONObject("files")?.let { f ->
                f.keys().forEach { k -> files[k] = f.optString(k) }
            }
            val m = Model(
                id = o.optString("id"),
                name = o.optString("name"),
                engine = o.optString("engine", "sensevoice"),
                note = o.optString("note"),
                pros = o.optString("pros"),
                cons = o.optString("cons"),
                url = o.optString("url"),
                size = o.optLong("size"),
                diskMb = o.optInt("disk_mb"),
                sha256 = o.optString("sha256").lowercase(),
                files = files,
            )
            // Entries survive only with a single-segment id, a non-empty url and at least one
            // file; for example, the id "../x" is dropped.
            if (isPlainName(m.id) && m.url.isNotEmpty() && m.files.isNotEmpty()) out.add(m)
        }
        return out
    }

    /** id 會當成 models/ 底下的資料夾名，只接受單一層、不含路徑分隔的名稱。 */
    private fun isPlainName(s: String): Boolean =
        s.isNotEmpty() && s != "." && s != ".." && File(s).name == s

    // ── 狀態檢查 ────────────────────────────────────────────
    fun path(c: Context, role: String): String = currentModel(c)?.file(c, role) ?: ""

    fun isReady(c: Context, id: String = currentId(c)): Boolean {
        val d = dir(c, id)
        // An id missing from the catalog is checked against the default model's two file names;
        // each listed file must exist and be non-empty.
        val needFiles = model(id)?.files?.values ?: listOf("model.int8.onnx", "tokens.txt")
        if (needFiles.isEmpty()) return false
        return needFiles.all { name -> File(d, name).run { exists() && length() > 0 } }
    }

    /**
     * One flag covers every model, so only one download runs at a time across the whole app.
     */
    private val downloading = AtomicBoolean(false)
    val isDownloading: Boolean get() = downloading.get()

    /** 移除某個模型（使用中者不可移除）。回傳是否成功。 */
    fun remove(c: Context, id: String): Boolean {
        // The selected model cannot be removed; any other id deletes its whole directory.
        if (id == currentId(c)) return false
        return dir(c, id).deleteRecursively()
    }

    fun installedSizeMb(c: Context, id: String): Int {
        val d = dir(c, id); if (!d.isDirectory) return 0
        // Sums top-level files only and truncates, so 1.9 MB reports as 1.
        return ((d.listFiles()?.sumOf { it.length() } ?: 0L) / (1024 * 1024)).toInt()
    }

    // ── 下載（共用）──────────────────────────────────────────
    @Throws(IOException::class)
    fun download(c: Context, m: Model, progress: (percent: Int, message: String) -> Unit) {
        // A call made while another download is running returns at once, with no progress calls
        // and no error.
        if (!downloading.compareAndSet(false, true)) return
        try {
            val d = dir(c, m.id)
            try {
                downloadFiles(c, m, d, progress)
            } catch (e: Exception) {
                // The partial zip is deleted, and non-IO failures are wrapped so callers only see
                // IOException.
                File(d, "model.zip.part").delete()
                throw if (e is IOException) e else IOException(e.message ?: "下載失敗", e)
            }
        } finally { downloading.set(false) }
    }

    private fun downloadFiles(c: Context, m: Model, d: File, progress: (Int, String) -> Unit) {
        d.mkdirs()
        val part = File(d, "model.zip.part")
        val conn = (URL(m.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 60000
        }
        try {
            if (conn.responseCode !in 200..299) throw IOException("伺服器回應 ${conn.responseCode}")
            // The catalog size is preferred; if it is zero and the server sends no length, total
            // is -1 and no download percentages are reported.
            val total = if (m.size > 0) m.size else conn.contentLengthLong
            conn.inputStream.use { input -> copyWithProgress(input, part, total, progress) }
        } finally { conn.disconnect() }

        // Download progress tops out at 95, so 96 marks extraction and 100 marks success.
        progress(96, "解壓中…")
        val wanted = m.files.values.toSet()
        ZipInputStream(part.inputStream().buffered()).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                // Zip directories are dropped from names, so "a/b/tokens.txt" becomes
                // "tokens.txt"; entries not named in files are ignored, and a later entry with the
                // same name overwrites an earlier one.
                val name = File(e.name).name // 展平
                if (!e.isDirectory && name in wanted) {
                    FileOutputStream(File(d, name)).use { out -> zis.copyTo(out) }
                }
                e = zis.nextEntry
            }
        }
        part.delete()
        // Readiness is checked after extraction, so a zip missing any listed file fails even
        // though it downloaded fully.
        if (!isReady(c, m.id)) throw IOException("下載內容不完整，請再試一次")
        progress(100, "模型就緒")
    }

    private fun copyWithProgress(input: InputStream, target: File, total: Long, progress: (Int, String) -> Unit) {
        FileOutputStream(target).use { out ->
            val buf = ByteArray(256 * 1024)
            var read = 0L; var last = -1
            while (true) {
                val n = input.read(buf); if (n < 0) break
                out.write(buf, 0, n); read += n
                if (total > 0) {
                    // Scaled to 95: 80 MB read of 160 MB gives 47; last limits the callback to one
                    // call per change in percent.
                    val pct = (read * 95 / total).toInt()
                    if (pct != last) { last = pct; progress(pct, "下載中 $pct%（${read / (1024 * 1024)}MB）") }
                }
            }
        }
    }
}
