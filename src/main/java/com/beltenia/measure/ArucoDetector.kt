package com.beltenia.measure

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Pure-Kotlin ArUco marker detector (4×4 inner bits inside a one-cell black border).
 *
 * Approach:
 *   1. Global threshold — midpoint between the 5th and 60th intensity
 *      percentiles of a downsampled grayscale frame.
 *   2. Flood-fill connected components of dark pixels; keep tightly-bounded
 *      squarish blobs (mostly dark inside their bbox).
 *   3. For each candidate: refine to the 4 extreme corners, fit a homography
 *      to a unit 6×6 grid, sample the 6×6 cell grid, and decode by matching
 *      the inner pattern against all 4 rotations of each known marker,
 *      allowing at most 1 bit error.
 *
 * Known dictionary entries we currently decode (cheap to extend by adding to
 * `basePatterns` below).
 */
class ArucoDetector {

    /**
     * When true, refine the decoded corners to subpixel accuracy by
     * fitting lines to the marker edges (two passes).
     */
    var subpixel: Boolean = true

    fun detect(gray: GrayFrame): ArucoDetection? {
        val blobs = findBlackSquares(gray)
        for (corners in blobs) {
            // The first candidate that decodes is returned, and the rest are ignored.
            val r = decode(corners, gray) ?: continue
            // Optionally run the subpixel corner refinement twice.
            var refined = r.third
            if (subpixel) {
                // Each pass starts from the previous result. A failed pass keeps the corners it
                // was given.
                repeat(2) { refined = refineCorners(refined, gray) ?: refined }
            }
            return ArucoDetection(refined, r.second, r.first)
        }
        return null
    }

    /**
     * Threshold + flood-fill connected components → list of 4-corner candidates.
     * All work is done on a downsampled frame to keep the per-frame cost low.
     */
    private fun findBlackSquares(gray: GrayFrame): List<List<PointD>> {
        // For example, a 3840×2160 frame gives step 2 and a 1920×1080 grid; any frame under 1536
        // px on its short side keeps step 1.
        val step = max(1, (min(gray.width, gray.height) / 768))
        val sw = gray.width / step
        val sh = gray.height / step
        val data = IntArray(sw * sh) { gray.at((it % sw) * step, (it / sw) * step) }
        // Threshold at the midpoint between the 5th and 60th intensity percentiles.
        val hist = IntArray(256)
        for (v in data) hist[v]++
        val total = sw * sh
        fun percentile(p: Double): Int {
            val target = (total * p).toInt()
            var acc = 0
            for (i in 0..255) {
                acc += hist[i]
                // This returns the first intensity whose cumulative count exceeds p of all pixels.
                if (acc > target) return i
            }
            return 255
        }
        val low = percentile(0.05)
        val high = percentile(0.60)
        if (high - low <= 40) return emptyList()  // not enough contrast
        val thr = (low + high) / 2

        val visited = BooleanArray(sw * sh)
        val blobs = mutableListOf<List<PointD>>()
        // Each pixel is marked visited when it is pushed, so it is pushed at most once and sw*sh
        // slots always suffice.
        val stack = IntArray(sw * sh)

        for (start in 0 until sw * sh) {
            if (visited[start]) continue
            // Pixels are marked visited before the threshold test, so bright pixels are never
            // examined twice.
            visited[start] = true
            if (data[start] >= thr) continue
            var sp = 0
            stack[sp++] = start
            var minX = Int.MAX_VALUE; var minY = Int.MAX_VALUE
            var maxX = 0; var maxY = 0
            var count = 0
            while (sp > 0) {
                val p = stack[--sp]
                val px = p % sw; val py = p / sw
                count++
                if (px < minX) minX = px
                if (px > maxX) maxX = px
                if (py < minY) minY = py
                if (py > maxY) maxY = py
                if (px > 0 && !visited[p - 1])                 { visited[p - 1] = true;  if (data[p - 1] < thr) stack[sp++] = p - 1 }
                if (px < sw - 1 && !visited[p + 1])            { visited[p + 1] = true;  if (data[p + 1] < thr) stack[sp++] = p + 1 }
                if (py > 0 && !visited[p - sw])                { visited[p - sw] = true; if (data[p - sw] < thr) stack[sp++] = p - sw }
                if (py < sh - 1 && !visited[p + sw])           { visited[p + sw] = true; if (data[p + sw] < thr) stack[sp++] = p + sw }
            }
            // The bbox is in downsampled pixels; squareQuad scales it back to frame coordinates.
            val corners = squareQuad(count, minX, minY, maxX, maxY, step) ?: continue
            blobs.add(corners)
            // At most 8 candidates are kept, in raster order of their first pixel.
            if (blobs.size >= 8) break
        }
        return blobs
    }

