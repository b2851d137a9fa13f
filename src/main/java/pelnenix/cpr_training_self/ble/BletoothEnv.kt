/*
 * User-facing status messages for Bluetooth readiness. BleScanner passes the mes text of the
 * failure cases to its callback.
 */
package pelnenix.cpr_training_self.ble

enum class BletoothEnv(val mes: String) {
    WAIT("Wait"),
    NO_SUPPORT("You can't use bluetooth service on this device or simulator."),
    NO_PERMISSION("The app doesn't have a permission to use Bluetoth."),
    POWER_OFF("Your mobile blutooth is powered off."),
    GPS_OFF("To scan bluetooth device, please turn the GPS on."),
    READY("Ready")

}
