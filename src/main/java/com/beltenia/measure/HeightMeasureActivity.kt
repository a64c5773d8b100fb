package com.beltenia.measure

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableException
import java.util.concurrent.Executors
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot

/**
 * Radar installation height with ARCore.
 *
 * Flow: photo 1 frames an ArUco marker, which fixes the floor plane → tap the radar (in photo 1 or
 * in an extra radar photo) → tap where the dashed guide line meets the floor. The result is the
 * radar's height above the floor, returned via [EXTRA_HEIGHT].
 *
 * Cameras: restricted to back-facing configs; the largest config at most 1920 px wide is used.
 *
 * The ARCore viewport stays at ROTATION_0; the camera buffer is turned to portrait in
 * [toPortraitBitmap] using the sensor orientation (`clockwise`).
 */
class HeightMeasureActivity : AppCompatActivity(), GLSurfaceView.Renderer, FrozenShotView.Listener {

    /** Current phase; every change refreshes the UI. */
    private sealed class State {
        /** Live camera, waiting for a shot. */
        object Aim : State()
        /** Frozen frame; radar and base aiming run here. */
        object Reviewing : State()
        /** A measurement exists and can be confirmed or re-aimed. */
        data class Done(val height: Double) : State()

        /**
         * Aiming is allowed in Reviewing and Done, not in Aim.
         */
        val allowsAim: Boolean get() = this !is Aim
    }
    /**
     * Every assignment refreshes the UI, even to the same state.
     */
    private var state: State = State.Aim
        set(value) { field = value; updateUI() }

    companion object {
        private const val TAG = "HeightMeasure"
        private const val CAMERA_REQ = 401
        const val EXTRA_HEIGHT = "height_m"

        fun intent(ctx: Context) = Intent(ctx, HeightMeasureActivity::class.java)
    }

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var session: Session? = null
    private var installRequested = false

    private lateinit var glView: GLSurfaceView
    private lateinit var frozen: FrozenShotView
    private lateinit var statusLabel: TextView
    private lateinit var resultLabel: TextView
    private lateinit var snapButton: View
    private lateinit var useButton: Button
    private lateinit var retryButton: Button
    private lateinit var radarPhotoButton: Button
    private lateinit var reaimButton: Button
    private lateinit var debugLabel: TextView

    private val renderer = ArBackgroundRenderer()
    private var cameraTextureSet = false
    private var viewportW = 0
    private var viewportH = 0
    private var viewportChanged = false
    /** Rotate the buffer +90° CW to portrait; false only for a 270° sensor orientation. */
    private var sensorClockwise = true

    /**
     * Written on the main thread and read on the GL thread.
     */
    @Volatile private var snapRequested = false

    // ---- View ↔ buffer mapping (letterboxed, rotated) ----

    /** A captured frame. Buffer↔freeze-image transposition depends only on the per-shot
     *  `clockwise`/`bufW`/`bufH`, so it lives here. */
    private class Shot(
        val transform: RigidTransform,
        val intrinsics: Intrinsics,
        val bufW: Int,
        val bufH: Int,
        val clockwise: Boolean,   // rotate sensor buffer +90° CW to reach portrait display?
        val image: Bitmap,    // portrait (displayed) orientation
        val gray: GrayFrame   // raw buffer luma, for marker detection
    ) {
        /** Freeze image (portrait) position → raw camera buffer position — the inverse of the
         *  transposition in [toPortraitBitmap]. */
        fun imageToBuffer(p: PointF) = if (clockwise) PointD(p.y.toDouble(), bufH - p.x.toDouble())
            else PointD(bufW - p.y.toDouble(), p.x.toDouble())
        /** Raw camera buffer position → freeze image (portrait) position — inverse of
         *  [imageToBuffer]. */
        fun bufferToImage(p: PointD) = if (clockwise) PointF((bufH - p.y).toFloat(), p.x.toFloat())
            else PointF(p.y.toFloat(), (bufW - p.x).toFloat())
    }

    private var markerShot: Shot? = null   // photo 1: marker
    private var radarShot: Shot? = null    // photo 2 from an extra radar shot (1-photo mode: none)
    private var shown: Shot? = null        // shot the freeze view images/overlays currently mirror
    private var shownIsMarker = false
    private var markerWorld: V3? = null

    // ---- Derived from the marker photo; cleared by retake ----
    private var markerQuad: List<PointD>? = null   // marker corners in buffer px (overlay)
    private var floorY: Double? = null             // floor plane: y = marker_center_y − centerAboveFloor

