/*
 * Immutable 3D double vector whose operators each return a new V3, used for the pose and transform
 * arithmetic.
 */
package com.beltenia.measure

/** Small 3D vector helper, kept simple for the closed-form PnP solve. */
data class V3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double) = V3(x * s, y * s, z * s)
    operator fun div(s: Double) = V3(x / s, y / s, z / s)
    operator fun unaryMinus() = V3(-x, -y, -z)
    fun dot(o: V3): Double = x * o.x + y * o.y + z * o.z
    fun cross(o: V3) = V3(
        y * o.z - z * o.y,
        z * o.x - x * o.z,
        x * o.y - y * o.x,
    )
    val length: Double get() = kotlin.math.sqrt(dot(this))
    /**
     * Clamps the divisor at 1e-12, so a zero vector yields zero components instead of NaN.
     */
    fun normalized(): V3 = this / kotlin.math.max(length, 1e-12)
}
