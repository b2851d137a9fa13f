// Stand-in for the me.everything.android.ui.overscroll library, written for this app, with only
// the members the app calls: a list dragged past its start or end follows the finger at half the
// distance and springs back on release, reporting each change of state.
package me.everything.android.ui.overscroll

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent

/** States: 0 idle, 1 dragged past the start, 2 dragged past the end, 3 springing back. */
class OverScrollDecor internal constructor(private val view: RecyclerView, private val vertical: Boolean) : RecyclerView.OnItemTouchListener {
    private var listener: ((OverScrollDecor, Int, Int) -> Unit)? = null
    private var state = STATE_IDLE
    private var lastPos = 0f
    private var offset = 0f

    fun setOverScrollStateListener(listener: (OverScrollDecor, Int, Int) -> Unit) {
        this.listener = listener
    }

    private fun setState(newState: Int) {
        val oldState = state
        state = newState
        listener?.invoke(this, oldState, newState)
    }

    private fun pos(e: MotionEvent) = if (vertical) e.rawY else e.rawX

    private fun canScroll(direction: Int) =
            if (vertical) view.canScrollVertically(direction) else view.canScrollHorizontally(direction)

    private fun move(delta: Float) {
        // Stays on the side where it began: crossing back past zero ends the drag.
        offset = if (state == STATE_DRAG_START) Math.max(0f, offset + delta) else Math.min(0f, offset + delta)
        if (vertical) view.translationY = offset / 2 else view.translationX = offset / 2
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastPos = pos(e)
            MotionEvent.ACTION_MOVE -> if (state == STATE_IDLE) {
                val delta = pos(e) - lastPos
                lastPos = pos(e)
                if (delta > 0 && !canScroll(-1)) setState(STATE_DRAG_START)
                else if (delta < 0 && !canScroll(1)) setState(STATE_DRAG_END)
                else return false
                offset = 0f
                move(delta)
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val delta = pos(e) - lastPos
                lastPos = pos(e)
                move(delta)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                setState(STATE_BOUNCE_BACK)
                view.animate().translationX(0f).translationY(0f).setDuration(BOUNCE_MILLIS)
                        .withEndAction { setState(STATE_IDLE) }.start()
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_DRAG_START = 1
        private const val STATE_DRAG_END = 2
        private const val STATE_BOUNCE_BACK = 3
        private const val BOUNCE_MILLIS = 200L
    }
}

object OverScrollDecoratorHelper {

    /** orientation 0 is vertical, any other horizontal. */
    fun setUpOverScroll(recyclerView: RecyclerView, orientation: Int): OverScrollDecor {
        val decor = OverScrollDecor(recyclerView, orientation == 0)
        recyclerView.addOnItemTouchListener(decor)
        return decor
    }
}
