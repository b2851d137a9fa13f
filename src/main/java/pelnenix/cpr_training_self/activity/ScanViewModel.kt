/*
 * Seeds scan-screen state from the band held on the bus, using CPR_Band.nullBand() when there is
 * none. bandStatus and battPercent copy the band's values only once at construction, falling back
 * to DISCONNECTED and -1 when those are null.
 */
package pelnenix.cpr_training_self.activity

import pelnenix.cpr_training_self.ble.BT_Device
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus

import io.reactivex.subjects.BehaviorSubject

internal class ScanViewModel(bus: Bus){
    var targetBand = BehaviorSubject.createDefault(bus.band?: CPR_Band.nullBand())
    var isScanning = BehaviorSubject.createDefault<Boolean>(false)
    var foundDevices = BehaviorSubject.createDefault<List<BT_Device>>(mutableListOf())
    var bandStatus = BehaviorSubject.createDefault<Status>(targetBand.value?.status?: Status.DISCONNECTED)
    var battPercent = BehaviorSubject.createDefault<Float>(targetBand.value?.battPercent?: -1f)
}