    /** Aiming runs in two stages: first the radar, then its foot on the floor. */
    private enum class AimStage { RADAR, BASE }
    private var aimStage = AimStage.RADAR
    private var radarRay: Ray? = null
    private var guideLine: Pair<PointD, PointD>? = null   // set by the radar lock; base picks snap onto it
    private var aimLocked = false

    private class Ray(val origin: V3, val dir: V3)

    private val dp get() = resources.displayMetrics.density
    private fun Int.px() = (this * dp).toInt()

    /** Fixed portrait, screen kept on while measuring. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        buildViews()
        updateUI()
    }

    private fun buildViews() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)
        val full = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        glView = GLSurfaceView(this).apply {
            // Keeps the GL context, and the camera texture, across pause when the device allows
            // it.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            // RGBA 8888 with a 16-bit depth buffer.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(this@HeightMeasureActivity)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            setWillNotDraw(false)
        }
        root.addView(glView, full)

        frozen = FrozenShotView(this).apply { visibility = View.GONE; setListener(this@HeightMeasureActivity) }
        root.addView(frozen, full)

        statusLabel = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setPadding(12.px(), 8.px(), 12.px(), 8.px())
            background = GradientDrawable().apply {
                setColor(Color.argb(115, 0, 0, 0))
                cornerRadius = 10f * dp
            }
        }
        root.addView(statusLabel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply {
            setMargins(32.px(), 64.px(), 32.px(), 0)
        })

        resultLabel = TextView(this).apply {
            setTextColor(Color.rgb(52, 199, 89)); textSize = 44f
            typeface = Typeface.DEFAULT_BOLD
        }
        root.addView(resultLabel, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))

        snapButton = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(255, 59, 48))
                setStroke(4.px(), Color.WHITE)
            }
            contentDescription = "Shutter"
            setOnClickListener { snap() }
        }
        root.addView(snapButton, FrameLayout.LayoutParams(76.px(), 76.px(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 48.px() })

        useButton = makeButton("Use this height", Color.rgb(52, 199, 89))
        retryButton = makeButton("Restart", Color.GRAY)
        reaimButton = makeButton("Re-aim", Color.GRAY)
        radarPhotoButton = makeButton("Radar not in photo? Take radar photo", Color.rgb(0, 122, 255))
        root.addView(useButton, FrameLayout.LayoutParams(MATCH_PARENT, 50.px(), Gravity.BOTTOM).apply { setMargins(40.px(), 0, 40.px(), 36.px()) })
        root.addView(radarPhotoButton, FrameLayout.LayoutParams(MATCH_PARENT, 50.px(), Gravity.BOTTOM).apply { setMargins(40.px(), 0, 40.px(), 36.px()) })
        // Two equal buttons filling the width between 40 dp side margins with a 12 dp gap.
        val half = (resources.displayMetrics.widthPixels - 80.px() - 12.px()) / 2
        root.addView(retryButton, FrameLayout.LayoutParams(half, 44.px(), Gravity.BOTTOM or Gravity.START).apply { setMargins(40.px(), 0, 0, 98.px()) })
        root.addView(reaimButton, FrameLayout.LayoutParams(half, 44.px(), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, 40.px(), 98.px()) })
        useButton.setOnClickListener { confirmResult() }
        retryButton.setOnClickListener { retake() }
        reaimButton.setOnClickListener { reaim() }
        radarPhotoButton.setOnClickListener { startRadarPhoto() }

        debugLabel = TextView(this).apply {
            setTextColor(Color.argb(178, 255, 255, 255)); textSize = 11f
            typeface = Typeface.MONOSPACE
        }
        root.addView(debugLabel, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply { setMargins(12.px(), 0, 0, 12.px()) })

        // Close button — top-left system clear_cancel icon, tinted white, on a translucent black circle.
        val closeBtn = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setColorFilter(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(0x66, 0, 0, 0))
            }
            contentDescription = "Close"
            setOnClickListener { finish() }
        }
        root.addView(closeBtn, FrameLayout.LayoutParams(40.px(), 40.px(), Gravity.TOP or Gravity.START).apply {
            setMargins(16.px(), 16.px(), 0, 0)
        })

        // Edge-to-edge: keep the top controls below the status bar and the bottom controls above
        // the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (closeBtn.layoutParams as FrameLayout.LayoutParams).topMargin = sb.top + 8.px()
            (statusLabel.layoutParams as FrameLayout.LayoutParams).topMargin = sb.top + 56.px()
            for (v in listOf<View>(snapButton, useButton, radarPhotoButton, retryButton,
                reaimButton, debugLabel)) {
                (v.layoutParams as FrameLayout.LayoutParams).bottomMargin = sb.bottom + when (v) {
                    snapButton -> 36.px()
                    useButton, radarPhotoButton -> 24.px()
                    retryButton, reaimButton -> 86.px()
                    else -> 4.px()
                }
            }
            root.requestLayout()
            insets
        }
    }

    private fun makeButton(title: String, color: Int) = Button(this).apply {
        text = title
        isAllCaps = false
        setTextColor(Color.WHITE)
        textSize = 17f
        typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply { setColor(color); cornerRadius = 12f * dp }
        visibility = View.GONE
    }

    // ---- Lifecycle ----

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQ)
            return
        }
        if (session == null) {
            try {
                // Passing !installRequested means the install prompt is only requested once. After
                // INSTALL_REQUESTED the activity resumes again and retries.
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> { installRequested = true; return }
                    else -> { }
                }
                session = Session(this).also { configure(it) }
            } catch (e: UnavailableException) {
                Log.e(TAG, "ARCore unavailable", e)
                showStatus("This phone doesn't support ARCore (Google Play Services for AR)", sticky = true); snapButton.visibility = View.GONE
                return
            } catch (e: Exception) {
                Log.e(TAG, "ARCore session failed", e)
                showStatus("Couldn't start AR: ${e.message}", sticky = true); snapButton.visibility = View.GONE
                return
            }
        }
        try {
            session?.resume()
        } catch (e: Exception) {
            // Don't crash the activity; surface the failure for a retry.
            Log.e(TAG, "resume failed", e)
            showStatus("Camera unavailable — close other camera apps and retry", sticky = true)
            // Closed and cleared so the next onResume builds a new session.
            session?.close(); session = null
            return
        }
        // The GL thread resumes only after the session resumed.
        glView.onResume()
    }

    override fun onPause() {
        // GL rendering stops before the session pauses, so update is not called on a paused
        // session.
        super.onPause(); glView.onPause(); session?.pause()
    }

    override fun onDestroy() { super.onDestroy(); session?.close(); session = null; worker.shutdown() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as for a cancelled request, counts as denied.
        if (requestCode == CAMERA_REQ && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            showStatus("Camera access is off. Allow it in Settings to measure.", sticky = true); snapButton.visibility = View.GONE
        }
    }

    private fun configure(s: Session) {
        // Restrict to back-facing cameras; prefer the largest config at most 1920 px wide.
        val backFacing = CameraConfigFilter(s).setFacingDirection(CameraConfig.FacingDirection.BACK)
        val supported = s.getSupportedCameraConfigs(backFacing)
        (supported
            .filter { it.imageSize.width <= 1920 }
            .maxByOrNull { it.imageSize.width * it.imageSize.height }
            ?: supported.firstOrNull())
            ?.let { s.cameraConfig = it }
        val cfg = Config(s).apply {
            focusMode = Config.FocusMode.AUTO
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            // Only camera tracking is needed; the floor comes from the marker.
            planeFindingMode = Config.PlaneFindingMode.DISABLED
            lightEstimationMode = Config.LightEstimationMode.DISABLED
        }
        s.configure(cfg)
        // Cache the rotation-to-portrait direction from the now-active camera. Used to transpose
        // the sensor-oriented buffer into portrait in toPortraitBitmap.
        sensorClockwise = try {
            val mgr = getSystemService(CameraManager::class.java)
            val chars = mgr!!.getCameraCharacteristics(s.cameraConfig.cameraId)
            (chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90) != 270
        } catch (_: Exception) { true }
    }

    // ---- GL callbacks ----

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        renderer.create()
        cameraTextureSet = false
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewportW = width; viewportH = height; viewportChanged = true
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        val s = session ?: return
        // A new GL surface gets a new texture, so onSurfaceCreated clears this and the name is set
        // again before update.
        if (!cameraTextureSet) {
            s.setCameraTextureName(renderer.textureId)
            cameraTextureSet = true
        }
        if (viewportChanged) {
            // ROTATION_0: viewport stays aligned with the sensor buffer. The buffer is rotated
            // in `capture` (see `clockwise`).
            s.setDisplayGeometry(Surface.ROTATION_0, viewportW, viewportH)
            viewportChanged = false
        }
        // A failed update skips the frame; the cleared screen is shown instead.
        val frame = try { s.update() } catch (_: Exception) { return }
        renderer.draw(frame)

        // Cleared before capturing so one shutter tap captures exactly one frame.
        if (!snapRequested) return; snapRequested = false
        capture(frame)
    }

    // ---- Capture ----

    private fun capture(frame: Frame) {
        val cam = frame.camera
        if (cam.trackingState != TrackingState.TRACKING) {
            // capture runs on the GL thread, so UI changes are posted to the main thread.
            main.post { showStatus("Hold on — move the phone slowly for a second, then tap again") }
            return
        }
        val pose = cam.pose
        val img = try { frame.acquireCameraImage() } catch (_: Exception) {
            main.post { showStatus("Camera frame not ready — tap again") }; return
        }
        val w = img.width; val h = img.height
        val yP = img.planes[0]; val uP = img.planes[1]; val vP = img.planes[2]
        val yRow = yP.rowStride; val ySize = yRow * h
        // The last row may be shorter than rowStride, so only what the plane holds is copied. Any
        // remainder stays zero.
        val yBuf = ByteArray(ySize); yP.buffer.position(0); yP.buffer.get(yBuf, 0, minOf(ySize, yP.buffer.remaining()))
        val uvRow = uP.rowStride; val uvPix = uP.pixelStride
        val ub = ByteArray(uP.buffer.remaining()); uP.buffer.get(ub)
        val vb = ByteArray(vP.buffer.remaining()); vP.buffer.get(vb)
        // All planes are copied first, so the image is released on the GL thread and the worker
        // only touches the copies.
        img.close()

        val m = FloatArray(16); pose.toMatrix(m, 0)
        // Pose.toMatrix fills a column-major 4×4 matrix.
        val T = RigidTransform(m)
        val ci = cam.imageIntrinsics
        val fl = ci.focalLength; val pp = ci.principalPoint; val dim = ci.imageDimensions   // [w, h]
        // Scale the intrinsics from ARCore's intrinsics image size to the CPU image size.
        val sx = w.toDouble() / dim[0]; val sy = h.toDouble() / dim[1]
        val K = Intrinsics(fx = fl[0] * sx, fy = fl[1] * sy, cx = pp[0] * sx, cy = pp[1] * sy)

        // Copied per shot so a later configure cannot change how this shot is rotated.
        val cw = sensorClockwise
        worker.execute {
            val portrait = toPortraitBitmap(yBuf, yRow, ub, vb, uvRow, uvPix, w, h, cw)
            val shot = Shot(T, K, w, h, cw, portrait, GrayFrame(yBuf, w, h, yRow))
            main.post { onShot(shot) }
        }
    }

    /**
     * YUV_420_888 → ARGB_8888 in portrait display space, for the freeze view.
     * @param cw clockwise rotation to apply (false for a 270° sensor orientation).
     */
    private fun toPortraitBitmap(
        y: ByteArray, yRow: Int, u: ByteArray, v: ByteArray, uvRow: Int, uvPix: Int,
        w: Int, h: Int, cw: Boolean
    ): Bitmap {
        // Portrait output swaps the buffer's width and height.
        val outW = h; val outH = w
        val argb = IntArray(outW * outH)
        for (j in 0 until h) {
            // 4:2:0 chroma: one U/V row per two luma rows and one sample per two columns.
            val yOff = j * yRow; val uvOff = (j shr 1) * uvRow
            for (i in 0 until w) {
                val yI = y[yOff + i].toInt() and 0xFF
                // pixelStride lets the same index work for planar (1) and interleaved (2) chroma
                // planes.
                val ui = uvOff + (i shr 1) * uvPix
                // A chroma index past the copied plane falls back to 128, i.e. zero chroma, giving
                // a gray pixel.
                val uI = (if (ui < u.size) u[ui].toInt() and 0xFF else 128) - 128
                val vI = (if (ui < v.size) v[ui].toInt() and 0xFF else 128) - 128
                // YUV to RGB with fixed coefficients. Y = 128 with neutral chroma gives gray (128,
                // 128, 128).
                val r = (yI + 1.402f * vI).toInt().coerceIn(0, 255)
                val g = (yI - 0.344f * uI - 0.714f * vI).toInt().coerceIn(0, 255)
                val b = (yI + 1.772f * uI).toInt().coerceIn(0, 255)
                val pixel = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                // Rotates buffer (i, j) into the portrait image, whose width is the buffer height.
                // Clockwise with w = 1920, h = 1080: buffer (0, 0) lands at (1079, 0); otherwise
                // it lands at (0, 1919).
                val (dx, dy) = if (cw) (h - 1 - j) to i else j to (w - 1 - i)
                argb[dy * outW + dx] = pixel
            }
        }
        return Bitmap.createBitmap(argb, outW, outH, Bitmap.Config.ARGB_8888)
    }

