package com.alvaren.voicetype

import kotlin.jvm.internal.Ref

// 按住連發：每次執行後重新排程，連發超過 12 次後縮短間隔。
internal class StartRepeatRunnable(
    private val action: () -> Unit,
    private val fired: Ref.IntRef,
    private val ui: KeyboardUi
) : Runnable {
    override fun run() {
        action()
        // The count lives in a shared IntRef. After 12 fires the delay drops from 55 to 25 ms.
        fired.element++
        val next = if (fired.element > 12) 25L else 55L
        ui.repeatHandler.postDelayed(this, next)
    }
}
