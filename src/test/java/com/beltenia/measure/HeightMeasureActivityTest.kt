package com.beltenia.measure

import android.Manifest
import android.app.Activity
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.ar.core.CameraFeed
import com.google.ar.core.CameraIntrinsics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The height job on a rendered room: a phone 1.0 m above the floor, pitched 8° down, sees marker
 * 0 standing upright on the floor 1.2 m ahead and a radar 2.3 m above the floor 3 m ahead. The
 * test plays ARCore's camera (CameraFeed) and the GL thread (the Renderer callbacks).
 */
@RunWith(RobolectricTestRunner::class)
class HeightMeasureActivityTest {
    private val w = 640
    private val h = 480
    private val k = Intrinsics(fx = 450.0, fy = 450.0, cx = 320.0, cy = 240.0)
    private val pose = MarkerScene.portraitPose(V3(0.0, 1.0, 0.0), Math.toRadians(8.0))
    private val cam = MarkerScene.transform(pose)
    private val radar = V3(-0.3, 2.3, -3.0)
    private val radarFoot = V3(-0.3, 0.0, -3.0)

    private lateinit var activity: HeightMeasureActivity
    private lateinit var views: List<View>
    private val frozen get() = views.filterIsInstance<FrozenShotView>().single()
    private val status get() = (views.first { it is TextView && it !is Button } as TextView).text.toString()
    private val result get() = (views.filter { it is TextView && it !is Button }[1] as TextView).text.toString()
    private fun button(text: String) = views.filterIsInstance<Button>().single { it.text == text }

    @Before
    fun start() {
        val luma = MarkerScene.room(w, h, k, cam, MarkerScene.cells(0), V3(0.15, 0.08, -1.2), 0.12, radar)
        CameraFeed.set(luma, w, h, pose, CameraIntrinsics(450f, 450f, 320f, 240f, w, h))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(HeightMeasureActivity::class.java, HeightMeasureActivity.intent(app))
            .setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        views = List(root.childCount) { root.getChildAt(it) }
        activity.onSurfaceCreated(null, null)
        activity.onSurfaceChanged(null, h, w)
    }

    @After
    fun clearFeed() = CameraFeed.clear()

    /** Runs the main looper until [done], while the activity's worker thread finishes. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "stuck at: $status" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Shutter, one GL frame, and the marker read. */
    private fun shootMarker() {
        views.single { it.contentDescription == "Shutter" }.performClick()
        activity.onDrawFrame(null)
        settle { "Tap" in status }
    }

    /** Where world point [p] shows in the freeze view. */
    private fun onScreen(p: V3): PointF {
        val b = MarkerScene.project(p, cam, k)
        // The portrait shot is the buffer turned clockwise: buffer (x, y) shows at (h − y, x).
        return frozen.imageToView(PointF((h - b.y).toFloat(), b.x.toFloat()))!!
    }

    /** Touches the freeze view at each of [points] in turn: down, moves, up. */
    private fun touch(vararg points: PointF) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, v ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            frozen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, v.x, v.y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(p: V3) = onScreen(p).let { touch(it, it) }

    @Test
    fun markerPhotoRadarTapAndFloorTapReturnTheRadarHeight() {
        shootMarker()
        tap(radar)
        assertEquals("Tap where the dashed line meets the floor — drag for a magnifier", status)
        assertEquals(View.VISIBLE, button("Re-aim").visibility)
        assertEquals(View.GONE, button("Radar not in photo? Take radar photo").visibility)
        tap(radarFoot)
        assertEquals(View.VISIBLE, button("Use this height").visibility)
        button("Use this height").performClick()

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(2.3, shadow.resultIntent.getDoubleExtra(HeightMeasureActivity.EXTRA_HEIGHT, 0.0), 0.05)
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun floorPickAboveTheHorizonIsRefusedAndLeavesTheAimOpen() {
        shootMarker()
        tap(radar)
        // The radar itself lies on the dashed line, above the camera's horizon.
        tap(radar)
        assertEquals("The floor point must be below the camera — aim lower", status)
        assertEquals(View.GONE, button("Use this height").visibility)
        assertEquals("", result)
        // Still open: the next pick measures at once.
        tap(radarFoot)
        assertEquals(2.3, result.removeSuffix(" m").toDouble(), 0.05)
    }

    @Test
    fun draggingBelowTheFloorPointAimsAtItAndLocksOnLift() {
        shootMarker()
        tap(radar)
        // The view holds the aim 64 dp above the finger.
        val foot = onScreen(radarFoot); val below = 64 * activity.resources.displayMetrics.density
        touch(PointF(foot.x + 40, foot.y + below + 40), PointF(foot.x + 20, foot.y + below), PointF(foot.x, foot.y + below))
        assertEquals(2.3, result.removeSuffix(" m").toDouble(), 0.05)
        assertEquals(View.VISIBLE, button("Use this height").visibility)
    }

    @Test
    fun withoutTrackingTheShutterAsksToMoveThePhone() {
        CameraFeed.clear()
        views.single { it.contentDescription == "Shutter" }.performClick()
        activity.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hold on — move the phone slowly for a second, then tap again", status)
        assertEquals(View.GONE, frozen.visibility)
    }
}