    // ---- Flow (main thread) ----

    private var statusGeneration = 0

    /** Shows [text]; unless [sticky], it fades out after 1.5 s if no newer message replaced it. */
    private fun showStatus(text: String, sticky: Boolean = false) {
        // Each message gets a generation number, so a fade scheduled for an older message does
        // nothing.
        val gen = ++statusGeneration
        statusLabel.text = text
        statusLabel.animate().cancel()
        statusLabel.alpha = 1f   // snap back opaque, whatever a previous fade left behind
        if (sticky) return
        main.postDelayed({
            // A newer message bumps the generation — never fade those.
            if (statusGeneration == gen) statusLabel.animate().alpha(0f).setDuration(300).start()
        }, 1500)
    }

    /** Applies the state's status line, result text and button visibility. */
    private fun updateUI() {
        when (val s = state) {
            is State.Aim -> {
                // The first-photo prompt fades; the radar-photo prompt stays.
                val landing = markerShot == null
                // Photo 1 frames the marker (and the radar if possible); a later shot is the radar photo.
                showStatus(
                    if (landing) "Frame the box label (and the radar if you can), then tap the shutter"
                    else "Tilt up to the radar, keep it in view, tap the shutter",
                    sticky = !landing,
                )
                resultLabel.text = null
                frozen.visibility = View.GONE
                snapButton.visibility = View.VISIBLE
                useButton.visibility = View.GONE
                reaimButton.visibility = View.GONE
                radarPhotoButton.visibility = View.GONE
                retryButton.visibility = if (markerShot != null) View.VISIBLE else View.GONE
            }
            is State.Reviewing -> {
                frozen.visibility = View.VISIBLE
                snapButton.visibility = View.GONE; useButton.visibility = View.GONE
                retryButton.visibility = View.VISIBLE
                // Re-aim only once a radar ray exists.
                reaimButton.visibility = if (radarRay == null) View.GONE else View.VISIBLE
                // Offer a radar photo while the marker photo exists and no radar has been picked.
                radarPhotoButton.visibility =
                    if (markerShot != null && radarRay == null && radarShot == null) View.VISIBLE else View.GONE
                resultLabel.text = null
            }
            is State.Done -> {
                showStatus("Radar installation height")
                resultLabel.text = "%.2f m".format(s.height)
                frozen.visibility = View.VISIBLE
                snapButton.visibility = View.GONE; useButton.visibility = View.VISIBLE
                retryButton.visibility = View.VISIBLE
                reaimButton.visibility = View.VISIBLE
                radarPhotoButton.visibility = View.GONE
            }
        }
    }

