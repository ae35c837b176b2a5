package com.midero.homeschool

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.StandInServer
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the stand-in server, launches the manifest's launcher activity, lets the
 * looper run through the start (agreeing to the privacy consent as a person would), follows every screen it opens
 * and prints the one reached; where native graphics draw here it also writes target/start-screen.png.
 * Not part of the test suite: run it with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun start() {
        StandInServer.startForApp()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(cls, intent).setup().get()
            idle(1)
            ((screen as? FragmentActivity)?.supportFragmentManager?.fragments?.firstOrNull { it is DialogFragment })?.view?.let { consent ->
                consent.findViewById<View>(R.id.cbAgreeAgreementBtn)?.performClick()
                idle(1)
                consent.findViewById<View>(R.id.btnOk)?.performClick()
            }
            idle(10)
            intent = shadowOf(app).nextStartedActivity
        }
        val root = screen!!.window.decorView
        println("Screen reached: ${screen.javaClass.name}")
        println("Visible texts: " + texts(root).joinToString(" | "))
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }.onFailure { println("No screenshot: ${it.message}") }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
