/*
 * The scanner and its start: ZxingAnalyzer decodes QR codes from each frame's luminance plane,
 * web addresses open in a viewer, and the torch goes off when the activity stops.
 */
package wang.harlon.webview.scanner

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.*
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class ScannerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for the camera permission without waiting for the answer, since setContent runs
        // right after whatever the user picks.
        requestPermissions(arrayOf(CAMERA), 0)
        setContent { QrScannerScreen { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
    }
}

@Composable
fun QrScannerScreen(onResult: (String) -> Unit) {
    val activity = LocalContext.current.findComponentActivity()
    // The analyzer is remembered once, so reading onResult through this state lets it call the
    // latest lambda after recomposition.
    val currentOnResult = rememberUpdatedState(onResult)
    var torchOn by remember { mutableStateOf(false) }
    val analyzer = remember {
        ZxingAnalyzer { text ->
            val url = text.takeIf(URLUtil::isNetworkUrl)
            // runOnUiThread runs the handler at once on the main thread and posts it there from
            // any other thread.
            activity.runOnUiThread { ScanResultHandler(url, activity, currentOnResult).handle() }
        }
    }
    DisposableEffect(analyzer) { AnalyzerDisposable(analyzer) }
    DisposableEffect(activity) {
        // Resetting on ON_STOP means a returning user sees the torch off and the button label
        // matching it.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) torchOn = false }
        activity.lifecycle.addObserver(observer)
        ObserverDisposable(activity, observer)
    }
    // Later children draw on top, so the toggle sits at the bottom centre over the full-size
    // preview.
    Box(contentAlignment = Alignment.BottomCenter) {
        CameraPreview(analyzer, torchOn, Modifier.fillMaxSize())
        BasicText(
            if (torchOn) "关闭手电筒" else "打开手电筒",
            Modifier.background(Color.White).clickable { torchOn = !torchOn }
        )
    }
}

class ZxingAnalyzer(private val onText: (String) -> Unit) : ImageAnalysis.Analyzer {
    /**
     * Only updated when a text is reported, so A, A reports once while A, B, A reports three
     * times; frames with no code leave it unchanged.
     */
    private var lastText: String? = null
    /**
     * Volatile so a stop() from another thread is seen by analyze.
     */
    @Volatile private var stopped = false

    /**
     * use closes the frame afterwards, even when analysis throws.
     */
    override fun analyze(image: ImageProxy) = image.use {
        val plane = image.planes[0]
        val data = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        // rowStride is the data width and image.width the crop, so with rowStride 704 and width
        // 640 each row's 64 padding bytes are skipped.
        val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        // decode throws when no QR code is found, which runCatching turns into null.
        val text = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
        if (text != null && text != lastText && !stopped) onText(text).also { lastText = text }
    }

    fun stop() { stopped = true }
}