    private fun retake() {
        // Clear everything derived from earlier shots and go back to photo 1.
        markerShot = null; radarShot = null; shown = null
        markerQuad = null
        markerWorld = null; floorY = null
        aimLocked = false; aimStage = AimStage.RADAR
        radarRay = null; guideLine = null
        frozen.clearOverlays(); frozen.setQuad(null)
        state = State.Aim
    }

    /** Back to the live camera to take the radar as a second photo; the marker photo is kept. */
    private fun startRadarPhoto() {
        // markerShot is kept, so the next shot is handled as the radar photo.
        frozen.clearOverlays()
        state = State.Aim
    }

    /**
     * Shows [shot] in the freeze view. For the marker photo (`isMarker`) the detected marker
     * outline is overlaid, posted so the view mapping is current.
     */
    private fun show(shot: Shot, isMarker: Boolean) {
        shown = shot; shownIsMarker = isMarker
        frozen.setBitmap(shot.image)
        frozen.setQuad(null)
        if (isMarker) {
            // Posted so the mapping reflects the bitmap just set. Corners that do not map are
            // dropped.
            markerQuad?.let { quad -> frozen.post {
                frozen.setQuad(quad.mapNotNull(::bufferToView))
            } }
        }
    }

    private fun confirmResult() {
        val done = state as? State.Done ?: return
        setResult(RESULT_OK, Intent().putExtra(EXTRA_HEIGHT, done.height))
        finish()
    }

