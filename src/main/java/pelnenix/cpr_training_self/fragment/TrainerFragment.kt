/*
 * Shows the student's trainer list: a header block, the trainers the user follows, and a card at
 * row 1 for the current session or booking. While the search bar has focus, the list holds only
 * the search bar and the search results. loadTrainer loads the socket user, then asks the server
 * for the trainers that list this user; the result goes into viewModel.following, and changes
 * there rebuild the normal list. findActiveSession turns the client's channelCode into
 * viewModel.activeChannel, which inserts, updates or removes the row-1 card. Cell callbacks change
 * these subjects, mostly through syncTrainer, and scroll deltas are smoothed and passed to the
 * host.
 */
package pelnenix.cpr_training_self.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.ChildFragToMainProtocol
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.api.findOne1
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.utils.PermissionManager
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.SmoothingBuf
import pelnenix.cpr_training_self.utils.addOvereScroller
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.model.Trainer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint check is suppressed because the constructor takes the protocol argument; a page the
 * system makes again, from saved state, has none.
 */
@SuppressLint("ValidFragment")
class TrainerFragment(private val childFragInterface: ChildFragToMainProtocol? = null) : Fragment(), TRCellInterface {

    /**
     * Set in onCreate, before onCreateView calls bind, because every subscription and loadTrainer
     * reads it.
     */
    lateinit var bus: Bus
    private var recyclerView: RecyclerView? = null
    val viewModel = TRViewModel()
    /**
     * Holds every subscription made in bind; onDestroy disposes them together.
     */
    private val disposeBag by lazy { CompositeDisposable() }
    var adaptor: TRAdaptor? = null
    /**
     * Each vertical scroll delta passes through smBuff.apply before it reaches the host; d3 clears
     * it whenever scrolling goes idle.
     */
    private var smBuff = SmoothingBuf(3)

    companion object {
        private const val TAG = "TRAINER_FRAG"
    }

    /**
     * Search results only reach the list through searchNotifier, which drops them when focus is
     * false.
     */
    override fun found(trainers: List<Trainer>) {
        viewModel.foundTrainer.onNext(trainers)
    }

    /**
     * Drives d2, which switches the adapter between the normal list and the search-only list.
     */
    override fun searchBarChanged(focused: Boolean) {
        viewModel.isFocused().onNext(focused)
    }

    override fun refreshTrainer() {
        loadTrainer()
    }

    override fun profileTapped() {
        childFragInterface?.movePage(PageInfo.setting)
    }

    override fun guideTapped() {

    }

    /**
     * follow and unfollow share syncTrainer; the Boolean picks between adding and removing.
     */
    override fun follow(trainer: Trainer) {
        syncTrainer(trainer, true)
    }

    override fun unfollow(trainer: Trainer) {
        syncTrainer(trainer, false)
    }

