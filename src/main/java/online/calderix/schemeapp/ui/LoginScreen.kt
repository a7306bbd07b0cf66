/*
 * Collects the server address, the identifier, the code and a biometric choice, then hands them to
 * the view model in one vm.login call. The screen trims and validates none of them, so a blank
 * address or a wrong code is refused by the view model and shown through vm.error. The address
 * field starts from vm.baseUrl, and the button follows vm.loading.
 */
package online.calderix.schemeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import online.calderix.schemeapp.AppViewModel

/** Sign in with the server address, an identifier and the 4-digit code. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    // rememberSaveable keeps typed values across rotation. The vm.baseUrl starting value is read
    // only when no saved value exists, so a later change to vm.baseUrl does not refresh a field
    // that already has saved state.
    var server by rememberSaveable { mutableStateOf(vm.baseUrl) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // This always starts off on a fresh sign-in screen, because nothing here reads the stored
    // biometric setting.
    var biometric by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Sign in", style = MaterialTheme.typography.headlineMedium, color = DeepGreen)
        OutlinedTextField(
            server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            identifier, { identifier = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Username, phone or email") },
        )
        OutlinedTextField(
            code, { code = it }, Modifier.fillMaxWidth(), label = { Text("4-digit code") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Unlock with biometrics", Modifier.weight(1f))
            // When the device reports no biometric hardware, the switch is disabled, so biometric
            // stays false and login receives false.
            Switch(biometric, { biometric = it }, enabled = vm.biometricAvailable)
        }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled while a sign-in is in flight, so repeated taps send only one
        // request.
        Button(
            onClick = { vm.login(identifier, code, biometric, server) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading,
        ) {
            if (vm.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Sign in")
        }
    }
}
