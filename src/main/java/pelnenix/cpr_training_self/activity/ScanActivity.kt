/*
 * Presents a scan screen that finds bands, connects to one and shows its name, address, status and
 * battery through the shared Bus. Gatt callbacks push values into the ScanViewModel streams, and
 * the subscriptions made in bind() turn each value into view changes. User clicks go the other
 * way, as Bus calls. setLayoutParams must run before bind(), because bind() reads the lateinit
 * views. onDestroy clears the subscriptions, stops scanning and unregisters notifications. With
 * the AUTO_SCANNING extra, scanning starts on create and the screen closes about a second after a
 * connection.
 */
package pelnenix.cpr_training_self.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.jaeger.library.StatusBarUtil
import com.jakewharton.rxbinding2.view.RxView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.ble.BT_Device
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.data.UICallback
import pelnenix.cpr_training_self.utils.PermissionManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class ScanActivity : Activity(), GattCallback, UICallback {

    private lateinit var bus:Bus
    private lateinit var viewModel:ScanViewModel
    private lateinit var notManager: NotManager
    private lateinit var scanAdapt:ScanAdaptor

    private lateinit var macLabel:TextView
    private lateinit var exLabel:TextView
    private lateinit var battPLabel:TextView
    private lateinit var nameLabel:TextView

    private lateinit var battPortionView: View
    private lateinit var connectionGuider:LinearLayout
    private lateinit var spinner: ProgressBar
    private lateinit var findDevLabel: TextView
    private lateinit var foundsList:ListView

    /**
     * Set from the AUTO_SCANNING extra; when true, onCreate starts a scan and a CONNECTED status
     * finishes the activity after 1000 ms.
     */
    private var autoStart = false

    override fun onBackPressed() {
        super.onBackPressed()
        // close() resets the outside overlay's alpha and applies the slide-out animation.
        close()
    }

    override fun onDestroy() {
        // Clearing first disposes every subject subscription, so no late emission updates views
        // during teardown.
        disposable.clear()

        bus.stopScan()

        notManager.unregister()

        super.onDestroy()
    }

    /**
     * Lazily created on first use, which is in bind() during onCreate.
     */
    private val disposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onPermissionReqResult(resultMap: Map<String, Boolean>) {
        super.onPermissionReqResult(resultMap)

        var granted = false
        // A missing key yields null, so the !! throws; the exception is swallowed and granted
        // stays false.
        try {
            granted = resultMap[Manifest.permission.ACCESS_FINE_LOCATION]!!
        }catch (e:Exception){}

        if (granted)
            // Replays the scan click once access is granted, so the scan the user asked for starts
            // without a second tap.
            findViewById<FrameLayout>(R.id.scanLayer).callOnClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // requestFeature must come before setContentView and throws otherwise; that failure is
            // ignored.
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }catch (e:Exception){}
        setContentView(R.layout.activity_scan)

        // Looks up views here, before bind() subscribes, because bind() dereferences the lateinit
        // fields.
        setLayoutParams()

        bus = Bus.getSharedBus(this)

        viewModel = ScanViewModel(bus)
        notManager = NotManager(this, this, this)
        // Registers six notification keys; onDestroy unregisters them.
        notManager.register(NotKey.battChanged,NotKey.scanFound,
            NotKey.scanning,NotKey.bandConnection,NotKey.permissionResult,NotKey.selectedBandChanged)

        scanAdapt = ScanAdaptor(this)
        foundsList.adapter = scanAdapt

        bind()

        // Seeds the battery bar with the current band's known percent so it shows before any
        // battery update arrives.
        bus.band?.let {
            it.battPercent?.let { percent ->
                viewModel.battPercent.onNext(percent)
            }
        }

        // After 500 ms on the main thread, dims the outside overlay and tints the status bar; kept
        // in the disposable so it is cancelled if destroyed first.
        disposable.add(
            Observable.timer(500,TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    findViewById<View>(R.id.outside).alpha = 0.3f
                    StatusBarUtil.setColor(this,Color.parseColor("#49535C"))
                }
        )

        //this value is from perform Activity, not from launcher Activity
        try {
            autoStart = intent.getBooleanExtra("AUTO_SCANNING", false)
        }catch (e:Exception){}

        // callOnClick goes through the debounced click stream, so the scan actually starts about
        // 200 ms later.
        if (autoStart)findViewById<FrameLayout>(R.id.scanLayer).callOnClick()
    }

    private fun close() {
        findViewById<View>(R.id.outside).alpha = 0f
        finish()
        overridePendingTransition(R.anim.slide_fade_in_left, R.anim.slide_fade_out_right)
    }

    //bind ui with data
    fun bind() {
        // debounce emits only after 200 ms without another click, so a burst of taps finishes
        // once.
        disposable.add(
            RxView.clicks(findViewById(R.id.outside))
                .debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    finish()
                }
        )

        disposable.add(
            RxView.clicks(findViewById(R.id.scanLayer))
                .debounce(200,TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    //before scan, check permission.
                    if (!PermissionManager.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Requests location and stops here; onPermissionReqResult re-clicks this
                        // layer when the grant comes back.
                        PermissionManager.reqPermission(this, PermissionManager.REQ_PERMISSION_LOCATION_KEY,
                            getString(R.string.location_permission), Manifest.permission.ACCESS_FINE_LOCATION)
                        return@subscribe
                    }

                    // Toggles: a running scan is stopped, otherwise a new one starts.
                    if (viewModel.isScanning.value == true)bus.stopScan() else bus.scanBand()
                }
        )

        //bind scanning state
        disposable.add(
            viewModel.isScanning
                .subscribe {isRotate->
                    spinner.visibility = if (isRotate) View.VISIBLE else View.INVISIBLE
                    findDevLabel.text = getString(
                        if (isRotate) R.string.stop_scanning else R.string.find_new_band)
                }
        )

        // Each emission is a whole new device list, so the adapter's list is replaced rather than
        // merged.
        disposable.add(
            viewModel.foundDevices
                .subscribe {
                    scanAdapt.foundDevs = it
                    scanAdapt.notifyDataSetChanged()
                }
        )

        foundsList.setOnItemClickListener { parent, view, position, id ->
            //don't select another device while connection is pending
            if (viewModel.bandStatus.value == Status.CONNECTION_PEDNDING) return@setOnItemClickListener

            var target:BT_Device? = null
            try {
                // An out-of-range position throws; it is caught and leaves target null, so the
                // click is ignored.
                target = scanAdapt.foundDevs[position]
            }catch (e:Exception){}

            if (target == null) return@setOnItemClickListener

            // Stops scanning before connecting to the chosen mac.
            bus.stopScan()
            val res = bus.connectBand(target.mac)
            // connectBand may return null; only a non-null band becomes the shown target.
            res?.let {
                viewModel.targetBand.onNext(it)
            }
        }

        disposable.add(
            viewModel.targetBand
                .subscribe {
                    // CPR_Band.isNullBand marks an empty band, which shows the no_band text and a
                    // dashed address.
                    findViewById<TextView>(R.id.bandNameLabel).text = if (!CPR_Band.isNullBand(it)) it.name
                    else getString(R.string.no_band)
                    macLabel.text = "Mac address: "+
                            if(!CPR_Band.isNullBand(it)) it.mac
                            else "--:--:--:--"
                }
        )

        disposable.add(
            viewModel.bandStatus
                .subscribe { status->
                    exLabel.text = if (status == null) getString(R.string.scanning_req)
                    else when(status) {
                        Status.DISCONNECTED -> getString(R.string.disconnected)
                        Status.CONNECTION_PEDNDING -> getString(R.string.connecting)
                        else -> getString(R.string.connected)
                    }

                    foundsList.alpha = if (status == Status.CONNECTION_PEDNDING) 0.5f else 1.0f
                    // The list accepts clicks only at full alpha, which is every status except
                    // pending.
                    foundsList.isEnabled = foundsList.alpha == 1.0f

                    // The reconnect guide is visible only while DISCONNECTED.
                    connectionGuider.visibility =
                        if (status == Status.DISCONNECTED) View.VISIBLE else View.INVISIBLE
                }
        )

        disposable.add(
            RxView.clicks(connectionGuider)
                .filter {
                    // Filtering before debounce drops clicks in other states, so only disconnected
                    // taps can trigger a reconnect.
                    viewModel.bandStatus.value == Status.DISCONNECTED
                }
                .debounce(200,TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    val target = bus.band

                    // Reconnects to the current band's mac, which is null when no band is set.
                    bus.connectBand(target?.mac)
                }
        )

        disposable.add(
            viewModel.battPercent
                .subscribe {
                    val param = battPortionView.layoutParams as LinearLayout.LayoutParams
                    // The bar's weight is p/(1-p) with p = percent/100, so weight/(weight+1)
                    // equals p. For example, 75% gives 0.75/0.25 = 3 and 50% gives 1. A null or
                    // non-positive percent collapses the bar to weight 0, and a full battery's
                    // 1-p is taken as 0.001, so the bar fills all but a thousandth.
                    param.weight = if (it == null || it <= 0f) 0f else (it/100f)/maxOf(1f-(it/100f), 0.001f)
                    battPortionView.layoutParams = param

                    // Null or negative shows "--%"; otherwise toInt truncates, so 87.6 shows
                    // "87%".
                    findViewById<TextView>(R.id.battpercentLabel).text = if (it == null || it < 0f) "--%"
                    else "${it.toInt()}%"
                }
        )

    }

    override fun Gattcallback_Scanning(started: Boolean) {
        // Each callback only forwards its value into a view-model stream; bind() does the view
        // work.
        viewModel.isScanning.onNext(started)
    }

    override fun GattCallback_ScanDevice(found: BT_Device) {
        // The found device is not used; the full deviceMap values are republished as a fresh list.
        viewModel.foundDevices.onNext(bus.deviceMap.values.toMutableList())
    }

    override fun GattCallback_SelectedBandChanged() {
        val target = bus.band
        target?.let{
            viewModel.targetBand.onNext(it)
        }
    }

    override fun GattCallback_BandConnectionChanged(to: Status) {
        viewModel.bandStatus.onNext(to)

        // In auto-start mode a connection closes the screen after 1000 ms; any exception from
        // finish is ignored.
        if (to == Status.CONNECTED && autoStart)
            Handler().postDelayed({
                try { finish() } catch (e:Exception){}
            }, 1000)
    }

    override fun GattCallback_BatteryUpdated(percent: Float) {
        viewModel.battPercent.onNext(percent)
    }

    /**
     * Binds every lateinit view field; nameLabel and battPLabel are assigned but bind() looks
     * those views up again by id.
     */
    private fun setLayoutParams() {
        nameLabel = findViewById(R.id.bandNameLabel)
        exLabel = findViewById(R.id.devStatusLabel)
        macLabel = findViewById(R.id.devIdLabel)
        connectionGuider = findViewById(R.id.devActionContainer)

        battPLabel = findViewById(R.id.battpercentLabel)
        battPortionView = findViewById(R.id.batPercentView)

        findDevLabel = findViewById(R.id.foundLabel)
        spinner = findViewById(R.id.scanRotate)
        foundsList = findViewById(R.id.scanlist)
    }

    /**
     * Adapter backed by foundDevs, which the scan list replaces wholesale before calling
     * notifyDataSetChanged.
     */
    class ScanAdaptor(context: Context): BaseAdapter() {
        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var foundDevs: List<BT_Device> = ArrayList()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Inflates a fresh item_found row without a parent on every call and fills in the name
            // and mac.
            val root = inflater.inflate(R.layout.item_found,null)
            val target = foundDevs[position]

            root.findViewById<TextView>(R.id.devnmLabel).text = target.name
            root.findViewById<TextView>(R.id.macaddLabel).text = target.mac
            root.findViewById<ImageView>(R.id.signalStrengthImv)

            return root
        }

        /**
         * Returns the position, not the device; the click handler reads foundDevs directly.
         */
        override fun getItem(position: Int): Any { return position }

        override fun getCount(): Int {
            return  foundDevs.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A touch outside the window's bounds closes the screen.
        if (event?.action == MotionEvent.ACTION_OUTSIDE) finish()

        return super.onTouchEvent(event)
    }

    companion object {
        private const val TAG = "SCAN_ACTIVITY"
        /**
         *scan starts immediately after it appears
         */
        fun startScanningFromPerform(context: Context) {
            val intent = Intent(context, ScanActivity::class.java)
            intent.putExtra("AUTO_SCANNING",true)

            context.startActivity(intent)
        }
    }
}
