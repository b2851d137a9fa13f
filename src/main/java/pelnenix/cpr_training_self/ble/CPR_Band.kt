/*
 * Represents one CPR band and tracks its connection and mode state. It saves the MAC and name of
 * the last connected band in private shared preferences under the TAG file. loadLocalBand restores
 * that pair at startup. status can only be set through statusChanged, which records the previous
 * status, broadcasts the change and saves the band once it reaches CONNECTED. A rename is staged
 * in tmpName and sendBuf, and nameChanged must be called after it succeeds to adopt and save the
 * new name.
 */
package pelnenix.cpr_training_self.ble

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent

import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.utils.Utz

class CPR_Band : BT_Device
{
    companion object
    {
        private const val TAG = "CPR_BAND"
        private const val KEY_MAC = "kMac"
        private const val KEY_NAME = "kName"

        // Returns a band only when both MAC and name were saved; if either key is missing, null is
        // returned.
        fun loadLocalBand(context: Context): CPR_Band?
        {
            //load from shared preference
            val spf = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            val mac = spf.getString(KEY_MAC, null)
            mac?.let {
                val name = spf.getString(KEY_NAME, null)
                name?.let {
                    return CPR_Band(mac, name)
                }
            }
            return null
        }

        // A placeholder band whose MAC and name are both the sentinel text, so callers can hold a
        // non-null band that isNullBand detects.
        fun nullBand(): CPR_Band
        {
            return CPR_Band("____null","____null")
        }

        // Matching either field is enough, so a band with only one sentinel field still counts as
        // null.
        fun isNullBand(b:CPR_Band):Boolean
        {
            return (b.mac == "____null" || b.name == "____null")
        }
    }

    constructor(macAddr: String, deviceName: String) : super()
    {
        this.mac = macAddr
        this.name = deviceName
    }

    // Copies the scan data (name, MAC, distance and tx_power) from a discovered device.
    constructor(btDev: BT_Device) : super()
    {
        this.name = btDev.name
        this.mac = btDev.mac
        this.distance = btDev.distance
        this.tx_power = btDev.tx_power
    }

    var status: Status = Status.DISCONNECTED
        private set
    internal var prevStatus = status
    internal var gatt: BluetoothGatt? = null
    var battPercent: Float? = null

    internal var isDepthDescriptorWriten = false

    fun statusChanged(context: Context, to: Status)
    {
        // prevStatus skips SENDING: going CONNECTED to SENDING to PRACTICING leaves prevStatus as
        // CONNECTED, so the status before a send is kept.
        this.prevStatus = if (status == Status.SENDING) prevStatus else status
        this.status = to
        if (status == Status.DISCONNECTED)
            // A later connection must write the depth descriptor again, so the flag is cleared on
            // disconnect.
            isDepthDescriptorWriten = false

        // send broadcast
        val intent = Intent(if (to.v < Status.SENDING.v) NotKey.bandConnection.str else NotKey.bandMode.str)
        // Values below SENDING (3), meaning DISCONNECTED, CONNECTION_PEDNDING and CONNECTED, go
        // out as a connection broadcast. SENDING and the mode states go out as a mode broadcast,
        // and the numeric value is carried in ext0.
        intent.putExtra(Extra.ext0.str, to.v)
        context.sendBroadcast(intent)

        //save connection if connection truly made.
        if (to == Status.CONNECTED)
        {
            val sharedPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            with(sharedPref.edit())
            {
                putString(KEY_MAC, mac)
                putString(KEY_NAME, name)
                // commit writes synchronously, so the pair is saved before this method returns.
                commit()
            }
        }
    }

    internal var tmpName: String? = null

    //cmd
    internal var tmpIntData: Int? = null
    internal var sendBuf: MutableList<Int>? = null // name change

    // Maps a command value to its mode status and announces it; unrecognized values return null
    // with no status change or broadcast.
    fun changeStatusBy(context: Context, cmdInt: Int): Status?
    {
        val stus = when (cmdInt)
        {
            CMD.READY.v ->
            {
                Status.UNDER_READY
            }
            CMD.PRACTICE.v ->
            {
                Status.PRACTICING
            }
            CMD.EVALUATION.v ->
            {
                Status.EVALUATING
            }
            else -> null
        }
        stus?.let { statusChanged(context, stus) }
        return stus
    }

    fun nameChanged(context: Context): String
    {
        // If no rename was staged, the current name is kept and simply saved again.
        val name_ = tmpName ?: name
        this.name = name_
        tmpName = null
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(KEY_NAME, this.name).commit()
        return name_
    }

    fun setSenduf(min: Int, max: Int): Boolean
    {
        // An existing buffer is left untouched, so min and max are stored only when no buffer is
        // set.
        if (sendBuf == null)
            sendBuf = mutableListOf(min, max)
        return (sendBuf != null)
    }

    fun setSendBuf(n: String): Boolean
    {
        tmpName = n
        // Each character of the string from Utz.fillString becomes its integer code; the new name
        // is adopted only later, by nameChanged.
        sendBuf = Utz.fillString(n).toCharArray().map { it.toInt() }.toMutableList()
        return (sendBuf != null)
    }
}
