package cl.fenrivio.valida

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DemoPortal

/**
 * The start, not a test: with the portal's stand-in running on its seed (-Dseed, else
 * stubs/seed.json), Robolectric stands in for the phone and creates MainActivity, then the user's
 * part is played from -Dsteps, separated by ";": a button's text taps it, "type:TEXT" types into
 * the screen's field, "back" presses back, "allow" or "deny" answers the camera permission and
 * "qr:TEXT" shows a QR holding TEXT to the camera. After the start and each step the screen's
 * texts are printed and a picture is written to target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Start {
    @Test
    fun run() {
        val portal = DemoPortal(File(System.getProperty("seed", "stubs/seed.json")).readText()).start()
        val phone = Phone()
        val out = File("target/screens").apply { deleteRecursively(); mkdirs() }
        val steps = System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        try {
            (listOf("start") + steps).forEachIndexed { index, step ->
                when {
                    index == 0 -> Unit
                    step == "back" -> phone.back()
                    step == "allow" || step == "deny" -> phone.answerCamera(step == "allow")
                    step.startsWith("type:") -> phone.type(step.removePrefix("type:"))
                    step.startsWith("qr:") -> phone.showQr(step.removePrefix("qr:"))
                    else -> phone.tap(step)
                }
                println("== $index. $step\n${phone.screen()}\n")
                val page = phone.root.getChildAt(0)
                val picture = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.draw(Canvas(picture))
                File(out, "%02d.png".format(index)).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } finally {
            phone.close()
            portal.stop()
        }
    }
}
