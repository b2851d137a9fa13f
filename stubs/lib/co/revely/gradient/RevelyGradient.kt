// Stand-in for the co.revely.gradient library, written for this app, with only the members the
// app calls: a linear gradient of the given colours set as a view's background.
package co.revely.gradient

import android.graphics.drawable.GradientDrawable
import android.view.View

class RevelyGradient private constructor() {
    private var colors = intArrayOf()

    fun colors(colors: IntArray): RevelyGradient {
        this.colors = colors
        return this
    }

    fun onBackgroundOf(view: View) {
        view.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    companion object {
        fun linear() = RevelyGradient()
    }
}
