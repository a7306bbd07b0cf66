/*
 * Carries a user-facing message and a status code, defaulting to 0.
 */
package online.calderix.schemeapp.data

class ApiException(message: String, val code: Int = 0) : Exception(message)
