/*
 * Checks the marker detector and the planar pose solver on synthetic input from MarkerScene. The
 * detector tests draw a marker flat on a page in every rotation, with one bit inverted, or with
 * low contrast, and compare id, rotation and corners. The pose tests project a known square
 * through a pinhole camera and require PlanarPose.solve to recover translation, axes, centre and
 * distance, or to return null when the corners fix no pose.
 */
package com.beltenia.measure

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class MarkerGeometryTest {

    /** Marker [id] flat on a page, cells of 12 px from (50, 30): outer corners at 49.5/121.5 in
     *  the detector's pixel-centre convention. */
    private fun assertReads(id: Int, rot: Int, flip: Int = -1) {
        val det = ArucoDetector().detect(MarkerScene.flat(200, 160, MarkerScene.cells(id, rot, flip), 50, 30, 12))
        assertNotNull("id $id rot $rot flip $flip", det)
        assertEquals(id, det!!.markerId)
        assertEquals(rot, det.rotation)
        // The same list is expected for every rotation, so corners come back in image order from
        // the top-left, and the turn is reported only through rotation.
        val expected = listOf(PointD(49.5, 29.5), PointD(121.5, 29.5), PointD(121.5, 101.5), PointD(49.5, 101.5))
        for ((c, e) in det.corners.zip(expected)) {
            assertEquals(e.x, c.x, 0.5); assertEquals(e.y, c.y, 0.5)
        }
    }

    @Test
    fun detectorReadsBothMarkersInEveryRotation() {
        for (id in listOf(0, 7)) for (rot in 0..3) assertReads(id, rot)
    }

    @Test
    fun detectorToleratesOneWrongBit() {
        // Bits 0, 5, 10 and 15 lie on the diagonal of the 4×4 inner grid, one in each row and
        // column.
        for (id in listOf(0, 7)) for (bit in listOf(0, 5, 10, 15)) assertReads(id, 1, flip = bit)
    }

    @Test
    fun detectorFindsNothingInALowContrastFrame() {
        // The gap between dark and light is 30 levels, against 210 with the defaults of 25 and
        // 235.
        val faint = MarkerScene.flat(200, 160, MarkerScene.cells(0), 50, 30, 12, dark = 110, light = 140)
        assertNull(ArucoDetector().detect(faint))
    }

    private val k = Intrinsics(fx = 500.0, fy = 480.0, cx = 320.0, cy = 240.0)

    /** Image of marker point (u, v) for a marker at [t] with axes [r1], [r2] (OpenGL camera). */
    private fun project(t: V3, r1: V3, r2: V3, u: Double, v: Double): PointD {
        val p = t + r1 * u + r2 * v
        // The camera looks down −z with image y running downward, so depth is −p.z and y changes
        // sign. A point at z = −1.3 is divided by 1.3.
        return PointD(k.cx + k.fx * p.x / -p.z, k.cy - k.fy * p.y / -p.z)
    }

    @Test
    fun planarPoseRecoversAKnownPose() {
        val s = 0.12
        val t = V3(-0.2, 0.1, -1.3)
        // Marker turned 30° about the camera's y axis, its v axis pointing down the image.
        val a = Math.toRadians(30.0)
        // Turning 30° about y gives r1 = (0.866, 0, 0.5), and r2 = (0, −1, 0) makes the marker's v
        // run down the image.
        val r1 = V3(Math.cos(a), 0.0, Math.sin(a)); val r2 = V3(0.0, -1.0, 0.0)
        val corners = listOf(0.0 to 0.0, s to 0.0, s to s, 0.0 to s).map { (u, v) -> project(t, r1, r2, u, v) }
        val pose = PlanarPose.solve(corners, k, s)!!
        // The centre lies half a side along both axes from corner (0, 0), which is 0.06 m along r1
        // and along r2 for s = 0.12.
        val center = t + (r1 + r2) * (s / 2)
        for ((got, want) in listOf(pose.t to t, pose.r1 to r1, pose.r2 to r2, pose.r3 to r1.cross(r2), pose.centerInCamera to center)) {
            assertEquals(0.0, (got - want).length, 1e-6)
        }
        assertEquals(center.length, pose.distance, 1e-6)
    }

    @Test
    fun planarPoseIsNullForDegenerateCorners() {
        // Collinear corners, four coincident corners and only three corners must each give null.
        val line = listOf(PointD(10.0, 10.0), PointD(20.0, 20.0), PointD(30.0, 30.0), PointD(40.0, 40.0))
        assertNull(PlanarPose.solve(line, k, 0.12))
        assertNull(PlanarPose.solve(List(4) { PointD(100.0, 100.0) }, k, 0.12))
        assertNull(PlanarPose.solve(line.take(3), k, 0.12))
    }
}
