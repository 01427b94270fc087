// The app's start as its users would see it here (not app code): MainActivity launched in
// Robolectric, with only the Android system's part done by the stand-ins (permissions, the
// service binder, the receiver of ReceiverStandIn fed with the NMEA file given as -Dnmea=FILE).
// The receiver is connected behind the genuine-hardware check, which admits no device. The main
// screen is left as target/main-screen.png.
// Run: mvn -B test -Dtest=AppStart -Dnmea=stubs/sample.nmea
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.basesetup.MainActivity
import com.example.gnss.GnssViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppStart {
    private val receiver = ReceiverStandIn()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(receiver).around(app)

    @Test
    fun start() {
        val nmea = File(System.getProperty("nmea") ?: "stubs/sample.nmea").readLines().filter { it.isNotBlank() }
        val viewModel = ViewModelProvider(app.activity)[GnssViewModel::class.java]
        receiver.connect(app, viewModel)
        nmea.forEach { receiver.output(app, viewModel, it) }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen after ${nmea.size} NMEA lines: ${png.absolutePath}")
    }
}
