// Stand-in for androidx.webkit's WebViewClientCompat (its AAR is not served by a reachable
// registry): the callers only override WebViewClient's own methods.
package androidx.webkit

import android.webkit.WebViewClient

open class WebViewClientCompat : WebViewClient()
