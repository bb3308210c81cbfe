/*
 * Tracks each gesture from ACTION_DOWN. Once the finger moves sideways more than the touch slop
 * and further than vertically, it stops intercepting for the rest of that gesture, so a child such
 * as a ViewPager gets the swipe. Other gestures go to SwipeRefreshLayout's own pull handling.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// A SwipeRefreshLayout that leaves horizontal drags to an inner ViewPager.
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int slop;
    private float startX, startY;
    /**
     * Set once a gesture counts as horizontal and kept until the next ACTION_DOWN.
     */
    private boolean sideways;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                // Reset on every new touch so a previous sideways gesture does not block
                // pull-to-refresh.
                sideways = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - startX);
                // Example with a slop of 8: moving 20 px right and 5 px down gives dx 20, above
                // both 8 and 5, so interception stops; 6 px right is under the slop and still goes
                // to the parent.
                if (sideways || (dx > slop && dx > Math.abs(ev.getY() - startY))) {
                    sideways = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
