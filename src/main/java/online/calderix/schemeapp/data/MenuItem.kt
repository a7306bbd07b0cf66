/*
 * A single menu entry whose key, title and path AppStore persists.
 */
package online.calderix.schemeapp.data

data class MenuItem(
    val key: String,
    val title: String,
    val path: String,
)
