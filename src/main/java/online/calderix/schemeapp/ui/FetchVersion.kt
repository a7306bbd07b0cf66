/*
 * Returns Api.version(baseUrl), or null whenever that call throws anything.
 */
package online.calderix.schemeapp.ui

import online.calderix.schemeapp.data.Api

suspend fun fetchVersion(baseUrl: String): String? = runCatching { Api.version(baseUrl) }.getOrNull()
