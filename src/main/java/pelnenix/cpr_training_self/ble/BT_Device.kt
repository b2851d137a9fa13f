/*
 * Holds a scanned device's MAC address, name and optional distance estimate. Two devices are equal
 * when their MAC addresses match. The scan constructor fills name and address from the
 * BluetoothDevice and derives distance from the RSSI. The record bytes it is given are not stored.
 */
package pelnenix.cpr_training_self.ble

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.pow

open class BT_Device () : Parcelable {
    internal lateinit var mac : String
    internal lateinit var name : String
    internal var tx_power : Double? = null
    internal var distance : Double? = null

    constructor(parcel: Parcel) : this() {

    }

    constructor(dev: BluetoothDevice, recordData : ByteArray, rssi: Int) : this() {
        name = dev.name
        mac = dev.address
        distance = getPhysicalDistance(rssi.toDouble())
    }

    /**
     * Computes 10^((tx_power − rssi) / 20). For example, tx_power −59 and rssi −79 give 10^1 = 10.
     * Returns null while tx_power is unset.
     */
    fun getPhysicalDistance(rssi: Double) : Double? {
        var dis : Double? = null

        if(tx_power !== null) {
            dis = 10.0.pow((tx_power!! - rssi) / 20)
        }

        return dis

    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other is BT_Device) {
            return (mac == other.mac)
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<BT_Device> {
        override fun createFromParcel(parcel: Parcel): BT_Device {
            return BT_Device(parcel)
        }

        override fun newArray(size: Int): Array<BT_Device?> {
            return arrayOfNulls(size)
        }
    }
}
