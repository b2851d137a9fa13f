// Stand-in for the com.rbrooks.indefinitepagerindicator library, written for this app, with only
// the members the app calls: a row of dots, one per page of a ViewPager, the current one darker.
package com.rbrooks.indefinitepagerindicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class IndefinitePagerIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var pager: ViewPager? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 3 * resources.displayMetrics.density

    fun attachToViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        viewPager.adapter?.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = invalidate()
        })
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val viewPager = pager ?: return
        val count = viewPager.adapter?.count ?: 0
        val gap = radius * 4
        var x = (width - gap * (count - 1)) / 2f
        for (i in 0 until count) {
            paint.color = if (i == viewPager.currentItem) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(x, height / 2f, radius, paint)
            x += gap
        }
    }
}
