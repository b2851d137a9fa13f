// Stand-in for the com.cpiz.android.bubbleview library, written for this app, with only the
// members the app calls: a text view drawn as a speech bubble, and a popup that shows it beside
// a view with its arrow pointing at that view, closing itself after a delay or on a touch.
package com.cpiz.android.bubbleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

interface BubbleStyle {
    /**
     * This stub has only Left, while the library's ArrowDirection also has None, Auto, Up, Right
     * and Down.
     */
    enum class ArrowDirection { Left }
}

class BubbleTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private val arrowSize = 10 * resources.displayMetrics.density
    private val corner = 6 * resources.displayMetrics.density
    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()
    internal var arrowDirection: BubbleStyle.ArrowDirection? = null
        set(value) {
            if (field == null && value != null) setPadding(paddingLeft + arrowSize.toInt(), paddingTop, paddingRight, paddingBottom)
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val left = if (arrowDirection == BubbleStyle.ArrowDirection.Left) arrowSize else 0f
        path.reset()
        path.addRoundRect(RectF(left, 0f, width.toFloat(), height.toFloat()), corner, corner, Path.Direction.CW)
        if (left > 0f) {
            val midY = height / 2f
            path.moveTo(left, midY - arrowSize)
            path.lineTo(0f, midY)
            path.lineTo(left, midY + arrowSize)
            path.close()
        }
        canvas.drawPath(path, bubblePaint)
        super.onDraw(canvas)
    }
}

class BubblePopupWindow(contentView: View, private val bubbleView: BubbleTextView) :
        PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    private var cancelDelay = 0L
    private val dismissLater = Runnable { dismiss() }

    fun setCancelOnLater(delayMillis: Long) {
        cancelDelay = delayMillis
    }

    fun setCancelOnTouchOutside(cancel: Boolean) {
        isOutsideTouchable = cancel
        isFocusable = cancel
    }

    fun setCancelOnTouch(cancel: Boolean) {
        contentView.setOnClickListener(if (cancel) View.OnClickListener { dismiss() } else null)
    }

    /**
     * Only the Left placement is worked out: the bubble always goes to the anchor's right, with no
     * shifting to keep it inside the window.
     */
    fun showArrowTo(anchor: View, direction: BubbleStyle.ArrowDirection) {
        bubbleView.arrowDirection = direction
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        // Left arrow: the bubble sits on the anchor's right, centred on it.
        val x = location[0] + anchor.width
        val y = location[1] + (anchor.height - contentView.measuredHeight) / 2
        showAtLocation(anchor, Gravity.START or Gravity.TOP, x, y)
        if (cancelDelay > 0) {
            contentView.removeCallbacks(dismissLater)
            contentView.postDelayed(dismissLater, cancelDelay)
        }
    }

    override fun dismiss() {
        contentView.removeCallbacks(dismissLater)
        super.dismiss()
    }
}
