// Stand-in for androidx.webkit's WebViewAssetLoader (its AAR is not served by a reachable
// registry). It serves the app's assets under https://appassets.androidplatform.net/<prefix>
// with their MIME type, and answers null for anything else.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {
    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    class AssetsPathHandler(context: Context) : PathHandler {
        private val assets = context.assets

        override fun handle(path: String): WebResourceResponse? = try {
            WebResourceResponse(mimeType(path), null, assets.open(path))
        } catch (e: IOException) {
            null
        }

        private fun mimeType(path: String): String = when (path.substringAfterLast('.').lowercase()) {
            "wasm" -> "application/wasm"
            "js" -> "text/javascript"
            else -> URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        }
    }

    class Builder {
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        /**
         * This stub accepts any prefix, unlike androidx.webkit's Builder, which throws
         * IllegalArgumentException unless the path starts and ends with a slash.
         */
        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers += path to handler }

        fun build(): WebViewAssetLoader = WebViewAssetLoader(handlers.toList())
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        val (prefix, handler) = handlers.firstOrNull { path.startsWith(it.first) } ?: return null
        return handler.handle(path.removePrefix(prefix))
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"
    }
}
