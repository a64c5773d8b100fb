package com.beltenia.measure

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot
import kotlin.math.min

/**
 * The frozen shot of [HeightMeasureActivity]: the bitmap fitted into the view with its aspect kept
 * (letterboxed), with overlays given in view pixels. A tap reports the touched point; a drag
 * reports an aim held [AIM_ABOVE_DP] above the finger, so the finger does not hide it.
 */
class FrozenShotView(context: Context) : View(context) {

    interface Listener {
        fun onTap(p: PointF)
        fun onDrag(aim: PointF)
        fun onDragEnd(aim: PointF)
    }

    private companion object {
        const val AIM_ABOVE_DP = 64f
        const val LOUPE_RADIUS_DP = 56f
        const val LOUPE_ZOOM = 3f
    }

    private val dp = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var listener: Listener? = null
    private var bitmap: Bitmap? = null
    private var quad: List<PointF>? = null
    private var guide: Pair<PointF, PointF>? = null
    private var pin: PointF? = null
    private var reticle: PointF? = null
    private var loupeAt: PointF? = null
    private var reticleDragging = false
    private var stageColor = Color.RED

    private var down: PointF? = null
    private var dragging = false

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dashed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2 * dp
        pathEffect = DashPathEffect(floatArrayOf(10 * dp, 6 * dp), 0f)
    }
    private val path = Path()
    private val rect = RectF()

    fun setListener(l: Listener) { listener = l }
    fun setBitmap(b: Bitmap) { bitmap = b; invalidate() }
    fun setQuad(q: List<PointF>?) { quad = q; invalidate() }
    fun setGuide(g: Pair<PointF, PointF>?) { guide = g; invalidate() }
    fun setPin(p: PointF?) { pin = p; invalidate() }
    fun setReticle(p: PointF?) { reticle = p; invalidate() }
    fun setLoupeAt(p: PointF?) { loupeAt = p; invalidate() }
    fun setReticleDragging(d: Boolean) { reticleDragging = d; invalidate() }
    fun setStageColor(c: Int) { stageColor = c; invalidate() }

    /** Clears guide, pin, reticle and loupe; the marker outline stays. */
    fun clearOverlays() {
        guide = null; pin = null; reticle = null; loupeAt = null
        invalidate()
    }

    /** Scale and left/top offset of the fitted bitmap; null without a bitmap or size. */
    private fun fit(): FloatArray? {
        val b = bitmap ?: return null
        if (width == 0 || height == 0) return null
        val s = min(width.toFloat() / b.width, height.toFloat() / b.height)
        return floatArrayOf(s, (width - b.width * s) / 2, (height - b.height * s) / 2)
    }

    /** View px → bitmap px; null off the image. */
    fun viewToImage(p: PointF): PointF? {
        val b = bitmap ?: return null
        val (s, ox, oy) = fit() ?: return null
        val x = (p.x - ox) / s; val y = (p.y - oy) / s
        return if (x in 0f..b.width.toFloat() && y in 0f..b.height.toFloat()) PointF(x, y) else null
    }

    /** Bitmap px → view px; null off the image. */
    fun imageToView(p: PointF): PointF? {
        val b = bitmap ?: return null
        val (s, ox, oy) = fit() ?: return null
        if (p.x !in 0f..b.width.toFloat() || p.y !in 0f..b.height.toFloat()) return null
        return PointF(ox + p.x * s, oy + p.y * s)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val aim = PointF(e.x, e.y - AIM_ABOVE_DP * dp)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { down = PointF(e.x, e.y); dragging = false }
            MotionEvent.ACTION_MOVE -> {
                val d = down ?: return true
                if (!dragging && hypot(e.x - d.x, e.y - d.y) > touchSlop) dragging = true
                if (dragging) listener?.onDrag(aim)
            }
            MotionEvent.ACTION_UP -> {
                if (down == null) return true
                if (dragging) listener?.onDragEnd(aim) else listener?.onTap(PointF(e.x, e.y))
                down = null; dragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) listener?.onDragEnd(aim)
                down = null; dragging = false
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        val (s, ox, oy) = fit() ?: return
        rect.set(ox, oy, ox + b.width * s, oy + b.height * s)
        canvas.drawBitmap(b, null, rect, bitmapPaint)

        quad?.takeIf { it.size >= 3 }?.let { q ->
            path.reset(); path.moveTo(q[0].x, q[0].y)
            for (i in 1 until q.size) path.lineTo(q[i].x, q[i].y)
            path.close()
            stroke.color = ACCENT; stroke.strokeWidth = 2 * dp
            canvas.drawPath(path, stroke)
        }
        guide?.let { (a, c) -> canvas.drawLine(a.x, a.y, c.x, c.y, dashed) }
        pin?.let {
            stroke.color = Color.WHITE; stroke.strokeWidth = 2 * dp
            canvas.drawCircle(it.x, it.y, 6 * dp, stroke)
        }
        loupeAt?.let { drawLoupe(canvas, b, s, ox, oy, it) }
        reticle?.let { drawReticle(canvas, it) }
    }

    /** Ring with a cross; while dragging a thin ring with a gap at the centre, so the aimed
     *  pixel stays visible. */
    private fun drawReticle(canvas: Canvas, p: PointF) {
        val r = 14 * dp
        stroke.color = stageColor
        stroke.strokeWidth = (if (reticleDragging) 1.5f else 2.5f) * dp
        canvas.drawCircle(p.x, p.y, r, stroke)
        val gap = if (reticleDragging) 4 * dp else 0f
        canvas.drawLine(p.x - r, p.y, p.x - gap, p.y, stroke)
        canvas.drawLine(p.x + gap, p.y, p.x + r, p.y, stroke)
        canvas.drawLine(p.x, p.y - r, p.x, p.y - gap, stroke)
        canvas.drawLine(p.x, p.y + gap, p.x, p.y + r, stroke)
    }

    /** The bitmap around [aim], magnified, in a circle at the top corner away from the aim. */
    private fun drawLoupe(canvas: Canvas, b: Bitmap, s: Float, ox: Float, oy: Float, aim: PointF) {
        val r = LOUPE_RADIUS_DP * dp
        val cx = if (aim.x > width / 2f) r + 12 * dp else width - r - 12 * dp
        val cy = r + 12 * dp
        val z = s * LOUPE_ZOOM
        // The bitmap scaled by z, placed so the aimed image point sits at the loupe's centre.
        val ix = (aim.x - ox) / s; val iy = (aim.y - oy) / s
        canvas.save()
        path.reset(); path.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.clipPath(path)
        canvas.drawColor(Color.BLACK)
        rect.set(cx - ix * z, cy - iy * z, cx + (b.width - ix) * z, cy + (b.height - iy) * z)
        canvas.drawBitmap(b, null, rect, bitmapPaint)
        canvas.restore()
        stroke.color = Color.WHITE; stroke.strokeWidth = 2 * dp
        canvas.drawCircle(cx, cy, r, stroke)
        stroke.color = stageColor; stroke.strokeWidth = 1.5f * dp
        canvas.drawLine(cx - 8 * dp, cy, cx + 8 * dp, cy, stroke)
        canvas.drawLine(cx, cy - 8 * dp, cx, cy + 8 * dp, stroke)
    }
}
