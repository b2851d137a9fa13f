// Stand-in for the CPR band, the Bluetooth LE device that the app drives, written for this app from
// its side of the protocol (ble/GattManager.kt, CUUID.kt, CMD.kt, CPR_Band.kt, data/CPR_RawData.kt)
// on Robolectric's Bluetooth shadows. It is found by a scan under its name, answers a connection
// with its service FFF0: FFF1 notifies one byte per compression (peak depth in mm), FFF2 notifies
// one byte of tilt (0..89 tilted one way, 90 and up the other), FFF3 reads one battery byte, FFF4
// takes one-byte commands (F1 ready, F2 call, F3 practice, F4 evaluation, F5 range then min and
// max, F6 name then 18 characters, F7 reset, FF power off). While practising or evaluating it
// sends compressions at a steady rate, with depths in and out of range and tilts around upright.
package stubs.band

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class Band(private val context: Context, val mac: String = "A4:C1:38:0B:A2:01") {
    companion object {
        const val NAME = "CPR-BAND"
        /** About 110 compressions a minute. */
        const val PERIOD = 545L
        private fun uuid(n: String) = UUID.fromString("0000$n-0000-1000-8000-00805F9B34FB")
        val SERVICE: UUID = uuid("FFF0")
        val DEPTH: UUID = uuid("FFF1")
        val ANGLE: UUID = uuid("FFF2")
        val BATTERY: UUID = uuid("FFF3")
        val COMMAND: UUID = uuid("FFF4")
        val NOTIFY_CONFIG: UUID = uuid("2902")
        /** Peak depths in mm, cycled: some inside the default 45..60 range, some outside. */
        val DEPTHS = intArrayOf(52, 55, 41, 58, 63, 50, 56, 47)
        /** Tilts around upright, cycled; 95 and 100 lean the other way, 45 is off the valid range. */
        val TILTS = intArrayOf(3, 8, 95, 12, 100, 5, 45, 2)
    }

    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val handler = Handler(Looper.getMainLooper())
    val device = adapter.getRemoteDevice(mac)!!
    var name = NAME
        private set
    /** Every byte written to FFF4, in order. */
    val received = mutableListOf<Int>()
    /** The last range it was sent, in mm. */
    var range = 45 to 60
        private set
    var poweredOn = true
        private set
    var streaming = false
        private set
    var connected = false
        private set
    /** The next connection attempt fails, as one to a band out of reach does (GATT error 133). */
    var failNext = false
    /** How often the phone has read the link's signal strength. */
    var rssiReads = 0
        private set

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val notifying = mutableSetOf<UUID>()
    private var command = 0
    private val args = mutableListOf<Int>()
    private var count = 0

    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (id in listOf(DEPTH, ANGLE)) addCharacteristic(
                BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
                })
        // 195 reads as 3.9 V.
        addCharacteristic(BluetoothGattCharacteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ).apply { value = byteArrayOf(195.toByte()) })
        addCharacteristic(BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
    }

    /** Switches the phone's Bluetooth and location on and puts the band in reach: found by scans, connectable. */
    fun install(): Band {
        shadowOf(adapter).setEnabled(true)
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0))
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
        return this
    }

    private fun connect(gatt: BluetoothGatt) {
        if (!poweredOn) return
        val shadow = shadowOf(gatt)
        if (failNext) {
            failNext = false
            val app = shadow.gattCallback
            handler.postDelayed({ app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }, 100)
            return
        }
        this.gatt = gatt
        app = shadow.gattCallback
        shadow.setGattCallback(Link())
        shadow.addDiscoverableService(service)
        handler.postDelayed({ shadow.notifyConnection(mac) }, 100)
    }

    /** Sits between the phone's GATT and the app's callback, as the band's side of the link. */
    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The shadow's disconnect() calls back again when the app disconnects in its callback.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) return
                connected = false
                notifying.clear()
                stream(false)
            } else connected = true
            app?.onConnectionStateChange(gatt, status, newState)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            rssiReads++
            app?.onReadRemoteRssi(gatt, rssi, status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            app?.onServicesDiscovered(gatt, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                notifying += descriptor.characteristic.uuid
            app?.onDescriptorWrite(gatt, descriptor, status)
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app?.onCharacteristicRead(gatt, characteristic, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == COMMAND) take(characteristic.value[0].toInt() and 0xFF)
            app?.onCharacteristicWrite(gatt, characteristic, status)
        }
    }

    private fun take(v: Int) {
        received += v
        if (command != 0) {
            args += v
            if (command == 0xF5 && args.size == 2) range = args[0] to args[1]
            if (command == 0xF6 && args.size == 18) rename(args.map { it.toChar() }.joinToString("").trim())
            if (args.size == (if (command == 0xF5) 2 else 18)) command = 0
            return
        }
        when (v) {
            0xF1 -> stream(false)
            0xF3, 0xF4 -> stream(true)
            0xF5, 0xF6 -> { command = v; args.clear() }
            0xF7 -> { stream(false); range = 45 to 60; rename(NAME) }
            0xFF -> { stream(false); poweredOn = false }
        }
    }

    private fun rename(to: String) {
        name = to
        shadowOf(device).setName(to)
    }

    private val press = object : Runnable {
        override fun run() {
            notify(DEPTH, DEPTHS[count % DEPTHS.size])
            count++
            handler.postDelayed(this, PERIOD)
        }
    }

    private val tilt = object : Runnable {
        override fun run() {
            notify(ANGLE, TILTS[count % TILTS.size])
            handler.postDelayed(this, PERIOD)
        }
    }

    private fun stream(on: Boolean) {
        handler.removeCallbacks(press)
        handler.removeCallbacks(tilt)
        streaming = on
        if (on) {
            handler.postDelayed(press, PERIOD)
            handler.postDelayed(tilt, PERIOD / 2)
        }
    }

    private fun notify(id: UUID, value: Int) {
        val gatt = gatt ?: return
        if (!connected || id !in notifying) return
        val characteristic = service.getCharacteristic(id)
        characteristic.value = byteArrayOf(value.toByte())
        @Suppress("DEPRECATION")
        app?.onCharacteristicChanged(gatt, characteristic)
    }
}
