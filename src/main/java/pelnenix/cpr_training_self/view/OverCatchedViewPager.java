/*
 * A ViewPager that reports drags pulling past its first or last page to an OnSwipeOutListener.
 * onInterceptTouchEvent records the x of each touch-down and compares it on each move. An outward
 * drag on an edge page starts a 500 ms timer through delayAction, and the timer's Runnable calls
 * the start or end callback.
 */
package pelnenix.cpr_training_self.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OverCatchedViewPager extends ViewPager {
    float mStartDragX;
    OnSwipeOutListener mListener;
    private boolean isStart = false;
    private Handler delayHander;
    /**
     * Runs 500 ms after the last qualifying move. It reads isStart, which delayAction sets just
     * before posting, to pick the callback. The listener must be set before then.
     */
    private Runnable delayEnd = new Runnable() {
        @Override
        public void run() {
            if (isStart) {
                mListener.onSwipeOutAtStart();
            } else {
                mListener.onSwipeOutAtEnd();
            }
        }
    };

    /**
     * Each call removes any pending callback before posting a new one. A stream of move events
     * therefore keeps restarting the delay, and the listener fires at most once per burst.
     */
    private void delayAction(boolean schedule, boolean atStart) {
        if(delayHander != null) {
            delayHander.removeCallbacks(delayEnd);
            delayHander = null;
        }
        if(schedule) {
            this.isStart = atStart;
            delayHander = new Handler();
            delayHander.postDelayed(delayEnd, 500);
        }
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    public OverCatchedViewPager(@NonNull Context context) {
        super(context);
    }

    public OverCatchedViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Example: the touch-down is at x=100, then a move reaches x=180 while page 0 is shown.
        // Since 100 < 180, the at-start callback is scheduled.
        float mEndDragX = ev.getX();
        switch ( ev.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = mEndDragX;
                break;
            case MotionEvent.ACTION_MOVE:
                if( (mStartDragX < mEndDragX) && (getCurrentItem() == 0) ){
                    delayAction(true, true);
                } else if( (mStartDragX > mEndDragX) && (getCurrentItem() ==  getAdapter().getCount()-1) ){
                    delayAction(true, false);
                }
        }
        // Always defers to the normal ViewPager logic, so paging itself is unchanged.
        return super.onInterceptTouchEvent(ev);
    }

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();
        void onSwipeOutAtEnd();
    }
}
