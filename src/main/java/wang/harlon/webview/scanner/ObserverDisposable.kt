/*
 * Wraps a lifecycle observer as a Compose disposable effect's result, so disposing the effect
 * removes the observer from the activity.
 */
package wang.harlon.webview.scanner

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { activity.lifecycle.removeObserver(observer) }
}