    private fun squareQuad(count: Int, minX: Int, minY: Int, maxX: Int, maxY: Int, step: Int): List<PointD>? {
        val w = maxX - minX + 1; val h = maxY - minY + 1
        val area = w * h
        // The count is in downsampled pixels, so the minimum frame area grows with step².
        if (count < 180) return null
        val aspect = w.toDouble() / h
        if (aspect <= 0.35 || aspect >= 2.9) return null
        val fill = count.toDouble() / area
        // A fill of exactly 1.0 (a solid rectangle) is rejected, because a marker's light inner
        // cells leave gaps.
        if (fill <= 0.30 || fill >= 1.0) return null
        val s = step.toDouble()
        return listOf(
            PointD(minX * s, minY * s),
            PointD((maxX + 1) * s, minY * s),
            PointD((maxX + 1) * s, (maxY + 1) * s),
            PointD(minX * s, (maxY + 1) * s)
        )
    }

    /**
     * Given 4 candidate corners, fit a homography to a unit 6×6 grid and
     * sample each cell. Returns (markerId, rotation, corners in TL/TR/BR/BL
     * order of the detected marker) on success.
     */
    private fun decode(corners: List<PointD>, gray: GrayFrame): Triple<Int, Int, List<PointD>>? {
        // Map corners to the grid order produced by the blob detector: TL, TR, BR, BL.
        val gridCorners = listOf(
            PointD(0.0, 0.0), PointD(6.0, 0.0), PointD(6.0, 6.0), PointD(0.0, 6.0)
        )
        // Fit homography grid point -> frame point.
        val h = PlanarPose.homography(gridCorners, corners) ?: return null
        // Resample the candidate into a 240×240 patch and threshold at its midrange.
        val samples = IntArray(240 * 240)
        for (y in 0 until 240) for (x in 0 until 240) {
            // A patch pixel x maps to grid coordinate x / 240 * 6, so each grid cell spans 40
            // patch pixels. Patch (120, 120) lands on grid (3, 3), the marker centre.
            val p = mapH(h, x / 240.0 * 6.0, y / 240.0 * 6.0)
            samples[y * 240 + x] = sample(gray, p.x, p.y)
        }
        val mn = samples.min(); val mx = samples.max()
        if (mx - mn <= 40) return null
        val thr = (mn + mx) / 2
        // Use the extreme dark pixels of the patch (min/max of x+y and x−y)
        // as the refined marker corners.
        var topLeftSum = Int.MAX_VALUE; var tlX = 0; var tlY = 0
        var topRightDelta = Int.MIN_VALUE; var trX = 0; var trY = 0
        var botRightSum = Int.MIN_VALUE; var brX = 0; var brY = 0
        var botLeftDelta = Int.MIN_VALUE; var blX = 0; var blY = 0
        for (y in 0 until 240) for (x in 0 until 240) {
            if (samples[y * 240 + x] >= thr) continue
            val sum = x + y; val delta = x - y
            if (sum < topLeftSum)   { topLeftSum = sum;   tlX = x; tlY = y }
            if (delta > topRightDelta) { topRightDelta = delta; trX = x; trY = y }
            if (sum > botRightSum)  { botRightSum = sum;  brX = x; brY = y }
            if (-delta > botLeftDelta){ botLeftDelta = -delta; blX = x; blY = y }
        }
        // The dark region must span more than 48 patch pixels, which is 1.2 cells, in both x and
        // y.
        if (brX - tlX <= 48 || brY - tlY <= 48) return null
        val refinedCorners = listOf(
            PointD(tlX.toDouble(), tlY.toDouble()),
            PointD(trX.toDouble(), trY.toDouble()),
            PointD(brX.toDouble(), brY.toDouble()),
            PointD(blX.toDouble(), blY.toDouble())
        )
        // Re-fit homography and re-sample at sub-cell index.
        val h2 = PlanarPose.homography(gridCorners, refinedCorners) ?: return null
        val cells = DoubleArray(36)
        for (row in 0 until 6) for (col in 0 until 6) {
            // Average over the central 40% of the cell to avoid edge bleed.
            var sum = 0; var count = 0
            for (yy in 0 until 5) for (xx in 0 until 5) {
                // h2 maps grid coordinates into patch pixels, not the frame, because
                // refinedCorners are in patch coordinates. The 5×5 samples sit at 0.3 to 0.7 of
                // the cell.
                val p = mapH(h2, col + 0.3 + xx * 0.1, row + 0.3 + yy * 0.1)
                val ix = p.x.toInt(); val iy = p.y.toInt()
                if (ix < 0 || iy < 0 || ix >= 240 || iy >= 240) continue
                sum += samples[iy * 240 + ix]; count++
            }
            // If every sample falls outside the patch, max(count, 1) avoids dividing by zero and
            // the cell reads as 0, which counts as dark.
            cells[row * 6 + col] = sum.toDouble() / max(count, 1)
        }
        val cmn = cells.min(); val cmx = cells.max()
        if (cmx - cmn <= 30) return null
        val cthr = (cmn + cmx) / 2
        // Bit 1 means a dark cell.
        val bits = IntArray(36) { if (cells[it] < cthr) 1 else 0 }
        // Verify the 6×6 black border (allow 2 stray cells for noise).
        var borderErrors = 0
        // The border has 20 cells: 6 top, 6 bottom and 4 each on the left and right.
        for (k in 0 until 6) {
            if (bits[k] != 1) borderErrors++                // top
            if (bits[k + 30] != 1) borderErrors++           // bottom
        }
        for (k in 1 until 5) {
            if (bits[k * 6] != 1) borderErrors++            // left
            if (bits[k * 6 + 5] != 1) borderErrors++        // right
        }
        if (borderErrors > 2) return null
        // Extract the 4×4 inner pattern (rows 1..4, cols 1..4).
        val inner = IntArray(16) { bits[((it / 4) + 1) * 6 + ((it % 4) + 1)] }
        // Entries are tried in order. The first with at most one differing bit wins, even if a
        // later entry would match exactly.
        for (e in expected) {
            var mismatched = 0
            for (i in 0 until 16) if (inner[i] != e.bits[i]) mismatched++
            if (mismatched <= 1) {
                // project patch corners back into the image frame
                val proj = { gx: Int, gy: Int -> mapH(h, gx / 240.0 * 6.0, gy / 240.0 * 6.0) }
                return Triple(
                    e.id, e.rot,
                    listOf(
                        proj(tlX, tlY),
                        proj(trX, trY),
                        proj(brX, brY),
                        proj(blX, blY)
                    )
                )
            }
        }
        return null
    }