    private fun snap() {
        // Haptic feedback; the next GL frame is captured.
        snapButton.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        snapRequested = true
    }

    private fun onShot(shot: Shot) {
        // Every shot after a marker shot is a radar photo and replaces any earlier radarShot.
        if (markerShot != null) {
            // Photo 2 is the radar: show it, no ArUco scan.
            radarShot = shot; show(shot, isMarker = false)
            // A new radar photo restarts aiming from the radar.
            aimStage = AimStage.RADAR; aimLocked = false
            // Aiming (radar → base) applies from Reviewing as well — see state.allowsAim.
            state = State.Reviewing
            showStatus("Tap the center of the radar, or drag below it to fine-aim", sticky = true)
            return
        }
        // Photo 1: show it, then detect the marker off the main thread.
        show(shot, false); state = State.Reviewing
        showStatus("Reading the marker…", sticky = true)
        // The worker is single-threaded, so detection runs after this shot's bitmap conversion.
        worker.execute {
            val det = ArucoDetector().detect(shot.gray)
            main.post { onMarkerDetected(shot, det) }
        }
    }

    private fun onMarkerDetected(shot: Shot, det: ArucoDetection?) {
        // Ignore results for a shot that is no longer shown (e.g. after a retake).
        if (shown != shot) return

        val markerSize = if (det != null) ArucoDetector.markerSize(det.markerId) else 0.0
        val p = if (det != null) PlanarPose.solve(det.corners, shot.intrinsics, markerSize) else null
        if (det == null || p == null) {
            showStatus("Marker not readable — move closer and retake", sticky = true); return
        }
        // Upright marker center in world space; fall back to the pose's camera-space center
        // transformed to world.
        val upright = PlanarPose.uprightCenterWorld(det.corners, shot.intrinsics, shot.transform,
            markerSize, p)
        val center = upright ?: shot.transform.apply(p.centerInCamera)
        markerWorld = center
        // Floor plane: the marker center sits a known height above the floor for its ID.
        val fy = center.y - ArucoDetector.centerAboveFloor(det.markerId)
        floorY = fy
        markerQuad = det.corners
        markerShot = shot
        show(shot, true)
        // Debug HUD: id, marker px size, distance, camera height above floor, U = upright center,
        // H = fallback center.
        debugLabel.text = "id%d %.0fpx d:%.2f camH:%.2f %s".format(
            det.markerId, det.pixelSize, p.distance,
            shot.transform.origin.y - fy, if (upright == null) "H" else "U")
        aimLocked = false
        state = State.Reviewing
        showStatus(
            if (det.pixelSize < 60) "Marker is small — closer is more accurate. Tap the radar, or take the radar as a 2nd photo"
            else "Tap the center of the radar — not in this photo? Take a radar photo",
            sticky = true,
        )
    }

