package com.pelvaro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows can be swiped aside to show actions behind them; subclasses track the swipe.
 */
public abstract class SwipeableListView extends ListView {

    public SwipeableListView(Context context) {
        super(context);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Moves the swiped row with the touch; returns whether the event was used for a swipe. */
    public abstract boolean handleTouchEventsForSwipe(MotionEvent event);

    /** Picks the row under the touch as the one to swipe. */
    public abstract boolean setCurrentSwipeView(MotionEvent event);

    /** Puts the swiped row back in place. */
    public abstract boolean resetView();

    public abstract boolean isSwiping();

    public abstract boolean wasSwiping();
}
