/*
 * Appends one timestamped line per speech-recognition run, or per free-text note, to a file under
 * filesDir, keeping only the newest MAX_LINES lines. record and note are synchronized on the
 * object, and both write through append. read returns the whole text. I/O errors are swallowed
 * throughout, and read returns an empty string when one occurs.
 */
package com.alvaren.voicetype

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 語音辨識(ASR)執行記錄 —— 每筆一行，存在 `filesDir/asr-log.txt`。
 *
 *   - 只留最近 [MAX_LINES] 筆
 *   - [clear] 會刪掉整個檔案
 *
 * [shorten] 把文字截成前 [PREVIEW_CHARS] 字＋「…」，供記錄與顯示端使用。
 */
object AsrLog {
  private const val FILE = "asr-log.txt"
  private const val MAX_LINES = 60
  private const val PREVIEW_CHARS = 6
  /**
   * SimpleDateFormat is not thread-safe, and it is only used inside the synchronized record and
   * note.
   */
  private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

  /** 把過長的文字只留前幾字當線索。 */
  fun shorten(text: String): String =
      if (text.length > PREVIEW_CHARS) text.take(PREVIEW_CHARS) + "…" else text

  @Synchronized
  fun record(
      context: Context,
      seconds: Float,
      path: String,
      rawLength: Int,
      finalLength: Int,
      previewLength: Int,
      outcome: String,
  ) {
    val line =
        buildString {
          append(stamp.format(Date()))
          // String.format uses the default locale, so the decimal separator can differ by device;
          // 2.36f becomes "  2.4s" in an English locale.
          append(String.format("  %.1fs", seconds))
          append("  ").append(path)
          append("  原始=").append(rawLength)
          append(" 定稿=").append(finalLength)
          append(" 預覽=").append(previewLength)
          append("  ").append(outcome)
        }
    append(context, line)
  }

  /** 附上時間戳記寫一行自由文字。 */
  @Synchronized
  fun note(context: Context, text: String) {
    append(context, stamp.format(Date()) + "  " + text)
  }

  private fun append(context: Context, line: String) {
    try {
      val file = File(context.applicationContext.filesDir, FILE)
      // The whole file is read and rewritten on each call to keep it bounded: with 60 lines
      // already stored, the new one makes 61, and takeLast drops the oldest.
      val lines = (if (file.isFile) file.readLines() else emptyList()) + line
      file.writeText(lines.takeLast(MAX_LINES).joinToString("\n"))
    } catch (_: Exception) {
      // 記錄是輔助功能，寫不成就算了，絕不影響輸入
    }
  }

  fun read(context: Context): String =
      try {
        val file = File(context.applicationContext.filesDir, FILE)
        if (file.isFile) file.readText() else ""
      } catch (_: Exception) {
        ""
      }

  fun clear(context: Context) {
    try {
      File(context.applicationContext.filesDir, FILE).delete()
    } catch (_: Exception) {
    }
  }
}
