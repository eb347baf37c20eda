package com.alvaren.voicetype

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app here, under Robolectric: the setup screen as the launcher opens it, and the input
 * method with its keyboard as the system shows it. Each is saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launch {
    @Test fun start() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        Host.idle()
        save(setup.window.decorView, "setup")
        Host.installModel(); Host.grantMic()
        val ime = Host.Ime().apply { waitReady() }
        save(ime.view, "keyboard")
    }

    companion object {
        /** Draws [view] at the screen's width and saves it as target/[name].png. */
        fun save(view: View, name: String) {
            val width = view.resources.displayMetrics.widthPixels
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(file.length() > 0)
        }
    }
}
