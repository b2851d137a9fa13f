/*
 * Drives a RecyclerView of CPR records grouped into date sections, where each TagInfo holds one
 * section's key string, its loaded entries and a loading flag. At startup the section keys are
 * loaded on a CacheWorkThread, and later sections are filled on demand by loadChild; each result
 * is posted back to the main looper before the adapter is notified. Positions are resolved by
 * flattening the sections into header indices, each followed by that section's entries. Each bound
 * view carries its position as its tag, so the click listeners can map it back through getItem.
 * focusInfo holds the highlighted record, and isSelectingMode switches taps from focusing a record
 * to toggling its selection for deleteReport.
 */
package pelnenix.cpr_training_self.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.CPR_Info
import pelnenix.cpr_training_self.data.CacheWorkThread
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.ResourceProvider
import pelnenix.cpr_training_self.utils.Utz

import io.reactivex.subjects.BehaviorSubject

internal class RcdAdaptor(private val contxt: Context, var nullView: View?) : RecyclerView.Adapter<RcdHolder>() {
    /**
     * Sections in display order, newest first; replaced wholesale by the loader, deleteReport and
     * clearSelection, and changed in place by appendInfo, clicks and loadChild.
     */
    private var items: MutableList<TagInfo> = mutableListOf()
    private val resProvider = ResourceProvider(contxt)
    /**
     * Started in init; every load and delete in this class is posted to it.
     */
    var workThread: CacheWorkThread = CacheWorkThread("rcdloader")
    /**
     * Emits the record to highlight; CPR_Info.nullInstance is emitted when there is no record to
     * focus.
     */
    var focusInfo: BehaviorSubject<CPR_Info> = BehaviorSubject.create()
    /**
     * Starts false; a long press sets it true, which shows the check boxes and makes taps on
     * records toggle their selection.
     */
    var isSelectingMode: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    companion object {
        private const val TAG = "RCD_ADAPTOR"
    }

