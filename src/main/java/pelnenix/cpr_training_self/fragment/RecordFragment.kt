/*
 * Shows one selected CPR training record and slides a child record list over it. The list, a
 * RecordPoolFragment, sits in motherContainer, whose y offset comes from the BehaviorSubject
 * screenHeight; showList, closeList and the list's scroll callback drive that offset. Picking a
 * record pushes its info into info and its rows, loaded by DataRowHelper, into datas, and bind
 * forwards both to ItemAdaptor. A drop menu offers rename, export, delete and sometimes upload.
 * Export renders canvasView to a PDF and either opens ExportActivity or hands the file to
 * RemoteService, asking for storage permission first and resuming in onPermissionReqResult.
 */
package pelnenix.cpr_training_self.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import com.getbase.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import com.jakewharton.rxbinding2.view.RxView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.ChildFragToMainProtocol
import pelnenix.cpr_training_self.activity.ExportActivity
import pelnenix.cpr_training_self.ble.GattCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.CPR_Data_Row
import pelnenix.cpr_training_self.data.CPR_Info
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.data.RemoteCPRMarker
import pelnenix.cpr_training_self.data.UICallback
import pelnenix.cpr_training_self.service.RemoteAction
import pelnenix.cpr_training_self.service.RemoteService
import pelnenix.cpr_training_self.utils.PermissionManager
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.utils.requireView
import pelnenix.cpr_training_self.view.DropView
import pelnenix.cpr_training_self.view.ItemSelectedCallback

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

