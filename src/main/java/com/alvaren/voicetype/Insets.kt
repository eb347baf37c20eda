/*
 * Pads the root view by the system bar insets, adding basePad on the left, right and bottom and
 * the action bar height on top, recomputed on each insets dispatch.
 */
package com.alvaren.voicetype

import android.app.Activity
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets

/**
 * 讓頁面內容避開系統列與 ActionBar。只在 Android 11+（API 30）上處理，舊版本直接跳過。
 * 用法：建 root 之後呼叫。
 */
fun Activity.applyBarInsets(root: View, basePad: Int) {
    // 僅 Android 11+（API 30）才用 WindowInsets 處理這件事。
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return
    }
    val typed = TypedValue()
    // Falls back to 0 when the theme has no actionBarSize.
    val barPx = if (theme.resolveAttribute(android.R.attr.actionBarSize, typed, true)) {
        TypedValue.complexToDimensionPixelSize(typed.data, resources.displayMetrics)
    } else 0
    root.setOnApplyWindowInsetsListener { v, insets ->
        val sb = insets.getInsets(WindowInsets.Type.systemBars())
        v.setPadding(basePad + sb.left, barPx + sb.top, basePad + sb.right, basePad + sb.bottom)
        insets
    }
    // Forces a dispatch so the padding applies right away.
    root.requestApplyInsets()
}
