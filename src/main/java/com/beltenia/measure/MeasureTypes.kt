package com.beltenia.measure

/** A point in image pixels (x right, y down). */
data class PointD(val x: Double, val y: Double)

/** Pinhole camera intrinsics in pixels of the image they belong to. */
data class Intrinsics(val fx: Double, val fy: Double, val cx: Double, val cy: Double)

/** A luma plane: [rowStride] bytes per row, of which the first [width] are pixels. */
class GrayFrame(val bytes: ByteArray, val width: Int, val height: Int, val rowStride: Int) {
    /** Unsigned luma (0..255) at pixel (x, y). */
    fun at(x: Int, y: Int): Int = bytes[y * rowStride + x].toInt() and 0xFF
}
