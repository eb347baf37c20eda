/*
 * Keeps each app's opening mode in one private SharedPreferences file: a policy string (auto or
 * fixed), a fixed mode key, and one entry per app package name holding that app's last-used mode.
 * Reads fall back to defaults when a key is absent. Writes use apply(), so they are saved
 * asynchronously.
 */
package com.alvaren.voicetype

import android.content.Context
import android.content.SharedPreferences

/**
 * 「開啟時該用哪種模式」的每 App 紀錄，放 SharedPreferences。
 *
 *  - 策略：auto（每個 App 各記各的）/ fixed（固定一種模式）
 *  - 固定模式：選了就鎖死，不再每個 App 各記
 */
object AppModeStore {
  private const val PREFS = "app_modes"
  private const val KEY_POLICY = "open mode policy"
  private const val KEY_FIXED = "open mode fixed"

  const val POLICY_AUTO = "auto"
  const val POLICY_FIXED = "fixed"

  private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun policy(context: Context): String =
      prefs(context).getString(KEY_POLICY, POLICY_AUTO) ?: POLICY_AUTO

  fun setPolicy(context: Context, value: String) =
      prefs(context).edit().putString(KEY_POLICY, value).apply()

  /** 固定模式的模式鍵，預設 VOICE。 */
  fun fixedMode(context: Context): String =
      prefs(context).getString(KEY_FIXED, "VOICE") ?: "VOICE"

  fun setFixedMode(context: Context, modeKey: String) =
      prefs(context).edit().putString(KEY_FIXED, modeKey).apply()

  /** 查某 App 上次記住的模式；沒記過回 null。 */
  fun forApp(context: Context, packageName: String?): String? {
    if (packageName.isNullOrEmpty()) return null
    return prefs(context).getString(packageName, null)
  }

  /** 自動模式時，記住某 App 這次用的模式。 */
  fun remember(context: Context, packageName: String?, modeKey: String) {
    if (packageName.isNullOrEmpty()) return
    // Under the fixed policy no per-app entry is written, but old entries are kept, so forApp
    // still returns them after a switch back to auto.
    if (policy(context) != POLICY_AUTO) return
    prefs(context).edit().putString(packageName, modeKey).apply()
  }
}
