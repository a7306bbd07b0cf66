package online.calderix.schemeapp.data

/** A single labelled statistic. */
data class Stat(val key: String, val label: String, val value: String)
