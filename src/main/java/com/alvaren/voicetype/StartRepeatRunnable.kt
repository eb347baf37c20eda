package com.alvaren.voicetype

// 按住連發：每次執行後重新排程，連發超過 12 次後縮短間隔。
internal class StartRepeatRunnable(
    private val action: () -> Unit,
    private val ui: KeyboardUi
) : Runnable {
    private var fired = 0

    override fun run() {
        action()
        // After 12 fires the delay drops from 55 to 25 ms.
        fired++
        val next = if (fired > 12) 25L else 55L
        ui.repeatHandler.postDelayed(this, next)
    }
}
