// Stand-in for Compose Android's LocalContext: the desktop (JVM) Compose jars used here lack it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
