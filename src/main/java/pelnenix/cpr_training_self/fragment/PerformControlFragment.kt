/*
 * Drives a floating-button control panel from the band's connection and mode status. Every status
 * goes through one BehaviorSubject. The band's current status is pushed in when the view is built
 * and again on resume, and GATT callbacks push changes while the fragment is resumed. A single
 * subscription maps each status to the types shown on the three side buttons. Taps on those
 * buttons report the type through fabTapped, while the main button toggles both menus.
 */
package pelnenix.cpr_training_self.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.getbase.floatingactionbutton.FloatingActionsMenu

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.view.TagFloatingBtn

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class PerformControlFragment: Fragment(), View.OnClickListener, GattCallback {
    companion object {
        private const val TAG: String = "PERFORM_CONTROL_FRAG"
    }
    private lateinit var mainBtn: TagFloatingBtn
    private lateinit var btnLeft: TagFloatingBtn
    private lateinit var btnUp1: TagFloatingBtn
    private lateinit var btnUp2: TagFloatingBtn
    /**
     * Order matters: index 0 is btnLeft, 1 is btnUp1 and 2 is btnUp2, matching the positions of
     * the per-status list built in subscribe.
     */
    private lateinit var btns: List<TagFloatingBtn>

    private lateinit var menuVert: FloatingActionsMenu
    private lateinit var menuHorz: FloatingActionsMenu
    private lateinit var menus: List<FloatingActionsMenu>

    /**
     * Set by the host; it receives null when the tapped view carried no type.
     */
    var fabTapped: ((FabBtnType?) -> Unit)? = null

    private lateinit var bus: Bus
    private lateinit var notManager: NotManager
    /**
     * Keeps the last status, so the subscription made for each new view receives the current value
     * at once; that value is also handed to every button.
     */
    private var mainStatus: BehaviorSubject<Status> = BehaviorSubject.create()
    private val disposable: CompositeDisposable by lazy { CompositeDisposable() }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        bus = Bus.getSharedBus(this.activity!!)
        notManager = NotManager(this.activity!!, this)

    }

    override fun onDestroyView() {

        // clear rather than dispose keeps the container usable, so subscribe can add a fresh
        // subscription when the view is created again.
        disposable.clear()
        super.onDestroyView()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_perform_control, container, false)

        menuVert = view.findViewById(R.id.fabVerMenu)
        menuHorz = view.findViewById(R.id.fabHorzMenu)
        mainBtn = view.findViewById(R.id.mainBtn)
        btnLeft = view.findViewById(R.id.fabBtnLeft)
        btnUp2 = view.findViewById(R.id.fabBtnUp2)
        btnUp1 = view.findViewById(R.id.fabBtnUp1)


        mainBtn.setOnClickListener(this)
        btnLeft.setOnClickListener(this)

        btnUp2.setOnClickListener(this)
        btnUp1.setOnClickListener(this)

        menus = listOf(menuVert, menuHorz)
        btns = listOf(btnLeft, btnUp1, btnUp2)

        subscribe()

        //initial status handling
        Bus.getSharedBus(this.activity!!).band?.status?.apply {
            Log.e(TAG, "iniinniniin $this")
            try {
                // Any exception raised while pushing this status is discarded.
                mainStatus.onNext(this)

            } catch ( e: Exception ) {

            }
            // This returns from onCreateView itself, so the default Scan attribute below is set
            // only when there is no band or no band status.
            return view
        }
        btnLeft.setAttr(FabAttr(FabBtnType.Scan), null)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Paired with unregister in onPause, so band notifications reach this fragment only while
        // it is resumed.
        notManager.register( NotKey.bandConnection, NotKey.bandMode)
        bus.band?.apply {
            // Re-pushes the band status, since changes made while paused were not delivered.
            mainStatus.onNext(this.status)
        }

    }

    override fun onPause() {

        notManager.unregister()
        super.onPause()

    }

    override fun GattCallback_BandConnectionChanged(to:Status) {
        mainStatus.onNext(to)

    }

    override fun GattCallback_BandModeChanged(to: Status) {
        mainStatus.onNext(to)

    }

    private fun subscribe() {
        disposable.add(
                mainStatus.subscribe {
                    // A null status puts Scan on btnLeft only; a null entry leaves that button
                    // without a type.
                    var list = if (it == null) {
                        mutableListOf(FabAttr(FabBtnType.Scan), null, null)
                    } else {
                        when (it) {
                            Status.DISCONNECTED ->
                                mutableListOf(FabAttr(FabBtnType.Scan), FabAttr(FabBtnType.Connect), null)
                            // For example, CONNECTED gives btnLeft Disconnect and btnUp1 Ready,
                            // and btnUp2 gets null.
                            Status.CONNECTED ->
                                mutableListOf(FabAttr(FabBtnType.Disconnect), FabAttr(FabBtnType.Ready), null)
                            Status.CONNECTION_PEDNDING ->
                                mutableListOf(null, null, null)
                            Status.UNDER_READY ->
                                mutableListOf(FabAttr(FabBtnType.Disconnect), FabAttr(FabBtnType.Practice), FabAttr(FabBtnType.StartEv))
                            Status.SENDING ->
                                mutableListOf(null, null, null)
                            Status.PRACTICING ->
                                mutableListOf(null, FabAttr(FabBtnType.Ready), null)
                            Status.EVALUATING ->
                                mutableListOf(null, FabAttr(FabBtnType.EndEv), null)

                        }
                    }

                    // Every branch builds exactly three entries, one per button in btns.
                    for ( i in 0 until btns.size) {
                        // Each button also receives the subject's current status alongside its
                        // attribute.
                        btns[i].setAttr(list[i], mainStatus.value)
                    }
                }
        )
    }


    override fun onClick(view: View?) {
        Log.e(TAG, "clicked!!!!")
        view?.apply {

            when (this.id) {
                // The main button only opens or closes both menus and never reports through
                // fabTapped.
                R.id.mainBtn -> {
                    menuHorz.toggle()
                    menuVert.toggle()
                }

                else -> {

                    var type: FabBtnType? = null
                    try {
                        // A view that is not a TagFloatingBtn leaves type null.
                        type = (this as TagFloatingBtn).attr.t
                    } catch ( e: Exception ) {

                    }

                    // The host is notified even when type is null; the menus stay open in that
                    // case.
                    fabTapped?.invoke(type)
                    if (type != null) {
                        menuHorz.collapse()
                        menuVert.collapse()
                    }

                }
            }

        }

    }

}