    override fun follow(err: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bus = Bus.getSharedBus(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_trainer, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        adaptor = TRAdaptor(activity!!, this)
        recyclerView!!.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.adapter = adaptor
        // The callback flag is true for overscroll at the start of the list. A reload there is
        // skipped while the search bar has focus, so it doesn't compete with search results.
        recyclerView!!.addOvereScroller(0) { s ->
            Print.e(TAG, "overscrolled and is it start?: $s")
            if (s) {
                if (viewModel.isFocused().value != true) {
                    loadTrainer()
                }
            }
        }
        // Must run after adaptor and recyclerView are set, since the subscriptions and the scroll
        // streams dereference both with !!.
        bind()
        return view
    }

    override fun onDestroy() {
        // Disposing before super stops subject emissions from touching the adapter once the
        // fragment is gone.
        disposeBag.dispose()
        super.onDestroy()
    }

    private fun bind() {

        // Rebuilds the whole normal-mode list and calls notifyDataSetChanged. With two followed
        // trainers and an active card the rows are mainHeader, active, searchBar, guide,
        // subHeader, tr1, tr2, blank (8 rows); without the card there are 7.
        val normalModeItems = {
            // mmain header
            val list = mutableListOf<TRCellWrappwr>(
                    TRCell.mainHeader.toWrapper(),
                    TRCell.searchBar.toWrapper(),
                    TRCell.guide.toWrapper())

            // follow header
            val trHeader = TRCell.subHeader.toWrapper()
            trHeader.setItem(getString(R.string.follw_trs))
            list.add(trHeader)

            // followed trainers
            if (viewModel.following.value!!.isEmpty()) {
                // A non-empty row with a message keeps the section visible when nothing is
                // followed.
                val trainerNull = TRCell.nullCell.toWrapper()
                trainerNull.setItem(getString(R.string.no_tr_foll))
                list.add(trainerNull)
            } else {
                for (item in viewModel.following.value!!) {
                    val trCell = TRCellWrappwr(TRCell.listItem)
                    trCell.setItem(bus.socket?.client?.value, item)
                    list.add(trCell)
                    Print.e(TAG, "sdasd")
                }
                Print.e(TAG, "add all")
            }
            list.add(TRCell.blank.toWrapper())

            // active header
            if (viewModel.activeChannel.value?.channel != null || viewModel.activeChannel.value?.trainer != null) {
                val activeHeader = TRCell.active.toWrapper()
                activeHeader.setItem(viewModel.activeChannel.value!!.channel, viewModel.activeChannel.value!!.trainer)
                // Row 1 is the card slot that activeChannelNotifer and activeItemTapped check
                // through items[1].
                list.add(1, activeHeader)
            }
            adaptor?.items = list
            adaptor?.notifyDataSetChanged()
        }


        val d = viewModel.isBusy()
                .skip(1)
                .subscribe { }
        disposeBag.add(d)

        // skip(1) drops the first emitted value. Losing focus rebuilds the normal list; gaining
        // focus cuts the list down to the search bar alone.
        val d2 = viewModel.isFocused()
                .skip(1)
                .subscribe {
                    Print.e(TAG, "searchBar focus changed to: ${it}")
                    if (!it) {
                        normalModeItems()
                    } else {
                        // If the first row is already the search bar, search mode is already
                        // showing, and rebuilding it would wipe results that are on screen.
                        if (adaptor!!.items.first().type == TRCell.searchBar) return@subscribe

                        // top, search bar
                        adaptor!!.items = listOf(TRCell.searchBar.toWrapper()).toMutableList()
                        adaptor!!.notifyDataSetChanged()
                    }
                }
        disposeBag.add(d2)

        // Runs unless focus is exactly false. The old rows after the search bar are removed, so
        // with num = 5 it calls notifyItemRangeRemoved(1, 4); then the results are appended from
        // position 1.
        val searchNotifier = viewModel.foundTrainer.subscribe {

            if (viewModel.isFocused().value == false) return@subscribe

            val num = adaptor!!.items.size

            // clean list
            adaptor!!.items = mutableListOf<TRCellWrappwr>(TRCell.searchBar.toWrapper())
            if (num > 1) {
                adaptor!!.notifyItemRangeRemoved(1, num - 1)
            }

            //  add trainers
            val list = it.map {
                val tw = TRCell.listItem.toWrapper()
                tw.setItem(bus.socket?.client?.value, it)
                tw
            }.toMutableList()
            adaptor!!.items.addAll(list)
            adaptor!!.notifyItemRangeInserted(1, list.size)
        }
        disposeBag.add(searchNotifier)

        // Any new following list rebuilds the normal list, but only outside search mode.
        val followingNotifier = viewModel.following.subscribe {

            if (viewModel.isFocused().value != true) {
                normalModeItems()
            }
        }
        disposeBag.add(followingNotifier)

        // The 100 ms debounce on the main thread merges bursts into one update and keeps adapter
        // changes on the UI thread. unfollow in syncTrainer can emit twice in a row.
        val activeChannelNotifer = viewModel.activeChannel
                .debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    if (viewModel.isFocused().value != true) {

                        // With a channel or a trainer the card is replaced in place or inserted at
                        // row 1. With neither, the card is removed and the student's channelCode
                        // is cleared.
                        if (it.channel != null || it.trainer != null) {
                            val wrapper = TRCell.active.toWrapper()
                            wrapper.setItem(it.channel, it.trainer)

                            if (adaptor!!.items[1].type.viewType == TRCell.active.viewType) {
                                adaptor!!.items.set(1, wrapper)
                                adaptor!!.notifyItemChanged(1)
                            } else {
                                adaptor!!.items.add(1, wrapper)
                                adaptor!!.notifyItemInserted(1)
                            }
                        } else {
                            if (adaptor!!.items[1].type.viewType == TRCell.active.viewType) {
                                adaptor!!.items.removeAt(1)
                                adaptor!!.notifyItemRemoved(1)
                                // channelCode is cleared locally at once, and on the server by
                                // writing an empty string. The update runs on its own thread so
                                // the call stays off the main thread.
                                bus.socket?.client?.value?.objectId?.let {
                                    bus.socket?.client?.value?.channelCode = null

                                    val qs = JSONObject()
                                    qs.put("objectId", it)
                                    val bound = JSONObject()
                                    bound.put("channelCode", "")
                                    Thread(Runnable {
                                        ApiData.update(Student::class.java.simpleName, qs, bound)
                                    }, "updateSt").start()
                                }
                            }
                        }

                        // With no search results, every listItem row rebinds. In the 8-row example
                        // that is notifyItemChanged(5) and (6).
                        if (viewModel.foundTrainer.value.isNullOrEmpty()) {

                            adaptor?.items?.
                                    mapIndexedNotNull { i, item -> if (item.type == TRCell.listItem) i else null }
                                    ?.forEach { i ->
                                        adaptor?.notifyItemChanged(i)
                                    }
                        }
                    }
                }
        disposeBag.add(activeChannelNotifer)

        // combineLatest waits until both streams have emitted, then pairs each event with the
        // latest value of the other. A state change alone re-emits the last dy, so on idle the
        // buffer is cleared and then gets that dy.
        val d3 = Observables.combineLatest(
                RxRecyclerView.scrollEvents(recyclerView!!),
                RxRecyclerView.scrollStateChanges(recyclerView!!))
                .subscribe {
                    // Clearing smBuff when idle keeps the previous gesture's dy values out of the
                    // next one.
                    if (it.second != null && it.second == RecyclerView.SCROLL_STATE_IDLE) {
                        smBuff.clear()
                    }

                    val am = smBuff.apply(it.first.dy())
                    // The smoothed delta is tagged with this page's PageInfo.trainer.v so the host
                    // knows which child scrolled.
                    childFragInterface?.chilScrolled(PageInfo.trainer.v, am.toFloat())
                }
        disposeBag.add(d3)

        // First load as soon as the subscriptions exist, so the first following emission builds
        // the list.
        loadTrainer()
    }

