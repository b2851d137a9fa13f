/*
 * Supplies a list with four fixed label and value rows built once at construction, inflating a new
 * row for each position and reading its text from the items list.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.utils.Utz

/**
 * Info adaptor is for information
 * it is not real adaptor on dataset, instead holding own static items
 */
internal class InfoAdaptor(context: Context) : BaseAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * getCount and getView both read this list directly, so its size sets how many rows exist.
     */
    var items: MutableList<InfoItem> = mutableListOf()

    init {
        items.add(InfoItem("App Version", "ver ${Utz.appVersion}", null))
        items.add(InfoItem("Company Info", "Visit Website", "http://www.company.example/"))
        items.add(InfoItem("Product Info", "Product Introduction video",
                "http://play.media.example/uploads/product-video.mp4"))
        items.add(InfoItem("FAQ", "Click to view the FAQ", "http://www.company.example/support/faq"))
    }

    /**
     * The recycled view v is ignored and a row is inflated every call; with a null parent the row
     * root's layout params are not applied.
     */
    override fun getView(index: Int, v: View?, p: ViewGroup?): View {
        return inflater.inflate(R.layout.item_info, null).apply {
            val item = items[index]
            this.findViewById<TextView>(R.id.infotype).text = item.key
            // Only key and value are shown; link is never displayed.
            this.findViewById<TextView>(R.id.infovalue).text = item.value
        }
    }

    /**
     * Returns the position itself, not the InfoItem, so callers must look up items by index.
     */
    override fun getItem(index: Int): Any = index

    override fun getItemId(index: Int): Long = index.toLong()

    override fun getCount(): Int = items.count()
}
