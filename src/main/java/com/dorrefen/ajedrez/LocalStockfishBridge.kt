/*
 * Runs a chess engine page inside an offscreen WebView served only from bundled assets, carrying
 * UCI text commands in and engine output lines out. Commands pass through send, which checks them
 * with isAllowedCommand and posts a JavaScript call on the main thread. Output returns when the
 * page calls BridgeApi, which filters lengths and forwards to the Listener. Callers should wait
 * for onHostReady before sending, and call close last.
 */
package com.dorrefen.ajedrez

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import java.io.ByteArrayInputStream
import org.json.JSONObject

class LocalStockfishBridge(context: Context, private val listener: Listener) {
    /**
     * WebView runs JavascriptInterface methods on its own background thread, so these callbacks do
     * not arrive on the main thread.
     */
    interface Listener {
        fun onHostReady()
        fun onLine(line: String)
        fun onError(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * This host is the WebViewAssetLoader default domain, so with the "/assets/" handler this URL
     * resolves to engine/engine-host.html in the app assets.
     */
    private val baseUrl = "https://appassets.androidplatform.net/assets/engine/engine-host.html"
    private val assetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    val view: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        // Storage, file and content URIs and network loads are all off, so the page can only reach
        // what shouldInterceptRequest serves.
        settings.domStorageEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkLoads = true
        // The page reaches BridgeApi as window.CompasNative.
        addJavascriptInterface(BridgeApi(), "CompasNative")
        webViewClient = object : WebViewClientCompat() {
            // Only bundled assets are served; every other request is answered with a 403.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                return if (
                    uri.scheme == "https" &&
                    uri.host == "appassets.androidplatform.net" &&
                    uri.path?.startsWith("/assets/") == true
                ) {
                    // The loader returns null for an asset it cannot serve, and that also becomes
                    // a 403 rather than a real fetch.
                    assetLoader.shouldInterceptRequest(uri) ?: blockedResponse()
                } else {
                    blockedResponse()
                }
            }

            // Returning true cancels the navigation, so only the exact host URL loads; a query
            // string added to it is refused.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.url.toString() != baseUrl
        }
        // Loading starts at construction and onHostReady comes later from the page.
        loadUrl(baseUrl)
    }

    fun send(command: String): Boolean {
        // Rejected commands never touch the WebView.
        if (!isAllowedCommand(command)) return false
        // WebView must be driven on the main thread (the view is never attached to a window, so
        // view.post would hold the call); true means queued, not delivered.
        main.post {
            // quote makes a JavaScript string literal with escapes, so the command is passed as
            // data and cannot end the call early.
            val quoted = JSONObject.quote(command)
            // Before the page defines window.CompasEngine, the expression short-circuits and the
            // command is silently dropped.
            view.evaluateJavascript("window.CompasEngine && window.CompasEngine.send($quoted)", null)
        }
        return true
    }

    fun close() {
        // Handler runs posts in order, so any send queued earlier runs before the view is
        // destroyed.
        main.post {
            view.removeJavascriptInterface("CompasNative")
            view.stopLoading()
            view.destroy()
        }
    }

    private inner class BridgeApi {
        @JavascriptInterface
        fun onHostReady() = listener.onHostReady()

        @JavascriptInterface
        fun onLine(line: String) {
            // Longer lines are dropped whole, not truncated.
            if (line.length <= 2_000) listener.onLine(line)
        }

        @JavascriptInterface
        fun onError(message: String) = listener.onError(message.take(300))
    }

    companion object {
        // Allowlist of UCI commands that may be forwarded to the engine.
        fun isAllowedCommand(command: String): Boolean {
            // The length cap runs before any regex.
            if (command.length > 6_000) return false
            // Exact match, so case or extra spaces (such as "uci ") fail.
            val exactCommands = setOf(
                "uci", "isready", "ucinewgame", "stop", "quit",
                "setoption name CanOutputEngineDownloadProgress value true"
            )
            if (command in exactCommands) return true
            // Accepts 0 to 20 with no leading zero, so "05" fails.
            if (Regex("^setoption name Skill Level value (?:[0-9]|1[0-9]|20)$").matches(command)) return true
            if (
                command == "setoption name UCI_LimitStrength value true" ||
                command == "setoption name UCI_LimitStrength value false"
            ) return true
            if (Regex("^setoption name UCI_Elo value [0-9]{4}$").matches(command)) {
                // The regex allows any four digits; this range check then rejects 1319, 3191 and
                // 0999 (read as 999).
                val elo = command.substringAfterLast(' ').toIntOrNull() ?: return false
                return elo in 1320..3190
            }
            // Depth 1 to 30 together with movetime 100 to 30000 ms.
            if (Regex("^go depth (?:[1-9]|[12][0-9]|30) movetime (?:[1-9][0-9]{2,3}|[12][0-9]{4}|30000)$").matches(command)) return true
            // A single limit in the same ranges; bare "go" or "go infinite" fails.
            if (Regex("^go (depth (?:[1-9]|[12][0-9]|30)|movetime (?:[1-9][0-9]{2}|[1-9][0-9]{3}|[12][0-9]{4}|30000))$").matches(command)) return true
            // Coordinate moves with optional promotion letter, space-separated, such as "e2e4
            // e7e8q"; only the shape is checked, not legality.
            val move = "(?:[a-h][1-8][a-h][1-8][qrbn]?)(?: (?:[a-h][1-8][a-h][1-8][qrbn]?))*"
            val startposRegex = Regex("^position startpos(?: moves $move)?$")
            val fenRegex = Regex(
                "^position fen [prnbqkPRNBQK1-8/]+ [wb] (?:-|K?Q?k?q?) (?:-|[a-h][36]) [0-9]+ [0-9]+(?: moves $move)?$"
            )
            return startposRegex.matches(command) || fenRegex.matches(command)
        }

        private fun blockedResponse(): WebResourceResponse = WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            emptyMap(),
            ByteArrayInputStream("Blocked by offline engine policy".toByteArray(Charsets.UTF_8))
        )
    }
}
