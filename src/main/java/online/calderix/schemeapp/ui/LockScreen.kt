/*
 * Renders the locked state of the app and drives biometric unlock through the AndroidX
 * BiometricPrompt. A remembered prompt, bound to the hosting FragmentActivity, reports success to
 * the view model's unlockWithDevice and writes failures into a local message state that the column
 * below displays. The prompt opens by itself when the screen is first composed and again whenever
 * the icon circle is tapped. Scheme name, logo, display name, loading and error all come from the
 * view model and its store, so the screen recomposes as they change.
 */
package online.calderix.schemeapp.ui

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import online.calderix.schemeapp.AppViewModel

/**
 * Shown while locked: the scheme logo / name / welcome message on a green gradient backdrop,
 * with a big fingerprint button that starts biometric unlock, and a "Sign out" button.
 */
@Composable
fun LockScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // The safe cast yields null when the context is not a FragmentActivity; the prompt then stays
    // null and launchPrompt shows the unavailable hint instead of failing.
    val activity = context as? FragmentActivity
    // Message shown beneath the tap hint; null hides it. Both the authentication callback and
    // launchPrompt write it.
    var msg by remember { mutableStateOf<String?>(null) }
    var launched by remember { mutableStateOf(false) }

    // Main-thread executor, so callbacks run where Compose state can be written and the view model
    // called.
    val executor = remember { ContextCompat.getMainExecutor(context) }
    // Keyed on activity, so a new BiometricPrompt is built only when the activity instance
    // changes, not on every recomposition.
    val prompt = remember(activity) {
        activity?.let {
            BiometricPrompt(
                it,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Clears any earlier failure text before handing the unlock to the view
                        // model.
                        msg = null
                        vm.unlockWithDevice()
                    }
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // user cancelled / dismissed — just let them tap again (no error noise).
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                            errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                            errorCode != BiometricPrompt.ERROR_CANCELED
                        ) {
                            // Errors other than the three cancel codes, such as a lockout, show
                            // the system's own message text.
                            msg = errString.toString()
                        }
                    }
                    override fun onAuthenticationFailed() {
                        // Reports a single rejected attempt, while the system prompt normally
                        // stays open for another try.
                        msg = "Not recognised. Please try again."
                    }
                },
            )
        }
    }

    // Shows the biometric prompt, or a hint when biometrics can't be used.
    fun launchPrompt() {
        // Both checks are needed: the view model may report no biometrics, and the prompt is null
        // without a FragmentActivity.
        if (!vm.biometricAvailable || prompt == null) {
            msg = "Biometric unlock isn't available on this device. Use your login code."
            return
        }
        // The title falls back to "Rewards Hub" when the scheme name is blank. With BIOMETRIC_WEAK
        // alone, a negative button is required; tapping "Use code" arrives as
        // ERROR_NEGATIVE_BUTTON, which the callback ignores.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock ${vm.store.schemeName.ifBlank { "Rewards Hub" }}")
            .setSubtitle("Confirm your identity to continue")
            .setNegativeButtonText("Use code")
            .setAllowedAuthenticators(BIOMETRIC_WEAK) // biometrics only (no device PIN/pattern)
            .build()
        prompt.authenticate(info)
    }
    // Launch the biometric prompt once on entering the lock.
    LaunchedEffect(Unit) {
        // The flag is set before launching, so the effect opens the prompt at most once while this
        // remembered state lives.
        if (!launched) {
            launched = true
            launchPrompt()
        }
    }

    // Decorative circular icon background.
    fun Modifier.iconCircle() =
        this.size(120.dp).background(Color.White.copy(alpha = 0.1f), CircleShape)
            .clickable { launchPrompt() } // re-trigger biometrics

    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Green, DeepGreen))).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // scheme logo: the session's scheme logo, else the stored one
        val logo = vm.session?.user?.scheme?.logo ?: vm.store.schemeLogo.ifBlank { null }
        // Prefers the session's scheme logo; a blank stored logo is turned into null before
        // reaching resolveUrl.
        SchemeLogo(
            resolveUrl(vm.baseUrl, logo),
            vm.store.schemeName,
            84.dp,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            vm.store.schemeName.ifBlank { "Rewards Hub" },
            color = Color.White, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // A display name X gives "Welcome back, X"; a blank one gives just "Welcome back".
        Text(
            "Welcome back" + if (vm.store.displayName.isNotBlank()) ", ${vm.store.displayName}" else "",
            color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(40.dp))
        // A big circular icon with the fingerprint glyph over a decorative circular icon background.
        // Tapping it triggers biometrics. A spinner shows while signing in ("unlocking…").
        Box(Modifier.iconCircle(), contentAlignment = Alignment.Center) {
            // While loading, the spinner replaces the glyph, but the circle stays clickable and
            // can still relaunch the prompt.
            if (vm.loading) {
                CircularProgressIndicator(Modifier.size(44.dp), color = Color.White, strokeWidth = 3.dp)
            } else {
                Icon(
                    Icons.Outlined.Fingerprint, contentDescription = "Unlock with biometrics",
                    modifier = Modifier.size(64.dp), tint = Color.White,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            if (vm.loading) "Unlocking…" else "Tap to unlock with biometrics",
            color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium,
        )
        // The local prompt message and the view model's error are separate, so both can show,
        // stacked in this order.
        msg?.let {
            Spacer(Modifier.height(14.dp))
            Text(it, color = Color(0xFFFFD8D4), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        vm.error?.let {
            Spacer(Modifier.height(14.dp))
            Text(it, color = Color(0xFFFFD8D4), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(28.dp))
        // Signs out with false as the argument; the lock screen has no other way out than
        // unlocking.
        TextButton(onClick = { vm.signOut(false) }) {
            Text("Sign out", color = Color.White)
        }
        // This static note can appear along with the same hint placed in msg by launchPrompt.
        if (!vm.biometricAvailable) {
            Spacer(Modifier.height(8.dp))
            Text("Biometric unlock isn't available on this device.", color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}
