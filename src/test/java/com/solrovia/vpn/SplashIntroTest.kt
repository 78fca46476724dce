/*
 * Exercises SplashActivity and IntroActivity against a FakePanel. The splash tests check where the
 * splash goes next (the intro, or the main screen once the intro is seen or turned off) and which
 * config values it stores or keeps. The intro tests step through slides with clicks and key
 * presses and require that every way out saves introSeen, finishes and opens MainActivity. Prefs
 * is shared across steps, so tests reset introSeen between cases.
 */
package com.solrovia.vpn

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.solrovia.vpn.FakePanel.Companion.waitFor
import com.solrovia.vpn.storage.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashIntroTest {
    private val panel = FakePanel()
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @After fun tearDown() = panel.close()

    @Test fun splashStoresTheConfigAndOpensTheIntro() {
        // The stored layout is set first so the test can see it replaced by the panel's value.
        prefs.appLayout = "layout_classic"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val root = (splash.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0)
        assertEquals(Color.rgb(16, 17, 18), (root.background as ColorDrawable).color)
        // The also block checks the target activity as soon as a start is recorded; waitFor keeps
        // going until one is.
        waitFor { shadowOf(splash).nextStartedActivity?.also { assertEquals(IntroActivity::class.java.name, it.component?.className) } != null }
        // The root's first child shows the brand from the panel's config.
        assertEquals("Panel Brand", ((root as android.view.ViewGroup).getChildAt(0) as TextView).text)
        assertEquals("Panel Brand", prefs.appBrandName)
        assertEquals("layout_cards", prefs.appLayout)
        assertTrue(splash.isFinishing)
    }

    @Test fun splashOpensMainWhenTheIntroIsSeenOrOffAndKeepsStoredValuesOnFailure() {
        prefs.introSeen = true
        val seen = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { shadowOf(seen).nextStartedActivity?.also { assertEquals(MainActivity::class.java.name, it.component?.className) } != null }
        prefs.introSeen = false
        panel.on("api/app_config.php", 200, """{"intro_enabled":false}""")
        val off = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { shadowOf(off).nextStartedActivity?.also { assertEquals(MainActivity::class.java.name, it.component?.className) } != null }
        // The config with intro_enabled false has no brand_name, and the stored brand is the
        // default afterwards.
        assertEquals("Brute Force VPN", prefs.appBrandName)
        prefs.appBrandName = "Kept Brand"
        // A 500 reply must leave every stored value alone and still move on.
        panel.on("api/app_config.php", 500, "down")
        val failed = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { shadowOf(failed).nextStartedActivity != null }
        assertEquals("Kept Brand", prefs.appBrandName)
        // The splash shows the stored brand when the panel fails.
        assertTrue(failed.texts().contains("Kept Brand"))
    }

    private fun intro() = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
    /**
     * Sends only the key-down event, which is where the intro handles keys.
     */
    private fun IntroActivity.key(code: Int) = onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
    /**
     * Finished means finishing, introSeen saved and MainActivity started.
     */
    private fun IntroActivity.finished() = isFinishing && prefs.introSeen &&
        shadowOf(this).nextStartedActivity.component?.className == MainActivity::class.java.name

    @Test fun introSlidesFollowNextAndTheDpad() {
        val intro = intro()
        assertTrue(intro.texts().contains("Welcome to Northwind Shield"))
        intro.click("Next")
        assertTrue(intro.texts().contains("Streaming Locations First"))
        intro.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        intro.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(intro.texts().containsAll(listOf("Smart Controls", "Get Started")))
        intro.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(intro.texts().contains("Streaming Locations First"))
        // ENTER on a slide before the last moves on without finishing.
        intro.key(KeyEvent.KEYCODE_ENTER)
        assertTrue(intro.texts().contains("Get Started"))
        assertFalse(intro.isFinishing)
        // DPAD_CENTER on the slide showing Get Started ends the intro.
        intro.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(intro.finished())
    }

    @Test fun skipBackAndEnterOnSkipFinishTheIntro() {
        intro().also { it.click("Skip") }.let { assertTrue(it.finished()) }
        // Cleared between cases so each finished() check sees a fresh save.
        prefs.introSeen = false
        intro().also { it.key(KeyEvent.KEYCODE_BACK) }.let { assertTrue(it.finished()) }
        prefs.introSeen = false
        intro().also { i ->
            shadowOf(i).setCurrentFocus(i.views().first { it is Button && it.text == "Skip" })
            i.key(KeyEvent.KEYCODE_ENTER)
        }.let { assertTrue(it.finished()) }
    }
}
