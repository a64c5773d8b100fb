/*
 * Drives AngleMeasureActivity under Robolectric by adding a shadow accelerometer and pushing
 * synthetic readings to the activity's sensor listeners, then reading the angle from the dial and
 * the text label. tilt turns a lean angle into the x and y gravity a resting phone would report,
 * and send delivers them with z fixed at 0. Field initialisers run in declaration order, so the
 * sensor exists before setup() builds the activity.
 */
package com.beltenia.measure

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AngleMeasureActivityTest {
    private val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
    private val controller: ActivityController<AngleMeasureActivity> =
        Robolectric.buildActivity(AngleMeasureActivity::class.java).setup()
    /**
     * The content frame's first child is the activity's layout, and views holds only its direct
     * children.
     */
    private val root = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private val views = (0 until root.childCount).map { root.getChildAt(it) }
    /**
     * single() fails the test if the layout has no dial or more than one; the same holds for the
     * TextView.
     */
    private val dial = views.filterIsInstance<AngleDialView>().single()
    private val label = views.filterIsInstance<TextView>().single()

    /** The phone at rest with its top leaned [deg] degrees to the right. */
    private fun tilt(deg: Double) {
        val r = Math.toRadians(deg)
        val g = SensorManager.GRAVITY_EARTH.toDouble()
        // Leaning right gives negative x. For 30° this sends x = −9.80665 × 0.5 ≈ −4.90 and y =
        // 9.80665 × 0.866 ≈ 8.49.
        send((-g * sin(r)).toFloat(), (g * cos(r)).toFloat())
    }

    private fun send(x: Float, y: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build()
    )

    @Test
    fun tiltToTheRightShowsOnDialAndAsText() {
        tilt(30.0)
        assertEquals(30.0, dial.angle!!, 0.01)
        assertEquals("30.0°", label.text.toString())
        // (0, g) is what tilt(0.0) would send, so the label must return to zero.
        send(0f, SensorManager.GRAVITY_EARTH) // upright
        assertEquals("0.0°", label.text.toString())
    }

    @Test
    fun pausingStopsReadingsUntilResumed() {
        tilt(30.0)
        controller.pause()
        // This reading is sent while paused and must leave the dial at 30°.
        tilt(-10.0)
        assertEquals(30.0, dial.angle!!, 0.01)
        controller.resume()
        // A fresh reading is needed after resume, because the one sent while paused is not
        // replayed.
        tilt(-10.0)
        assertEquals(-10.0, dial.angle!!, 0.01)
    }
}
