/*
 * Returns the result of Api.version for baseUrl, or null if that call throws.
 */
package online.calderix.schemeapp.ui

import online.calderix.schemeapp.data.Api

suspend fun fetchLatestVersion(baseUrl: String): String? = runCatching { Api.version(baseUrl) }.getOrNull()
