package com.melvomex.PocketDoc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as its host here: LaunchActivity, whose thread starts HostActivity; waits (up to
 * 20 s) until the start-up content check has ended, then prints the texts the screen and a dialog
 * over it show and writes a picture of them to target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val host = TestHost.start()
        // The start-up content check: answered by a running stub server, refused without one.
        TestHost.waitForBackgroundWork()
        val screen = host.window.decorView
        // Measured and laid out at a fixed 480 × 800, the size of the bitmap below, so the drawing
        // fills it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 480, 800)
        printTexts(screen)
        // Only a dialog still showing is printed and drawn.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        dialog?.let { println("Dialog:"); printTexts(it) }

        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog?.let {   // over the screen, in its middle
            // The dialog is 440 wide, leaving (480 − 440) / 2 = 20 px each side, which matches the
            // translate. A 300 px tall dialog starts at y = 250.
            it.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
            canvas.translate(20f, (800 - it.measuredHeight) / 2f)
            it.draw(canvas)
        }
        // The system property "screenshot" overrides the output path.
        val file = File(System.getProperty("screenshot", "target/screen.png"))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + file.absolutePath)
    }

    private fun printTexts(view: View) {
        // Hidden and gone subtrees are skipped along with everything inside them.
        if (view.visibility != View.VISIBLE) return
        // Blank texts are left out of the printout.
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