    private fun loadTrainer() {

        // Only runs when the user has an objectId, and marks the view model busy while the query
        // is in flight.
        val fetchTrainer = {
            bus.user.objectId?.let {

                viewModel.isBusy().onNext(true)

                // Builds {"studentsIds": {"$regex": objectId}}, matching trainers whose
                // studentsIds field matches the user's id as a regular expression.
                val qs = JSONObject().apply { put("\$regex", it) }
                val bound = JSONObject().apply {
                    put("studentsIds", qs)
                }

                val callback = object : ResAsyncCallback<List<Trainer>> {
                    override fun OK(result: List<Trainer>) {

                        viewModel.following.onNext(result)
                        Print.e(TAG, "found following list size: ${result.size}")
                        // findActiveSession's fallback picks a trainer from this list, so it is
                        // only tried when at least one trainer is followed.
                        if (result.isNotEmpty()) {
                            findActiveSession()
                        }
                    }

                    override fun Fail(errStr: String) {
                        viewModel.isBusy().onNext(false)
                    }
                }

                // make and call request packet
                ApiData.makePacket(Trainer::class.java.simpleName, PostAction.Find, null, bound, null)?.let {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {

                            // Each element is parsed alone; one that Gson rejects becomes null and
                            // is filtered out. With 3 objects where the 2nd fails, OK gets 2
                            // trainers. If the whole array fails to parse, OK still gets what was
                            // collected.
                            val list = mutableListOf<Trainer?>()
                            try {
                                val array = JSONArray(result)
                                for (i in 0 until array.length()) {
                                    val generalObj = array.getJSONObject(i)

                                    val obj = try {
                                        Gson().fromJson<Trainer>(generalObj.toString(), Trainer::class.java)
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                        null
                                    }

                                    list.add(obj)
                                }
                            } catch (ex: Exception) {

                            }
                            callback.OK(list.filterNotNull())
                        }

                        override fun Fail(errStr: String) {
                            callback.Fail(errStr)
                        }
                    }).execute(it)
                }

                        ?: callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }
        // Trainers are fetched only after the socket loads the user; a load error clears busy and
        // shows a toast.
        bus.socket!!.load(bus.user, { errStr ->
            if (errStr == null) {
                fetchTrainer()
            } else {
                viewModel.isBusy().onNext(false)
                Toast.makeText(activity!!, errStr, Toast.LENGTH_LONG).show()
            }
        })
    }

    fun findActiveSession() {
        // Does nothing unless the client holds a channelCode.
        bus.socket?.client?.value?.channelCode?.let { code ->

            viewModel.isBusy().onNext(true)

            // Looks for a channel whose inviteCode is the client's code and that has not ended;
            // findOne1 reduces the find to a single Channel or null.
            val bound = JSONObject().apply {
                put("inviteCode", code)
                put("isEnd", false)
            }

            val callback = object : ResAsyncCallback<Channel?> {
                override fun OK(res: Channel?) {
                    viewModel.isBusy().onNext(false)

                    // A found channel replaces only the channel part; the trainer already in
                    // activeChannel is kept.
                    if (res != null) {
                        viewModel.activeChannel.onNext(ChannelPacket(res, viewModel.activeChannel.value!!.trainer))
                    } else {
                        // With no open channel, the fallback is the followed trainer with this
                        // code and the earliest non-zero scheduled value. For scheduled 0.0, 200.0
                        // and 150.0 it picks 150.0. first() throws on an empty list, and that is
                        // caught to leave trainer null.
                        var trainer: Trainer? = null
                        try {
                            trainer = viewModel.following.value!!
                                    .filter {
                                        it.code == code && it.scheduled != 0.0
                                    }
                                    .sortedBy { it.scheduled }
                                    .first()

                        } catch (ex: Exception) {
                        }
                        viewModel.activeChannel.onNext(ChannelPacket(null, trainer))
                    }
                }

                // On failure both parts are cleared, which makes activeChannelNotifer remove the
                // card.
                override fun Fail(errStr: String) {
                    viewModel.isBusy().onNext(false)
                    viewModel.activeChannel.onNext(ChannelPacket(null, null))
                }
            }
            ApiData.find<Channel>(bound, null, callback.findOne1())

        }
    }

    private fun syncTrainer(tr: Trainer, isFollowed: Boolean) {

        // Copies the new studentsIds into the matching search result so its row shows the new
        // follow state.
        val idx = viewModel.foundTrainer.value!!.indexOfFirst {
            it.tid == tr.tid
        }
        if (idx != -1) {
            viewModel.foundTrainer.value!![idx].studentsIds = tr.studentsIds
        }

        // followed trainer index
        val idx2 = viewModel.following.value!!.indexOfFirst {
            it.tid == tr.tid
        }


        // add or remove from followed list
        if (isFollowed) {

            // A trainer already followed is updated in place, which emits nothing. A new one is
            // put first in a new list, and that emission rebuilds the normal list.
            if (idx2 != -1) {

                viewModel.following.value!![idx2].studentsIds = tr.studentsIds

            } else {
                val list = viewModel.following.value!!.toMutableList()
                list.add(0, tr)
                viewModel.following.onNext(list)
            }
        }

        // remove
        else {

            if (idx2 != -1) {
                val list = viewModel.following.value!!.toMutableList()
                list.removeAt(idx2)
                viewModel.following.onNext(list)
            }

            // If tr.tid is null, the comparison is against "#", so a null id can't match a null
            // masterId. Unfollowing the channel's master drops the channel from the card.
            if (viewModel.activeChannel.value!!.channel?.masterId == tr.tid ?: "#") {
                viewModel.activeChannel.onNext(ChannelPacket(null, viewModel.activeChannel.value!!.trainer))
            }

            // The same "#" guard applies; unfollowing the booked trainer drops the trainer from
            // the card.
            if (viewModel.activeChannel.value!!.trainer?.tid == tr.tid ?: "#") {
                viewModel.activeChannel.onNext(ChannelPacket(viewModel.activeChannel.value!!.channel, null))
            }
        }
    }

    /**
     * Ignored in search mode. A reservation dialog opens only when the trainer has a code and a
     * non-zero scheduled value and the client has an objectId.
     */
    override fun listItemTapped(tr: Trainer) {

        Print.e(TAG, "list item tapped, code: ${tr.code} and sch: ${tr.scheduled} -> oid: ${bus.socket?.client?.value?.objectId}")

        if (viewModel.isFocused().value == true) return
        // can reserve trainer
        if (tr.code != null && tr.scheduled != 0.0 && bus.socket?.client?.value?.objectId != null) {
            val context = this.activity!!
            val builder = AlertDialog.Builder(context)
            builder.apply {
                setTitle(getString(R.string.reserv))
                setMessage("${getString(R.string.reserv_mes)} ${tr.notice ?: ""}")
                setPositiveButton(getString(R.string.yes),
                        { dialog: DialogInterface, _ ->
                            // reserve this trainer
                            bus.socket!!.client.value!!.bookSession(tr) {
                                // bookSession reports failure with a non-null message; on success
                                // findActiveSession fetches the new booking for the card.
                                if (it != null) {
                                    Toast.makeText(this@TrainerFragment.context, it, Toast.LENGTH_LONG).show()
                                } else {
                                    // find the active session to enroll now
                                    findActiveSession()
                                }
                            }
                        })
                setNegativeButton(getString(R.string.cacel), null)
            }.show()
        }
    }

    /**
     * Does nothing without a client uid. A channel means joining a live session; a trainer alone
     * means a booking the student can cancel.
     */
    override fun activeItemTapped(ch: Channel?, tr: Trainer?) {
        bus.socket?.client?.value?.uid?.let {

            if (ch != null) {
                // Enters the channel by its invite code only if the socket is not already in one.
                if (bus.socket?.isEntered?.value != true) {
                    bus.socket?.enter(ch.inviteCode!!)
                }

                childFragInterface?.movePage(PageInfo.perform)

                if (!PermissionManager.hasPermission(activity!!, Manifest.permission.RECORD_AUDIO)) {
                    // Asks for RECORD_AUDIO with request code 103 when it is not yet granted.
                    PermissionManager.reqPermission(activity!!, 103, getString(R.string.need_auio_play_per), Manifest.permission.RECORD_AUDIO)
                }
            } else if (tr != null) {

                val context = this.activity!!
                val builder = AlertDialog.Builder(context)
                builder.apply {
                    setTitle(getString(R.string.cacel_session))
                    setMessage(getString(R.string.cancel_reserv_mes))
                    setPositiveButton(getString(R.string.yes),
                            { dialog: DialogInterface, _ ->

                                /** cancel channel mean student left the channel */
                                val qs = JSONObject().apply { put("objectId", bus.socket!!.client.value!!.objectId) }
                                // Cancelling writes an empty channelCode for the student. Only
                                // after the server confirms are the local code cleared and the
                                // row-1 card removed.
                                val bound = JSONObject().apply { put("channelCode", "") }

                                ApiData.update(Student::class.java.simpleName, qs, bound, object : ResAsyncCallback<Boolean> {
                                    override fun OK(res: Boolean) {
                                        bus.socket!!.client.value!!.channelCode = null
                                        if (adaptor!!.items[1].type.viewType == TRCell.active.viewType) {
                                            adaptor!!.items.removeAt(1)
                                            adaptor!!.notifyItemRemoved(1)
                                        }
                                    }

                                    override fun Fail(errStr: String) {
                                        Toast.makeText(activity!!, errStr, Toast.LENGTH_LONG).show()
                                    }
                                })
                            })
                    setNegativeButton(getString(R.string.no), null)
                }.show()
            }

            // For an open, active channel the channel is also published to socket.master before
            // moving to the perform page.
            if (ch != null && !ch.isEnd && ch.isActive()) {
                bus.socket?.master?.onNext(ch)

                childFragInterface?.movePage(PageInfo.perform)
            }
        }
    }
}
