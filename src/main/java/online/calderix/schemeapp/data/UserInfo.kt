/*
 * A user profile built by toUserInfo. The role-switching fields have defaults, so it can be built
 * without them, with schemeCount starting at 1.
 */
package online.calderix.schemeapp.data

data class UserInfo(
    val id: Int,
    val username: String,
    val name: String,
    val role: String,
    val phone: String,
    val email: String,
    val isSystemAdmin: Boolean,
    val mustChangePassword: Boolean,
    val scheme: SchemeInfo?,
    // Role-switching fields.
    val hasClient: Boolean = false,
    val canSwitchRole: Boolean = false,
    val activeRole: String = "",
    val schemeCount: Int = 1,
)
