/*
 * Draws a white square of the given size whose corners round by a quarter of that size, so a 48.dp
 * mark gets 12.dp corners.
 */
package online.calderix.schemeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Placeholder brand mark: one solid white rounded square, until the real art exists. */
@Composable
fun BrandMark(size: Dp) {
    Box(Modifier.size(size).background(Color.White, RoundedCornerShape(size / 4)))
}
