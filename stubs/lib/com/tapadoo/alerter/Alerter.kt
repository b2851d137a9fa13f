// Stand-in for the com.tapadoo.alerter library, written for this app, with only the members the
// app calls: a banner with a title and a text across the top of an activity, gone after a few
// seconds or on a tap.
package com.tapadoo.alerter

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class Alerter private constructor(private val activity: Activity) {
    private var title = ""
    private var text = ""

    fun setTitle(title: String): Alerter {
        this.title = title
        return this
    }

    fun setText(text: String): Alerter {
        this.text = text
        return this
    }

    fun show() {
        val decor = activity.window.decorView as ViewGroup
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val banner = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#FF7043"))
            setPadding(pad, pad * 2, pad, pad)
            addView(TextView(activity).apply {
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
                this.text = this@Alerter.title
            })
            addView(TextView(activity).apply {
                setTextColor(Color.WHITE)
                this.text = this@Alerter.text
            })
        }
        val remove = Runnable { decor.removeView(banner) }
        banner.setOnClickListener { remove.run() }
        decor.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner.postDelayed(remove, DURATION)
    }

    companion object {
        private const val DURATION = 3000L

        fun create(activity: Activity) = Alerter(activity)
    }
}
