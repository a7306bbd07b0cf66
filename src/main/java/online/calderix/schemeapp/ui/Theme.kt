/*
 * Defines the two app greens and wraps content in a light Material 3 scheme built from them. Roles
 * not set here, such as background and error, keep the lightColorScheme defaults.
 */
package online.calderix.schemeapp.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The dark end of the app's green gradients. */
val DeepGreen = Color(0xFF064732)

/** The light end of the app's green gradients. */
val Green = Color(0xFF0D7A58)

/** Material 3 theme in the app's greens. */
@Composable
fun CalderixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Green,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFCDEFE2),
            onPrimaryContainer = DeepGreen,
            secondary = DeepGreen,
        ),
        content = content,
    )
}
