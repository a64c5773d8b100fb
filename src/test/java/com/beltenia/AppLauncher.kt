package com.beltenia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this host: creates MainActivity as Android would, prints the texts its screen
 * shows and saves target/main-screen.png when native graphics draw it. Not one of the tests: run
 * it alone with `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        println("== ${activity.title} ==")
        printTexts(screen)

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        if (pixels.any { it != 0 }) {
            val file = File("target/main-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } else {
            println("No screenshot: this host's graphics drew nothing")
        }
    }

    /** Prints each shown view's text (or an empty field's hint, or a button's description), in screen order. */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        when {
            view is TextView && view.text.isNotEmpty() -> println(view.text)
            view is TextView && !view.hint.isNullOrEmpty() -> println("[${view.hint}]")
            view is ImageView && view.contentDescription != null -> println("(${view.contentDescription})")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
