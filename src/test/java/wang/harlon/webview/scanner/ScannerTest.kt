/* ScannerActivity under Robolectric; QR-code frames go to its camera's analyzer. */
package wang.harlon.webview.scanner

import android.view.ViewGroup
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.*
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.*
import androidx.core.view.descendants
import com.google.zxing.BarcodeFormat.QR_CODE
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @Test fun opensNewAddressesUntilLeft() {
        // The camera provider must be configured before the activity builds its camera.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup()
        val views = (scanner.get().window.decorView as ViewGroup).descendants
        // Reflection reads the analyzer the preview's controller holds, so test frames skip the
        // camera.
        val analyzer = CameraController::class.java.getDeclaredField("mAnalysisAnalyzer").apply { isAccessible = true }
            .get(views.filterIsInstance<PreviewView>().first().controller) as ImageAnalysis.Analyzer
        fun scan(text: String): String? {
            val code = QRCodeWriter().encode(text, QR_CODE, 99, 99)
            // 9801 is 99 × 99 in row-major order, so index 200 is x = 2, y = 2; dark modules
            // become luma 0 and light ones -1, which is 0xFF.
            val luma = ByteBuffer.wrap(ByteArray(9801) { if (code[it % 99, it / 99]) 0 else -1 })
            val types = arrayOf(ImageProxy::class.java, ImageProxy.PlaneProxy::class.java)
            // One proxy acts as both frame and its only plane: getPlanes returns itself, getBuffer
            // the luma, and any other call 99, so width, height and rowStride are 99.
            analyzer.analyze(Proxy.newProxyInstance(javaClass.classLoader, types) { frame, method, _ ->
                mapOf("getPlanes" to arrayOf(frame as ImageProxy.PlaneProxy), "getBuffer" to luma)[method.name] ?: 99
            } as ImageProxy)
            // Pops the next started intent, so null means nothing opened since the last scan.
            return shadowOf(scanner.get()).nextStartedActivity?.dataString
        }
        assertEquals("https://a.cn", scan("https://a.cn"))
        // The same text twice in a row opens nothing.
        assertNull(scan("https://a.cn"))
        assertNull(scan("b.cn"))
        assertEquals("非有效网址，请对准网页二维码", ShadowToast.getTextOfLatestToast())
        scanner.pause().stop().destroy()
        // After destroy the analyzer ignores even a valid new address.
        assertNull(scan("http://b.cn"))
    }
}