    init {
        workThread.start()

        // Lists the section keys, then loads only the first section's entries sorted newest
        // startTime first, so the top section opens expanded and its newest record becomes the
        // initial focus.
        val task = Runnable {
            var first: CPR_Info? = null

            InfoLoadHelper.loadYMDList(contxt)?.let { ymdList ->
                items = ymdList.map { TagInfo(it) }.toMutableList()

                items.first().run {
                    InfoLoadHelper.loadInfo(contxt, "ymd", str)?.apply {
                        items[0].list = toMutableList().sortedByDescending { it.startTime }.toMutableList()

                        // first() throws when the section has no entries, and the catch leaves the
                        // initial focus null.
                        first = try {
                            items[0].list.first()
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
            }

            // The adapter and views may only be touched on the main thread.
            Handler(Looper.getMainLooper()).post {
                // A record focused before the list loaded (from the home page's cards) stays.
                if (!focusInfo.hasValue()) focusInfo.onNext(first ?: CPR_Info.nullInstance)
                nullView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                notifyDataSetChanged()
            }
        }

        // Handler() is bound to the constructing thread's looper, so the load is queued on the
        // worker 100 ms after construction.
        Handler().postDelayed({ workThread.postTask(task) }, 100)
    }

    fun appendInfo(info: CPR_Info) {
        // Null when there are no sections yet.
        val cndt: TagInfo? = try {
            items.first()
        } catch (e: Exception) {
            null
        }

        // The record joins the top section only when its ymd matches that section's key; otherwise
        // a new section holding just this record is put in front.
        if (cndt?.str == info.ymd) {
            try {
                // A record whose startTime equals the newest entry's is treated as a repeat and
                // ignored, leaving focus and the list untouched; an empty section throws here and
                // is caught, so the insert still happens.
                items[0].list.first().let { if (it.startTime == info.startTime) return }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            items[0].list.add(0, info)
        } else {
            items.add(0, TagInfo(info.ymd).apply { list.add(info) })
            Log.e(TAG, "new ti appended at first point......")
        }

        Log.e(TAG, "appendInfo called: ${info.startTime} and infoList size: ${items.size}, and item list size: ${items.first().list.size}")

        focusInfo.onNext(info)
        nullView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RcdHolder {
        // View type -1 inflates nothing, giving a holder with a null view.
        val view = when (viewType) {
            0 -> LayoutInflater.from(parent.context).inflate(R.layout.item_rcd_ymd, parent, false)
            1 -> LayoutInflater.from(parent.context).inflate(R.layout.item_rcd_score, parent, false)
            else -> null
        }

        return RcdHolder(viewType == 0, view)
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        // Headers are the Int section indices and entries are CPR_Info objects, matching getItem's
        // flattened list.
        return when (item) {
            is Int -> 0
            is CPR_Info -> 1
            else -> -1
        }
    }

    // Flattened view: each section index is followed by the entries of that section
    fun getItem(position: Int): Any? {
        // Rebuilt on every call: with section 0 holding a1, a2 and section 1 holding b1 the list
        // is [0, a1, a2, 1, b1], so position 3 gives header 1 and position 5 is out of range and
        // returns null.
        val list: MutableList<Any> = mutableListOf()

        items.forEachIndexed { index, tagInfo ->
            list.add(index)
            tagInfo.list.forEach { list.add(it) }
        }

        return try {
            list[position]
        } catch (e: Exception) {
            null
        }
    }

    override fun getItemCount(): Int {
        return if (items.isNotEmpty()) {
            // Sums each section's count; the empty case is handled separately because reduce
            // throws on an empty list.
            items.map { it.count }.reduce { acc, it -> acc + it }.apply { Log.e(TAG, "items childs count: $this") }
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RcdHolder, position: Int) {
        getItem(position)?.let { item ->
            holder.hview?.apply {
                // itemClicked reads this position back to find the item.
                tag = position
                setOnClickListener(itemClicked)
                setOnLongClickListener(itemLongClicked)
            }

            when (item) {
                is Int -> try {
                    val model = items[item]

                    // The arrow turns 90 degrees when the section has loaded entries, which is how
                    // an expanded section is shown.
                    holder.arrView?.rotation = if (model.list.size == 0) 0f else 90f
                    holder.dateProgress?.visibility = if (model.isLoading) View.VISIBLE else View.INVISIBLE
                    holder.dateNameLabel?.text = Utz.convertToEEMMYD(model.str)
                } catch (e: Exception) {
                }

                is CPR_Info -> {
                    try {
                        holder.checkBox?.visibility = if (isSelectingMode.value == true) View.VISIBLE else View.GONE
                        holder.checkBox?.isChecked = item.isSelected
                        holder.nameLabel?.text = item.renm
                        holder.nameLabel?.setTextColor(
                                if (focusInfo.value?.startTime == item.startTime)
                                    resProvider.getColor(R.color.colorPrimaryDark)
                                else
                                    Color.parseColor("#333333"))

                        holder.timeLabel?.text = Utz.convertToHMA(item.startTime)
                        holder.scoreLabel?.text = item.f_ex.toString()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    private val itemClicked = View.OnClickListener {
        if (it == null)
            return@OnClickListener
        else if (it.tag == null || it.tag !is Int)
            return@OnClickListener

        val item = getItem(it.tag as Int)

        if (item != null)
            try {
                if (item is Int) {
                    // A header tap toggles it: an empty section loads its entries in the
                    // background, and a loaded one collapses by clearing its list. The notify
                    // below shows the loading progress that loadChild sets.
                    if (items[item].list.isEmpty())
                        loadChild(item)
                    else
                        items[item].list.clear()

                    notifyDataSetChanged()
                } else if (item is CPR_Info) {
                    if (isSelectingMode.value == true) {
                        try {
                            // indexOf on a new TagInfo means the section match depends on
                            // TagInfo's equals; entries inside it are then matched by startTime.
                            val tagInfoIndex = items.indexOf(TagInfo(item.ymd))
                            if (tagInfoIndex != -1)
                                items[tagInfoIndex].list.forEachIndexed { infoIndex, cpr_info ->
                                    if (cpr_info.startTime == item.startTime) {
                                        items[tagInfoIndex].list[infoIndex].isSelected = !items[tagInfoIndex].list[infoIndex].isSelected
                                        Print.e(TAG, "found item position: $infoIndex")

                                    }
                                }

                            Print.e(TAG, "found section: $tagInfoIndex")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        Print.w(TAG, "updating point: ${it.tag}")
                        // Only the tapped row is rebound, since a selection change affects no
                        // other row.
                        notifyItemChanged(it.tag as Int)
                    } else {
                        focusInfo.onNext(item)
                        // A full refresh is needed so the previously focused row also loses its
                        // highlight.
                        notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
            }
    }

    private val itemLongClicked = View.OnLongClickListener {
        isSelectingMode.onNext(true)
        Print.w(TAG, "Long click occurs")

        // Returning true consumes the press, so the click listener does not also fire for it.
        true
    }

    fun deleteReport(selected: CPR_Info?) {
        // A given record deletes just that one; with null, every selected entry across all
        // sections is deleted. An empty result shows no dialog.
        val selectList: List<Long> = selected?.let { listOf(it.startTime) }
                ?: items.flatMap { it.list }.filter { it.isSelected }.map { it.startTime }

        if (selectList.isNotEmpty()) {
            AlertDialog.Builder(contxt).apply {
                setTitle(contxt.getString(R.string.del_rcd_tlt))
                setMessage(contxt.getString(R.string.del_rcd_mes))
                setPositiveButton(contxt.getString(R.string.yes), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, which: Int) {
                        // Entries are removed from memory first; sections left empty stay in the
                        // list.
                        val nw = items.map {
                            it.list = it.list.filter { !selectList.contains(it.startTime) }.toMutableList()
                            it
                        }

                        items = nw.toMutableList()
                        notifyDataSetChanged()

                        // If the focused record was deleted, focus moves to the newest entry of
                        // the top section, or to nullInstance when there is none.
                        if (selectList.contains(focusInfo.value!!.startTime))
                            focusInfo.onNext(try {
                                items[0].list[0]
                            } catch (e: Exception) {
                                null
                            } ?: CPR_Info.nullInstance)

                        // Stored data is removed per startTime on the worker thread, after the
                        // list has already updated.
                        workThread.postTask(Runnable {
                            for (time in selectList) {
                                DataRowHelper.flush(contxt, time)
                                InfoLoadHelper.delete(contxt, "sttime", time.toString())
                            }
                        })
                    }
                })

                setNegativeButton(contxt.getString(R.string.no), null)
                show()
            }
        }
    }

    fun clearSelection() {
        // Clears isSelected on every loaded entry; the adapter is not notified here, so the check
        // boxes change only on the next rebind.
        items = items.map { tagInfo ->
            tagInfo.let { info ->
                info.list = info.list.map {
                    it.isSelected = false
                    it
                }.toMutableList()
                info
            }
        }.toMutableList()
    }

    private fun loadChild(index: Int) {
        // The header's progress view shows this flag once the caller notifies; the worker clears
        // it when the load ends.
        items[index].isLoading = true

        val task = Runnable {
            // A null result leaves the section's list as it was, but the loading flag is still
            // cleared below.
            InfoLoadHelper.loadInfo(contxt, "ymd", items[index].str)?.apply {
                items[index].list = sortedByDescending { it.startTime }.toMutableList()
            }

            items[index].isLoading = false

            // Posted to the main looper because the adapter may not be notified from the worker
            // thread.
            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }

        workThread.postTask(task)
    }
}
