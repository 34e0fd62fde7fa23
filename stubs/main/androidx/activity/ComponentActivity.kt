// Stand-in for androidx.activity's ComponentActivity (its AAR is not served by a reachable
// registry). It is a plain Activity that keeps the content given to setContent, so that a Compose
// host (the device stand-in in stubs/device) can show it.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}

/** Lets the window draw behind the system bars, as the real enableEdgeToEdge does. */
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
}
