// Stand-in for the WebView's page: Robolectric's WebView runs no page, so when the engine page
// (assets/engine/engine-host.html) is loaded, this does its part with the same engine file run by
// node (`node <assets>/engine/stockfish-19-lite-single.js`). It calls onHostReady on the
// "CompasNative" object once the engine answers, writes each command of
// `window.CompasEngine.send("...")` to the engine's stdin, hands each line the engine writes to
// onLine on a reader thread, as the WebView's bridge thread does, reports a failed start or an
// engine that ends by itself to onError, and ends the engine on destroy(). Registered in
// src/test/resources/robolectric.properties; every other WebView call is Robolectric's.
package com.dorrefen.ajedrez

import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.io.IOException
import java.util.Properties
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class EngineWebView : ShadowWebView() {
    @Volatile private var engine: Process? = null
    @Volatile private var destroyed = false

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (url.endsWith("engine/engine-host.html")) start()
    }

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        val quoted = SEND.find(script)?.groupValues?.get(1) ?: return
        val command = JSONTokener(quoted).nextValue() as String
        val stdin = engine?.outputStream ?: return
        try {
            stdin.write("$command\n".toByteArray())
            stdin.flush()
        } catch (e: IOException) {
            // The engine has ended; the reader thread reports it.
        }
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        destroyed = true
        engine?.destroy()
    }

    private fun start() {
        val script = File(mergedAssets(), "engine/stockfish-19-lite-single.js")
        val process = try {
            ProcessBuilder("node", script.path).directory(script.parentFile)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            page("onError", "No se pudo iniciar el motor: ${e.message}")
            return
        }
        engine = process
        Thread({
            var answered = false
            try {
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (!answered) {
                        answered = true
                        page("onHostReady")
                    }
                    page("onLine", line)
                }
            } catch (e: IOException) {
                // destroy() closed the stream.
            }
            if (!destroyed) page("onError", "El motor terminó (código ${process.waitFor()}).")
        }, "engine-webview").apply { isDaemon = true }.start()
    }

    /** Calls the @JavascriptInterface method of the object added as "CompasNative", if still there. */
    private fun page(method: String, vararg args: String) {
        val api = getJavascriptInterface("CompasNative") ?: return
        api.javaClass.methods.first { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .apply { isAccessible = true }
            .invoke(api, *args)
    }

    private companion object {
        val SEND = Regex("""window\.CompasEngine\.send\(("(?:[^"\\]|\\.)*")\)""")

        /** The packaged assets (target/assets), from the file that tells Robolectric where the app is. */
        fun mergedAssets(): String = Properties().apply {
            EngineWebView::class.java.classLoader.getResourceAsStream("com/android/tools/test_config.properties")!!
                .use(::load)
        }.getProperty("android_merged_assets")
    }
}
