// Stand-in for the com.hookedonplay.decoviewlib library (DecoView), written for this app, with
// only the members the app calls: a ring chart that draws each added series as an arc from
// twelve o'clock, clockwise, and runs the colour-change events given to it.
package com.hookedonplay.decoviewlib

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent

class DecoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val series = mutableListOf<SeriesItem>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val oval = RectF()

    /** Returns the series' index, for events aimed at it. */
    fun addSeries(item: SeriesItem): Int {
        series.add(item)
        invalidate()
        return series.size - 1
    }

    fun addEvent(event: DecoEvent) {
        val item = series.getOrNull(event.index) ?: return
        when (event.type) {
            DecoEvent.EventType.EVENT_COLOR_CHANGE -> ValueAnimator.ofArgb(item.color, event.color).apply {
                duration = event.duration
                addUpdateListener {
                    item.color = it.animatedValue as Int
                    invalidate()
                }
                start()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        for (item in series) {
            if (!item.visible) continue
            val half = item.lineWidth / 2
            oval.set(half, half, width - half, height - half)
            paint.color = item.color
            paint.strokeWidth = item.lineWidth
            val sweep = 360f * (item.position - item.min) / (item.max - item.min)
            canvas.drawArc(oval, -90f, sweep, false, paint)
        }
    }
}
