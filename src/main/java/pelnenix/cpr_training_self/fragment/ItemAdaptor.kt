/*
 * Shows one CPR training record as a fixed list of 17 RecyclerView rows: a main header, three
 * double entries, sub-headers, single entries and a graph row. itemInit builds the rows with "--"
 * placeholders. updateInfo writes record values into them at hard-coded indexes, and updateDataRow
 * stores the chart data on the graph row at index 16. updateDataRow also binds a detached copy of
 * every row into canvasView after 100 ms, using the same updateHolder binder the RecyclerView
 * uses. Graph paths are prepared on the CacheWorkThread and then handed back to the calling
 * thread's Handler, which adds and animates the path views.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.CPR_Data_Row
import pelnenix.cpr_training_self.data.CPR_Info
import pelnenix.cpr_training_self.data.CacheWorkThread
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Utz

class ItemAdaptor(
        internal val context: Context,
        width: Float,
        private var canvasView: LinearLayout
):
        RecyclerView.Adapter<ItemViewHolder>()
{
    private val inflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The given width less 70 dp, in pixels; this is the width that path preparation lays the
     * graph out in.
     */
    internal val WIDTH : Float = width - Utz.dp2px(70)
    /**
     * Runs path preparation off the thread that binds views; it is started once, in init.
     */
    private val workThread: CacheWorkThread = CacheWorkThread("pathPreparer")

    /**
     * Only this class replaces the contents, and the order of the rows fixes the indexes used
     * elsewhere.
     */
    internal var items : MutableList<Item> = mutableListOf()
        private set

    /**
     * Rows must exist before the adapter is bound, since getItemCount and the fixed indexes read
     * them.
     */
    init {
        itemInit()
        workThread.start()
    }

    /**
     * Rebuilds 17 rows in this order: 0 main header, 1 to 3 double entries, 4 sub-header, 5 to 8
     * single entries, 9 sub-header, 10 to 14 single entries, 15 sub-header, 16 graph. Calling it
     * again also drops any graph rows, because the graph item is recreated.
     */
    fun itemInit(){
        items.clear()
        val bnm = context.getString(R.string.bnm)
        val date = context.getString(R.string.date)
        val unm = context.getString(R.string.unm)
        val time = context.getString(R.string.time)
        val renm = context.getString(R.string.renm)
        val cpiDur = context.getString(R.string.cpi_dur)
        val tc = context.getString(R.string.tc)
        val pbs = context.getString(R.string.p_b_s)
        val pms = context.getString(R.string.p_m_s)
        val acp = context.getString(R.string.a_c_p)
        val apaa = context.getString(R.string.a_p_aa)
        val cre = context.getString(R.string.c_re)
        val totlc = context.getString(R.string.totl_c)
        val corr = context.getString(R.string.corr)
        val averr = context.getString(R.string.averr)
        val averrr = context.getString(R.string.averrr)
        val averAn = context.getString(R.string.aver_an)
        val grapha = context.getString(R.string.grapha)

        items.apply {

            this.add(Item(ItemType.MainHeader))
            // Placeholder values stay on screen until updateInfo replaces them.
            this.add(Item(ItemType.DoubleEntry, bnm, "--", date, "----.--.--" ))
            this.add(Item(ItemType.DoubleEntry, unm, "--", time, "--:--" ))
            this.add(Item(ItemType.DoubleEntry, renm, "--", cpiDur, "--"))

            this.add(Item(ItemType.SubHeader, tc))
            this.add(Item(ItemType.SingleEntry, pbs, "--"))
            this.add(Item(ItemType.SingleEntry, pms, "--"))
            this.add(Item(ItemType.SingleEntry, acp, "--"))
            this.add(Item(ItemType.SingleEntry, apaa, "--"))

            this.add(Item(ItemType.SubHeader, cre))
            this.add(Item(ItemType.SingleEntry, totlc, "--"))
            this.add(Item(ItemType.SingleEntry, corr, "--"))
            this.add(Item(ItemType.SingleEntry, averr, "--"))
            this.add(Item(ItemType.SingleEntry, averrr, "--"))
            this.add(Item(ItemType.SingleEntry, averAn, "--"))

            this.add(Item(ItemType.SubHeader, grapha))
            this.add(Item(ItemType.Graph))

        }
    }

    /**
     * A null info, or one whose isNull() is true, resets every row to its placeholder instead of
     * writing values.
     */
    fun updateInfo(info: CPR_Info?){
        if(info != null && !info.isNull()){
            items[1].lv = info.bnm
            items[1].rv = Utz.convertToMYD(info.startTime)
            items[2].lv = info.unm
            items[2].rv = Utz.convertToHMA(info.startTime)
            items[3].lv = info.renm
            // Duration in milliseconds, shown as mm:ss; a value of zero or less falls back to
            // 120000, shown as "02:00". For example, 125000 gives 125000/60000 = 2 and
            // (125000/1000)%60 = 5, so "02:05".
            var l = info.endTime - info.startTime
            if(l <= 0) l = 120000
            items[3].rv = String.format("%02d",
                    l/60000) + ":" + String.format("%02d",
                    (l/1000)%60)
            // b_ex and a_ex may be null and then show "--"; m_ex and f_ex are printed directly.
            items[5].lv = info.b_ex?.toString() ?: "--"
            items[6].lv = info.m_ex.toString()
            items[7].lv = info.f_ex.toString()
            items[8].lv = info.a_ex?.toString() ?: "--"
            items[10].lv = info.totalCount.toString()
            items[11].lv = info.properCount.toString()
            items[12].lv = String.format("%.1f",info.aver_depth)
            items[13].lv = String.format("%.1f",info.aver_bpm)
            // Maps ratio_angle to 90 minus ratio times 90, so 0 gives 90.0, 1 gives 0.0 and 0.25
            // gives 67.5.
            items[14].lv = String.format("%.1f",90 - (info.ratio_angle)*90)
        }else{
            itemInit()
        }
        // Start 0 with count 17 covers every row built by itemInit.
        notifyItemRangeChanged(0,17)
    }

    /**
     * A null list stays null on the graph item; otherwise a mutable copy is kept, so later changes
     * to the caller's list are not seen.
     */
    fun updateDataRow (row: List<CPR_Data_Row>?) {
        items[16].rows = row?.toMutableList()
        notifyItemChanged(16)

        // remove canvases if already added
        try {
            // Clears earlier copies so that repeated calls do not stack duplicate rows in
            // canvasView.
            canvasView.removeAllViews()
        }catch(e: Exception){}

        // add canvases
        val HANDLER = Handler()
        // After 100 ms, every row is inflated without a parent, bound and appended to canvasView.
        // The graph row's binding also starts its own renderGraph for that copy. Handler() uses
        // the Looper of the thread calling this method.
        HANDLER.postDelayed(
                {
                    items.forEachIndexed { i, _ ->
                        val holder = getViewHolderAtPosition(null, null, i)
                        updateHolder(holder, i)
                        canvasView.addView(holder.itemView)
                    }
                }, 100
        )
    }

    /**
     * ItemType.from in getViewHolderAtPosition turns this value back into the type.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.v

    /**
     * RecyclerView calls this with a parent and a viewType. updateDataRow calls it with only a
     * position. If no type can be found, the holder gets a null view.
     */
    private fun getViewHolderAtPosition(parent: ViewGroup?, viewType: Int?, position: Int?): ItemViewHolder {
        var view : View? = null
        var type : ItemType? = null

        // The position is read only when no viewType is given.
        if(viewType == null && position != null) type = items[position].type
        else if(viewType != null) type = ItemType.from(viewType)

        if(parent == null) when(type){
            // A null root makes the inflater ignore the layout parameters of the layout's root
            // element.
            ItemType.MainHeader -> view = inflator.inflate(R.layout.item_record_main_header, null)
            ItemType.SubHeader -> view = inflator.inflate(R.layout.item_record_sub_header, null)
            ItemType.DoubleEntry -> view = inflator.inflate(R.layout.item_record_double_entries, null)
            ItemType.SingleEntry -> view = inflator.inflate(R.layout.item_record_single_entry, null)
            ItemType.Graph -> view = inflator.inflate(R.layout.item_record_graph, null)
            null -> {}
        } else if(type != null) when(type){
            // attachToRoot is false because RecyclerView attaches the view itself.
            ItemType.MainHeader -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_main_header, parent, false)
            ItemType.SubHeader -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_sub_header, parent, false)
            ItemType.DoubleEntry -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_double_entries, parent, false)
            ItemType.SingleEntry -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_single_entry, parent, false)
            ItemType.Graph -> view = LayoutInflater.from(parent.context).inflate(R.layout.item_record_graph, parent, false)
        }
        return ItemViewHolder(type, view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder = getViewHolderAtPosition(parent, viewType, null)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = updateHolder(holder, position)

    /**
     * Shared by RecyclerView binding and the canvasView copies. MainHeader has nothing to fill and
     * falls through to else.
     */
    private fun updateHolder(holder: ItemViewHolder, position: Int){
        val item = items[position]
        when(item.type) {
            ItemType.SubHeader -> {
                holder.subHeader?.text = item.lk
            }
            ItemType.DoubleEntry -> {
                holder.leftKeyLabel?.text = item.lk
                holder.leftValueLabel?.text = item.lv
                holder.rightKeyLabel?.text = item.rk
                holder.rightValueLabel?.text = item.rv
            }
            ItemType.SingleEntry -> {
                holder.leftKeyLabel?.text = item.lk
                holder.leftValueLabel?.text = item.lv
            }
            ItemType.Graph -> {
                // Render the graph
                renderGraph(holder)
            }
            else -> {}
        }
    }

    /**
     * Tears down any earlier path views on this holder, then builds new ones from items[16].rows.
     */
    private fun renderGraph(holder: ItemViewHolder) {
        Print.v("APTH", "render graph called")
        // clear anim
        try {
            // Each step has its own try block, so a missing or detached canvas skips only that
            // step.
            holder.canvasDepths?.clearAnimation()
            holder.canvasDepths?.setPaths(null)
        } catch (e: Exception){}
        try {
            holder.canvasBpm?.clearAnimation()
            holder.canvasBpm?.setPath(null)
        } catch (e: Exception){}

        // remove canvases if already added
        try {
            (holder.canvasDepths?.parent as ViewGroup).removeView(holder.canvasDepths)
        } catch(e: Exception){}
        // Casting a null parent to ViewGroup throws, and the catch then skips the removal.
        try {
            (holder.canvasBpm?.parent as ViewGroup).removeView(holder.canvasBpm)
        } catch(e: Exception){}

        // prepare path
        val HANDLER = Handler()
        // Runs on the worker thread and reads items[16].rows at the time it runs, not at the time
        // it is posted.
        val forPrepare = Runnable {
            val packet = CPR_Data_Row.preparePath(
                    items[16].rows,
                    WIDTH)

            Print.v("TAG", "prepared path: $packet")

            // View changes are posted back to the thread that created HANDLER.
            HANDLER.post {
                // A null packet leaves the graph empty, because the old canvases were already
                // removed.
                if(packet != null) {
                    // add new canvases
                    val depCanvas = inflator.inflate(R.layout.path_view, null)
                    val bpmCanvas = inflator.inflate(R.layout.path_view, null)
                    holder.canvasDepths = depCanvas.findViewById(R.id.pathsview)
                    holder.canvasBpm = bpmCanvas.findViewById(R.id.pathsview)
                    holder.lineCanvas?.addView(holder.canvasDepths)
                    holder.lineCanvas?.addView(holder.canvasBpm)

                    holder.canvasDepths?.setPaths(packet.dPaths)
                    holder.canvasBpm?.setPath(packet.bPath)
                    holder.canvasDepths?.setPathColor(context.resources.getColor(R.color.colorSecondaryPrimaryDark))
                    holder.canvasBpm?.setPathColor(context.resources.getColor(R.color.colorAccent))

                    Print.w("TAG", "drawing called, cd: " +
                            "${holder.canvasDepths?.pathAnimator} and bs: " +
                            "${holder.canvasBpm?.pathAnimator}")
                    // Both paths animate over 1500 ms with an accelerating interpolator and keep
                    // their final frame through setFillAfter.
                    holder.canvasDepths?.pathAnimator
                            ?.duration(1500)
                            ?.interpolator(AccelerateInterpolator())
                            ?.start()
                    holder.canvasBpm?.pathAnimator
                            ?.duration(1500)
                            ?.interpolator(AccelerateInterpolator())
                            ?.start()
                    holder.canvasDepths?.setFillAfter(true)
                    holder.canvasBpm?.setFillAfter(true)
                }
            }
        }

        // Queues preparation on the worker thread; the view work then happens later, through
        // HANDLER.
        workThread.postTask(forPrepare)
    }

    companion object {
        private const val UNKNOWN = "Unknown"
    }
}