    // ---- FrozenShotView.Listener ----

    override fun onTap(p: PointF) {
        if (!state.allowsAim) return
        if (aimLocked) unlockAim() else lockAim(p)
    }
    override fun onDrag(aim: PointF) {
        if (!state.allowsAim) return
        // A drag releases any lock; its end locks again through onDragEnd.
        aimLocked = false                 // new drag re-opens locks
        frozen.setReticleDragging(true)
        frozen.setStageColor(stageColor)
        frozen.setReticle(aim)
        frozen.setLoupeAt(aim)
        measure(aim, lock = false)        // live feedback
    }
    override fun onDragEnd(aim: PointF) {
        if (!state.allowsAim) return
        frozen.setLoupeAt(null)
        lockAim(aim)
    }

    private val stageColor get() =
        if (aimStage == AimStage.RADAR) Color.rgb(255, 59, 48) else Color.rgb(0, 122, 255)

    /** Tap on a locked aim releases it. At BASE only the floor point is re-aimed; at RADAR the
     *  radar ray and its guide are cleared. */
    private fun unlockAim() {
        aimLocked = false
        frozen.setReticle(null)
        // A released result goes back to reviewing.
        if (state is State.Done) state = State.Reviewing
        // At BASE the radar ray and guide stay, so only the floor point is re-picked.
        if (aimStage == AimStage.BASE) {
            showStatus("Re-aim the floor point on the dashed line, tap to lock")
            return
        }
        frozen.setPin(null); frozen.setGuide(null)
        radarRay = null; guideLine = null
        showStatus("Re-aim the radar, tap to lock")
    }

