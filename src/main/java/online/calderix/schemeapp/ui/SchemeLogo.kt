/*
 * Fetches a logo image over a plain URL stream and shows it clipped to a circle, and turns
 * relative logo paths into absolute server addresses. produceState restarts its loader whenever
 * url changes. Until a bitmap arrives, and whenever loading fails, the letter circle is shown.
 */
package online.calderix.schemeapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The scheme's logo, fetched from url off the main thread. With no url, or when it can't be
 * loaded, a solid circle with the name's first letter.
 */
@Composable
fun SchemeLogo(url: String?, name: String, size: Dp) {
    val bitmap by produceState<Bitmap?>(null, url) {
        value = url?.let {
            withContext(Dispatchers.IO) {
                // runCatching turns any failure into null, whether it is a malformed address, a
                // network error or a decoding exception. BitmapFactory also gives null for bytes
                // it cannot decode, which keeps the letter circle.
                runCatching { URL(it).openStream().use { s -> BitmapFactory.decodeStream(s) } }.getOrNull()
            }
        }
    }
    // The value is copied to a local because smart casts do not work on a delegated property.
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), contentDescription = name, modifier = Modifier.size(size).clip(CircleShape))
    } else {
        Box(Modifier.size(size).background(Color.White, CircleShape), contentAlignment = Alignment.Center) {
            // The letter scales with the circle: a 48.dp logo gets a 20.16.sp letter. An empty
            // name gives an empty string and a blank circle.
            Text(
                name.take(1).uppercase(),
                color = DeepGreen, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp,
            )
        }
    }
}

/** An absolute address on the server for a logo path; an http(s) address stays, null stays null. */
fun resolveUrl(baseUrl: String, path: String?): String? = when {
    path == null -> null
    // Any other path is joined to the base with exactly one slash, whatever slashes either side
    // carries. A base ending in / and a path /media/logo.png still meet at a single slash.
    path.startsWith("http://") || path.startsWith("https://") -> path
    else -> baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
