/*
 * Draws a decorative, non-interactive backdrop whose scene is picked by the mode passed at
 * construction and tinted with the accent color. onDraw reads the current size, returns early when
 * there is no drawable area, and dispatches to one drawing routine. Each routine places its shapes
 * as fractions of the width and height, so the scene scales with the view. One Paint and one Path
 * are shared by all routines and reused on every frame, so each routine sets the style, stroke
 * width and color itself instead of relying on what an earlier call left behind.
 */
package com.solrovia.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min
import kotlin.math.sin

class PremiumHeroBackdropView(context: Context, private val mode: Int, private val accent: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        // A zero-sized view, such as one not yet laid out or a collapsed one, draws nothing, since
        // every coordinate below is a fraction of w or h.
        if (w <= 0f || h <= 0f) return
        // Modes 2, 3 and 4 pick fixed scenes; any other value, including 0 or a negative one,
        // falls back to the globe.
        when (mode) {
            2 -> drawWorldGrid(canvas, w, h)
            3 -> drawMountains(canvas, w, h, true)
            4 -> drawMountains(canvas, w, h, false)
            else -> drawNetworkGlobe(canvas, w, h)
        }
    }

    private fun drawNetworkGlobe(canvas: Canvas, w: Float, h: Float) {
        // The radius is capped by both dimensions: at 1000×400 it is min(460, 248) = 248, so it is
        // bound by height. With the center at 64% of the height, the lower part of the globe can
        // extend past the bottom edge.
        val cx = w * .50f; val cy = h * .64f; val r = min(w * .46f, h * .62f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        paint.color = Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent))
        canvas.drawCircle(cx, cy, r, paint)
        // Two ellipses fitted inside the circle, one flattened vertically and one narrowed
        // horizontally, cross at the center.
        canvas.drawOval(cx - r, cy - r * .42f, cx + r, cy + r * .42f, paint)
        canvas.drawOval(cx - r * .55f, cy - r, cx + r * .55f, cy + r, paint)
        paint.strokeWidth = 1f
        paint.color = Color.argb(42, 80, 205, 255)
        // Five horizontal lines are spaced 0.18 r apart, running from cy − 0.36 r to cy + 0.36 r.
        for (i in -2..2) {
            val y = cy + i * r * .18f
            canvas.drawLine(cx - r * .92f, y, cx + r * .92f, y, paint)
        }
        // Node positions are fractions of the whole view, not of the globe, so they do not move
        // when the radius changes. Consecutive pairs are joined into one open polyline.
        val nodes = arrayOf(.14f to .69f, .25f to .48f, .34f to .74f, .43f to .52f, .58f to .70f, .67f to .47f, .79f to .63f, .89f to .43f)
        paint.strokeWidth = 1.5f
        paint.color = Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent))
        for (i in 0 until nodes.size - 1) {
            val a = nodes[i]; val b = nodes[i + 1]
            canvas.drawLine(a.first * w, a.second * h, b.first * w, b.second * h, paint)
        }
        paint.style = Paint.Style.FILL
        // Each node gets a solid dot plus a fainter, larger halo; the color is set before each
        // circle because both circles share the paint.
        for ((fx, fy) in nodes) {
            paint.color = Color.argb(175, Color.red(accent), Color.green(accent), Color.blue(accent))
            canvas.drawCircle(fx * w, fy * h, 3.3f, paint)
            paint.color = Color.argb(45, Color.red(accent), Color.green(accent), Color.blue(accent))
            canvas.drawCircle(fx * w, fy * h, 9f, paint)
        }
    }

    private fun drawWorldGrid(canvas: Canvas, w: Float, h: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = Color.argb(42, Color.red(accent), Color.green(accent), Color.blue(accent))
        // Inclusive ranges give 9 vertical and 7 horizontal lines, so both opposite edges are
        // drawn.
        for (i in 0..8) { val x = w * i / 8f; canvas.drawLine(x, 0f, x, h, paint) }
        for (i in 0..6) { val y = h * i / 6f; canvas.drawLine(0f, y, w, y, paint) }
        paint.strokeWidth = 2f
        paint.color = Color.argb(82, Color.red(accent), Color.green(accent), Color.blue(accent))
        // Three chained cubic curves form one continuous wavy stroke from 3% to 98% of the width.
        path.reset(); path.moveTo(w * .03f, h * .61f)
        path.cubicTo(w * .18f, h * .41f, w * .28f, h * .70f, w * .40f, h * .52f)
        path.cubicTo(w * .51f, h * .38f, w * .58f, h * .64f, w * .71f, h * .47f)
        path.cubicTo(w * .80f, h * .36f, w * .91f, h * .55f, w * .98f, h * .42f)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        for (i in 0 until 20) {
            // Modular multiples scatter the dots in a fixed pattern that is the same on every
            // redraw. For i = 3, 111 % 84 = 27 gives x = 0.35 w, and 87 % 62 = 25 gives y = 0.47
            // h.
            val x = w * (.08f + (i * 37 % 84) / 100f)
            val y = h * (.22f + (i * 29 % 62) / 100f)
            // Because sin stays within −1..1, the radii range from 2.2 to 4.6 pixels.
            val r = 2.2f + 1.2f * (sin(i * 2.3999632).toFloat() + 1f)
            paint.color = Color.argb(95, Color.red(accent), Color.green(accent), Color.blue(accent))
            canvas.drawCircle(x, y, r, paint)
        }
    }

    private fun drawMountains(canvas: Canvas, w: Float, h: Float, purple: Boolean) {
        // When the flag is true the scene uses the accent color; otherwise it uses a fixed RGB
        // color no matter what the accent is.
        val c = if (purple) accent else Color.rgb(225, 185, 85)
        paint.style = Paint.Style.FILL; paint.color = Color.argb(38, Color.red(c), Color.green(c), Color.blue(c))
        // The path starts at the bottom-left corner, traces the ridge and closes along the bottom
        // edge, so the fill covers everything below the peaks.
        path.reset(); path.moveTo(0f, h); path.lineTo(0f, h * .67f)
        path.lineTo(w * .14f, h * .45f); path.lineTo(w * .27f, h * .68f); path.lineTo(w * .43f, h * .34f)
        path.lineTo(w * .57f, h * .63f); path.lineTo(w * .73f, h * .40f); path.lineTo(w * .86f, h * .61f)
        path.lineTo(w, h * .46f); path.lineTo(w, h); path.close(); canvas.drawPath(path, paint)
        // Stroking the same closed path outlines the ridge and also the left, right and bottom
        // edges of the shape.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f; paint.color = Color.argb(100, Color.red(c), Color.green(c), Color.blue(c)); canvas.drawPath(path, paint)
        paint.color = Color.argb(35, Color.red(c), Color.green(c), Color.blue(c)); paint.strokeWidth = 1f
        // Six horizontal lines run from 70% to 95% of the height, 5% apart, and are drawn over the
        // filled area.
        for (i in 0..5) { val y = h * (.70f + i * .05f); canvas.drawLine(0f, y, w, y, paint) }
    }
}
