/*
 * Compose disposal result that stops loading and then destroys the wrapped WebView, ignoring any
 * exception either call throws.
 */
package online.calderix.schemeapp.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        runCatching { webView.stopLoading(); webView.destroy() }
    }
}
