/*
 * Hosts the main tabbed pager, reacts to band and socket events, and relays session events to the
 * performance page. onCreate prepares the shared Bus socket with this activity as its callbacks,
 * registers NotManager for six keys, wires the tab strip to the pager, and binds a busy flag to
 * the progress bar and the tab strip. Band callbacks become alerts or keep-screen-on changes. Each
 * socket and audio callback forwards to performFrag's sessionHandler. Child pages call back
 * through chilScrolled, busyStatusChanged and movePage.
 */
package pelnenix.cpr_training_self.activity

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.amazonaws.mobile.client.AWSMobileClient
import com.astuetz.PagerSlidingTabStrip
import com.jaeger.library.StatusBarUtil
import com.jakewharton.rxbinding2.view.RxView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.data.UICallback
import pelnenix.cpr_training_self.fragment.PageInfo
import pelnenix.cpr_training_self.fragment.PerformanceFragment
import pelnenix.cpr_training_self.fragment.RecordFragment
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.ResourceProvider
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.view.GViewPager
import pelnenix.credo_edu.Utils.AudioCallback
import pelnenix.credo_edu.model.CMD
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.socket.SocketAction
import pelnenix.credo_edu.socket.SocketCallback
import pelnenix.credo_edu.socket.SocketDataReceived

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * File-level references read by this activity; nothing in this file assigns them, and while they
 * are null every call through them is skipped.
 */
var performFrag : PerformanceFragment? = null
var rcdFrag : RecordFragment? = null

