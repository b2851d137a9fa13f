/*
 * Carries app-internal notifications as broadcasts and turns them back into calls on a
 * GattCallback or UICallback. The companion's sendNotification builds an Intent whose action is
 * the NotKey string and stores each extra under a positional key (ext0, ext1, ...). An instance
 * registers innerReceiver for chosen keys, reads the extras back by the same positions with typed
 * getters and sentinel defaults, and calls the matching callback method. The callbacks come only
 * from the secondary constructors, register must run before anything is delivered, and unregister
 * stops delivery.
 */
package pelnenix.cpr_training_self.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import pelnenix.cpr_training_self.ble.BT_Device
import pelnenix.cpr_training_self.ble.CMD
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.Status

class NotManager
/**
 * The context is kept so that register and unregister can attach and detach the same receiver.
 */
constructor(private var context: Context) {
    // This constructor and the next two set the callbacks; with the primary constructor alone,
    // both stay null and no callback method is ever called.
    constructor(context: Context, callback: GattCallback) : this(context) {
        this.callback = callback
    }

    constructor(context: Context, uiCallback: UICallback) : this(context) {
        this.uiCallback = uiCallback
    }

    constructor(context: Context, callback: GattCallback, uiCallback: UICallback) : this(context) {
        this.callback = callback
        this.uiCallback = uiCallback
    }

    companion object {
        private val TAG = "NOT_MANAGER"

        // Extras are stored in order under the keys ext0, ext1, ...; surplus extras are dropped
        fun sendNotification(context: Context, key: NotKey, vararg extras: Any) {
            // The action is key.str, the same string register adds to the filter, so this is what
            // routes a broadcast to the matching branch in innerReceiver.
            val i = Intent(key.str)
            // Limiting delivery to this app's package pairs with RECEIVER_NOT_EXPORTED in
            // register.
            i.setPackage(context.packageName)

            // The index j picks both the extra and the key Extra.values()[j], so position alone
            // decides the key and the receiver must read the same ext index. For example, an angle
            // passed first and a section passed second land in ext0 and ext1.
            for (j in 0 until Math.min(extras.size, Extra.values().size)) {
                putData(i, Extra.values()[j].str, extras[j])
            }
            context.sendBroadcast(i)
        }

        /**
         * Picks the typed putExtra overload from the runtime type, so the sender's type must match
         * the receiver's getter. Sending the Int 5 for battChanged stores an Int, getFloatExtra
         * then returns its -1.0f default, and the callback is skipped. Other types, such as Short
         * or List, are not stored at all.
         */
        private fun putData(i: Intent, k: String, d: Any): Intent {
            when {
                d is Boolean -> i.putExtra(k, d)
                d is Int -> i.putExtra(k, d)
                d is Long -> i.putExtra(k, d)
                d is Float -> i.putExtra(k, d)
                d is Double -> i.putExtra(k, d)
                d is Char -> i.putExtra(k, d)
                d is String -> i.putExtra(k, d)
                d is Parcelable -> i.putExtra(k, d)
                d is Bundle -> i.putExtra(k, d)
                else -> {
                }
            }
            // The same Intent is changed in place and returned, and sendNotification ignores the
            // return value.
            return i
        }

    }

    // Nullable and called only through ?., so a notification for an absent callback is dropped
    // without error.
    private var callback: GattCallback? = null
    private var uiCallback: UICallback? = null

    // Dispatches received notifications to the registered callbacks; sentinel defaults mark missing extras
    private val innerReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent or a null action is ignored.
            intent?.let { i ->
                i.action?.let {
                    NotKey.from(it).let { notKey ->
                        when (notKey) {
                            NotKey.unvail -> {
                                // Unlike bandNameChanged, a missing string is not filtered out:
                                // the callback receives null.
                                i.getStringExtra(Extra.ext0.str).let { r ->
                                    this@NotManager.callback?.GattCallback_UnavailToUse(r)
                                }
                            }
                            NotKey.power -> {
                                // A missing extra reads as false and cannot be told apart from a
                                // real false; the same holds for scanning and isBusy.
                                i.getBooleanExtra(Extra.ext0.str, false).let { r ->
                                    this@NotManager.callback?.GattCallback_BluetoothPowerChanged(r)
                                }
                            }
                            NotKey.scanning -> {
                                i.getBooleanExtra(Extra.ext0.str, false).let { r ->
                                    this@NotManager.callback?.Gattcallback_Scanning(r)
                                }
                            }
                            NotKey.scanFound -> {
                                // A missing device is passed on as null.
                                i.getParcelableExtra<BT_Device>(Extra.ext0.str).let { r ->
                                    this@NotManager.callback?.GattCallback_ScanDevice(r)
                                }
                            }
                            NotKey.bandConnection -> {
                                // -1 marks a missing extra. Status.from throws for a code it
                                // does not know.
                                i.getIntExtra(Extra.ext0.str, -1).let {
                                    Status.from(it).let { r ->
                                        if (r.v <= Status.CONNECTED.v) {
                                            // Connection changes forward only codes at or below
                                            // CONNECTED, while bandMode below forwards only codes
                                            // at or above SENDING, so the two keys share Status
                                            // but each passes its own range.
                                            this@NotManager.callback?.GattCallback_BandConnectionChanged(r)
                                        }
                                    }
                                }
                            }
                            NotKey.wrongDevice -> {
                                this@NotManager.callback?.GattCallback_WrongBandSelected()
                            }
                            NotKey.selectedBandChanged -> {
                                this@NotManager.callback?.GattCallback_SelectedBandChanged()
                            }
                            NotKey.bandMode -> {
                                i.getIntExtra(Extra.ext0.str, -1).let {
                                    Status.from(it).let { r ->
                                        if (r.v >= Status.SENDING.v) {
                                            this@NotManager.callback?.GattCallback_BandModeChanged(r)
                                        }
                                    }
                                }
                            }
                            NotKey.battChanged -> {
                                // -1.0f marks a missing extra, so a real value of exactly -1.0
                                // would also be dropped; distance, peak and bpm behave the same
                                // way.
                                i.getFloatExtra(Extra.ext0.str, -1.0f).let { r ->
                                    if (r != -1.0f) {
                                        this@NotManager.callback?.GattCallback_BatteryUpdated(r)
                                    }
                                }
                            }
                            NotKey.distanceChanged -> {
                                i.getFloatExtra(Extra.ext0.str, -1.0f).let { r ->
                                    if (r != -1.0f) {
                                        this@NotManager.callback?.GattCallback_DistanceChanged(r)
                                    }
                                }
                            }
                            NotKey.peakReceived -> {
                                i.getFloatExtra(Extra.ext0.str, -1.0f).let { r ->
                                    if (r != -1.0f) {
                                        this@NotManager.callback?.GattCallback_PeakReceived(r)
                                    }
                                }
                            }
                            NotKey.angleSectionChanged -> {
                                // Both values must be present. The angle uses -444 and the section
                                // uses -13 as markers, and the section is read only once the angle
                                // passed.
                                i.getIntExtra(Extra.ext0.str, -444).let { angle ->
                                    if (angle != -444) {
                                        i.getIntExtra(Extra.ext1.str, -13).let { sec ->
                                            if (sec != -13) {
                                                this@NotManager.callback?.GattCallback_AngleReceived(angle, sec)
                                            }
                                        }
                                    }
                                }
                            }
                            NotKey.bpmChanged -> {
                                i.getFloatExtra(Extra.ext0.str, -1.0f).let { r ->
                                    if (r != -1.0f) {
                                        this@NotManager.callback?.GattCallback_BpmChanged(r)
                                    }
                                }
                            }
                            NotKey.dataSent -> {
                                i.getIntExtra(Extra.ext0.str, -444).let { r ->
                                    CMD.from(r)?.let {
                                        this@NotManager.callback?.GattCallback_CMDSent(it)
                                    }
                                }
                            }
                            NotKey.bandNameChanged -> {
                                i.getStringExtra(Extra.ext0.str)?.let {
                                    this@NotManager.callback?.GattCallback_NewNameSent(it)
                                }
                            }
                            NotKey.sendingFail -> {
                                // No extra is read for this key, so the callback always receives
                                // null.
                                this@NotManager.callback?.GattCallback_DataSendFail(null)
                            }
                            NotKey.scoreCreate -> {
                                i.getIntExtra(Extra.ext0.str, -444).let { score ->
                                    if (score != -444) {
                                        this@NotManager.callback?.GattCallback_ScoreCreated(score)
                                    }
                                }
                            }
                            NotKey.dataSaved -> {
                                // Unlike most keys, this one forwards even when extras are
                                // missing, as ok = false and id = -1.
                                val ok = i.getBooleanExtra(Extra.ext0.str, false)
                                val id = i.getLongExtra(Extra.ext1.str, -1)
                                this@NotManager.callback?.GattCallback_ScareSaved(ok, id)
                            }

                            NotKey.fragementChanged -> {
                                // Both fragment indices must differ from -1 before
                                // onFragmentChanged runs.
                                i.getIntExtra(Extra.ext0.str, -1).let { prev ->
                                    if (prev != -1) {
                                        i.getIntExtra(Extra.ext1.str, -1).let { cur ->
                                            if (cur != -1) {
                                                uiCallback?.onFragmentChanged(prev, cur)
                                            }
                                        }
                                    }
                                }
                            }
                            NotKey.permissionResult -> {
                                i.getBundleExtra(Extra.ext0.str)?.let { res ->
                                    try {
                                        // Each bundle entry is cast to Boolean. One non-Boolean or
                                        // null value throws, the catch turns the whole result into
                                        // null, and no callback is made.
                                        res.keySet()
                                            .map { it to res.get(it) as Boolean }
                                            .toMap()
                                    } catch (e: Exception) {
                                        null
                                    }?.let { result ->
                                        uiCallback?.onPermissionReqResult(result)
                                    }
                                }
                            }
                            NotKey.isBusy -> {
                                uiCallback?.busyStatusChanged(
                                    i.getBooleanExtra(
                                        Extra.ext0.str,
                                        false
                                    )
                                )
                            }
                            NotKey.remoteCprSaved -> {
                                // -1 marks a missing id, and only other ids reach
                                // onRemoteSessionTrainedDataSaved.
                                i.getLongExtra(Extra.ext0.str, -1)
                                    .let { id ->
                                        if (id != -1L) {
                                            uiCallback?.onRemoteSessionTrainedDataSaved(id)
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun register(vararg notKeys: NotKey) {
        // One filter holds every requested action, and passing no keys gives a filter that matches
        // nothing.
        val filter = IntentFilter()
        for (key in notKeys) {
            filter.addAction(key.str)
        }
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(innerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(innerReceiver, filter)
        }
    }

    internal fun unregister() {
        try {
            // unregisterReceiver throws when the receiver is not registered; the exception is
            // swallowed, so calling this before register or twice has no effect.
            context.unregisterReceiver(innerReceiver)
        } catch (e: Exception) {
        }
    }

}
