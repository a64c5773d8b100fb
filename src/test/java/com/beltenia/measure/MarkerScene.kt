package com.beltenia.measure

import com.google.ar.core.Pose
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Synthetic camera images for the measure tests: ArUco 4×4 markers of the detector's dictionary
 * (a dark black-bordered 6×6 grid, inner bit 1 = dark), drawn flat or standing in a room.
 */
object MarkerScene {
    private val PATTERNS = mapOf(
        0 to intArrayOf(0,1,0,0, 1,0,1,0, 1,1,0,0, 1,1,0,1),
        7 to intArrayOf(0,0,1,1, 1,0,1,1, 0,0,0,0, 1,1,0,1),
    )
    const val DARK = 25
    const val LIGHT = 235

    /** 6×6 cells, true = dark: id's bits turned [rot] quarter turns clockwise, bit [flip] inverted. */
    fun cells(id: Int, rot: Int = 0, flip: Int = -1): Array<BooleanArray> {
        var bits = PATTERNS.getValue(id)
        repeat(rot) { val b = bits; bits = IntArray(16) { b[(3 - it % 4) * 4 + it / 4] } }
        return Array(6) { r -> BooleanArray(6) { c ->
            if (r == 0 || c == 0 || r == 5 || c == 5) true
            else (bits[(r - 1) * 4 + c - 1] == 1) != ((r - 1) * 4 + c - 1 == flip)
        } }
    }

    /** A [w]×[h] page of [light] with the marker's cells of [cell] px at ([left], [top]). */
    fun flat(w: Int, h: Int, cells: Array<BooleanArray>, left: Int, top: Int, cell: Int,
             dark: Int = DARK, light: Int = LIGHT): GrayFrame {
        val px = ByteArray(w * h) { i ->
            val c = (i % w - left).floorDiv(cell); val r = (i / w - top).floorDiv(cell)
            (if (r in 0..5 && c in 0..5 && cells[r][c]) dark else light).toByte()
        }
        return GrayFrame(px, w, h, w)
    }

    /** Pose of a phone held upright in portrait at [pos], pitched [pitchDown] radians below level,
     *  looking along −z: the camera's +x (the buffer's width) points down the portrait screen. */
    fun portraitPose(pos: V3, pitchDown: Double): Pose {
        // q = rotation about world x by −pitchDown, after a −90° turn about z.
        val a = -pitchDown / 2; val b = -Math.PI / 4
        val q = floatArrayOf((sin(a) * cos(b)).toFloat(), (-sin(a) * sin(b)).toFloat(),
            (cos(a) * sin(b)).toFloat(), (cos(a) * cos(b)).toFloat())
        return Pose(floatArrayOf(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat()), q)
    }

    fun transform(pose: Pose) = RigidTransform(FloatArray(16).also { pose.toMatrix(it, 0) })

    /** World point → buffer pixel of a camera at [t] with [k]. */
    fun project(w: V3, t: RigidTransform, k: Intrinsics): PointD {
        val c = t.inverseApply(w)
        return PointD(k.cx + k.fx * c.x / -c.z, k.cy - k.fy * c.y / -c.z)
    }

    /**
     * A room seen by the camera at [t]: floor y = 0 (dark grey) up to a wall at z = [wallZ] (light
     * grey); a white label facing +z in the plane z = [marker].z, standing on the floor, with the
     * marker of [markerSize] m centred at [marker]; a dark ball at [radar]. Luma, row-major
     * [w]×[h], 2×2 supersampled.
     */
    fun room(w: Int, h: Int, k: Intrinsics, t: RigidTransform, cells: Array<BooleanArray>,
             marker: V3, markerSize: Double, radar: V3, wallZ: Double = -4.5): ByteArray {
        val o = t.origin; val half = markerSize / 2; val labelHalf = markerSize * 0.85
        val out = ByteArray(w * h)
        for (v in 0 until h) for (u in 0 until w) {
            var sum = 0
            for (s in 0 until 4) {
                val d = t.rotate(V3((u + 0.25 + 0.5 * (s % 2) - k.cx) / k.fx,
                    -(v + 0.25 + 0.5 * (s / 2) - k.cy) / k.fy, -1.0)).normalized()
                sum += shade(o, d, cells, marker, half, labelHalf, radar, wallZ)
            }
            out[v * w + u] = (sum / 4).toByte()
        }
        return out
    }

    private fun shade(o: V3, d: V3, cells: Array<BooleanArray>, m: V3, half: Double,
                      labelHalf: Double, radar: V3, wallZ: Double): Int {
        val toR = radar - o; val along = toR.dot(d)
        if (along > 0 && (toR - d * along).length < 0.07) return 60
        if (d.z < 0) {
            val p = o + d * ((m.z - o.z) / d.z)
            if (p.y >= 0 && p.y <= m.y + labelHalf && kotlin.math.abs(p.x - m.x) <= labelHalf) {
                val c = floor((p.x - m.x + half) / (half / 3)).toInt()
                val r = floor((m.y + half - p.y) / (half / 3)).toInt()
                return if (r in 0..5 && c in 0..5 && cells[r][c]) DARK else LIGHT
            }
        }
        if (d.y < 0 && (o + d * (-o.y / d.y)).z > wallZ) return 90
        return 190
    }
}
