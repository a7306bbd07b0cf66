/*
 * Declares the five stages as plain enum values with no extra data.
 */
package online.calderix.schemeapp

enum class Stage { Loading, Login, ChangeCode, Locked, Main }
