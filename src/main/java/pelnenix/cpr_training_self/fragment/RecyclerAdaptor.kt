/*
 * Feeds a RecyclerView a fixed list of four rows: two text rows showing the count and name from
 * InfoLoadHelper.getHighest, and two icon rows. The rows and the loaded packet are built once in
 * init, so later changes to the stored data show only in a new adaptor. onBindViewHolder styles
 * each row by its position, and a tap on any row passes that position to itemTapped.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.utils.Utz

internal class RecyclerAdaptor(private val context: Context, private val itemTapped: ((Int)->Unit)) : RecyclerView.Adapter<MainViewHolder>(){

    /**
     * Order matters: onBindViewHolder picks styling by index, so index 0 is the count row, 1 the
     * name row, 2 and 3 the icon rows.
     */
    private val items = mutableListOf<RItems>()
    val packet: InfoLoadHelper.Companion.InfoAndCount

    init {
        var string = context.getString(R.string.rcds)
        // Rows 0 and 1 store 0 and 1 as imvSource, but only positions 2 and 3 ever set an image,
        // so those values are not read as drawables.
        items.add(RItems(0, string))

        string = context.getString(R.string.stop_rank)
        items.add(RItems(1, string))

        string = context.getString(R.string.try_it_now)
        items.add(RItems(R.mipmap.home, string))

        string = context.getString(R.string.see_how_to_do)
        items.add(RItems(R.mipmap.question, string))

        // Read once per adaptor instance, so a rebind shows the same count and name.
        packet = InfoLoadHelper.getHighest( context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val item = items.get(position)
        when(position){
            0 ->{
                holder.imvTx.setText(packet.count.toString())
                holder.imvTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utz.dp2px(35).toFloat())
                holder.imvTx.setTextColor(context.resources.getColor(R.color.colorPrimaryDark))
            }
            1 ->{
                holder.imvTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utz.dp2px(25).toFloat())
                // Falls back to "--" when no info was loaded.
                holder.imvTx.setText(packet.info?.renm ?: "--")
                holder.imvTx.setTextColor(context.resources.getColor(R.color.colorAccent))
            }
            2 ->{
                holder.imv.setImageResource(item.imvSource)
                holder.imv.setColorFilter(context.resources.getColor(R.color.colorSecondaryPrimary))
            }
            3 ->{
                holder.imv.setImageResource(item.imvSource)
                holder.imv.setColorFilter(context.resources.getColor(R.color.colorPrimary))
            }
        }
        holder.txt.setText(item.txt)
        holder.cont.setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(view: View) {
                        // The position is captured at bind time, which matches the tapped row
                        // because the list never changes after init.
                        itemTapped.invoke(position)
                    }
                }
        )
    }

}