    private fun mapH(h: DoubleArray, u: Double, v: Double): PointD {
        val x = h[0] * u + h[1] * v + h[2]
        val y = h[3] * u + h[4] * v + h[5]
        // h is a row-major 3×3 matrix, and the result is divided by the projective weight w.
        val w = h[6] * u + h[7] * v + h[8]
        return PointD(x / w, y / w)
    }

    /**
     * Refine the 4 corners to subpixel accuracy by fitting a line to each
     * edge and intersecting adjacent edge lines. Returns null if an edge is
     * too short or has too few transitions, or if a refined corner moves too
     * far from its initial position, so the caller can keep the original.
     */
    private fun refineCorners(initial: List<PointD>, gray: GrayFrame): List<PointD>? {
        if (initial.size != 4) return null
        var cx = 0.0; var cy = 0.0
        for (c in initial) { cx += c.x; cy += c.y }
        cx /= 4.0; cy /= 4.0

        // Sub-pixel edge refinement: sample profiles perpendicular to each
        // edge, find where the intensity rises from the dark border to the
        // bright surround, fit a line through those subpixel transition
        // points, and intersect adjacent edge lines to get the corners.
        val lines = ArrayList<DoubleArray>()  // (px, py, dx, dy) = unit-tangent infinite line
        for (i in 0 until 4) {
            val a = initial[i]; val b = initial[(i + 1) % 4]
            val dx = b.x - a.x; val dy = b.y - a.y
            val len = hypot(dx, dy)
            if (len <= 24) return null
            // perpendicular pointing away from the marker centre
            var pxv = -(dy) / len
            var pyv = ( dx) / len
            var mx = (a.x + b.x) / 2.0; var my = (a.y + b.y) / 2.0
            // The normal is flipped to point away from the centre. Negative offsets then fall
            // inside on the dark border and positive offsets fall outside on the bright surround.
            if ((mx - cx) * pxv + (my - cy) * pyv < 0) { pxv = -pxv; pyv = -pyv }
            // Search window: ±0.45 of an internal-grid cell, sampled at 0.25 px.
            val cellPx = len / 6.0
            // The half-width is clamped to between 2.5 and 14 px. For example, len 120 gives
            // cellPx 20, so rng is 9 and nLine is 72.
            val rng = max(2.5, min(cellPx * 0.45, 14.0))
            val stepPx = 0.25
            val nLine = ((2.0 * rng) / stepPx).toInt()
            val nAlong = max(10, (len / 2.0).toInt())
            val edgePts = ArrayList<PointD>()
            val intensities = DoubleArray(nLine + 1)
            for (k in 0 until nAlong) {
                // t runs from 0.12 to 0.88, which keeps profiles away from the corners. nAlong is
                // at least 10, so the divisor is never zero.
                val t = 0.12 + k * 0.76 / (nAlong - 1)
                val sx = a.x + dx * t; val sy = a.y + dy * t
                for (s in 0..nLine) {
                    val off = -rng + s * stepPx
                    intensities[s] = sampleD(gray, sx + pxv * off, sy + pyv * off)
                }
                // Skip weak-contrast lines.
                val band = max(2, (nLine + 1) / 4)
                var insideM = 0.0; var outsideM = 0.0
                // The first quarter of the profile is averaged as inside and the last quarter as
                // outside.
                for (i in 0 until band) { insideM += intensities[i]; outsideM += intensities[nLine - i] }
                insideM /= band; outsideM /= band
                if (outsideM - insideM <= 25) continue
                val thr = (insideM + outsideM) / 2.0
                var best: Double? = null
                for (s in 1..nLine) {
                    val i0 = intensities[s - 1]
                    // Only dark-to-bright rising crossings count. Alpha interpolates linearly
                    // between the two samples. When several crossings occur, the one nearest the
                    // initial edge wins.
                    if (i0 < thr && intensities[s] >= thr) {
                        val alpha = (thr - i0) / (intensities[s] - i0)
                        val off = -rng + (s - 1 + alpha) * stepPx
                        if (best == null || abs(off) < abs(best)) best = off
                    }
                }
                if (best != null) edgePts.add(PointD(sx + pxv * best, sy + best * pyv))
            }
            if (edgePts.size < max(6, nAlong / 3)) return null
            var line = fitLine(edgePts) ?: return null
            val distances = edgePts.map {
                abs((it.x - line[0]) * (-line[3]) + (it.y - line[1]) * (line[2]))
            }
            val sortedD = distances.sorted()
            val med = sortedD[sortedD.size / 2]
            // Points farther than 3× the median distance are dropped. The 0.75 px floor stops a
            // near-zero median from rejecting good points.
            val kept = edgePts.filterIndexed { idx, _ -> distances[idx] <= max(0.75, 3 * med) }
            if (kept.size >= 6) {
                line = fitLine(kept) ?: line
            }
            lines.add(line)
        }
        val out = ArrayList<PointD>(4)
        for (i in 0 until 4) {
            // Corner i is where the edge ending at i (from i - 1) meets the edge starting at i.
            // For i = 0 the previous edge is lines[3].
            val l1 = lines[(i - 1 + 4) % 4]; val l2 = lines[i]
            val p = intersect(l1, l2) ?: return null
            val edgeLen = hypot(initial[(i + 1) % 4].x - initial[i].x,
                                 initial[(i + 1) % 4].y - initial[i].y)
            // A corner may move less than max(3 px, 8% of its outgoing edge). A 100 px edge allows
            // 8 px; otherwise the whole refinement is rejected.
            if (hypot(p.x - initial[i].x, p.y - initial[i].y) >= max(3.0, edgeLen * 0.08)) return null
            out.add(p)
        }
        return out
    }

