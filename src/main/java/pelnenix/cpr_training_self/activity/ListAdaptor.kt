/*
 * Supplies the rows of a fixed list of third-party libraries, each showing a name, a project link
 * and a licence note. The entries are built once in items. getCount reports how many there are,
 * and getView inflates R.layout.item_source for a position and fills its three text views from the
 * matching ListItem. Only the final row shows the space3 spacer, which adds trailing room after
 * the last entry. Positions double as item identities, because getItem and getItemId both return
 * the index.
 */
package pelnenix.cpr_training_self.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Space
import android.widget.TextView

import pelnenix.cpr_training_self.R

internal class ListAdaptor(private val context: Context) : BaseAdapter() {
    /**
     * Taken once from the constructor context and reused for every row inflation.
     */
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Order here is display order. getCount and the last-row spacer both follow this list, so
     * adding or removing an entry needs no other change.
     */
    private val items = mutableListOf<ListItem>(
            ListItem("RxKotlin","https://github.com/ReactiveX/RxKotlin","Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("PagerSlidingTabStrip","https://github.com/jpardogo/PagerSlidingTabStrip","Copyright 2013 Tomas Brenner\nLicensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("RxBinding","https://github.com/JakeWharton/RxBinding","Copyright (C) 2015 Lena Hartwig\nLicensed under the Apache License, Version 2.0 (the \"License\");"),
            ListItem("StatusBarUtil","https://github.com/laobie/StatusBarUtil","Copyright 2016 Marco Feld\nLicensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("Android Indefinite Pager Indicator","https://github.com/rbro112/Android-Indefinite-Pager-Indicator","MIT License\n" +
                    "Copyright (c) 2017 Nina Albers"),
            ListItem("Android-SpinKit","https://github.com/ybq/Android-SpinKit","The MIT License (MIT)\n" +
                    "Copyright © 2016 dev_kiwi"),
            ListItem("Picasso","https://github.com/square/picasso","Copyright 2013 Square, Inc.\nLicensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("SpeedView","https://github.com/anastr/SpeedView","Copyright 2016 Omar Selvin\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("DecoView","https://github.com/bmarrdev/android-DecoView-charting","Copyright 2016 Paul Dresner\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("Alerter","https://github.com/Tapadoo/Alerter","The MIT License (MIT)\n" +
                    "Copyright 2017 Tapadoo, Dublin."),
            ListItem("Android Ripple Background","https://github.com/skyfishjy/android-ripple-background","The MIT License (MIT)\n" +
                    "Copyright (c) 2014 Lin Ostra"),
            ListItem("FloatingActionButton","https://github.com/futuresimple/android-floating-action-button","Copyright (C) 2014 Karl Wenning\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("TextDrawable","https://github.com/amulyakhare/TextDrawable","The MIT License (MIT)\n" +
                    "Copyright (c) 2014 Priya Sendal"),
            ListItem("AutoFitTextView","https://github.com/grantland/android-autofittextview","Copyright 2014 Owen Tasker\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("Loader View for Android","https://github.com/elye/loaderviewlibrary?utm_source=android-arsenal.com&utm_medium=referral&utm_campaign=4243","Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("android-pathview","https://github.com/geftimov/android-pathview","Copyright 2016 Ivo Ranchev\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("Android-PickerView","https://github.com/aiven163/Android-PickerView-1","Copyright 2014 Bigkoo\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("MaterialEditText","https://github.com/rengwuxian/MaterialEditText","Copyright 2014 coder_maple\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")"),
            ListItem("RoundedLetterView","https://github.com/pavlospt/RoundedLetterView","Copyright 2014 Nikos Arvanitis\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\")")
    )

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
        val vw =layoutInflater.inflate(R.layout.item_source,null)
        // i comes from the list view and stays below getCount, so indexing items here is in range.
        val item = items[i]
        vw.findViewById<TextView>(R.id.tlt).text = item.title
        vw.findViewById<TextView>(R.id.link).text = item.link
        vw.findViewById<TextView>(R.id.explain).text = item.explanation
        // With the 19 entries above, lastIndex is 18. Only position 18 shows the spacer; every
        // other row sets it to GONE, so it takes no room.
        vw.findViewById<Space>(R.id.space3).visibility = if(i==items.lastIndex) View.VISIBLE else View.GONE
        return vw
    }

    /**
     * Returns the position itself, so callers get an Int index rather than a ListItem.
     */
    override fun getItem(i: Int): Any {
        return i
    }

    /**
     * Ids are positions; items is never modified inside this class, so the ids stay tied to the
     * same entries.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Sets how many rows the list view asks getView for.
     */
    override fun getCount(): Int {
        return items.size
    }
}
