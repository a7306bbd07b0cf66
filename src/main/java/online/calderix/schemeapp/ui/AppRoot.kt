/*
 * Shows one screen chosen by the view model's stage, and draws the splash screen used while that
 * stage is loading. The splash screen is a green gradient with a brand mark, a title, a subtitle
 * and a spinner, all stacked and centred.
 */
package online.calderix.schemeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.calderix.schemeapp.AppViewModel
import online.calderix.schemeapp.Stage

/** Routes between the four gate screens and the main web shell. */
@Composable
fun AppRoot(vm: AppViewModel) {
    // Every branch except the splash screen receives vm; the web shell appears only when the stage
    // is Main.
    when (vm.stage) {
        Stage.Loading -> SplashScreen()
        Stage.Login -> LoginScreen(vm)
        Stage.ChangeCode -> ChangeCodeScreen(vm)
        Stage.Locked -> LockScreen(vm)
        Stage.Main -> WebShell(vm)
    }
}

/**
 * Takes no arguments and reads no state, so its content never changes.
 */
@Composable
private fun SplashScreen() {
    // Vertical gradient runs from Green at the top to DeepGreen at the bottom.
    val gradient = Brush.verticalGradient(listOf(Green, DeepGreen))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient),
        contentAlignment = Alignment.Center,
    ) {
        // The column sizes to its content, so the whole group sits centred in the box.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandMark(size = 88.dp)
            Spacer(Modifier.height(22.dp))
            Text(
                text = "Harborline",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            // At alpha 0.78 the subtitle reads dimmer than the pure white title.
            Text(
                text = "Scheme Manager",
                color = Color.White.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(26.dp))
            // No progress value is passed, so the spinner keeps looping.
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
    }
}