// A page the system makes again, from saved state, has no callback.
@SuppressLint("ValidFragment")
class RecordFragment(private val toMainCallback:ChildFragToMainProtocol? = null):
        Fragment(),GattCallback,UICallback {

    private lateinit var recyclerView:RecyclerView
    private lateinit var floatingBtn: FloatingActionButton
    /**
     * The adaptor draws into this view, and export renders the same view into the PDF.
     */
    private lateinit var canvasView:LinearLayout
    private lateinit var motherContainer:FrameLayout
    /**
     * Set in attachChild, and the delete path of subMenuClicker calls into it, so the child must
     * be attached before that menu is used.
     */
    lateinit var rcdPoolFrag: RecordPoolFragment

    /**
     * Exists only while a storage permission request is pending; it is unregistered once the
     * result arrives or the view is destroyed.
     */
    private var notManager:NotManager? = null
    private val disposable by lazy { CompositeDisposable() }
    private lateinit var itemAdaptor:ItemAdaptor
    /**
     * VISIBLE_POSITION is the y of the opened list. INVISIBLE_POSITION starts at 1000 dp and is
     * replaced in onCreate by the activity's view height, which puts the container just below the
     * visible area.
     */
    private var VISIBLE_POSITION = Utz.dp2px(130).toFloat()
    private var INVISIBLE_POSITION = Utz.dp2px(1000).toFloat()
    /**
     * Holds the current y of motherContainer and replays it to each new subscriber, so the
     * container is placed as soon as bind subscribes.
     */
    private var screenHeight = BehaviorSubject.createDefault(INVISIBLE_POSITION)
    /**
     * Stays false until the first closeList call, which it turns into a no-op.
     */
    private var initial = false

    /**
     * Starts without a value, so readers must check value before using it.
     */
    internal var info = BehaviorSubject.create<CPR_Info>()
    /**
     * Seeded with an empty list, so the adaptor gets an empty row set on the first bind.
     */
    private var datas = BehaviorSubject.createDefault(listOf<CPR_Data_Row>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so the hidden offset already matches the real height when the
        // container is first placed.
        INVISIBLE_POSITION = Utz.getViewHeight(activity!!).toFloat()
        screenHeight.onNext(INVISIBLE_POSITION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_record,container,false)
        recyclerView = view.findViewById(R.id.recyclerView)
        floatingBtn = view.findViewById(R.id.actionBtn)
        motherContainer = view.findViewById(R.id.motherContainer)
        canvasView = view.findViewById(R.id.canvasView)
        // The container starts hidden, matching the value that screenHeight replays once bind
        // subscribes.
        motherContainer.y = INVISIBLE_POSITION
        itemAdaptor = ItemAdaptor(activity!!, Utz.getViewWidth(activity!!).toFloat(),canvasView)
        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        recyclerView.adapter = itemAdaptor
        // Must come after the views and the adaptor are assigned, because the BehaviorSubjects
        // emit at once into itemAdaptor and motherContainer.
        bind()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child transaction targets motherContainer, which exists only once the view is
        // inflated.
        attachChild()
    }

    /**
     * Menu choices are matched by label text against the same string resources, so the list order
     * can change without breaking dispatch. Any exception is printed and the menu is not shown.
     */
    fun subMenuClicker(){

        try {
            // A cleared selection, sent as a null instance, also blocks the menu.
            if(info.value==null || info.value!!.isNull()) return
            Print.e(TAG,"received!")
            val items = mutableListOf(activity!!.resources.getString(R.string.re_re),
                    activity!!.resources.getString(R.string.ex_re),activity!!.resources.getString(R.string.del_re))
            val bus = Bus.getSharedBus(activity!!)
            val isConnected = bus.socket?.isEntered?.value
            val holder = bus.socket?.master?.value?.masterId
            Print.e(TAG,"isConnected: $isConnected) and holder: $holder")
            // Upload is offered only when a remote master id is known and RemoteCPRMarker includes
            // this record's start time for that holder.
            if(holder!=null && RemoteCPRMarker.isInclude(activity!!,info.value!!.startTime.toString(),holder)){
                items.add(0,"Upload")
            }
            val dropView = DropView(activity!!,object: ItemSelectedCallback {
                override fun onTapped(index: Int,itemStr:String) {
                    val s = items[index]
                    if(s == "Upload"){
                        export(true)
                    } else if(s== activity!!.resources.getString(R.string.re_re)){
                        // The second DropView serves as a text prompt, and itemStr is the entered
                        // name. The in-memory info is changed and re-emitted only when the stored
                        // "renm" update succeeds.
                        val inputDrop = DropView(activity!!,object: ItemSelectedCallback {
                            override fun onTapped(index: Int,itemStr:String) {
                                if(InfoLoadHelper.update(activity!!,info.value!!,"renm",itemStr)){
                                    val t = info.value
                                    if(t!=null){
                                        t.renm = itemStr
                                        info.onNext(t)
                                    }
                                }
                            }
                        })
                        inputDrop.showInputWindow(getString(R.string.enter_name),info.value!!.renm)
                    } else if(s == activity!!.resources.getString(R.string.ex_re)) {
                        export(false)
                    } else if(s== activity!!.resources.getString(R.string.del_re)){
                        // Shows a confirmation first; deletion only happens on confirm.
                        val alertDrop = DropView(activity!!,object: ItemSelectedCallback{
                            override fun onTapped(index: Int,itemStr: String) {
                                rcdPoolFrag.delete(info.value!!)
                            }
                        })
                        alertDrop.showSimpleAlert(getString(R.string.del_re), getString(R.string.del_re_mes))
                    }
                }
            })
            val rightArchor = requireView().findViewById<View>(R.id.rightArchorView)
            dropView.show(rightArchor,items)
        } catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     *
     * UI
     *
     */

    private fun attachChild(){
        Log.e(TAG,"attach point..")
        // A view made again keeps the list that was added the first time.
        if (::rcdPoolFrag.isInitialized && rcdPoolFrag.isAdded) return
        // The callbacks are wired before the commit, so the child has them as soon as it starts.
        rcdPoolFrag = RecordPoolFragment()
        // Busy is set here and cleared by the datas subscriber in bind once the new rows reach the
        // adaptor.
        rcdPoolFrag.focusChanged = {
            // A BehaviorSubject cannot carry null, so a cleared selection comes as
            // CPR_Info.nullInstance.
            info.onNext(it)
            NotManager.sendNotification(activity!!,NotKey.isBusy,true)
            try {
                Log.w(TAG,"close called..")
                closeList()
            } catch (e:Exception){}
            datas.onNext(DataRowHelper.load(activity!!,it.startTime))
        }
        // Each scroll delta moves the container up by that amount, clamped to 0..VISIBLE_POSITION.
        // With 130 and a delta of 40 it becomes 90; a delta of -50 gives 180, clamped back to 130.
        // From the hidden offset, any delta lands on 130.
        rcdPoolFrag.scrolled = {
            val height = Math.max(0f,screenHeight.value!! - it)
            val h = Math.min(VISIBLE_POSITION,height)
            screenHeight.onNext(h)
            toMainCallback?.chilScrolled(PageInfo.record.v,it.toFloat())
        }
        rcdPoolFrag.closeCallback = {
            Log.e(TAG,"closing point")
            closeList()
        }
        // Uses add, not replace, so the check at the top of attachChild can find the existing
        // child when the view is built again.
        childFragmentManager.beginTransaction().add(R.id.motherContainer,rcdPoolFrag,null).commit()
    }

    private fun bind(){
        // There is no distinctUntilChanged, so re-emitting the same renamed object still refreshes
        // the adaptor.
        var d = info.subscribe(Consumer {//allows duplicated same value trigger
            itemAdaptor.updateInfo(it)
        })
        disposable.add(d)
        d = datas.subscribe {
            Print.v(TAG,"will update row: $it")
            itemAdaptor.updateDataRow(it)
            // Pairs with the busy flag set in focusChanged; the seeded empty list also sends false
            // once at bind.
            NotManager.sendNotification(activity!!,NotKey.isBusy,false)
        }
        disposable.add(d)
        // Only the last tap in a 200 ms burst opens the list, and it is delivered on the main
        // thread.
        d = RxView.clicks(floatingBtn)
                .debounce(200,TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe { showList() }
        disposable.add(d)
        d = RxRecyclerView.scrollEvents(recyclerView).subscribe {
            toMainCallback?.chilScrolled(PageInfo.record.v,it.dy().toFloat())
        }
        disposable.add(d)
        // The single place that moves the container; both slides and the child's scrolls end here.
        d = screenHeight.subscribe {
            motherContainer.y = it
        }
        disposable.add(d)
    }

    override fun onDestroyView() {
        notManager?.unregister()
        // clear disposes the bind subscriptions and any running slide but keeps the composite
        // usable for the next bind after the view is made again.
        disposable.clear()
        super.onDestroyView()
    }

    override fun onPermissionReqResult(resultMap: Map<String, Boolean>) {
        super.onPermissionReqResult(resultMap)
        var write:Boolean
        var read:Boolean
        try {
            // A missing entry makes !! throw, and the catch turns that into false.
            read = resultMap[android.Manifest.permission.READ_EXTERNAL_STORAGE]!!
        } catch (e:Exception){ read = false}
        try {
            write = resultMap[android.Manifest.permission.WRITE_EXTERNAL_STORAGE]!!
        } catch (e:Exception){ write = false}
        // Export resumes only with both grants, using the mode saved by the call that asked.
        if(read && write) export(tmpFlag)
        notManager?.unregister()
    }

    /**
     * Carries the upload or export choice across the permission round trip.
     */
    private var tmpFlag = false

    internal fun export(isForUpload:Boolean){

        tmpFlag = isForUpload
        // Without both storage permissions it registers for the result, requests them with code
        // 102 and stops; onPermissionReqResult calls export again.
        if(!PermissionManager.hasPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE
                        , android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            notManager = NotManager(activity!!,this as UICallback)
            notManager?.register(NotKey.permissionResult)
            PermissionManager.reqPermission(activity!!,102,getString(R.string.storage_permission),android.Manifest.permission.READ_EXTERNAL_STORAGE
                    , android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }

        // Busy brackets only the PDF creation.
        NotManager.sendNotification(activity!!,NotKey.isBusy,true)
        // Assumes a record is selected; the menu path has already checked this.
        val info = this.info.value!!
        val file = DropView.createPDFFile(info, canvasView)
        NotManager.sendNotification(activity!!,NotKey.isBusy,false)
        if(isForUpload){
            // Upload needs the file to exist on disk; busy is set again before the service is
            // started.
            val canUpload = file!=null && file.exists()
            if(canUpload){
                NotManager.sendNotification(activity!!,NotKey.isBusy,true)
                Print.e(TAG,"let's upload pdf file..")
                val intent = Intent(activity!!, RemoteService::class.java)
                intent.action = RemoteAction.updateData.str
                intent.putExtra(Extra.ext0.str, this.info.value!!.startTime)
                intent.putExtra(Extra.ext1.str,file!!.absolutePath)
                try {
                    activity!!.startService(intent)
                } catch (e:Exception){e.printStackTrace()}
                // Each successful branch returns, so the toast is reached only when the PDF is
                // null or the upload file is missing.
                return
            }
        } else {
            if(file!=null){
                val intent = Intent(activity!!, ExportActivity::class.java)
                intent.putExtra("renm",this.info.value!!.renm)
                intent.putExtra("file",file)
                activity!!.startActivity(intent)
                return
            }
        }
        Toast.makeText(activity!!,"Fail to export..",Toast.LENGTH_SHORT).show()
    }

    private fun showList(){
        // Each 10 ms tick moves the container linearly from INVISIBLE_POSITION up to
        // VISIBLE_POSITION over 400 ms. With 1000 and 130, tick 20 gives 1000 - 870*200/400 = 565.
        // When the timer ends the ticks, it sets VISIBLE_POSITION exactly, on the main thread.
        val d = Observable.interval(10,TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(
                        Observable.timer(400,TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread()) )
                .doOnComplete { screenHeight.onNext(VISIBLE_POSITION) }
                .subscribe { screenHeight.onNext(INVISIBLE_POSITION -
                            (INVISIBLE_POSITION-VISIBLE_POSITION)*(it*10f)/400f )}
        disposable.add(d)
    }

    private fun closeList(){
        // The first call, from either focusChanged or closeCallback, only sets the flag and leaves
        // the container where it is.
        if(!initial) {
            initial = true
            return
        }

        Print.e(TAG,"close called and height: ${screenHeight.value} and invisible: $INVISIBLE_POSITION")
        // Already hidden, so no slide is needed.
        if(screenHeight.value!!>=INVISIBLE_POSITION) return

        // This is the reverse slide, always starting from VISIBLE_POSITION whatever the current
        // offset is. With 130 and 1000, tick 20 gives 130 + 870*200/400 = 565. On completion the
        // position is pinned to INVISIBLE_POSITION, on the main thread.
        val d = Observable.interval(10,TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .takeUntil(Observable.timer(400,TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                )
                .doOnComplete {screenHeight.onNext(INVISIBLE_POSITION)}
                .subscribe { screenHeight.onNext(VISIBLE_POSITION +
                            (INVISIBLE_POSITION-VISIBLE_POSITION)*(it*10f)/400f )}
        disposable.add(d)

    }

    companion object {
        /**
         * Log tag for Print and Log calls in this class.
         */
        const val TAG = "RECORD_FRAGEMTN"
    }
}
