/*
 * Shows a live camera preview in Compose and feeds its frames to an analyzer on one background
 * thread, with a switchable torch. One controller, limited to image analysis, is bound to the
 * hosting activity's lifecycle and handed to a PreviewView for display. On leaving composition the
 * controller is unbound and the executor shut down.
 */
package wang.harlon.webview.scanner

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Composable
fun CameraPreview(
    analyzer: ImageAnalysis.Analyzer,
    torchOn: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on the context, so the search reruns only when that context changes; it throws if no
    // ComponentActivity is found.
    val activity = remember(context) { context.findComponentActivity() }
    // A single thread runs analyzer calls one frame at a time, in order.
    val analysisExecutor: ExecutorService = remember { Executors.newSingleThreadExecutor() }

    val controller = remember {
        LifecycleCameraController(context).apply {
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            setImageAnalysisAnalyzer(analysisExecutor, analyzer)
        }
    }

    // Rebinds only when the controller or activity changes.
    LaunchedEffect(controller, activity) {
        controller.bindToLifecycle(activity)
    }

    // Reruns on each change of torchOn.
    LaunchedEffect(torchOn) { controller.enableTorch(torchOn) }

    // The Unit key means this runs once, on leaving composition; the controller is unbound before
    // its analysis executor is shut down.
    DisposableEffect(Unit) { onDispose { controller.unbind(); analysisExecutor.shutdown() } }

    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                this.controller = controller
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        },
        modifier = modifier,
    )
}

fun Context.findComponentActivity(): ComponentActivity {
    var ctx: Context = this
    // Follows base contexts down through wrappers and stops at the first ComponentActivity; a
    // non-wrapper context ends the loop with an error.
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        ctx = ctx.baseContext
    }
    error("QrScannerScreen 必须承载在 ComponentActivity 内")
}
