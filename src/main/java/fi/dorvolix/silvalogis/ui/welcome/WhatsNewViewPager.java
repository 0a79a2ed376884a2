/*
 * Extends ViewPager with a switch that, when off, makes it neither intercept nor handle touches,
 * so swiping stops while setCurrentItem still moves pages. Paging starts enabled, and only
 * setPagingEnabled changes it.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WhatsNewViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public WhatsNewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