class MainActivity : FragmentActivity(), ChildFragToMainProtocol, GattCallback, UICallback, SocketCallback,
    SocketDataReceived, AudioCallback {
    
    companion object {
        private const val TAG = "MAIN_ACTIVITY"
    }
    
    /**
     * Bounds for the upper panel's top margin in pixels: at most 15 dp below a zero margin and at
     * most 30 dp above it.
     */
    private val PANNEL_MTO_MAX  = Utz.dp2px(15)
    private val PANNEL_MTO_MIN  = Utz.dp2px(30) * -1
    
    
    /**
     * Last selected page, kept so the page-change notification can carry both the old and the new
     * position.
     */
    private var currentFragPosition = 0
    private lateinit var tabStrings: PagerSlidingTabStrip
    private lateinit var viewPager: GViewPager
    private var upperPannel: LinearLayout? = null
    private lateinit var pagerAdapter: MainPagerAdaptor
    
    private lateinit var  notManger : NotManager
    /**
     * Starts at false, so the subscription made in onCreate fires at once and shows the idle
     * state.
     */
    private var isBusy: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private val disposable : CompositeDisposable by lazy { CompositeDisposable() }
    private val mainHandler = Handler()
    
    override fun onDestroy() {
        Print.e(TAG,"App will be terminated!")
        try {
            // A failure while closing the socket or disconnecting the band is logged and does not
            // stop the unregister and super.onDestroy calls below.
            val bus = Bus.getSharedBus(this)

            bus.socket?.closeSocket()

            bus.disconnectBand()

        } catch (e : Exception) {
            e.printStackTrace()
        }
        
        // Pairs with register in onCreate; notManger is lateinit, so this call depends on onCreate
        // having reached that assignment.
        notManger.unregister()
        
        super.onDestroy()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            actionBar?.hide()
        } catch (e : Exception) {}
        setContentView(R.layout.activity_main)
        
        // The activity is passed for all three arguments; its socket and audio callbacks at the
        // end of the class forward to the session handler.
        Bus.getSharedBus(this).prepareSocket(this,this,this)
        // The configuration (res/raw/awsconfiguration.json) and credentials that RemoteData's
        // transfers take
        AWSMobileClient.getInstance().initialize(this).execute()
        
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setTranslucent(this,30)
        
        
        this.notManger = NotManager(this,this,this)
        this.notManger.register(
            NotKey.unvail,
            NotKey.wrongDevice,
            NotKey.power,
            NotKey.isBusy,
            NotKey.bandMode,
            NotKey.bandConnection)
        
        upperPannel = findViewById(R.id.letterContainer)
        viewPager = findViewById(R.id.viewPager)
        pagerAdapter = MainPagerAdaptor(this,supportFragmentManager,this)
        viewPager.adapter = pagerAdapter
        tabStrings = findViewById(R.id.tabStriper)
        tabStrings.setViewPager(viewPager)
        tabStrings.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
        
            }
    
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        
            }
    
            override fun onPageSelected(position: Int) {

                Log.i(TAG,"on Pager selected..: "+position)
                this@MainActivity.applicationContext.let {
                    // Sent before currentFragPosition is updated, so the notification carries the
                    // previous page and then the newly selected one, for example 0 then 2.
                    NotManager.sendNotification(it,NotKey.fragementChanged,currentFragPosition, position)
                }
                currentFragPosition= position
    
                this@MainActivity.findViewById<ImageButton>(R.id.subMenuBtn).let {
                    // The sub-menu button appears only on the record page, where its taps are
                    // handed to rcdFrag.
                    it.visibility = if (position == PageInfo.record.v) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                // Tells the performance page whether it is now the selected page.
                performFrag?.pageChanged(position == PageInfo.perform.v)
                
            }
    
        })

        
        this.findViewById<ImageButton>(R.id.devBtn).setOnClickListener {
            val intent = Intent(this,ScanActivity::class.java)
            val options: ActivityOptions = ActivityOptions.makeCustomAnimation(this,
                R.anim.slide_fade_in_left, R.anim.slide_fade_out_right)
            startActivity(intent, options.toBundle())
        }

        // Debounced, so a burst of taps less than 100 ms apart reaches rcdFrag once, after the
        // last tap.
        disposable.add(RxView.clicks(findViewById<ImageButton>(R.id.subMenuBtn))
            .debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {

                Print.e(TAG,"submenu btn clicked!")
                rcdFrag?.subMenuClicker()
            })

        disposable.add(isBusy.subscribe { busy ->
    
    
            this.findViewById<ProgressBar>(R.id.progressBar).let {
                // While busy, the progress bar is shown and raised above its sibling views.
                it.visibility = if (busy)  View.VISIBLE else View.GONE
                findViewById<ProgressBar>(R.id.progressBar).bringToFront()

                val color = ResourceProvider(this).getColor(if (busy) R.color.pureWhite else R.color.colorPrimaryDark)


                tabStrings.indicatorColor = color
                // The tab strip is disabled while busy and its indicator turns white; the idle
                // case restores the primary dark colour and re-enables it.
                tabStrings.isEnabled = !busy
            }
    
        })
    
    
        // Only shows a warning when offline; startup carries on either way.
        if (!ApiUtz.isOnline(this)) {
            this.getString(R.string.new_fail_tlt).let { tlt ->
                this@MainActivity.getString(R.string.net_fail_mes).let { mes ->
                    Utz.showSimpleAlert(this@MainActivity,tlt,mes)
                }
            }
        }

    }
    
    /**
     * Moves the upper panel against a child's scroll: a positive dy lifts it, within the clamp
     * bounds. For example, from margin 0, dy 1000 gives -1000, raised to PANNEL_MTO_MIN, and dy
     * -1000 gives 1000, lowered to PANNEL_MTO_MAX.
     */
    override fun chilScrolled(position: Int, dy: Float) {

        // Layout params are fetched once, and the same object is edited on every later scroll.
        if (lmp == null) {
            upperPannel?.let {
                lmp = it.layoutParams as RelativeLayout.LayoutParams
            }
        }

        lmp?.let {
            // clamp the panel's top margin between the collapsed and expanded positions
            it.topMargin = Math.min(PANNEL_MTO_MAX, Math.max(PANNEL_MTO_MIN, it.topMargin - dy.toInt()))
            // Assigning the params back makes the panel lay out again with the new margin.
            upperPannel!!.layoutParams = it
        }

    }

    private var lmp: RelativeLayout.LayoutParams? = null
    
    /**
     * Pushes the value into the busy subject, which drives the progress bar and tab strip state
     * set up in onCreate.
     */
    override fun busyStatusChanged(isBusy: Boolean) { this.isBusy.onNext(isBusy)  }
    override fun movePage(to: PageInfo) {
        // Scrolls with animation to the page index held by the PageInfo value.
        viewPager.setCurrentItem(to.v, true )
    }
    
    /**
     * re becomes the alert message under the unavailable title.
     */
    override fun GattCallback_UnavailToUse(re: String)  {
        this.getString(R.string.unavail).let { tlt ->
            
            Utz.showSimpleAlert(this,tlt,re)
            
        }
    }
    override fun GattCallback_BluetoothPowerChanged(isOff: Boolean)  {
        // Only a switch to off raises an alert; turning Bluetooth on is ignored.
        if (!isOff) {
            return
        }
        
        this.getString(R.string.bt_off).let { tlt ->
            this.getString(R.string.bt_off_mes).let { mes ->
                
                Utz.showSimpleAlert(this,tlt,mes)
            }
        }
    }
    
    override fun GattCallback_WrongBandSelected()  {
        this@MainActivity.getString(R.string.wrong_band_tlt).let { tlt->
            this@MainActivity.getString(R.string.wrong_band_mes).let { mes->
                
                Utz.showSimpleAlert(this@MainActivity,tlt,mes)
            }
        }
        
    }
    
    
    override fun GattCallback_BandModeChanged(to: Status) {
        
        try {
            // Relies on the ordering of Status values: any mode at or beyond UNDER_READY keeps the
            // screen awake, and lower ones release it.
            if (to.v >= Status.UNDER_READY.v ){
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (e : Exception ) {}
        
    }
    override fun GattCallback_BandConnectionChanged(to: Status) {
        try {
            // Any connection change releases keep-screen-on; a later mode change at UNDER_READY or
            // above sets it again.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e : Exception ) {}
        
    }
    
    override fun processing(start: Boolean) {
        // This and the callbacks below forward to performFrag's sessionHandler; if either is null,
        // the event is dropped.
        performFrag?.sessionHandler?.processing(start)
    }
    
    override fun error(req: SocketAction) {

        performFrag?.sessionHandler?.onError(req)
    }
    
    override fun disconnected() {
        performFrag?.sessionHandler?.sessionDisconected()
    }
    
    /**
     * sessionId and prevCmd are not passed on; the handler only learns that master mode was
     * entered.
     */
    override fun master(sessionId: String, prevCmd: CMD?) {
        performFrag?.sessionHandler?.masterEnter()
    }
    
    override fun client(student: Student, masterSessionId: String?) {
        performFrag?.sessionHandler?.clientEnter()
    }
    
    override fun exit(sessionId: String) {
        performFrag?.sessionHandler?.masterOut()
    }
    
    override fun close() {
        performFrag?.sessionHandler?.sessionClosed()
    }
    
    override fun changeMode(toCmdInt: Int) {
        // An int that CMD.build cannot map yields null, and the mode change is then ignored.
        CMD.build(toCmdInt)?.let {
            performFrag?.sessionHandler?.changeMode(it)
        }
    }
    
    override fun changeBpm(to: Double) {
        performFrag?.sessionHandler?.changeBpm(to)
    }
    
    override fun changeRange(min: Float, max: Float) {
        performFrag?.sessionHandler?.changeRange(min,max)
    }
    
    override fun changeDuration(to: Double) {
        performFrag?.sessionHandler?.changeDuration(to)
    }
    
    override fun playingEnd() {
        performFrag?.sessionHandler?.playEnd()
    }
    
    override fun power(scale: Float) {
        performFrag?.sessionHandler?.soudOutput(scale)
    }
    
    override fun mesReceived(str: String) {
        performFrag?.sessionHandler?.messageInput(str)
    }
}
