// Stand-in for the com.jaeger.library StatusBarUtil library, written for this app, with only the
// members the app calls: it sets the colour of an activity's status bar.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

object StatusBarUtil {

    fun setColor(activity: Activity, color: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /** A black status bar with the given alpha (0 to 255). */
    fun setTranslucent(activity: Activity, alpha: Int) {
        setColor(activity, Color.argb(alpha, 0, 0, 0))
    }
}
