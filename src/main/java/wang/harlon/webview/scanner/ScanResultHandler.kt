/*
 * Acts on a scanned code's text: a non-null url goes to the callback currently held in the State,
 * while null shows a short toast instead.
 */
package wang.harlon.webview.scanner

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State

/**
 * 解析出二维码文本后的处理逻辑
 */
internal class ScanResultHandler(
    private val url: String?,
    private val context: Context,
    private val currentOnResult: State<(String) -> Unit>
) {
    fun handle() {
        if (url != null) {
            currentOnResult.value(url)
        } else {
            Toast.makeText(
                context,
                "非有效网址，请对准网页二维码",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
