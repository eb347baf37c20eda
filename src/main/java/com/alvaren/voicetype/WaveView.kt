/*
 * Draws a scrolling bar meter of recent volume. `push` and `stop` change state only through
 * `post`, so `levels` and `running` are updated on the view's UI thread, where `onDraw` reads
 * them. Newest samples enter at the left. After `stop`, each frame multiplies the bars by `DECAY`
 * until they fade out.
 */
package com.alvaren.voicetype

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** 录音波形：近期音量驱动的柱状图动画（纯自绘，零资源）。 */
class WaveView(context: Context) : View(context) {
    private val levels = FloatArray(BARS)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var running = false

    /** 推入一个音量采样 (0..1)，现有波形右移一格，形成滚动效果。 */
    fun push(level: Float) {
        val v = level.coerceIn(0f, 1f)
        post {
            // Shifts the samples one slot to the right, dropping the oldest at the end.
            System.arraycopy(levels, 0, levels, 1, BARS - 1)
            levels[0] = v
            running = true
            invalidate()
        }
    }

    /** 停止，波形缓慢衰减消失。 */
    fun stop() {
        post {
            running = false
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The view is split into `BARS * 2` slots. With w = 420, gap = 10, and the bars span
        // 10..20, 30..40, and so on up to 410..420.
        val gap = w / (BARS * 2f)
        val barW = gap
        val mid = h / 2f
        val maxH = h / 2f - gap
        var any = false
        for (i in 0 until BARS) {
            if (!running) levels[i] *= DECAY
            val amp = levels[i]
            if (amp > 0.02f) any = true
            // `barH` is a half-height. The smallest bar is 0.6·barW, and the largest stays within
            // h/2 − 0.4·gap, so bars never clip.
            val barH = (barW * 0.6f + maxH * amp)
            val left = gap + i * (barW * 2f)
            rect.set(left, mid - barH, left + barW, mid + barH)
            paint.color = if (amp > 0.02f) ACTIVE else IDLE
            canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint)
        }
        // Redraws at about 30 fps. A full bar takes 38 frames, roughly 1.25 s, to fall below 0.02,
        // after which the loop stops.
        if (running || any) postInvalidateDelayed(33L)
    }

    companion object {
        private const val ACTIVE = 0xFF6B83FF.toInt()
        private const val IDLE = 0xFF3A3F57.toInt()
        private const val BARS = 21
        private const val DECAY = 0.9f
    }
}
