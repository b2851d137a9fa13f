/*
 * Manages the phone's Bluetooth LE link to one CPR band: it scans for nearby devices, connects to
 * a chosen address, subscribes to the band's depth and angle notifications, and exchanges one-byte
 * commands and readings. Scan results, the connected band and the session's raw data all live in
 * the shared Bus, so other parts of the app read the same state that this class writes. A
 * connection runs in a fixed chain: connect, discover services, enable depth notifications, then
 * angle notifications, then send READY. Every outcome reaches the app through the GattCallback
 * passed to the constructor.
 */
package pelnenix.cpr_training_self.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log

import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.CPR_RawData
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.utils.PermissionManager
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.Utz

/**
 * Construction reads the adapter state and registers a receiver for adapter power changes, so a
 * context that can register receivers is required.
 */
class GattManager(private val context: Context, private val gattCallback: GattCallback) {

    private val TAG = "GATT_MANAGER"

    /**
     * Shared singleton that holds the scanned device map, the current band, its GATT handle and
     * the raw session data.
     */
    private var bus = Bus.getSharedBus(context)
    /**
     * Computed on first access, which happens inside init through prepareAdaptor; NONE skips
     * locking, so later reads must come from the same thread.
     */
    private val bluetoothAdapter: BluetoothAdapter?  by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter }
    /**
     * Set only by prepareAdaptor and only logged by isAvail; the availability decisions re-check
     * the adapter each time instead.
     */
    private var bleEnvFlag = BletoothEnv.WAIT
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so every delayed
     * GATT step posted here runs on that thread.
     */
    private var mHandler = Handler()
    internal var isScanning = false
    private var scanHandler: Handler? = null
    private val settings = Setting.getSharedSetting(context)

    /**
     * Follows adapter power changes while the manager lives: STATE_ON reports false, STATE_OFF
     * reports true and also disconnects the band; other states are ignored.
     */
    private val innerReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(p0: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> {
                            gattCallback.GattCallback_BluetoothPowerChanged(false)
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            gattCallback.GattCallback_BluetoothPowerChanged(true)
                            closeGatt()
                        }
                    }
                }
            }
        }

    }

    init {
        prepareAdaptor()
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(innerReceiver, filter)
    }

    /**
     * Runs the same three checks as isAvail in the same order (support, power, fine-location
     * permission), but records the first failure in bleEnvFlag instead of reporting it.
     */
    private fun prepareAdaptor() {
        if ( bluetoothAdapter == null ) {
            // Device does not support Bluetooth
            bleEnvFlag = BletoothEnv.NO_SUPPORT
            return
        }
        if ( !bluetoothAdapter!!.isEnabled ) {
            // Bluetooth is not enable :)
            bleEnvFlag = BletoothEnv.POWER_OFF
            return
        }
        if (!PermissionManager.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            bleEnvFlag = BletoothEnv.NO_PERMISSION
            return
        }
        bleEnvFlag = BletoothEnv.READY
        return
    }

    /**
     * Guard used before scanning or connecting; on the first failing check it passes a message to
     * GattCallback_UnavailToUse and returns false.
     */
    private fun isAvail(): Boolean{
        Log.e(TAG, "currrent: ${bleEnvFlag.mes}")

        if ( bluetoothAdapter == null ) {
            // Device does not support Bluetooth
            gattCallback.GattCallback_UnavailToUse(BletoothEnv.NO_SUPPORT.mes)
            return false
        }
        if ( !bluetoothAdapter!!.isEnabled ) {
            // Bluetooth is not enable :)
            gattCallback.GattCallback_UnavailToUse(BletoothEnv.POWER_OFF.mes)
            return false
        }
        if (!PermissionManager.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            gattCallback.GattCallback_UnavailToUse("Has no permission to use bluetooth Service..")
            return false
        }
        return true
    }

    /**
     * A repeat call while a scan runs does nothing; a new scan first clears the previous results
     * from the bus and arms a 15 second automatic stop.
     */
    internal fun startScanDevice() {

        if (this.isAvail() && !isScanning) {
            this.bus.deviceMap.clear()
            this.bluetoothAdapter!!.startLeScan(this.leScanCallback)
            this.isScanning = true
            this.scanStopContorl(true)
            this.gattCallback.Gattcallback_Scanning(true)
        }
    }

    private val scanRunnable: Runnable = object: Runnable {
        override fun run() {
            stopScanDevice()
        }
    }

    /**
     * Devices without a name or address are dropped; every other result is stored by address, so a
     * repeat sighting replaces the earlier entry and its rssi.
     */
    private val leScanCallback = object:  BluetoothAdapter.LeScanCallback{
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {

            if (device.name == null || device.address == null) {
                return
            }

            val scanedDevice = BT_Device(device, scanRecord!!, rssi)
            bus.deviceMap[device.address] = scanedDevice
            Log.e(TAG, "find ${device.name}, address = ${device.address}")
            this@GattManager.gattCallback.GattCallback_ScanDevice(scanedDevice)
        }

    }

    /**
     * Exceptions from stopLeScan are swallowed so the flag is still cleared and listeners still
     * hear that scanning stopped.
     */
    internal fun stopScanDevice() {
        if (!isScanning) {
            return
        }
        try {
            this.bluetoothAdapter?.stopLeScan(this.leScanCallback)
        } catch (e: Exception) {

        }
        this.isScanning = false
        this.gattCallback.Gattcallback_Scanning(false)
    }

    /**
     * Any pending stop is cancelled first, so starting a scan twice in a row leaves only one
     * timer, measured from the later start.
     */
    private fun scanStopContorl(run: Boolean) {
        scanHandler?.let {handler ->
            handler.removeCallbacks(scanRunnable)
            scanHandler = null
        }
        if (run) {
            scanHandler = Handler()
            scanHandler!!.postDelayed(scanRunnable, 15000)
        }

    }

    /**
     * Only requests a disconnect; the GATT handle is closed later in onConnectionStateChange once
     * the disconnected state arrives.
     */
    internal fun closeGatt() {
        try {
            bus.band?.gatt?.disconnect()
        } catch (ee: Exception) {
            ee.printStackTrace()
        }
    }

    /**
     * Nothing happens when no band object exists in the bus; otherwise the old link is dropped,
     * the band is marked as pending, and a new callback instance handles the fresh connection.
     */
    internal fun connect(m: String) {
        if (!this.isAvail()) {
            return
        }

        if (bus.band != null) {
            this.closeGatt()
            if (bluetoothAdapter!!.getRemoteDevice(m) != null) {
                bus.band!!.statusChanged(context, Status.CONNECTION_PEDNDING)
                bluetoothAdapter!!.getRemoteDevice(m).connectGatt(context, false, mGattCallback())
            }
        }
    }

    /**
     * The result arrives asynchronously in onReadRemoteRssi, which turns it into a distance.
     */
    internal fun readRssi() {
        bus.band?.gatt?.readRemoteRssi()
    }

    /**
     * Proceeds only when no characteristic is passed; the battery characteristic is then looked up
     * in the given service or in the band service, and the value arrives in onCharacteristicRead.
     */
    internal fun readBatt(gatt: BluetoothGatt, service: BluetoothGattService?, characteristic: BluetoothGattCharacteristic?) {

        if (characteristic != null) {
            return
        }
        val char = (service ?: gatt.getService(CUUID.service.uuid))?.getCharacteristic(CUUID.char_batt.uuid) ?: return
        gatt.readCharacteristic(char)
    }

    /**
     * Every write is delayed 50 ms and skipped if the band, service or command characteristic is
     * missing. The value goes out as one unsigned byte, so only 0 to 255 are kept intact. Except
     * for CALL, the band is marked SENDING and a 5 second watchdog restores the previous status
     * and reports failure code 1 unless a write confirmation changed the status first.
     */
    fun sendInt(v: Int) {

        mHandler.postDelayed({
            val gatt = bus.band?.gatt ?: return@postDelayed
            val service = gatt.getService(CUUID.service.uuid) ?: return@postDelayed
            val char = service.getCharacteristic(CUUID.char_cmd.uuid) ?: return@postDelayed
            char.setValue(v, BluetoothGattCharacteristic.FORMAT_UINT8, 0)

            if (v != CMD.CALL.v) {
                bus.band!!.tmpIntData = v
                bus.band!!.statusChanged(context, Status.SENDING)
            }
            bus.band!!.gatt!!.writeCharacteristic(char)
            this.sendHandler.postDelayed({
                if (bus.band?.status == Status.SENDING) {
                    bus.band!!.statusChanged(context, bus.band!!.prevStatus)
                    gattCallback.GattCallback_DataSendFail(1)
                }
            }, 5000)
            Print.v(TAG, "send int value: $v")
        }, 50L)

    }

    private var sendHandler = Handler()
    /**
     * Sends the next queued byte of a multi-byte name or range transfer; each write confirmation
     * calls this again until the buffer is empty.
     */
    private fun  popSendBuf(isNewName: Boolean) {

        if (bus.band == null) {
            return
        }
        // A null or empty buffer throws here and becomes null, which sends control to the
        // completion path below.
        val bx = try {
            bus.band!!.sendBuf!!.first()
        } catch (ee: Exception) {
            null
        }
        bx?.let {value ->
            Print.v(TAG, "pop position: $value")

            this.sendInt(value)
            // Removal happens right away, while the send itself still waits 50 ms in sendInt.
            bus.band!!.sendBuf!!.removeAt(0)
            return
        }
        Print.e(TAG, "Empty position, isNAme: $isNewName")
        // The buffer is drained: the band returns to its earlier status and the finished range or
        // name is reported, then the buffer is cleared so a later transfer starts fresh.
        bus.band!!.statusChanged(context, bus.band!!.prevStatus)
        if (!isNewName) {
            Setting.getSharedSetting(context).affectReange(bus.band?.mac)
            gattCallback.GattCallback_CMDSent(CMD.NEW_RANGE)
        } else {
            gattCallback.GattCallback_NewNameSent(bus.band!!.nameChanged(context))
        }
        bus.band!!.sendBuf = null
    }

    private fun parseRxBuf(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val now = Utz.truncateTime
        // Only the first byte is read, as an unsigned value from 0 to 255; an empty or missing
        // value ends parsing.
        val buf = try { characteristic.value[0].toInt() and 0xFF } catch (e: Exception) {
            null
        } ?: return

        when (characteristic.uuid) {
            CUUID.char_batt.uuid -> {
                // 255 means full; 175 to 210 is taken as volts times fifty, clamped to 3.5 through
                // 4 V and scaled over a 0.6 V span. For example 190 gives 3.8 V and 50 percent,
                // 175 gives 0 percent, and 210 clamps to 4 V, about 83.3 percent; other readings
                // report nothing.
                val batt = if (buf == 255) {
                    100f
                } else if (175 <= buf && 210 >= buf) {
                    val volt = maxOf( minOf(buf * 2f/ 100f, 4f), 3.5f)
                    ((volt - 3.5f) / 0.6f) * 100f
                } else {
                    null
                }
                batt?.let { percent ->
                    gattCallback.GattCallback_BatteryUpdated(percent)
                }

            }
            CUUID.char_depth.uuid -> {
                // Raw data for a session is created lazily on the first depth or angle sample and
                // reused until something else replaces it.
                if (bus.raw_data == null) {
                    bus.raw_data = CPR_RawData(context)
                }
                // The byte is scaled by one tenth, so 45 becomes 4.5; listeners hear only when
                // appendPeak returns a peak.
                val peak = bus.raw_data!!.appendPeak(now, buf / 10f)
                peak?.let { scale ->
                    gattCallback.GattCallback_PeakReceived(scale)
                }
            }
            CUUID.char_angle.uuid -> {
                if (bus.raw_data == null) {
                    bus.raw_data = CPR_RawData(context)
                }
                // Angle bytes are passed unscaled; a callback fires only when smoothing yields a
                // result with an angle and a section.
                val sec = bus.raw_data!!.appendSmoothingAngle(now, buf)
                sec?.let { angle ->
                    gattCallback.GattCallback_AngleReceived(angle.a, angle.section)
                }
            }
        }
    }

    /**
     * A fresh instance is created for each connect call, and each one reports through the outer
     * manager's shared state.
     */
    inner class mGattCallback(): BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {

            gatt ?: return

            // On success the GATT handle is stored on the band before discovery, because later
            // steps read it back from the bus.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        bus.band?.let {
                            it.gatt = gatt
                        }
                        mHandler.postDelayed({
                            gatt.discoverServices()
                        }, 50)
                        Print.w(TAG, "band connected!!!")

                        // write into shared bus!!!
                        bus.band?.statusChanged(context, Status.CONNECTED)
                        gattCallback.GattCallback_BandConnectionChanged(Status.CONNECTED)


                    }
                    // Disconnects and closes the handle stored on the band, releasing that
                    // connection's resources.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        closeGatt()

                        bus.band?.statusChanged(context, Status.DISCONNECTED)
                        this@GattManager.gattCallback.GattCallback_BandConnectionChanged(Status.DISCONNECTED)
                        Print.w(TAG, "band disconnected~~~")

                        try {
                            bus.band?.gatt?.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else -> {
                        Print.w(TAG, "Gatt Success, but Unknown stat: $newState")
                    }
                }
            } else {
                // On failure the failed connection's own handle is closed, because a connection
                // that never succeeded was never stored on the band.
                Print.e(TAG, "Gatt fail and new state: $newState .....")
                closeGatt()
                try {
                    // the failed connection's own gatt, which may never have been stored
                    gatt.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // write into shared bus!!!
                bus.band?.statusChanged(context, Status.DISCONNECTED)
                gattCallback.GattCallback_BandConnectionChanged(Status.DISCONNECTED)

            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            bus.band?.let { band ->
                band.getPhysicalDistance(rssi.toDouble())?.let {
                    gattCallback.GattCallback_DistanceChanged(it.toFloat())
                }
            }
        }

        /**
         * On success, depth notifications are enabled after 50 ms and the battery is read after 2
         * s; a device without the band service triggers the wrong-device notification and is
         * disconnected.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Print.w(TAG, "Band connected but gatt fail...")
                return
            }

            val service = gatt?.getService(CUUID.service.uuid)

            service?.let {
                mHandler.postDelayed({
                    enableNotification(gatt, service, CUUID.char_depth)

                }, 50L)
                mHandler.postDelayed({
                    readBatt(gatt, service, null)
                }, 2000)
            } ?: run {
                NotManager.sendNotification(context, NotKey.wrongDevice, false)
                closeGatt()
            }
        }

        /**
         * A missing characteristic disconnects the band. The descriptor write that follows is what
         * moves the setup chain forward in onDescriptorWrite.
         */
        fun enableNotification(gatt: BluetoothGatt, service: BluetoothGattService?, uuid: CUUID) {
            val svc = service ?: gatt.getService(CUUID.service.uuid) ?: return
            val char = svc.getCharacteristic(uuid.uuid) ?: run {
                closeGatt()
                Print.w(TAG, "Band connect and service found but has no char: ${uuid.name}")
                return
            }
            gatt.setCharacteristicNotification(char, true)
            char.getDescriptor(CUUID.descriptor.uuid)?.let { dess ->
                dess.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(dess)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return
            }
            gatt ?: return
            bus.band ?: return

            // The band's flag tells the two descriptor writes apart: the first, for depth, enables
            // angle notifications; the next one sends READY, which ends setup.
            if (!bus.band!!.isDepthDescriptorWriten) {
                bus.band!!.isDepthDescriptorWriten = true

                mHandler.postDelayed({
                    enableNotification(gatt, null, CUUID.char_angle)
                }, 50L)
            } else {
                sendInt(CMD.READY.v)

            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, chara: BluetoothGattCharacteristic?, status: Int) {

            super.onCharacteristicRead(gatt, chara, status)
            chara ?: return
            gatt ?: return

            parseRxBuf(gatt, chara)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, chara: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, chara)

            chara ?: return
            gatt ?: return

            parseRxBuf(gatt, chara)
        }

        /**
         * Only confirmations for the command characteristic are handled; the written byte is read
         * back to decide which transfer or mode change it confirms.
         */
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, chara: BluetoothGattCharacteristic?, status: Int) {
        super.onCharacteristicWrite(gatt, chara, status)

            chara ?: return
            bus.band ?: return

            if (chara.uuid.toString() == CUUID.char_cmd.uuid.toString()) {

                val intvalue = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)

            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    // check if it is a result... not sending status
                    val isReaseting = (intvalue == CMD.RESET.v)
                            || (intvalue == CMD.POWER_OFF.v)

                    // RESET restores the default name and range locally before disconnecting;
                    // POWER_OFF only disconnects.
                    if (isReaseting) {
                        if (intvalue == CMD.RESET.v) {
                            bus.band!!.tmpName = "CPR-BAND"
                            gattCallback.GattCallback_NewNameSent(bus.band!!.nameChanged(context))
                            settings.affectReange(bus.band!!.mac)

                        }
                        closeGatt()
                        return
                    }
                    // While a name transfer is in progress (tmpName set), every confirmed byte
                    // continues that transfer, so name bytes are not taken for range or mode
                    // commands.
                    if (intvalue == CMD.NEW_NAME.v) {
                        popSendBuf(true)
                        return
                    } else if (bus.band!!.tmpName != null) {

                        popSendBuf(true)
                        return
                    }
                    // Values 35 to 70, like NEW_RANGE, continue a range transfer; bytes outside
                    // READY through EVALUATION are ignored, as is CALL.
                    if (intvalue == CMD.NEW_RANGE.v) {
                        popSendBuf(false)
                        return
                    } else if (intvalue in 35..70) {
                        popSendBuf(false)
                        return
                    } else if (intvalue !in CMD.READY.v..CMD.EVALUATION.v) {
                        return
                    } else if (intvalue == CMD.CALL.v) {
                        return
                    }



                    // The confirmed byte sets the band's new mode and the current raw data is
                    // pushed to the bus; a score is computed only when the band was evaluating and
                    // the session data had an end time.
                    val changedStatus = bus.band?.changeStatusBy(context, intvalue!!) ?: return
                    val nceGetEvaluated = ((bus.raw_data?.endTime != null))
                    bus.pushRawData()
                    if ((bus.band!!.prevStatus == Status.EVALUATING) && nceGetEvaluated && bus.saving_dataQue != null) {
                        bus.saving_dataQue!!.calculateScore(context, bus.user)
                    }

                    gattCallback.GattCallback_BandModeChanged(changedStatus)


                }
                else -> {
                    // A failed write returns the band to its earlier status and reports the byte
                    // that failed.
                    try {
                        bus.band!!.statusChanged(context, bus.band!!.prevStatus)
                    } catch (e: Exception) {

                    }
                    gattCallback.GattCallback_DataSendFail(intvalue)

                }
            }
        }
        }

    }




}
