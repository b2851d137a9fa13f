/*
 * Runs a BLE scan and reports each device whose name starts with "CPR" to a GattCallback as a
 * BT_Device. start checks, in order, for a scanner, fine-location permission, Bluetooth power and,
 * from Android 6, GPS. The first failed check is reported through GattCallback_UnavailToUse, and
 * no scan starts. isScanning keeps start and stop paired, so repeated calls do nothing. Each
 * change in scan state is announced through Gattcallback_Scanning.
 */
package pelnenix.cpr_training_self.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import pelnenix.cpr_training_self.utils.PermissionManager
import kotlin.LazyThreadSafetyMode

class BleScanner(private val context: Context, private val callback: GattCallback) { // gets bluetooth service to use

    /**
     * NONE mode adds no locking, so first access should come from one thread. The value is null on
     * hardware without Bluetooth.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }


    /**
     * Read from the adapter on each use: it has one only while Bluetooth is on.
     */
    private val scanner: BluetoothLeScanner? get() = bluetoothAdapter?.bluetoothLeScanner
    private val bleScanCallback : ScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Every error code is reported the same way, as NO_SUPPORT.
            callback.GattCallback_UnavailToUse(BletoothEnv.NO_SUPPORT.mes)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            try {
                if(result !== null && result.device !== null) {
                    // A device with no name makes startsWith throw, and the catch below drops that
                    // result.
                    if (result.device.name.startsWith("CPR")) {
                        val rssi = result.rssi
                        // A missing scan record becomes an empty array.
                        val rd : ByteArray = result.scanRecord?.bytes ?: ByteArray(0)
                        callback.GattCallback_ScanDevice(BT_Device(result.device, rd, rssi))
                    }
                }
            }
            catch(e:Exception) {}

        }
    }

    private var isScanning = false


    fun start(){

        if (isScanning) {
            return
        }

        // check if the phone posses the BLE service
        if (scanner === null) {
            callback.GattCallback_UnavailToUse(BletoothEnv.NO_SUPPORT.mes)
            return
        }

        // App posses necessary permission ?
        if (!(PermissionManager.hasPermission(context,Manifest.permission.ACCESS_FINE_LOCATION))) {
            callback.GattCallback_UnavailToUse(BletoothEnv.NO_PERMISSION.mes)
            return
        }

        // is bletooth powered on
        if (bluetoothAdapter?.isEnabled != true) {
            callback.GattCallback_UnavailToUse(BletoothEnv.POWER_OFF.mes)
            return
        }

        // Is GPS on ? android 6 and later phones require GPS to be on for scanning
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                callback.GattCallback_UnavailToUse(BletoothEnv.GPS_OFF.mes)
                return
            }
        }

        val builder : ScanSettings.Builder = ScanSettings.Builder()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Legacy mode returns only legacy advertisements.
            builder.setLegacy(true)
        }

        val settings = builder.build()
        // With no filters, every advertisement reaches onScanResult, which does the name
        // filtering.
        val filters = null

        scanner?.startScan(filters, settings, bleScanCallback)

        callback.Gattcallback_Scanning(true)
        isScanning = true


    }

    fun stop() {
        if (!isScanning)
            return

        // stopScan needs the same callback object that startScan got, which the field provides.
        scanner?.stopScan(bleScanCallback)

        callback.Gattcallback_Scanning(false)
        isScanning = false
    }

}
