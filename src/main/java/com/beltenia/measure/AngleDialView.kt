package com.beltenia.measure

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// 角度盘:半圆刻度,当前角度以橙色弧 + 指针显示。
internal class AngleDialView(context: Context) : View(context) {

    // 当前角度(°);null 时只画刻度,不画弧与指针
    var angle: Double? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        // Radius fits half the width or the full height, since only the upper half circle is
        // drawn, less 14dp of margin. Example: 300x200 px at density 2 gives min(150, 200) - 28 =
        // 122.
        val r = min(width / 2f, height.toFloat()) - 14 * density
        // Too small to show ticks and labels, so nothing is drawn.
        if (r <= 10f) return
        val cx = width / 2f
        // The centre sits 6dp above the bottom edge so the hub circle is not clipped.
        val cy = height - 6 * density

        paint.style = Paint.Style.STROKE
        paint.color = Color.rgb(140, 140, 140)
        paint.strokeWidth = 1.5f * density
        // Canvas angles run clockwise from +x, so starting at 180° and sweeping 180° draws the
        // upper half.
        canvas.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), 180f, 180f, false, paint)

        paint.textSize = 10 * density
        var deg = -90
        // Ticks every 10° from -90 to 90; multiples of 30 get a longer tick and a label.
        while (deg <= 90) {
            val major = deg % 30 == 0
            val inner = if (major) 10 else 5
            val (x1, y1) = pointOnDial(cx, cy, deg.toDouble(), r)
            val (x2, y2) = pointOnDial(cx, cy, deg.toDouble(), r - inner * density)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = (if (major) 1.5f else 1f) * density
            canvas.drawLine(x1, y1, x2, y2, paint)
            if (major) {
                val (tx, ty) = pointOnDial(cx, cy, deg.toDouble(), r - 20 * density)
                paint.style = Paint.Style.FILL
                val label = deg.toString()
                canvas.drawText(label, tx - paint.measureText(label) / 2, ty + paint.textSize / 3, paint)
            }
            deg += 10
        }

        angle?.let { ang ->
            val a = ang.coerceIn(-90.0, 90.0)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 6 * density
            paint.color = Color.argb(153, 255, 126, 34)
            val s = 2 * density
            // The arc starts at -90° (straight up) and sweeps a degrees, so positive angles go
            // right. It is inset by s to sit inside the scale.
            canvas.drawArc(
                RectF(cx - r + s, cy - r + s, cx + r - s, cy + r - s),
                -90f, a.toFloat(), false, paint
            )
            val (nx, ny) = pointOnDial(cx, cy, a, r - 4 * density)
            paint.color = ACCENT
            paint.strokeWidth = 3 * density
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(cx, cy, nx, ny, paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, 5 * density, paint)
            // The paint is shared, so the cap is reset for the next draw's ticks.
            paint.strokeCap = Paint.Cap.BUTT
        }
    }

    private fun pointOnDial(cx: Float, cy: Float, deg: Double, len: Float): Pair<Float, Float> {
        // Dial 0° points straight up. Example: deg 90 gives rad 0, the point (cx + len, cy) on the
        // right; deg 0 gives (cx, cy - len).
        val rad = Math.toRadians(deg - 90)
        return (cx + cos(rad).toFloat() * len) to (cy + len * sin(rad).toFloat())
    }
}