    /** Starts aiming over from the radar, on the photo the radar is picked on. */
    private fun reaim() {
        aimLocked = false
        aimStage = AimStage.RADAR
        radarRay = null; guideLine = null
        frozen.clearOverlays()
        // Re-show the radar shot if there is one, else photo 1 with its marker overlay.
        val radar = radarShot
        if (radar != null) show(radar, false)
        else markerShot?.let { show(it, true) }
        state = State.Reviewing
        showStatus("Tap the center of the radar, or drag below it to fine-aim")
    }

    private fun lockAim(p: PointF) {
        frozen.setReticleDragging(false)
        frozen.setStageColor(stageColor)
        frozen.setReticle(p)
        // The aim locks only on a non-null BASE result. A RADAR lock moves on to BASE with the aim
        // open for the floor pick, and a rejected BASE pick stays unlocked.
        val atBase = aimStage == AimStage.BASE
        if (measure(p, lock = true) != null && atBase) aimLocked = true
    }

    /** View point → raw camera buffer point (via the active shot's portrait frame). */
    private fun viewToBuffer(p: PointF): PointD? {
        val shot = shown ?: return null
        val img = frozen.viewToImage(p) ?: return null
        // Round trip, clockwise with bufH = 1080: image (100, 50) maps to buffer (50, 980), and
        // bufferToImage maps that back to (100, 50).
        return shot.imageToBuffer(img)
    }

    /** Raw camera buffer point → freeze view point (for pins/guide overlays). */
    private fun bufferToView(p: PointD): PointF? {
        val shot = shown ?: return null
        return frozen.imageToView(shot.bufferToImage(p))
    }

    private fun rayFor(p: PointD, shot: Shot): Ray {
        val K = shot.intrinsics
        // Buffer px → camera-frame ray (x right, y up, −z forward).
        val dCam = V3((p.x - K.cx) / K.fx, -((p.y - K.cy) / K.fy), -1.0).normalized()
        return Ray(shot.transform.origin, shot.transform.rotate(dCam).normalized())
    }

    /** World point → raw buffer px of [shot]; null unless the point is in front of the camera. */
    private fun projectToBuffer(w: V3, shot: Shot): PointD? {
        val c = shot.transform.inverseApply(w)
        // Points behind or within 5 cm of the camera plane would divide by a near-zero or negative
        // depth.
        if (c.z >= -0.05) return null   // valid targets are in front of the shot's camera
        val K = shot.intrinsics
        // Inverse of rayFor: divide by the forward depth −c.z, then flip y back to image rows.
        return PointD(K.cx + K.fx * c.x / -c.z, K.cy - K.fy * c.y / -c.z)
    }

    /** Orthogonal foot of [p] on the line through a and b (not clamped to the segment). */
    private fun nearestOnLine(p: PointD, a: PointD, b: PointD): PointD? {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        if (len2 <= 1e-6) return a
        val t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2
        return PointD(a.x + dx * t, a.y + dy * t)
    }

