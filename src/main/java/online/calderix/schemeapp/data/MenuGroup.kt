/*
 * A named group of menu items, written as JSON by AppStore.saveSession.
 */
package online.calderix.schemeapp.data

data class MenuGroup(
    val group: String,
    val items: List<MenuItem>,
)
