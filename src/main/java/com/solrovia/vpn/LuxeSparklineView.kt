/*
 * Draws a decorative chart with no data input: four faint horizontal grid lines and two glowing
 * waves built from fixed sine sums, scaled to the view's current size. The paints are fixed at
 * construction, and onDraw recomputes every point on each pass.
 */
package com.solrovia.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class LuxeSparklineView(
    context: Context,
    private val primaryColor: Int = Color.rgb(25, 241, 211),
    private val secondaryColor: Int = Color.rgb(65, 188, 255)
) : View(context) {

    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(34, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor))
        strokeWidth = 1f
    }

    private val primary = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = primaryColor
        strokeWidth = 3f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        setShadowLayer(10f, 0f, 0f, primaryColor)
    }

    private val secondary = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = secondaryColor
        strokeWidth = 2.5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        setShadowLayer(8f, 0f, 0f, secondaryColor)
    }

    init {
        // The software layer lets the shadow-layer glow show on the wave paths; hardware rendering
        // before API 28 applies shadow layers only to text.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        for (i in 1..4) {
            // Lines fall at 20%, 40%, 60% and 80% of the height; for h = 200 that is y = 40, 80,
            // 120, 160.
            val y = h * i / 5f
            c.drawLine(0f, y, w, y, grid)
        }

        drawWave(w, c, primary, 0.0, h * 0.48f, h * 0.16f)
        drawWave(w, c, secondary, 1.4, h * 0.62f, h * 0.13f)
    }

    private fun drawWave(w: Float, canvas: Canvas, paint: Paint, phase: Double, mid: Float, amp: Float) {
        val path = Path()
        val segments = 80
        for (i in 0..segments) {
            val x = w * i / segments
            // A slow sine plus a faster one at 0.26 of the amplitude keeps y within mid ±
            // 1.26·amp; for the primary wave at h = 200 that is 96 ± 40.3.
            val y = mid +
                (amp * kotlin.math.sin((i / 6.4) + phase)).toFloat() +
                (amp * kotlin.math.sin((i / 2.9) + phase * 0.6) * 0.26).toFloat()

            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }
}
