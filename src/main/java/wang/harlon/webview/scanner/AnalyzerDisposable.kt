/*
 * Lets a disposable effect end by calling stop on the given ZxingAnalyzer.
 */
package wang.harlon.webview.scanner

import androidx.compose.runtime.DisposableEffectResult

internal class AnalyzerDisposable(private val analyzer: ZxingAnalyzer) :
    DisposableEffectResult {
    override fun dispose() = analyzer.stop()
}
