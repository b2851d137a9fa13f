// Stand-in for the com.github.anastr.speedviewlib library, written for this app, with only the
// members the app calls: a half-circle gauge whose needle moves to the value it is given.
package com.github.anastr.speedviewlib

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SpeedView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var speed = 0f
    private var animator: ValueAnimator? = null
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6 * resources.displayMetrics.density
        color = Color.LTGRAY
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 3 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        color = Color.DKGRAY
    }

    /** Moves the needle from where it is to [speed] in [moveDuration] ms. */
    fun speedTo(speed: Float, moveDuration: Long) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(this.speed, speed.coerceIn(0f, MAX_SPEED)).apply {
            duration = moveDuration
            addUpdateListener {
                this@SpeedView.speed = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val inset = arcPaint.strokeWidth
        val radius = Math.min(width / 2f, height.toFloat()) - inset
        val cx = width / 2f
        val cy = inset + radius
        canvas.drawArc(RectF(cx - radius, cy - radius, cx + radius, cy + radius), 180f, 180f, false, arcPaint)
        // 0 points left, MAX_SPEED right, along the upper half.
        val angle = Math.toRadians((180f + 180f * speed / MAX_SPEED).toDouble())
        val length = radius * 0.85f
        canvas.drawLine(cx, cy, cx + length * Math.cos(angle).toFloat(), cy + length * Math.sin(angle).toFloat(), needlePaint)
    }

    companion object {
        // The app gives the needle angles from 0 to 180.
        private const val MAX_SPEED = 180f
    }
}
