/*
 * Shows the settings list in a RecyclerView backed by SetAdaptor and reports smoothed scroll
 * movement to the parent through the callback. onCreate takes the shared Bus, and onCreateView
 * builds the list and subscribes to its scroll events. onResume pushes bus.user into the adaptor,
 * but only from the second resume on. The scroll subscription is kept in the adaptor's disposable
 * container, which onDestroy disposes.
 */
package pelnenix.cpr_training_self.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.ChildFragToMainProtocol
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.SmoothingBuf

import io.reactivex.rxkotlin.Observables

/**
 * The callback is passed through a constructor argument, so the ValidFragment lint check is
 * suppressed; a page the system makes again, from saved state, has none.
 */
@SuppressLint("ValidFragment")
class SettingFragment constructor(callback: ChildFragToMainProtocol? = null): Fragment() {

    companion object {
        private const val TAG = "SETTING_FRAGMENT"
    }

    private var callback: ChildFragToMainProtocol? = callback
    private lateinit var bus: Bus

    private lateinit var recyclerView: RecyclerView
    private lateinit var setAdaptor: SetAdaptor
    /**
     * Smooths the recent dy values with a size of 3 and is cleared whenever scrolling goes idle.
     */
    private var smBuf: SmoothingBuf = SmoothingBuf(3)

    /**
     * Stays true until the first onResume, which then returns without pushing the user.
     */
    private var initial = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bus = Bus.getSharedBus(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.fragment_setting, container, false)
        recyclerView = mView.findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        setAdaptor = SetAdaptor(activity!!)
        recyclerView.adapter = setAdaptor

        // Smooth the scroll deltas (reset when idle) and report them to the parent
        var disposable = Observables.combineLatest(RxRecyclerView.scrollEvents(recyclerView)
                , RxRecyclerView.scrollStateChanges(recyclerView))
                .subscribe ({pair ->
                    pair.second?.let {
                        // Clearing on idle keeps deltas from one scroll out of the next.
                        if (it == RecyclerView.SCROLL_STATE_IDLE) smBuf.clear()
                    }

                    // combineLatest emits when either stream emits, so a state change alone
                    // applies the latest dy again.
                    val headerAmount = smBuf.apply(pair.first.dy())
                    callback?.chilScrolled(PageInfo.setting.v, headerAmount.toFloat())
                })
        setAdaptor.disposable.add(disposable)

        return mView
    }

    override fun onResume() {
        super.onResume()
        if (initial) {
            initial = false
            return
        }

        try {
            Print.w(TAG, "update point!!")
            // Any exception thrown here is caught and ignored, leaving the list unchanged.
            setAdaptor.userObservable.onNext(bus.user)
        } catch (error: Exception) { }
    }

    override fun onDestroy() {
        setAdaptor.disposable.dispose()
        super.onDestroy()
    }
}
