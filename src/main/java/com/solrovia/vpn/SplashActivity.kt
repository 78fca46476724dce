/*
 * Shows a branded launch screen while fetching the app configuration in the background, then hands
 * off to the next activity. The layout is built in code from values stored in Prefs, with colors
 * chosen by the saved layout name. A worker thread calls the API and copies the returned settings
 * into Prefs. It then posts back to the UI thread, which refreshes the texts and starts either
 * IntroActivity or MainActivity before finishing.
 */
package com.solrovia.vpn

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.solrovia.vpn.api.ApiClient
import com.solrovia.vpn.storage.Prefs
import kotlin.concurrent.thread

class SplashActivity : AppCompatActivity() {
    /**
     * The client is created lazily because applicationContext is not usable until the activity has
     * been attached.
     */
    private val api by lazy { ApiClient(applicationContext) }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash screen before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        // In each Triple, first colors the background and third colors the subtitle. An unknown or
        // unset layout name falls to the last branch.
        val palette = when (prefs.appLayout) {
            "layout_classic" -> Triple(Color.rgb(16,17,18), Color.rgb(225,185,85), Color.rgb(183,174,152))
            "layout_cards" -> Triple(Color.rgb(9,8,21), Color.rgb(169,104,255), Color.rgb(170,160,202))
            "layout_minimal" -> Triple(Color.rgb(8,9,12), Color.rgb(239,64,84), Color.rgb(169,148,154))
            else -> Triple(Color.rgb(7,17,31), Color.rgb(40,231,208), Color.rgb(135,155,178))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.first)
            setPadding(40,80,40,80)
        }
        val title = TextView(this).apply { text = prefs.appBrandName; setTextColor(Color.WHITE); textSize = 32f }
        val sub = TextView(this).apply { text = prefs.appSplashSubtitle; setTextColor(palette.third); textSize = 14f }
        root.addView(title); root.addView(sub)
        // A zero-height spacer with weight 1 takes up the leftover height, which pushes the
        // progress bar to the bottom.
        root.addView(Space(this), LinearLayout.LayoutParams(1, 0, 1f))
        root.addView(ProgressBar(this))
        setContentView(root)
        // The network call runs off the main thread. Any exception is caught and ignored, so the
        // flow continues with whatever Prefs already held.
        thread {
            try {
                val cfg = api.appConfig()
                prefs.appBrandName = cfg.brandName
                prefs.appSplashSubtitle = cfg.splashSubtitle
                prefs.appIntroEnabled = cfg.introEnabled
                prefs.appTheme = cfg.apkTheme
                prefs.appLayout = cfg.appLayout
            } catch (_: Exception) {}
            // The texts are reread from Prefs, so they show the fetched values on success and the
            // stored ones on failure. The intro appears only when it is enabled and not yet seen,
            // and finish keeps Back from returning to the splash.
            runOnUiThread {
                title.text = prefs.appBrandName
                sub.text = prefs.appSplashSubtitle
                startActivity(if (prefs.appIntroEnabled && !prefs.introSeen) Intent(this, IntroActivity::class.java) else Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}
