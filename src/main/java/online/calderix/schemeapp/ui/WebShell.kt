/*
 * Hosts the portal in one WebView that lives as long as this composable, under a bar whose menu
 * lists the session's menu groups and then the app actions. Menu items load pages into that same
 * WebView by appending the item path to vm.baseUrl; app actions go to the view model. Messages
 * from vm.error and vm.notice show as dismissible rows, and an inline editor changes the server
 * address. WebViewDisposer is tied to the WebView for when the shell leaves composition.
 */
package online.calderix.schemeapp.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import online.calderix.schemeapp.AppViewModel

/** The server's web portal in a WebView, under a bar with the app menu. */
@Composable
fun WebShell(vm: AppViewModel) {
    val context = LocalContext.current
    // remember has no keys, so the WebView and its first load are built once, from vm.baseUrl and
    // vm.webHomePath() at that moment. A later baseUrl change does not reload the page from here.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links open inside this WebView rather than in a browser.
            webViewClient = WebViewClient()
            loadUrl(vm.baseUrl + vm.webHomePath())
        }
    }
    // The effect is keyed to this one WebView. MainActivityTest expects destroy to have been
    // called on it after sign-out.
    DisposableEffect(webView) { WebViewDisposer(webView) }
    var menuOpen by remember { mutableStateOf(false) }
    var editServer by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(DeepGreen).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                vm.session?.user?.scheme?.name ?: "Scheme Manager",
                Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleMedium,
            )
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.Menu, contentDescription = "App menu", tint = Color.White)
                }
                DropdownMenu(menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Every entry closes the menu before running its action, so the menu never
                    // stays open over the page it loaded or the screen it switched to.
                    @Composable
                    fun entry(text: String, trailing: @Composable (() -> Unit)? = null, action: () -> Unit) =
                        DropdownMenuItem({ Text(text) }, { menuOpen = false; action() }, trailingIcon = trailing)
                    vm.session?.menus?.forEach { group ->
                        Text(
                            group.group, Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium,
                        )
                        // The item path is appended to vm.baseUrl as it is, with no slash
                        // handling. The path /manager/loans/ therefore loads baseUrl followed by
                        // /manager/loans/, which is what MainActivityTest checks.
                        group.items.forEach { item -> entry(item.title) { webView.loadUrl(vm.baseUrl + item.path) } }
                        HorizontalDivider()
                    }
                    if (vm.biometricAvailable) {
                        // The value is read during composition. The Switch is display only,
                        // because its callback is null, and tapping the entry asks for the
                        // opposite of what it shows.
                        val on = vm.store.biometricEnabled
                        entry("Biometric unlock", { Switch(on, null) }) { vm.setBiometric(!on) }
                    }
                    entry("Lock now") { vm.lock() }
                    entry("Server address") { editServer = true }
                    entry("Sign out") { vm.signOut(false) }
                    entry("Sign out and unbind this device") { vm.signOut(true) }
                }
            }
        }
        // An error and a notice each get their own row, and the Dismiss button in both rows calls
        // vm.clearError().
        listOfNotNull(vm.error, vm.notice).forEach {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimaryContainer)
                TextButton(onClick = { vm.clearError() }) { Text("Dismiss") }
            }
        }
        if (editServer) {
            // Because this remember sits inside the if, it is dropped when the editor closes.
            // Reopening the editor restarts the field from the current vm.baseUrl.
            var url by remember { mutableStateOf(vm.baseUrl) }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(url, { url = it }, Modifier.weight(1f), label = { Text("Server address") }, singleLine = true)
                // The editor closes before updateServer runs, whatever the view model then decides
                // about the address.
                TextButton(onClick = { editServer = false; vm.updateServer(url) }) { Text("Save") }
                TextButton(onClick = { editServer = false }) { Text("Cancel") }
            }
        }
        // The factory returns the remembered instance, so every recomposition reuses one WebView
        // and keeps its page state.
        AndroidView({ webView }, Modifier.fillMaxWidth().weight(1f))
    }
}
