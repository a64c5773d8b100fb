package com.beltenia.measure

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

// 角度波形图:滚动30秒窗口,y=角度(°),纯折线无点标记。
internal class AngleGraphView(context: Context) : View(context) {

    /**
     * ts and vs are parallel: the same index is one sample, so they are always added and trimmed
     * together.
     */
    private val ts = ArrayList<Double>()
    private val vs = ArrayList<Double>()
    private val span = 30.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density
    private var pending = 0

    init {
        background = GradientDrawable().apply {
            setColor(Color.rgb(26, 26, 26))
            cornerRadius = 3 * density
        }
    }

    fun clear() {
        ts.clear()
        vs.clear()
        invalidate()
    }

    // 追加一个(t 秒, 角度)样本并裁剪到窗口
    fun append(t: Double, v: Double) {
        ts.add(t)
        vs.add(v)
        val cutoff = ts.last() - span
        var drop = 0
        // The scan stops at the first sample inside the window, so this relies on t never
        // decreasing.
        while (drop < ts.size && ts[drop] < cutoff) drop++
        if (drop > 0) {
            ts.subList(0, drop).clear()
            vs.subList(0, drop).clear()
        }
        // 节流重绘:每追加 3 个样本才重绘一次
        pending++
        if (pending >= 3) {
            pending = 0
            invalidate()
        }
    }

    // 选取"好看"的网格步长
    private fun niceStep(range: Double, ticks: Double): Double {
        val raw = range / ticks
        // Example: range 7 with 5 ticks gives raw 1.4 and mag 1, so the step is 2. onDraw always
        // passes a range of at least 2.4, so log10 gets a positive input.
        val mag = 10.0.pow(floor(log10(raw)))
        for (c in doubleArrayOf(1.0, 2.0, 5.0, 10.0)) if (raw <= c * mag) return c * mag
        return 10 * mag
    }

    override fun onDraw(canvas: Canvas) {
        val left = 40 * density
        val top = 8 * density
        val right = width - 8 * density
        val bottom = height - 20 * density
        val pw = right - left
        if (pw < 10f) return
        val ph = bottom - top
        if (ph < 10f) return

        // Until 30 s of data exist the axis is fixed at 0..30; after that it scrolls with the
        // latest sample.
        val tEnd = max(span, ts.lastOrNull() ?: 0.0)
        val tStart = tEnd - span

        var min = vs.minOrNull() ?: -1.0
        var max = vs.maxOrNull() ?: 1.0
        // At least 2° of range keeps a steady angle from dividing by zero in valueToY. Example:
        // all values 5 gives 4..6, then padding gives 3.8..6.2.
        if (max - min < 2.0) {
            val c = (min + max) / 2
            min = c - 1
            max = c + 1
        }
        val pad = (max - min) * 0.10
        min -= pad
        max += pad

        paint.textSize = 10 * density
        val gridCol = Color.rgb(77, 77, 77)
        val labelCol = Color.rgb(153, 153, 153)

        val yStep = niceStep(max - min, 5.0)
        // The first grid line is the smallest multiple of yStep not below min.
        var vv = ceil(min / yStep) * yStep
        while (vv <= max) {
            paint.style = Paint.Style.STROKE
            paint.color = gridCol
            paint.strokeWidth = (if (vv == 0.0) 1.2f else 0.5f) * density
            val y = valueToY(bottom, min, max, ph, vv)
            canvas.drawLine(left, y, right, y, paint)
            paint.style = Paint.Style.FILL
            paint.color = labelCol
            // One decimal only when the step is below 1, so labels stay distinct.
            val s = if (yStep < 1) "%.1f".format(vv) else "%.0f".format(vv)
            canvas.drawText(s, left - paint.measureText(s) - 4 * density, valueToY(bottom, min, max, ph, vv) + paint.textSize / 3, paint)
            vv += yStep
        }

        val xStep = 5.0
        // Time grid lines fall on multiples of 5 s.
        var t = ceil(tStart / xStep) * xStep
        while (t <= tEnd) {
            paint.style = Paint.Style.STROKE
            paint.color = gridCol
            paint.strokeWidth = 0.5f * density
            val x = timeToX(left, tStart, pw, t)
            canvas.drawLine(x, top, x, bottom, paint)
            paint.style = Paint.Style.FILL
            paint.color = labelCol
            val s = "%.0f".format(t)
            canvas.drawText(s, x - paint.measureText(s) / 2, bottom + 13 * density, paint)
            t += xStep
        }
        canvas.drawText("t (s)", right - paint.measureText("t (s)"), bottom + 13 * density, paint)

        // A line needs at least two points.
        if (ts.size >= 2) {
            val path = Path()
            path.moveTo(timeToX(left, tStart, pw, ts[0]), valueToY(bottom, min, max, ph, vs[0]))
            for (i in 1 until ts.size) {
                path.lineTo(timeToX(left, tStart, pw, ts[i]), valueToY(bottom, min, max, ph, vs[i]))
            }
            paint.style = Paint.Style.STROKE
            paint.color = ACCENT
            paint.strokeWidth = 2 * density
            paint.strokeJoin = Paint.Join.ROUND
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Maps tStart..tStart+span onto left..right.
     */
    private fun timeToX(left: Float, tStart: Double, pw: Float, t: Double): Float = left + ((t - tStart) / span).toFloat() * pw
    /**
     * Screen y grows downward, so min maps to bottom.
     */
    private fun valueToY(bottom: Float, min: Double, max: Double, ph: Float, v: Double): Float =
        bottom - ((v - min) / (max - min)).toFloat() * ph
}
