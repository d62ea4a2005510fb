package cl.fenrivio.valida

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * The user's side of the phone under Robolectric: MainActivity as the host starts it, then taps,
 * typing, back, the answer to the camera permission and a QR shown to the camera (Robolectric's
 * ShadowCamera stands in for the phone's). Used by the tests and by Start.
 */
class Phone {
    init {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** The screen's root: the ScrollView that MainActivity.screen() sets as content. */
    val root: ViewGroup get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /** Every view on the screen, depth first. */
    fun views(from: View = root): List<View> =
        listOf(from) + if (from is ViewGroup) (0 until from.childCount).flatMap { views(from.getChildAt(it)) } else emptyList()

    /** What the screen shows, top to bottom: texts, buttons in brackets and images by description. */
    fun screen(): String = views().filter { it.isShown }.mapNotNull {
        when (it) {
            is Button -> "[${it.text}]"
            is EditText -> "<${it.text.ifEmpty { it.hint }}>"
            is TextView -> it.text.toString().ifEmpty { null }
            is ImageView -> "(QR: ${it.contentDescription})"
            else -> null
        }
    }.joinToString("\n")

    fun button(label: String): Button =
        views().filterIsInstance<Button>().firstOrNull { it.text == label }
            ?: throw AssertionError("No button \"$label\" on the screen:\n${screen()}")

    fun tap(label: String) {
        button(label).performClick()
        settle()
    }

    fun type(value: String) {
        views().filterIsInstance<EditText>().first().setText(value)
    }

    @Suppress("DEPRECATION")
    fun back() {
        activity.onBackPressed()
        settle()
    }

    /** Answers the app's last permission request as the user would in the system dialog. */
    fun answerCamera(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
        settle()
    }

    /** Runs the main looper until no job is pending (no progress bar shows) or the time is up. */
    fun settle() {
        until { views().none { it is ProgressBar && it.isShown } }
    }

    fun until(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out; the screen shows:\n${screen()}")
            Thread.sleep(20)
        }
    }

    /**
     * Shows a QR holding [text] to the armed camera: gives the preview its surface, then feeds
     * NV21 frames with the QR in their luminance plane until the scan is disarmed or the screen
     * changes, and lets any job that the scan started finish.
     */
    fun showQr(text: String) {
        val view = views().filterIsInstance<BarcodeView>().single()
        until { view.previewSize != null }
        val texture = views(view).filterIsInstance<TextureView>().single()
        if (!texture.isAvailable) {
            val surface = SurfaceTexture(0)
            texture.setSurfaceTexture(surface)
            texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        }
        until { view.isPreviewActive }
        val getManager = CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }
        val camera = (getManager.invoke(view.cameraInstance) as CameraManager).camera
        val size = camera.parameters.previewSize
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        val side = minOf(size.width, size.height) / 2
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val qx = x - (size.width - side) / 2
            val qy = y - (size.height - side) / 2
            val dark = qx in 0 until side && qy in 0 until side && matrix[qx, qy]
            frame[y * size.width + x] = if (dark) 0 else 255.toByte()
        }
        until { shadowOf(camera).invokePreviewCallback(frame); !view.isPreviewActive }
        settle()
    }

    /** Closes the activity and forgets the camera, which the scanner library keeps per JVM. */
    fun close() {
        controller.pause().stop().destroy()
        ShadowCamera.clearCameraInfo()
    }
}
