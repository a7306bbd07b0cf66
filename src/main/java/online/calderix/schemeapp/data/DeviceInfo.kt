/*
 * Device identity, biometric flag and bind time carried with a session.
 */
package online.calderix.schemeapp.data

data class DeviceInfo(
    val deviceId: String,
    val label: String,
    val biometricEnabled: Boolean,
    val boundAt: String,
)