    /** Total-least-squares line fit. Returns (px, py, dx, dy) — point + unit tangent. */
    private fun fitLine(pts: List<PointD>): DoubleArray? {
        if (pts.size < 2) return null
        var mx = 0.0; var my = 0.0
        for (p in pts) { mx += p.x; my += p.y }
        mx /= pts.size; my /= pts.size
        var sxx = 0.0; var sxy = 0.0; var syy = 0.0
        for (p in pts) {
            val dx = p.x - mx; val dy = p.y - my
            sxx += dx * dx; sxy += dx * dy; syy += dy * dy
        }
        // This is the principal axis of the point scatter, so the fitted line minimises
        // perpendicular distances. (cos, sin) is already a unit tangent.
        val theta = 0.5 * atan2(2 * sxy, sxx - syy)
        return doubleArrayOf(mx, my, cos(theta), sin(theta))
    }

    /** Intersection of two `(px, py, dx, dy)` lines. */
    private fun intersect(l1: DoubleArray, l2: DoubleArray): PointD? {
        // det is the cross product of the two directions. Near-parallel lines have no usable
        // intersection.
        val det = l1[2] * l2[3] - l1[3] * l2[2]
        if (abs(det) <= 1e-6) return null
        val dx = l2[0] - l1[0]; val dy = l2[1] - l1[1]
        // This solves p1 + t·d1 = p2 + s·d2 for t by crossing both sides with d2.
        val t = (dx * l2[3] - dy * l2[2]) / det
        return PointD(l1[0] + t * l1[2], l1[1] + t * l1[3])
    }