    /**
     * Handles an aim point for the current stage.
     *
     *  1. RADAR (lock only): stores the tapped ray and draws a dashed vertical guide (floor point
     *     plus 1 m above it) on photo 1, at the marker's horizontal distance along the ray's
     *     direction; then switches to BASE.
     *  2. BASE: the pick is snapped onto the guide, intersected with the floor plane y = floorY
     *     and projected onto the radar ray; returns the radar's height above the floor, or null
     *     when the geometry is implausible.
     */
    private fun measure(p: PointF, lock: Boolean): Double? {
        val fy = floorY ?: return null
        val mPos = markerWorld ?: return null
        val mShot = markerShot ?: return null
        val tapShot = shown ?: return null   // the photo this tap came from
        val buf = viewToBuffer(p) ?: return null

        return when (aimStage) {
            AimStage.RADAR -> {
                // Returns non-null without touching radarRay, so live drags at RADAR change
                // nothing.
                if (!lock) return 0.0   // live aiming stays quiet
                val ray = rayFor(buf, tapShot)
                radarRay = ray
                // Floor point along the ray's horizontal direction at the marker's horizontal distance.
                val dist = maxOf(0.5, hypot(mPos.x - ray.origin.x, mPos.z - ray.origin.z))
                // Length of the ray's horizontal part, kept above zero for a vertical ray. For dir
                // (0, 0.6, −0.8) horizLen = 0.8, so the guide foot is at (0, fy, −2.02).
                val horizLen = maxOf(1e-9, hypot(ray.dir.x, ray.dir.z))
                val nx = ray.origin.x + ray.dir.x / horizLen * dist
                val nz = ray.origin.z + ray.dir.z / horizLen * dist
                val base = V3(nx, fy, nz)
                val top = base + V3(0.0, 1.0, 0.0)

                // The guide is drawn on photo 1, where the floor is known.
                if (!shownIsMarker) show(mShot, true)
                frozen.clearOverlays()
                val v0 = projectToBuffer(base, mShot); val v1 = projectToBuffer(top, mShot)
                guideLine = if (v0 != null && v1 != null) Pair(v0, v1) else null
                // Also pin where the radar ray reaches that distance, if it lands inside the view.
                val base2 = ray.origin + ray.dir * (dist / maxOf(1e-3, horizLen))
                val verifyBase = projectToBuffer(base2, mShot)
                // Posted so the view-to-image mapping reflects the bitmap just set.
                frozen.post {
                    guideLine?.let { (a, b) ->
                        val pa = bufferToView(a); val pb = bufferToView(b)
                        frozen.setGuide(if (pa != null && pb != null) Pair(pa, pb) else null)
                    }
                    verifyBase?.let { vb ->
                        bufferToView(vb)?.let { pv ->
                            if (pv.x in 0f..frozen.width.toFloat() &&
                                pv.y in 0f..frozen.height.toFloat()) frozen.setPin(pv)
                        }
                    }
                }
                aimStage = AimStage.BASE
                // Same state, refreshed: with a radar ray, Re-aim shows and the radar photo offer goes.
                state = State.Reviewing
                showStatus("Tap where the dashed line meets the floor — drag for a magnifier", sticky = true)
                return 0.0
            }
            AimStage.BASE -> {
                val rRay = radarRay ?: return null
                var bufPx = buf
                // Picks snap onto the dashed guide line.
                val g = guideLine
                // Snapping happens in buffer space, and the foot is not clamped to the drawn
                // segment.
                if (g != null) bufPx = nearestOnLine(bufPx, g.first, g.second) ?: bufPx
                // After the radar lock the marker photo is shown, so buf is in mShot's buffer,
                // where the floor and guide are defined.
                val baseRay = rayFor(bufPx, mShot)
                // A ray that is level or points up never meets the floor below the camera. A
                // nearly level ray would meet it implausibly far away.
                if (baseRay.dir.y >= -0.02) {
                    // The ray must point down to hit the floor.
                    if (lock) showStatus("The floor point must be below the camera — aim lower", sticky = true)
                    return null
                }
                // Ray parameter where the ray meets y = fy. With origin y 1.4, fy 0.1 and dir.y
                // −0.5, tB = 2.6.
                val tB = (fy - baseRay.origin.y) / baseRay.dir.y   // plane y = fy
                val base = baseRay.origin + baseRay.dir * tB
                // Zd is the parameter along the radar ray (metres, since dir is unit length) whose
                // horizontal position is nearest the floor point. X projects the horizontal offset
                // onto the ray's horizontal direction and dn rescales it. Example: origin (0, 1.4,
                // 0), dir (0, 0.6, −0.8), base (0, 0.1, −2.0) gives X = 1.6, dn = 0.64, Zd = 2.5.
                val X = rRay.dir.x * (base.x - rRay.origin.x) + rRay.dir.z * (base.z - rRay.origin.z)
                val dn = rRay.dir.x * rRay.dir.x + rRay.dir.z * rRay.dir.z
                if (dn <= 1e-6) return null    // radar ray (nearly) vertical → undefined
                val Zd = X / dn
                // Reject picks that put the radar implausibly near or far along its ray.
                if (Zd <= 0.3 || Zd >= 15.0) {
                    if (lock) showStatus("Aim looks off — drag again or restart", sticky = true)
                    return null
                }
                // Continuing the example: 1.4 + 0.6 × 2.5 − 0.1 = 2.8 m above the floor.
                val dy = rRay.origin.y + rRay.dir.y * Zd - fy   // radar height above the floor
                // Heights outside 0.3–5 m are rejected rather than shown.
                if (dy <= 0.3 || dy >= 5.0) {
                    if (lock) showStatus("Implausible %.2f m — drag again or restart".format(dy), sticky = true)
                    return null
                }
                // Debug line: distance along the radar ray, camera height above floor, photo count.
                debugLabel.text = "d:%.2f camH:%.2f %s".format(
                    Zd, rRay.origin.y - fy, if (radarShot == null) "1 photo" else "2 photos")
                // Only a lock moves to Done. A live drag just updates the result text.
                if (lock) state = State.Done(dy)
                else resultLabel.text = "%.2f m".format(dy)
                return dy
            }
        }
    }
}
