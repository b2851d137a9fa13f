/*
 * A ViewPager that hands horizontal drags to any ViewPager nested inside it, so the inner pager
 * pages before the outer one.
 */
package pelnenix.cpr_training_self.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class GViewPager extends ViewPager {

    public GViewPager(@NonNull Context context) {
        super(context);
    }

    public GViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Reporting a nested pager as scrollable in every direction makes the outer pager leave
        // the drag to it, even when the inner pager is already at its edge.
        if (v != this && v instanceof ViewPager) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
