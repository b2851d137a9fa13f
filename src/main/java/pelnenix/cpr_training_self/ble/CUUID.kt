/*
 * Lists the band's GATT service, characteristic and descriptor UUIDs and classifies each by how it
 * is used. All of them use the Bluetooth base UUID form, and the descriptor is the standard 0x2902
 * client characteristic configuration descriptor.
 */
package pelnenix.cpr_training_self.ble

import java.util.UUID

enum class CUUID(val str:String)
{
    service("0000FFF0-0000-1000-8000-00805F9B34FB"),
    char_depth("0000FFF1-0000-1000-8000-00805F9B34FB"),
    char_angle("0000FFF2-0000-1000-8000-00805F9B34FB"),
    char_batt("0000FFF3-0000-1000-8000-00805F9B34FB"),
    char_cmd("0000FFF4-0000-1000-8000-00805F9B34FB"),
    descriptor("00002902-0000-1000-8000-00805f9b34fb")
    ;

    val group: CUUID_TYpe get() = when(this){
        CUUID.service -> CUUID_TYpe.service
        CUUID.char_depth,
        CUUID.char_angle -> CUUID_TYpe.notify
        CUUID.char_batt -> CUUID_TYpe.read
        CUUID.char_cmd -> CUUID_TYpe.write
        CUUID.descriptor -> CUUID_TYpe.descriptor
    }
    /**
     * Parsed again on every access.
     */
    val uuid: UUID get() = UUID.fromString(str)
}
