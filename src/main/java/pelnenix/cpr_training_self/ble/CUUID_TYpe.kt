/*
 * Roles that CUUID.group assigns to each band UUID.
 */
package pelnenix.cpr_training_self.ble

enum class CUUID_TYpe { service, notify, read, write, descriptor }
