package online.calderix.schemeapp.data

/** Token, user, menus and device binding parsed from a session response. */
data class SessionData(
    val token: String,
    val sessionKey: String,
    val csrf: String,
    val user: UserInfo,
    val menus: List<MenuGroup>,
    val device: DeviceInfo,
)
