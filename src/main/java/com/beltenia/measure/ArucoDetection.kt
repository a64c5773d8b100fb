package com.beltenia.measure

import kotlin.math.hypot

data class ArucoDetection(val corners: List<PointD>, val rotation: Int, val markerId: Int) {
    // 四条边长的平均值
    val pixelSize: Double
        get() {
            // Only the first four corners are read, so at least four are needed. Example: a square
            // of side 100 px gives 100.
            var perimeter = 0.0
            for (i in 0 until 4) {
                val a = corners[i]
                val b = corners[(i + 1) % 4]
                perimeter += hypot(b.x - a.x, b.y - a.y)
            }
            return perimeter / 4.0
        }
}
