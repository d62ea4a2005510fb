/*
 * Drives the offline rehearsal through Phone from the app's first screen, with no portal running,
 * and checks the screen text after each tap or back press. Because the phone field is set per test
 * instance, each test gets its own activity. The After step then tears that activity down and
 * clears the camera info. Camera tests go through the permission request, then answerCamera, then
 * showQr, which feeds frames until the scan disarms. Other tests reach into the scanner view's
 * private callback or decode the test images on screen with ZXing.
 */
package cl.fenrivio.valida

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 8 to 10 from the app's start, with no portal. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and the back
     * camera that Phone's init registers.
     */
    private val phone = Phone()

    /**
     * Must run after every test: Phone.close destroys the activity and clears the registered
     * camera info that the next Phone adds again.
     */
    @After
    fun close() = phone.close()

    private fun screen() = phone.screen()

    @Test
    fun opensOnLogin() {
        val screen = phone.screen()
        // screen() joins the visible texts with newlines, so this checks the first two visible
        // texts exactly and in order.
        assertTrue(screen, screen.startsWith("Labs Valida ↗\nPrueba Boletos Demo desde tu teléfono"))
        assertTrue(screen.contains("[VINCULAR DEMO WEB]") && screen.contains("[PROBAR SIN CONEXIÓN]"))
    }

    @Test
    fun rehearsalTellsFirstReadFromRepeatAndListsHistoryNewestFirst() {
        phone.tap("PROBAR SIN CONEXIÓN")
        assertTrue(screen().contains("DEMOSTRACIÓN LOCAL · NO AUTORIZA INGRESOS"))
        phone.tap("ABRIR EVENTO DE ENSAYO")
        // One button serves both reads: the first tap counts as a first read, and the same tap
        // again reports the ticket as already used.
        phone.tap("SIMULAR PRIMERA / SEGUNDA LECTURA")
        assertTrue(screen().contains("SIMULACIÓN: PRIMERA LECTURA ✓"))
        phone.tap("SIMULAR PRIMERA / SEGUNDA LECTURA")
        assertTrue(screen().contains("SIMULACIÓN: YA UTILIZADA"))
        phone.tap("HISTORIAL")
        // Keeping only rows that start with SIMULACIÓN leaves the history order alone: the repeat
        // read must come first, so history lists newest first.
        val rows = screen().lines().filter { it.startsWith("SIMULACIÓN") }
        assertEquals(listOf("SIMULACIÓN: YA UTILIZADA", "SIMULACIÓN: PRIMERA LECTURA ✓"), rows)
        phone.tap("VOLVER AL ENSAYO")
        // After the reset the next simulated read is a first read again, so the reset clears the
        // used state and not just the list.
        phone.tap("REINICIAR ENSAYO")
        phone.tap("SIMULAR PRIMERA / SEGUNDA LECTURA")
        assertTrue(screen().contains("PRIMERA LECTURA ✓"))
        phone.tap("CAMBIAR EVENTO")
        phone.tap("SALIR DE LA DEMOSTRACIÓN")
        assertTrue(screen().contains("[VINCULAR DEMO WEB]"))
    }

    @Test
    fun cameraReadsAreJudgedLocally() {
        phone.tap("PROBAR SIN CONEXIÓN")
        phone.tap("ABRIR EVENTO DE ENSAYO")
        phone.tap("ESCANEAR SIGUIENTE / REINTENTAR")
        // Tapping scan asks for the camera before anything is armed, and 7 is the request code the
        // app passes; answerCamera echoes that code back.
        assertEquals(7, shadowOf(phone.activity).lastRequestedPermission.requestCode)
        phone.answerCamera(allow = true)
        assertTrue(screen().contains("Cámara habilitada. Pulsa ESCANEAR."))
        // The order of the pairs matters: the second VALID_QR read only reports as used because
        // the first read ran just before it.
        for ((qr, label) in listOf(
            DemoEngine.VALID_QR to "SIMULACIÓN: PRIMERA LECTURA ✓",
            DemoEngine.VALID_QR to "SIMULACIÓN: YA UTILIZADA",
            DemoEngine.OTHER_EVENT_QR to "SIMULACIÓN: OTRO EVENTO",
            "OTRA-COSA" to "SIMULACIÓN: QR INVÁLIDO",
        )) {
            // The scan must be armed again for each read, because showQr returns only once the
            // preview is no longer active.
            phone.tap("ESCANEAR SIGUIENTE / REINTENTAR")
            assertTrue(screen().contains("Apunta al QR"))
            phone.showQr(qr)
            assertTrue(screen(), screen().contains(label))
        }
    }

    @Test
    fun decodeWhileNotArmedIsIgnored() {
        phone.tap("PROBAR SIN CONEXIÓN")
        phone.tap("ABRIR EVENTO DE ENSAYO")
        val view = phone.views().filterIsInstance<BarcodeView>().single()
        // The callback is read by reflection from the library's private field, so a decode can be
        // delivered while the scan is not armed.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view)
        (callback as BarcodeCallback).barcodeResult(BarcodeResult(Result(DemoEngine.VALID_QR, null, null, BarcodeFormat.QR_CODE), null))
        // The unarmed decode must leave the idle prompt in place and show no result.
        assertTrue(screen().contains("Pulsa ESCANEAR para validar una entrada."))
        // A later simulated read still counts as the first one, which shows that the ignored
        // decode marked nothing as used.
        phone.tap("SIMULAR PRIMERA / SEGUNDA LECTURA")
        assertTrue(screen().contains("SIMULACIÓN: PRIMERA LECTURA ✓"))
    }

    @Test
    fun deniedCameraSaysSoAndArmsNothing() {
        phone.tap("PROBAR SIN CONEXIÓN")
        phone.tap("ABRIR EVENTO DE ENSAYO")
        phone.tap("ESCANEAR SIGUIENTE / REINTENTAR")
        phone.answerCamera(allow = false)
        assertTrue(screen().contains("Cámara denegada. Habilítala en Ajustes para escanear."))
        // Tapping scan after a denial requests the camera again; the checks are that this request
        // holds only CAMERA and that the aiming prompt never shows.
        phone.tap("ESCANEAR SIGUIENTE / REINTENTAR")
        assertEquals(Manifest.permission.CAMERA, shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(screen().contains("Apunta al QR"))
    }

    @Test
    fun testCodesDecodeToTheRehearsalQrs() {
        phone.tap("PROBAR SIN CONEXIÓN")
        phone.tap("VER QR DE PRUEBA")
        // Every ImageView on the test-code screen is decoded in screen order: the bitmap's pixels
        // are copied out, turned into luminance, binarized and read as a QR.
        val decoded = phone.views().filterIsInstance<ImageView>().map { image ->
            val bitmap = (image.drawable as BitmapDrawable).bitmap
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        }
        // The list follows views() depth first, so the first image on screen must hold the first
        // text and the second image the other.
        assertEquals(listOf("CHE-DEMO:ENTRADA-01", "CHE-DEMO:OTRO-EVENTO"), decoded)
        phone.tap("VOLVER AL EVENTO DE ENSAYO")
        assertTrue(screen().contains("EVENTO DE ENSAYO"))
    }

    @Test
    fun backFollowsTheRehearsalAndJoinRules() {
        phone.tap("VINCULAR DEMO WEB")
        // Back steps out one level at a time: from join to login, from the event to the rehearsal
        // menu, from the menu to login, and from login the activity finishes.
        phone.back()
        assertTrue(screen().contains("[PROBAR SIN CONEXIÓN]"))
        phone.tap("PROBAR SIN CONEXIÓN")
        phone.tap("ABRIR EVENTO DE ENSAYO")
        phone.back()
        assertTrue(screen().contains("[ABRIR EVENTO DE ENSAYO]"))
        phone.back()
        assertTrue(screen().contains("[VINCULAR DEMO WEB]"))
        phone.back()
        assertTrue(phone.activity.isFinishing)
    }
}
