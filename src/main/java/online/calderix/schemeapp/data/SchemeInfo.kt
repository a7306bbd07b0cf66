/*
 * A scheme attached to a user; toUserInfo leaves logo null when it is blank.
 */
package online.calderix.schemeapp.data

data class SchemeInfo(val slug: String, val name: String, val logo: String?)
