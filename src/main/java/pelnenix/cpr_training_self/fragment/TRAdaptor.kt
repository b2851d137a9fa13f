/*
 * Feeds a RecyclerView from a list of TRCellWrappwr rows, each holding a TRCell kind and a
 * positional payload. The kind's viewType picks the layout in onCreateViewHolder, and TRItemCell
 * then builds only the helper that matches that kind. onBindViewHolder reads payload entries by
 * position and passes them, with the shared TRCellInterface, to that helper. A missing or wrongly
 * typed entry is caught and turned into null or an empty value instead of being thrown.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.credo_edu.Utils.ColorHelper
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.model.Trainer

class TRAdaptor(private val context: Context, private val trInterface: TRCellInterface) : RecyclerView.Adapter<TRAdaptor.TRItemCell>() {
    /**
     * For a known kind, init fills just one of these fields; for blank all of them stay null,
     * which is why binding goes through safe calls.
     */
    class TRItemCell(context: Context, itemView: View, type: TRCell) : RecyclerView.ViewHolder(itemView) {
        internal var nullCell: TRNullCell? = null
        internal var listItemCell: ListItemCell? = null
        internal var subHeaderCell: SubHeaderCell? = null
        internal var guideCell: GuideCell? = null
        internal var searchCell: SearchCell? = null
        internal var boardCell: BoardCell? = null
        internal var trHeaderCell: TRHeaderCell? = null

        init {
            when (type) {
                TRCell.mainHeader -> {
                    trHeaderCell = TRHeaderCell(itemView)
                }

                TRCell.active -> {
                    boardCell = BoardCell(context, itemView)
                }

                TRCell.searchBar -> {
                    searchCell = SearchCell(itemView)
                }

                TRCell.guide -> {
                    guideCell = GuideCell(itemView)
                }

                TRCell.subHeader -> {
                    subHeaderCell = SubHeaderCell(itemView)
                }

                TRCell.listItem -> {
                    listItemCell = ListItemCell(itemView)
                }

                TRCell.nullCell -> {
                    nullCell = TRNullCell(itemView)
                }

                else -> {
                }
            }
        }
    }

    private var cm: ColorHelper = ColorHelper(context)
    private var user: ETUser? = null

    /**
     * Rows in display order; after changing this list the caller must notify the adapter, as
     * RecyclerView requires.
     */
    var items: MutableList<TRCellWrappwr> = ArrayList()

    /**
     * Read once at construction from the shared Bus, so header rows bind with this snapshot of the
     * user.
     */
    init {
        this.user = Bus.getSharedBus(context).user
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TRItemCell {
        // getItemViewType emits the enum's integer and build maps it back, so any unlisted value
        // becomes blank and gets the blank layout.
        val cell = TRCell.build(viewType)
        val layoutId = when(cell) {
            TRCell.mainHeader -> R.layout.item_tr_header
            TRCell.active -> R.layout.item_session_board
            TRCell.searchBar -> R.layout.item_tr_search
            TRCell.guide -> R.layout.item_tr_guide
            TRCell.subHeader -> R.layout.item_tr_sub_header
            TRCell.listItem -> R.layout.item_tr_list_tr_item
            TRCell.nullCell -> R.layout.item_tr_null
            else -> R.layout.item_tr_blank
        }
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return TRItemCell(context, view, cell)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onViewDetachedFromWindow(holder: TRItemCell) {
        super.onViewDetachedFromWindow(holder)
        // Only search rows hold a SearchCell, so unbinding is limited to them as they leave the
        // screen.
        if (holder.itemViewType == TRCell.searchBar.viewType) holder.searchCell?.unbind()
    }

    override fun onBindViewHolder(holder: TRItemCell, position: Int) {
        val wrappwr = items[position]
        val type = wrappwr.type

        when (type) {
            TRCell.mainHeader -> {
                holder.trHeaderCell?.updateCell(user, cm, trInterface)
            }

            TRCell.active -> {
                // With setItem(channel, trainer), first gives the Channel and last gives the
                // Trainer; with a single entry both read the same object, so one cast fails and
                // yields null, and an empty payload yields null for both.
                val ch = try { wrappwr.buff.first() as Channel } catch(e: Exception) { null }
                val tr = try { wrappwr.buff.last() as Trainer } catch(e: Exception) { null }

                holder.boardCell?.updateCell(context, ch, tr, trInterface)
            }

            TRCell.searchBar -> {
                holder.searchCell?.bindCell(context, trInterface)
            }

            TRCell.guide -> {
                holder.guideCell?.apply { setInterface(trInterface) }
            }

            TRCell.subHeader -> {
                // A missing or non-String first entry leaves the sub-header unbound.
                try {
                    val text = wrappwr.buff.first() as String
                    holder.subHeaderCell?.set(text, trInterface)
                } catch (e: Exception) {

                }
            }

            TRCell.listItem -> {
                val trainee = try { wrappwr.buff.first() as Student } catch (e: Exception) { null }
                val trainer = try { wrappwr.buff.last() as Trainer } catch (e: Exception) { null }
                // Binding is skipped when the last entry is not a Trainer, while a missing Student
                // is passed on as null.
                if (trainer == null) return

                holder.listItemCell?.updateCell(context, trainee, trainer, trInterface)
            }

            TRCell.nullCell -> {
                // Falls back to an empty label when the first entry is missing or not a String.
                val label = try { wrappwr.buff.first() as String } catch (e: Exception) { "" }
                holder.nullCell?.explainLabel?.apply {
                    text = label
                }
            }

            else -> {

            }
        }
    }
}
