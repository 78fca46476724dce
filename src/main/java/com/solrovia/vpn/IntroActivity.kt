/*
 * Runs a three-slide onboarding screen built entirely in code, coloured by the stored layout
 * choice. The index field selects the slide, and render() pushes that slide's icon, title, body,
 * button label and position dots into views created once in onCreate. Next and the DPAD keys move
 * the index within bounds. Skip, Back and Next on the last slide all go through finishIntro().
 * prefs must be assigned before any slide list is built, because the first slide title reads the
 * brand name from it.
 */
package com.solrovia.vpn

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.solrovia.vpn.storage.Prefs

class IntroActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs

    private data class Slide(
        val title: String,
        val body: String,
        val icon: String
    )

    /**
     * Builds a fresh list on every call, so the brand name is read again each time; lastIndex is 2
     * for these three slides.
     */
    private fun getSlides(): List<Slide> {
        return listOf(
            Slide(
                "Welcome to ${prefs.appBrandName}",
                "Secure, streaming-first VPN access for phones, tablets, Android TV and Amazon Fire devices.",
                "⚡"
            ),
            Slide(
                "Streaming Locations First",
                "Streaming Optimized locations are shown first and can be auto-selected for fast access.",
                "📺"
            ),
            Slide(
                "Smart Controls",
                "Choose startup connect, favourites, split tunneling, auto reconnect and more.",
                "⚙"
            )
        )
    }

    /**
     * Position of the shown slide. Every branch that changes it checks bounds first, so it stays
     * in 0..2 and getSlides()[index] cannot go out of range.
     */
    private var index = 0

    /**
     * These defaults equal the else branch in onCreate, which overwrites them before any view
     * reads them.
     */
    private var themeBg = Color.rgb(7, 17, 31)
    private var themeAccent = Color.rgb(40, 231, 208)
    private var themeText = Color.rgb(233, 241, 255)
    private var themeMuted = Color.rgb(135, 155, 178)

    private lateinit var iconView: TextView
    private lateinit var titleView: TextView
    private lateinit var bodyView: TextView
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private lateinit var dots: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = Prefs(this)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Colours must be settled here, before the views below are built, because each view copies
        // its colour once in its apply block; an unknown layout value falls to the else palette.
        when (prefs.appLayout) {
            "layout_cards" -> {
                themeBg = Color.rgb(9, 8, 21)
                themeAccent = Color.rgb(169, 104, 255)
                themeText = Color.rgb(246, 243, 255)
                themeMuted = Color.rgb(174, 163, 207)
            }
            "layout_classic" -> {
                themeBg = Color.rgb(16, 17, 18)
                themeAccent = Color.rgb(225, 185, 85)
                themeText = Color.rgb(250, 247, 238)
                themeMuted = Color.rgb(190, 180, 155)
            }
            "layout_minimal" -> {
                themeBg = Color.rgb(8, 9, 12)
                themeAccent = Color.rgb(239, 64, 84)
                themeText = Color.rgb(249, 244, 245)
                themeMuted = Color.rgb(176, 151, 157)
            }
            else -> {
                themeBg = Color.rgb(7, 17, 31)
                themeAccent = Color.rgb(40, 231, 208)
                themeText = Color.rgb(233, 241, 255)
                themeMuted = Color.rgb(135, 155, 178)
            }
        }

        val pad = dp(20)
        val padTop = dp(12)
        val padBottom = dp(18)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(themeBg)
            setPadding(pad, padTop, pad, padBottom)
        }

        // Padding is rebuilt from the base values on each pass rather than added to the current
        // padding, so repeated inset passes never pile up; e.g. a 24px status bar gives a top
        // padding of padTop + 24.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                pad + bars.left,
                padTop + bars.top,
                pad + bars.right,
                padBottom + bars.bottom
            )
            insets
        }

        skipButton = Button(this).apply {
            text = "Skip"
            setTextColor(themeText)
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = true
            isFocusableInTouchMode = true
            minHeight = dp(44)
            setOnClickListener { finishIntro() }
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.END
            addView(skipButton)
        })

        // As the only weighted child, this takes all spare height, so every view added after it is
        // pushed to the bottom of the screen.
        root.addView(Space(this), LinearLayout.LayoutParams(1, 0, 1f))

        iconView = TextView(this).apply {
            textSize = 64f
            gravity = Gravity.CENTER
            setTextColor(themeAccent)
        }
        root.addView(iconView)

        titleView = TextView(this).apply {
            textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(themeText)
            setPadding(0, dp(4), 0, dp(4))
        }
        root.addView(titleView)

        bodyView = TextView(this).apply {
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(themeMuted)
            setPadding(dp(8), 0, dp(8), 0)
        }
        root.addView(bodyView)

        dots = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
        }

        root.addView(Space(this), LinearLayout.LayoutParams(1, dp(18)))
        root.addView(dots)

        root.addView(Space(this), LinearLayout.LayoutParams(1, dp(16)))

        nextButton = Button(this).apply {
            text = "Next"
            setTextColor(themeBg)
            minHeight = dp(56)
            background = GradientDrawable().apply {
                setColor(themeAccent)
                cornerRadius = dp(14).toFloat()
            }
            isFocusable = true
            isFocusableInTouchMode = true

            setOnClickListener {
                // On the last slide (index 2) the same button ends the intro instead of advancing.
                if (index < getSlides().lastIndex) {
                    index++
                    render()
                } else {
                    finishIntro()
                }
            }
        }

        root.addView(
            nextButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(56)
            )
        )

        setContentView(root)
        // Asks for a fresh inset dispatch now that the root is attached, so the padding listener
        // runs on first show.
        ViewCompat.requestApplyInsets(root)

        render()
    }

    private fun render() {
        val slide = getSlides()[index]

        iconView.text = slide.icon
        titleView.text = slide.title
        bodyView.text = slide.body

        // The label matches the click handler: it reads Get Started exactly when a click would
        // finish.
        nextButton.text = if (index < getSlides().lastIndex) "Next" else "Get Started"

        // Dots are rebuilt from scratch on each render; with index 1 of 3 the row reads ○●○, and
        // only the middle dot uses the accent colour.
        dots.removeAllViews()
        for (i in getSlides().indices) {
            val dot = TextView(this).apply {
                text = if (i == index) "●" else "○"
                textSize = 14f
                setTextColor(if (i == index) themeAccent else themeMuted)
                setPadding(dp(6), 0, dp(6), 0)
            }
            dots.addView(dot)
        }
    }

    /**
     * Skip, Back and the final Next all come here, so each of them records introSeen the same way
     * before MainActivity opens.
     */
    private fun finishIntro() {
        prefs.introSeen = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back finishes the intro like Skip does, including saving introSeen, instead of just
            // closing the screen.
            KeyEvent.KEYCODE_BACK -> {
                finishIntro()
                return true
            }

            // Returns true even at the first or last slide, so the key counts as handled when the
            // index cannot change.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (index > 0) {
                    index--
                    render()
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (index < getSlides().lastIndex) {
                    index++
                    render()
                }
                return true
            }

            // Center and Enter act on Skip only when Skip holds focus; otherwise they press Next.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (currentFocus == skipButton) skipButton.performClick() else nextButton.performClick()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Converts dp to pixels and truncates; e.g. at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
