// Stand-in for the com.hookedonplay.decoviewlib library (SeriesItem), written for this app, with
// only the members the app calls: one arc of a DecoView, its colour, range, position and width.
package com.hookedonplay.decoviewlib.charts

class SeriesItem private constructor(builder: Builder) {
    var color = builder.color
    val min = builder.min
    val max = builder.max
    val position = builder.position
    val visible = builder.visible
    val lineWidth = builder.lineWidth

    class Builder(internal val color: Int) {
        internal var min = 0f
        internal var max = 100f
        internal var position = 0f
        internal var visible = true
        internal var lineWidth = 10f

        fun setRange(min: Float, max: Float, initial: Float): Builder {
            this.min = min
            this.max = max
            position = initial
            return this
        }

        fun setInitialVisibility(visible: Boolean): Builder {
            this.visible = visible
            return this
        }

        fun setLineWidth(width: Float): Builder {
            lineWidth = width
            return this
        }

        fun build() = SeriesItem(this)
    }
}
