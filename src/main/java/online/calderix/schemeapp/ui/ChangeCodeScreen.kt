/*
 * Shows three masked numeric fields for the current, new and confirming codes and passes all three
 * to vm.changeCode when the button is pressed. The screen checks nothing itself. Validation
 * messages come back through vm.error and the busy state through vm.loading, so the view model
 * that makes the call also decides what this screen shows after it.
 */
package online.calderix.schemeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import online.calderix.schemeapp.AppViewModel

/** The forced code change: the view model checks the three codes and sends them. */
@Composable
fun ChangeCodeScreen(vm: AppViewModel) {
    // There is one state per field, in label order: index 0 is the current code, 1 the new code
    // and 2 the confirmation. Plain remember, not rememberSaveable, means typed codes are lost
    // when the activity is recreated.
    val codes = remember { List(3) { mutableStateOf("") } }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Change your code", style = MaterialTheme.typography.headlineMedium, color = DeepGreen)
        Text("Choose a new 4-digit code before you continue.", style = MaterialTheme.typography.bodyMedium)
        // Delegating to codes[i] ties each field to its own state, so typing in one field leaves
        // the other two unchanged.
        listOf("Current code", "New code", "Confirm new code").forEachIndexed { i, label ->
            var value by codes[i]
            OutlinedTextField(
                value, { value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled while loading, so a second tap can't send another change before
        // the first one answers. The spinner replaces the label during that time.
        Button(
            onClick = { vm.changeCode(codes[0].value, codes[1].value, codes[2].value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading,
        ) {
            if (vm.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Change code")
        }
    }
}
