/*
 * Acts as one shared hub between the UI, the BLE scanner and RemoteService, holding the local
 * user, the selected band, discovered devices and the raw-data buffers. Scanner events come in
 * through the GattCallback methods; they are stored in deviceMap where relevant and then
 * rebroadcast through NotManager. Connect, disconnect, command, save and scan requests are each
 * turned into a startService intent whose action and extras tell RemoteService what to do. Raw
 * data moves from raw_data to saving_dataQue through pushRawData, and saveData asks the service to
 * persist it.
 */
package pelnenix.cpr_training_self.data

import android.content.Context
import android.content.Intent
import pelnenix.cpr_training_self.ble.BT_Device
import pelnenix.cpr_training_self.ble.BleScanner
import pelnenix.cpr_training_self.ble.CMD
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.service.RemoteAction
import pelnenix.cpr_training_self.service.RemoteService
import pelnenix.cpr_training_self.utils.Print
import pelnenix.credo_edu.Utils.AudioCallback
import pelnenix.credo_edu.socket.SocketCallback
import pelnenix.credo_edu.socket.SocketClient
import pelnenix.credo_edu.socket.SocketDataReceived

class Bus(private var context: Context): GattCallback {

    var user: ETUser = ETUser.getLocalUser(context)
    private val scanner: BleScanner = BleScanner(context, this)
    /**
     * Keyed by MAC, so a repeated scan result for the same device replaces the earlier entry while
     * keeping its first insertion order.
     */
    internal var deviceMap: MutableMap<String, BT_Device> = LinkedHashMap()
    internal var band: CPR_Band? = CPR_Band.loadLocalBand(context)
    internal var raw_data: CPR_RawData? = null
    internal var saving_dataQue: CPR_RawData? = null 
    
    fun pushRawData() {
        // Only a finished recording (endTime set) is queued, replacing any earlier queued one;
        // raw_data is cleared either way, so unfinished data is dropped.
        if(raw_data?.endTime != null) {
            saving_dataQue = raw_data
            Print.w("BUS", "Raw data pushed, ref: $raw_data and que: $saving_dataQue")
        }
        raw_data = null
    }

    override fun GattCallback_UnavailToUse(re: String) {
        NotManager.sendNotification(context, NotKey.unvail, re)
    }
    override fun Gattcallback_Scanning(started: Boolean) {
        NotManager.sendNotification(context, NotKey.scanning, started)
    }
    override fun GattCallback_ScanDevice(found: BT_Device) {
        deviceMap[found.mac] = found
        NotManager.sendNotification(context, NotKey.scanFound, found)
    }

    fun scanBand() {
        // Sends the disconnect request (ext0 false) before the scan starts.
        context.startService(Intent(context, RemoteService::class.java).apply {
            action = RemoteAction.connectionControl.str
            putExtra(Extra.ext0.str, false)
        })
        scanner.start()
    }
    fun stopScan() {
        scanner.stop()
    }

    fun connectBand(m: String?): CPR_Band? {
        var mac = m
        // A MAC found among scanned devices replaces the selected band and notifies listeners; an
        // unknown non-null MAC keeps the current band but is still sent to the service.
        if(mac != null && deviceMap[mac] != null) {
            val device = deviceMap[mac]!!
            band = CPR_Band(device)
            NotManager.sendNotification(context, NotKey.selectedBandChanged)
        }
        // With no MAC given, the current band's MAC is used, which is null when no band is
        // selected.
        if(mac == null) mac = band?.mac
        context.startService(Intent(context, RemoteService::class.java).apply {
            action = RemoteAction.connectionControl.str
            putExtra(Extra.ext0.str, true)
            putExtra(Extra.ext1.str, mac)
        })
        return band
    }
    fun disconnectBand() {
        context.startService(Intent(context, RemoteService::class.java).apply {
            action = RemoteAction.connectionControl.str
            putExtra(Extra.ext0.str, false)
        })
    }

    fun sendCMD(cmd: CMD) {
        context.startService(Intent(context, RemoteService::class.java).apply {
            action = RemoteAction.sendCMD.str
            putExtra(Extra.ext0.str, cmd.v)
        })
    }

    fun sendNewRange(min: Int, max: Int) {
        // The range is written into the band before the NEW_RANGE intent; with no band the command
        // is still sent.
        band?.setSenduf(min, max)
        context.startService(Intent(context, RemoteService::class.java).apply {
            action = RemoteAction.sendCMD.str
            putExtra(Extra.ext0.str, CMD.NEW_RANGE.v)
        })
    }
    fun sendNewName(nnm: String) {
        band?.setSendBuf(nnm)
        context.startService(Intent(context, RemoteService::class.java).apply {
            action = RemoteAction.sendCMD.str
            putExtra(Extra.ext0.str, CMD.NEW_NAME.v)
        })
    }

    // true: if there is queued data with scores able to save
    fun saveData(): Boolean {
        // Only checks that scores exist; the queue is not cleared here.
        if(saving_dataQue?.scores != null) {
            context.startService(Intent(context, RemoteService::class.java).apply {
                action = RemoteAction.saveData.str
            })
            return true
        }
        return false
    }

    internal var socket: SocketClient? = null
    fun prepareSocket(socketCallback: SocketCallback,
                             dataCallback: SocketDataReceived,
                             audioCallback: AudioCallback) {
        // Each call replaces the previous socket client.
        socket = SocketClient(context, socketCallback, dataCallback, audioCallback)
    }

    companion object {
        private var bus: Bus? = null
        @Synchronized
        fun getSharedBus(context: Context): Bus {
            // The first caller's context is kept for the instance's lifetime; contexts passed
            // later are ignored.
            if(bus == null) bus = Bus(context)
            return bus!!
        }
    }
}
