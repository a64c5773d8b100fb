/*
 * Maps points between two frames with a column-major 4x4 matrix whose translation sits in
 * m[12..14]; apply and rotate multiply by it, and inverseApply reverses apply.
 */
package com.beltenia.measure

/**
 * Rigid transform stored as a column-major 4x4 matrix.
 */
class RigidTransform(val m: FloatArray) {
    fun apply(p: V3): V3 = V3(
        m[0] * p.x + m[4] * p.y + m[8] * p.z + m[12],
        m[1] * p.x + m[5] * p.y + m[9] * p.z + m[13],
        m[2] * p.x + m[6] * p.y + m[10] * p.z + m[14],
    )
    fun rotate(v: V3): V3 = V3(
        m[0] * v.x + m[4] * v.y + m[8] * v.z,
        m[1] * v.x + m[5] * v.y + m[9] * v.z,
        m[2] * v.x + m[6] * v.y + m[10] * v.z,
    )
    /**
     * The transposed 3x3 block is used as the inverse rotation, which is exact only when that
     * block is orthonormal.
     */
    fun inverseApply(p: V3): V3 {
        val d = p - origin
        return V3(
            m[0] * d.x + m[1] * d.y + m[2] * d.z,
            m[4] * d.x + m[5] * d.y + m[6] * d.z,
            m[8] * d.x + m[9] * d.y + m[10] * d.z,
        )
    }
    val origin: V3 get() = V3(m[12].toDouble(), m[13].toDouble(), m[14].toDouble())
}
