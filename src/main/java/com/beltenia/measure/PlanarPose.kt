package com.beltenia.measure

import kotlin.math.abs

/**
 * Closed-form pose for a square planar marker seen through a pinhole camera.
 *
 * Estimates a homography from the four marker corners, then decomposes the camera
 * extrinsics analytically from that homography. No iterative PnP is needed.
 */
class PlanarPose private constructor(
    /** Marker +u axis in OpenGL camera coordinates (+x right, +y up, -z forward). */
    val r1: V3,
    val r2: V3,
    val r3: V3,
    /** Marker origin in OpenGL camera coordinates. */
    val t: V3,
    /** Marker geometric center in OpenGL camera coordinates. */
    val centerInCamera: V3,
) {
    val distance: Double get() = centerInCamera.length

    fun markerToCamera(u: Double, v: Double): V3 = t + r1 * u + r2 * v

    companion object {
        /** Source corners are in marker-plane units:
         * (0,0), (size,0), (size,size), (0,size). */
        fun solve(
            corners: List<PointD>,
            k: Intrinsics,
            markerSize: Double,
        ): PlanarPose? {
            // Corners must be the image points of src in the same order, so corners[i] is the
            // pixel position of src[i].
            if (corners.size != 4) return null
            val src = listOf(
                PointD(0.0, 0.0),
                PointD(markerSize, 0.0),
                PointD(markerSize, markerSize),
                PointD(0.0, markerSize),
            )
            val h = homography(src, corners) ?: return null
            // H is row-major 3x3; a1, a2 and t are its columns.
            val a1 = kinv(k, h[0], h[3], h[6])
            val a2 = kinv(k, h[1], h[4], h[7])
            val a3 = kinv(k, h[2], h[5], h[8])
            // The homography is only known up to scale. r1 and r2 must be unit length, so their
            // mean norm fixes the scale.
            var lambda = 2.0 / (a1.length + a2.length)
            // In this pre-flip frame +z points forward, so t.z must be positive for the marker to
            // be in front of the camera.
            if (lambda * a3.z < 0.0) lambda = -lambda       // marker in front of camera

            val e1 = a1 * lambda
            val e2 = a2 * lambda
            val e3 = a3 * lambda
            val r1 = e1.normalized()
            // Noise leaves e1 and e2 slightly non-orthogonal. Removing e2's r1 component restores
            // a proper rotation before r3 is taken as their cross product.
            val e2o = e2 - r1 * e2.dot(r1)          // Gram-Schmidt
            val r2 = e2o.normalized()
            val r3 = r1.cross(r2)

            // Converts from the image frame (+y down, +z forward) to OpenGL by negating y and z.
            val r1gl = gl(r1); val r2gl = gl(r2); val r3gl = gl(r3)
            val t = gl(e3)
            // The center is half a side along each in-plane axis. For markerSize 0.1 that is t +
            // 0.05·r1 + 0.05·r2.
            val c = t + (r1gl + r2gl) * (markerSize / 2)
            return PlanarPose(r1gl, r2gl, r3gl, t, c)
        }

        /**
         * Applies K⁻¹ to one homogeneous column of H. The third component stays unscaled.
         */
        private fun kinv(k: Intrinsics, hx: Double, hy: Double, hz: Double): V3 {
            val ud = hx - k.cx * hz
            val vd = hy - k.cy * hz
            return V3(ud / k.fx, vd / k.fy, hz)
        }

        private fun gl(v: V3): V3 = V3(v.x, -v.y, -v.z)

        /**
         * Resolves the side-plane yaw ambiguity using a constrained nonlinear
         * (Levenberg-Marquardt) solve:
         *
         * - known world Y axis is upright/vertical;
         * - known marker size;
         * - known camera-to-world pose;
         * - solve marker center [x,y,z] and in-plane yaw, while fixing pitch=roll=0.
         *
         * The initial pose provides the starting point and the corner sign layout.
         */
        fun uprightCenterWorld(
            corners: List<PointD>,
            k: Intrinsics,
            camToWorld: RigidTransform,
            markerSize: Double,
            initial: PlanarPose,
        ): V3? {
            if (corners.size != 4) return null
            val s = markerSize / 2
            val local = listOf(
                PointD(0.0, 0.0), PointD(markerSize, 0.0),
                PointD(markerSize, markerSize), PointD(0.0, markerSize),
            )
            val world = local.map { p2 ->
                camToWorld.apply(initial.markerToCamera(p2.x, p2.y))
            }
            val c0 = (world[0] + world[1] + world[2] + world[3]) / 4.0
            val normal = (world[1] - world[0]).cross(world[3] - world[0]).normalized()
            // |normal.y| ≥ 0.5 means the plane is tilted 30° or more from vertical, and a yaw-only
            // parameterization cannot fit that.
            if (kotlin.math.abs(normal.y) >= 0.5) return null  // need side-facing marker

            // This is a horizontal axis lying in the marker plane: its dot product with normal is
            // zero.
            val e0 = V3(-normal.z, 0.0, normal.x).normalized()
            val signs = world.map { p ->
                val d = p - c0
                val a = if (d.dot(e0) >= 0) 1.0 else -1.0
                val b = if (d.y >= 0) 1.0 else -1.0
                a to b
            }
            // Each corner must land in a distinct (horizontal, vertical) quadrant around c0.
            // Otherwise the layout cannot be rebuilt from signs.
            if (signs.toSet().size != 4) return null

            // x=Cx, y=Cy, z=Cz, theta=yaw.
            var params = doubleArrayOf(c0.x, c0.y, c0.z, kotlin.math.atan2(e0.z, e0.x))
            var residuals = uprightResiduals(signs, s, camToWorld, k, corners, params) ?: return null
            var lambda = 1e-3
            for (iter in 0 until 30) {
                val j = Array(8) { DoubleArray(4) }
                for (i in 0 until 4) {
                    val p2 = params.copyOf()
                    // Forward-difference Jacobian with step 1e-5 for position and 1e-6 rad for
                    // yaw.
                    val h = if (i < 3) 1e-5 else 1e-6
                    p2[i] += h
                    val c1 = uprightResiduals(signs, s, camToWorld, k, corners, p2) ?: return null
                    for (rr in 0 until 8) j[rr][i] = (c1[rr] - residuals[rr]) / h
                }
                val A = Array(4) { DoubleArray(4) }
                val bvec = DoubleArray(4)
                for (a in 0 until 4) {
                    for (b in 0 until 4) {
                        var sum = 0.0
                        for (k2 in 0 until 8) sum += j[k2][a] * j[k2][b]
                        A[a][b] = sum
                    }
                    // Marquardt damping scales the diagonal. A larger lambda gives shorter, more
                    // gradient-like steps.
                    A[a][a] *= (1 + lambda)
                    var sum = 0.0
                    for (k2 in 0 until 8) sum += j[k2][a] * residuals[k2]
                    bvec[a] = -sum
                }
                val delta = gaussianSolve(A, bvec) ?: return null
                val p2 = DoubleArray(4) { params[it] + delta[it] }
                var cost = 0.0
                for (r in residuals) cost += r * r
                val next = uprightResiduals(signs, s, camToWorld, k, corners, p2)
                // A step is kept only if the squared error drops. The loop always runs all 30
                // iterations and has no early exit.
                if (next != null && next.sumOf { it * it } < cost) {
                    params = p2
                    residuals = next
                    lambda = kotlin.math.max(1e-6, lambda / 3)
                } else lambda *= 10
            }
            val rms = residuals.sumOf { it * it } / 8
            // Fails unless the RMS over all 8 pixel residuals is below 3 px.
            if (kotlin.math.sqrt(rms) >= 3.0) return null

            return V3(params[0], params[1], params[2])
        }

        private fun uprightResiduals(
            signs: List<Pair<Double, Double>>,
            s: Double,
            camToWorld: RigidTransform,
            k: Intrinsics,
            corners: List<PointD>,
            params: DoubleArray,
        ): DoubleArray? {
            val e0 = V3(kotlin.math.cos(params[3]), 0.0, kotlin.math.sin(params[3]))
            val residual = DoubleArray(8)
            for (i in 0 until 4) {
                val p = V3(params[0], params[1], params[2]) +
                    e0 * (signs[i].first * s) +
                    V3(0.0, signs[i].second * s, 0.0)
                val camera = camToWorld.inverseApply(p)
                // The camera looks down -z. The 0.05 margin also avoids dividing by a near-zero
                // depth.
                if (camera.z >= -0.05) return null      // corner behind or too close to the camera
                residual[2 * i] = k.fx * camera.x / (-camera.z) + k.cx - corners[i].x
                // Image y grows downward while camera y points up, hence the sign flip.
                residual[2 * i + 1] = k.cy - k.fy * camera.y / (-camera.z) - corners[i].y
            }
            return residual
        }

        /** Homography from four point pairs via an 8-unknown DLT, with H[8] fixed to 1. */
        fun homography(src: List<PointD>, dst: List<PointD>): DoubleArray? {
            if (src.size != 4 || dst.size != 4) return null
            val A = Array(8) { DoubleArray(8) }
            val b = DoubleArray(8)
            for (i in 0 until 4) {
                val x = src[i].x; val y = src[i].y
                val u = dst[i].x; val v = dst[i].y
                // Each pair gives two linear rows from u = (h0x+h1y+h2)/(h6x+h7y+1), and likewise
                // for v.
                A[2 * i] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y); b[2 * i] = u
                A[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y); b[2 * i + 1] = v
            }
            return gaussianSolve(A, b)?.let {
                // Fixing H[8] = 1 sets the free scale and leaves 8 unknowns.
                doubleArrayOf(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7], 1.0)
            }
        }

        /** Small dense solve with partial pivoting for 8x8 DLT and 4x4 LM systems. */
        fun gaussianSolve(aIn: Array<DoubleArray>, bIn: DoubleArray): DoubleArray? {
            val n = bIn.size
            // Works on copies, so the caller's arrays are left unchanged.
            val A = Array(n) { aIn[it].copyOf() }; val b = bIn.copyOf()
            for (col in 0 until n) {
                var p = col
                for (r in col + 1 until n) if (abs(A[r][col]) > abs(A[p][col])) p = r
                // A pivot below 1e-12 means the system is singular or nearly so, and the solve
                // returns null.
                if (abs(A[p][col]) < 1e-12) return null
                A[col] = A[p].also { A[p] = A[col] }
                b[col] = b[p].also { b[p] = b[col] }
                val d = A[col][col]
                for (c in col until n) A[col][c] /= d
                b[col] /= d
                // Gauss-Jordan elimination clears rows above and below the pivot, so b ends up as
                // the solution with no back-substitution.
                for (r in 0 until n) {
                    if (r == col) continue
                    val f = A[r][col]
                    if (f == 0.0) continue
                    for (c in col until n) A[r][c] -= f * A[col][c]
                    b[r] -= f * b[col]
                }
            }
            return b
        }
    }
}
