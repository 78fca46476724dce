package com.solrovia.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.solrovia.vpn.FakePanel.Companion.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part, as Android's launcher does it: starts SplashActivity, then each activity the
 * app asks for in turn, and saves a screenshot of each screen under target/screens. Not part of
 * the test run: build/start.sh runs it against the panel stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        FakePanel.useAndroidUrlStack()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.solrovia.vpn", SplashActivity::class.java.name)
        while (intent != null) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
            // The splash moves on by itself once its config arrives; the intro waits for the user,
            // who skips it here; the main screen is the end, once its first calls are answered.
            if (activity is IntroActivity) activity.click("Skip")
            var next: Intent? = null
            if (activity is MainActivity) {
                Thread.sleep(1500)
                shadowOf(Looper.getMainLooper()).idle()
            } else {
                waitFor(30) { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
            }
            screenshot(activity, activity.javaClass.simpleName)
            intent = next
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: target/screens/$name.png")
    }
}
