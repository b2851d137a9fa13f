/*
 * Shows saved CPR records in a RecyclerView and passes list events to the host through the public
 * callback fields. onCreate registers with NotManager for the data-saved and fragment-changed
 * notices. onCreateView builds the views and the adapter, and onViewCreated then subscribes to the
 * adapter's focus and selection streams and to the click and scroll streams, all held in one
 * CompositeDisposable. A newly saved record is reloaded by its start time and appended. On the
 * switch to the record page, any pending info in the shared settings is focused. onDestroy stops
 * the adapter's worker thread, drops the subscriptions and unregisters the notices.
 */
package pelnenix.cpr_training_self.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import com.jakewharton.rxbinding2.view.RxView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.data.CPR_Info
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.data.UICallback
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.SmoothingBuf

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables

import java.util.concurrent.TimeUnit

class RecordPoolFragment : Fragment(), GattCallback, UICallback {

    companion object {
        private const val TAG = "RECORD_POOL_FRAG"
    }

    /**
     * Only a successful save is handled: the records matching "sttime" = st are loaded, and the
     * first one is appended to the list; a null result leaves the list unchanged.
     */
    override fun GattCallback_ScareSaved(re: Boolean, st: Long) {
        if (re) {
            val loaded = InfoLoadHelper.loadInfo(activity!!,"sttime",st)
            loaded?.let {
                val info = it.first()
                Print.e(TAG,"info: $info")
                rcdAdpator.appendInfo(info)
            }
        }
    }

    private lateinit var closeBtn: ImageButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var rcdAdpator:RcdAdaptor
    private val disposable by lazy { CompositeDisposable() }
    /**
     * Receives the vertical scroll delta after it passes through smthBuf, truncated to Int.
     */
    var scrolled: ((Int)->Unit)? = null
    var closeCallback: (()->Unit)? = null
    var focusChanged: ((CPR_Info)->Unit)? = null
    private lateinit var notManager: NotManager
    private lateinit var nullView: View
    private var smthBuf = SmoothingBuf(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notManager = NotManager(activity!!, this, this).apply {
            register(NotKey.dataSaved, NotKey.fragementChanged)
        }
    }

    /**
     * Acts only when the target page is the record page. tmpInfo is cleared after it is emitted,
     * so the same record is focused once rather than on every later switch.
     */
    override fun onFragmentChanged(from: Int, to: Int) {
        if (to == PageInfo.record.v) {
            val setting = Setting.getSharedSetting(activity!!)
            setting.tmpInfo?.let {
                rcdAdpator.focusInfo.onNext(it)
                setting.tmpInfo = null
            }
        }
    }

    fun delete(info: CPR_Info) = rcdAdpator.deleteReport(info)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.e(TAG, "onCreateView called")
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // The lateinit fields are set here, so subScribe must run after this.
        return inflater.inflate(R.layout.fragment_record_list, container, false).also {
            closeBtn = it.findViewById<ImageButton>(R.id.closeLongClickBtn)
            recyclerView = it.findViewById<RecyclerView>(R.id.rcdList)
            nullView = it.findViewById<View>(R.id.nullView)
            rcdAdpator = RcdAdaptor(activity!!, nullView)
            recyclerView.layoutManager = LinearLayoutManager(activity!!).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            recyclerView.adapter = rcdAdpator
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subScribe()
    }

    private fun subScribe() {
        rcdAdpator.focusInfo.subscribe {
            Log.e(TAG, "updating point!!")
            focusChanged?.invoke(it)
        }.also(disposable::add)

        // Shows or hides the delete bar and redraws every row so the rows can reflect the new
        // mode.
        rcdAdpator.isSelectingMode.subscribe {isSelectingMode ->
            view!!.findViewById<LinearLayout>(R.id.deleteContainer).run {
                visibility = if (isSelectingMode) View.VISIBLE else View.GONE
            }
            rcdAdpator.notifyDataSetChanged()
        }.also(disposable::add)

        // In selection mode the close button leaves that mode and clears the selection instead of
        // closing. Otherwise it calls closeCallback, and the catch absorbs the exception that !!
        // throws when no callback is set.
        RxView.clicks(closeBtn).subscribe {
            val isSel = rcdAdpator.isSelectingMode.value
            if (isSel == true) {
                rcdAdpator.isSelectingMode.onNext(false)
                rcdAdpator.clearSelection()
            } else try {
                closeCallback!!.invoke()
            } catch (e: Exception) {}
        }.also(disposable::add)

        // The 200 ms debounce on the main thread lets only the last tap in a quick burst run the
        // delete.
        RxView.clicks(view!!.findViewById<Button>(R.id.deleteBtn)).debounce(200, TimeUnit.MILLISECONDS,AndroidSchedulers.mainThread()).subscribe {
            rcdAdpator.deleteReport(null)
        }.also(disposable::add)

        // Smoothed scroll delta; the buffer resets whenever scrolling goes idle
        Observables.combineLatest(
                RxRecyclerView.scrollEvents(recyclerView),
                RxRecyclerView.scrollStateChanges(recyclerView)
        ).subscribe{
            // combineLatest re-emits the latest scroll event on each state change. For example,
            // after dy 10 followed by idle, the buffer is cleared and then fed that 10 again.
            it.second?.also {
                if (it == RecyclerView.SCROLL_STATE_IDLE) smthBuf.clear()
            }
            val dy = smthBuf.apply(it.first.dy()).toInt()
            scrolled?.invoke(dy)
        }.also(disposable::add)

        // A tap on the empty-list view closes the panel, debounced by 300 ms.
        RxView.clicks(nullView).debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            closeCallback?.invoke()
        }.also(disposable::add)
    }

    override fun onDestroy() {
        rcdAdpator.workThread.quit()
        disposable.clear()
        notManager.unregister()
        super.onDestroy()
    }



}
