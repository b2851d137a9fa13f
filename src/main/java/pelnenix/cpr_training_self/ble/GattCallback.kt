/*
 * Listener for scan, connection, mode and measurement events from the Bluetooth layer. Every
 * method has an empty default body, so an implementer overrides only the events it handles and the
 * rest are ignored.
 */
package pelnenix.cpr_training_self.ble

interface GattCallback
{
    fun GattCallback_ScanDevice(found: BT_Device) {}

    fun Gattcallback_Scanning(started: Boolean) {}

    fun GattCallback_BandConnectionChanged(to: Status) {}

    fun GattCallback_BandModeChanged(to: Status) {}

    fun GattCallback_SelectedBandChanged() {}

    fun GattCallback_WrongBandSelected() {}

    fun GattCallback_BpmChanged(bpm: Float) {}

    fun GattCallback_AngleReceived(rawValue: Int, angleSection: Int) {}

    fun GattCallback_PeakReceived(scale: Float) {}

    fun GattCallback_ScoreCreated(sc: Int) {}

    fun GattCallback_DataSendFail(data: Any?) {}

    fun GattCallback_DistanceChanged(distance: Float) {}

    fun GattCallback_BatteryUpdated(percent: Float) {}

    fun GattCallback_BluetoothPowerChanged(isOff:Boolean){}

    fun GattCallback_CMDSent(cmd: CMD) {}

    fun GattCallback_NewNameSent(nnm: String) {}

    fun GattCallback_ScareSaved(re: Boolean, st: Long) {}

    fun GattCallback_UnavailToUse(re: String) {}
}