    private fun sampleD(g: GrayFrame, x: Double, y: Double): Double {
        val xf = floor(x).toInt(); val yf = floor(y).toInt()
        // Samples whose 2×2 neighbourhood leaves the frame read as white (255).
        if (xf < 0 || yf < 0 || xf + 1 >= g.width || yf + 1 >= g.height) return 255.0
        val tx = x - xf; val ty = y - yf
        val v00 = g.at(xf, yf).toDouble(); val v10 = g.at(xf + 1, yf).toDouble()
        val v01 = g.at(xf, yf + 1).toDouble(); val v11 = g.at(xf + 1, yf + 1).toDouble()
        return (v00 * (1 - tx) + v10 * tx) * (1 - ty) + (v01 * (1 - tx) + v11 * tx) * ty
    }

    /**
     * Truncates toward zero.
     */
    private fun sample(g: GrayFrame, x: Double, y: Double): Int = sampleD(g, x, y).toInt()

    /** Canonical 4×4 inner-bit patterns for marker IDs we initially decode.
     *  Rotations are generated at runtime. */
    companion object {
        // Bits row-major.
        private val basePatterns: Map<Int, IntArray> = mapOf(
            0 to intArrayOf(0,1,0,0, 1,0,1,0, 1,1,0,0, 1,1,0,1),
            7 to intArrayOf(0,0,1,1, 1,0,1,1, 0,0,0,0, 1,1,0,1)
        )

        /** Tried in order — first match wins. Each entry holds the marker ID,
         *  its rotation and the 4×4 inner bit pattern, row-major. */
        private class Expected(val id: Int, val rot: Int, val bits: IntArray)
        private val expected: List<Expected> = buildList {
            for ((id, base) in basePatterns) {
                var bits = base
                repeat(4) { rot ->
                    add(Expected(id, rot, bits))
                    // rotate CW
                    val rotated = IntArray(16)
                    // Clockwise quarter turn: the new cell (r, c) takes the old cell (3 - c, r).
                    // For example, the new top-left (0, 0) takes the old bottom-left (3, 0). Entry
                    // rot n is the base pattern turned n times.
                    for (r in 0 until 4) for (c in 0 until 4) rotated[r * 4 + c] = bits[(3 - c) * 4 + r]
                    bits = rotated
                }
            }
        }

        /** Physical dimensions of each ArUco marker in our field. */
        fun markerSize(id: Int): Double = when (id) { 7 -> 0.11; else -> 0.12 }

        /**
         * Distance from each marker's **centre** to the floor, in metres.
         *
         * Use this instead of `markerSize/2` whenever a formula needs the
         * marker's centre off the floor.
         */
        fun centerAboveFloor(id: Int): Double = when (id) { 7 -> 0.083; else -> 0.08 }
    }
}
