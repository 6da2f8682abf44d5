/*
 * Turns each row of a ListView into a horizontally swipeable card that reveals background views
 * and reports the outcome to a Callback. A touch-down picks the row under the finger with
 * setCurrentSwipeView, and touch-moves drag that row's foreground view and resize the backgrounds
 * through setBackgroundSwipeView. Touch-up sorts the drag into a short or long swipe in either
 * direction by comparing its distance with per-row thresholds, then animates the foreground with
 * animateFG and runs the matching callback when the animation ends. The state is shared through
 * instance fields: the next touch-down calls resetView to close a row left open past the
 * threshold, and onTouchEvent ignores whole gestures while an animation flag is set.
 */
package com.pelvaro.common.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.common.util.RtlUtil;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;

/**
 * Needs the foreground, left, long-left and right background view ids as XML attributes; all
 * mirroring of direction for right-to-left layouts goes through RtlUtil.isRTL.
 */
public class SwipeableListViewV1 extends SwipeableListView {
	
    /**
     * Milliseconds for a travel of the full row width; the actual durations scale this by the
     * fraction of the width covered.
     */
    private static final int SWIPE_DURATION = 300;
    /**
     * A release beyond this share of the row width counts as a swipe, e.g. 300 px on a 1000 px
     * row.
     */
    private static final float THRESHOLD_LENGTH_FACTOR = 0.3f;
    /**
     * A release beyond this share counts as a long swipe, e.g. 700 px on a 1000 px row.
     */
    private static final float THRESHOLD_LONG_LENGTH_FACTOR = 0.7f;

    /**
     * Size of the touched row, captured in setCurrentSwipeView and used as the base for both
     * thresholds and all duration fractions.
     */
    private int mViewWidth;
    private int mViewHeight; 
    private int mThresholdWidth;
    private int mThresholdLongWidth;
    /**
     * System touch slop in pixels; horizontal movement must exceed it before a drag can turn into
     * a swipe.
     */
    private int mSwipeSlop;
    
    private LinearLayout mLeftSwipeBackgroundView = null;
    private RelativeLayout mRightSwipeBackgroundView = null;
    private TextView mRightSwipeBackgroundTextView = null;
    private RelativeLayout mLongLeftSwipeBackgroundView = null;
    private View mForegroundSwipeView;
    private View mContainerView;
    
    /**
     * True while the foreground follows the finger; onInterceptTouchEvent uses it to take events
     * away from the row's children.
     */
    private boolean mSwiping = false;
    /**
     * Set on a handled ACTION_UP and cleared on the next ACTION_DOWN, so callers can tell a
     * finished swipe from a tap.
     */
    private boolean mWasSwiping = false;
    private boolean mIsScrolling = false;
    private boolean mItemPressed = false;
    /**
     * Set when the last release passed mThresholdWidth; resetView closes the row on the next
     * touch-down only while this is true.
     */
    private boolean mReachedTreshold = false;
    private boolean listSwipeable = true;
    /**
     * Cover the time from release until the callback runs; while any of them is set, onTouchEvent
     * swallows new gestures.
     */
    private boolean bgListItemAnimationInPrgoress = false;
    private boolean fgListItemAnimationInPrgoress = false;
    /**
     * True after a short swipe leaves the row open on its action buttons, until resetView runs.
     */
    private boolean peakStage = false;

    private float mDownX;
    private float mDownY;
    /**
     * Distance a short left swipe stops at: the action item width times shortLeftActionsCount,
     * computed when a swipe starts.
     */
    private int mShortSwipeOptionsWidth;
    //Background view predefined id's
    private int mLeftSwipeBackgroundViewId;
    /**
     * Resource ids read from the XML attributes; 0 means the attribute was absent.
     */
    private int mLongLeftSwipeBackgroundViewId;
    private int mRightSwipeBackgroundViewId;
    private int mRightSwipeBackgroundTextViewId;
    private int mForegroundView;
    private int mActionSheetDuration;
    
    /**
     * Starts as a do-nothing callback, so mCallback is non-null until setCallback replaces it.
     */
    private Callback mCallback = new EmptyCallback();
    
    public SwipeableListViewV1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        init(context);
    }

    public SwipeableListViewV1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        init(context);
    }

    /**
     * Reads no attributes, so the view ids stay 0 and checkAttributes throws IllegalStateException
     * at the first touch-down on a row.
     */
    public SwipeableListViewV1(Context context) {
        super(context);
        init(context);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Initialises the swipe configuration and the scroll listener.
     * 
     * @param context The Caller's context object.
     */
    private void init(Context context) {
    	citrix.android.content.Context.getResources(context);
    	// Scaled touch slop depends on screen density, so it is read once from this context.
    	final ViewConfiguration vc = ViewConfiguration.get(context);
        mSwipeSlop = vc.getScaledTouchSlop();
        // The action sheet duration is used only by resetView when it slides an open row back.
        mActionSheetDuration = citrix.android.content.Context.getResources(context).getInteger(R.integer.action_sheet_animation_duration);
        // Controls scroll listeners
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any non-idle state, touch scrolling or fling, blocks a new swipe from starting
                // in ACTION_MOVE.
                if (OnScrollListener.SCROLL_STATE_IDLE == scrollState)
                    mIsScrolling = false;
                else
                    mIsScrolling = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mIsScrolling= false;
            }
        });
    }

    /**
     * Reads the foreground and background view ids from the XML attributes.
     * 
     * @param context The Caller's context object.
     * @param attributeSet The XML attribute set of the list view.
     */    
    private void init(Context context, AttributeSet attributeSet) {
        // Reads with no default style, so only attributes set in the XML or the theme are found;
        // any that are missing resolve to 0.
        final TypedArray backStyle = citrix.android.content.Context.getTheme(context).obtainStyledAttributes(attributeSet, R.styleable.SwipeableListView, 0, 0);
        try {
            mLeftSwipeBackgroundViewId = backStyle.getResourceId(R.styleable.SwipeableListView_leftSwipebackgroundView, 0);
            mLongLeftSwipeBackgroundViewId = backStyle.getResourceId(R.styleable.SwipeableListView_longleftSwipebackgroundView, 0);
            mRightSwipeBackgroundViewId = backStyle.getResourceId(R.styleable.SwipeableListView_rightSwipebackgroundView, 0);
            mRightSwipeBackgroundTextViewId = backStyle.getResourceId(R.styleable.SwipeableListView_rightSwipebackgroundView_tv, 0);
            mForegroundView = backStyle.getResourceId(R.styleable.SwipeableListView_foregroundView, 0);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading an attribute
            // throws.
            backStyle.recycle();
        }
    }

    /**
     * Handles touch events in the list view.
     * 
     * @param event MotionEvent.
     * 
     * @return boolean.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean handleTouchEventsForSwipe(MotionEvent event) {
        // Only an UP that ends a swipe, or a MOVE while swiping, reports true; the caller then
        // holds back the UP from the list so no item click fires.
        boolean consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
            	// Closes a row left open by an earlier long or short swipe before a new row is
            	// picked, so at most one row stays open.
            	resetView();
                mWasSwiping = false;
                // The pressed flag blocks a second down from replacing the row during a gesture
                // that is still tracked.
                if (!mItemPressed) {
                    if (setCurrentSwipeView(event)) {
                        //Capturing the X and Y position of the Down event
                        mItemPressed = true;
                        mDownX = event.getX();
                        mDownY = event.getY();
                    }
                }
                
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
            	// resetView returns false when nothing was open; a row cancelled mid-drag is then
            	// snapped back at once, without animation, and its backgrounds are resized to
            	// match.
            	if (!resetView() && mSwiping && null != mForegroundSwipeView) {
            		mForegroundSwipeView.setTranslationX(0);
            		setBackgroundSwipeView(false);
            	}
            	mSwiping = false;
            	mItemPressed = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mSwiping && null != mForegroundSwipeView) {
                	consumed = true;
                    // Distance measured from the down position, not from the last move, so the
                    // release classifies the whole drag.
                    float deltaX = event.getX() - mDownX;
                    float fractionCovered;
                    float endX;
                    int duration;
                    float absDeltaX = Math.abs(deltaX);
                    SwipeableListViewV1.Callback.SwipeType type = SwipeableListViewV1.Callback.SwipeType.None;
                    
                    // Mirrors the sign in right-to-left layouts, so a positive value always means
                    // a swipe toward the end side, which is "right" in callback terms.
                    float deltaForDirection = deltaX;
                    if(RtlUtil.isRTL()){
                        deltaForDirection = -deltaX;
                    }
                    
                    // Example with a 1000 px row: thresholds are 300 and 700, so a 400 px end-ward
                    // drag is ShortRight, an 800 px one is LongRight, and 200 px snaps back.
                    if (absDeltaX > mThresholdWidth) {
                        // Swipe went past the threshold
                        fractionCovered = absDeltaX / mViewWidth;
                        if (deltaForDirection >= 0) {
                            if (absDeltaX <= mThresholdLongWidth) {
                                // A short right swipe stops the foreground one action item width
                                // in, leaving a single action exposed.
                                endX = getResources().getDimension(R.dimen.swipe_action_item_width);
                                if(RtlUtil.isRTL()){
                                    endX = -endX;
                                }
                                type = SwipeableListViewV1.Callback.SwipeType.ShortRight;
                            } else {
                            	if(RtlUtil.isRTL()){
                                    // A long swipe targets the full foreground width, moving the
                                    // card completely off the row.
                                    endX = -mForegroundSwipeView.getWidth();
                                }
                                else{
                                    endX = mForegroundSwipeView.getWidth();
                                }
                            	
                                type = SwipeableListViewV1.Callback.SwipeType.LongRight;
                            }
                        } else {
                        	// When short left swipes are disabled, every left release past the
                        	// threshold is treated as LongLeft, whatever its length.
                        	if (mCallback.isShortLeftSwipeable()) {
	                            if (absDeltaX <= mThresholdLongWidth) {
	                            	if(RtlUtil.isRTL()){
	                                    // In right-to-left layouts the same short swipe moves
	                                    // toward positive X, so the sign flips.
	                                    endX = mShortSwipeOptionsWidth;
	                                }
	                                else{
	                                    endX = -mShortSwipeOptionsWidth;
	                                }
	                                type = SwipeableListViewV1.Callback.SwipeType.ShortLeft;
	                            } else {
	                            	if(RtlUtil.isRTL()){
	                                    endX = mForegroundSwipeView.getWidth();
	                                }
	                                else{
	                                    endX = -mForegroundSwipeView.getWidth();
	                                }
	                            	
	                                type = SwipeableListViewV1.Callback.SwipeType.LongLeft;
	                            }
                        	} else {
                        		if(RtlUtil.isRTL()){
                                    endX = mForegroundSwipeView.getWidth();
                                }
                                else{
                                    endX = -mForegroundSwipeView.getWidth();
                                }
                            	
                                type = SwipeableListViewV1.Callback.SwipeType.LongLeft;
                        	}
                        }
                        mReachedTreshold = true;
                    } else {
                        // Return to original place
                        fractionCovered = 1 - (absDeltaX / mViewWidth);
                        endX = 0;
                        mReachedTreshold = false;
                    }
                    
                    // The duration is truncated to an int; a drag close to zero length on the
                    // return path gives nearly the full 300 ms.
                    duration = (int) (fractionCovered * SWIPE_DURATION);
                    mWasSwiping = true;
                    
                    // Cleared before the animation starts, so onInterceptTouchEvent stops
                    // intercepting at once.
                    mSwiping = false;
                    
                    if (SwipeableListViewV1.Callback.SwipeType.ShortRight == type) {
                    	// The background flag stays set until the callback runs inside the end
                    	// action, so touches during the slide are ignored by onTouchEvent.
                    	bgListItemAnimationInPrgoress = true;
                    	peakStage = true;
                    	animateFG(endX, duration, new Runnable() {
                    		// The guard makes the callback run at most once for this Runnable,
                    		// even if run is called again.
                    		boolean isExecuted = false;
                    		@Override
                    		public void run() {
                    			if(!isExecuted) {
                    				mCallback.onSwipeRightActionUp(mContainerView);
                    				bgListItemAnimationInPrgoress = false;
                    				isExecuted = true;
                    			}
                    		}
                    	});
                    } else if (SwipeableListViewV1.Callback.SwipeType.LongRight == type) {
                    	bgListItemAnimationInPrgoress = true;
                    	final Runnable swipeAction = new Runnable() {
                    		boolean isExecuted = false;
                    		@Override
                    		public void run() {
                    			if(!isExecuted) {
                    				mCallback.onSwipeLongRightActionUp(mContainerView);
                    				bgListItemAnimationInPrgoress = false;
                    				isExecuted = true;
                    			}
                    		}
                    	};
                    	
                    	animateFG(endX, duration, new Runnable() {
                    		boolean isExecuted = false;
                    		@Override
                    		public void run() {
                    			if(!isExecuted) {
                        			// Chains a second animation from inside the end of the first;
                        			// swipeAction, and so the callback, runs when the return
                        			// finishes.
                        			animateFG(0, SWIPE_DURATION, swipeAction);
                        			isExecuted = true;
                    			}
                    		}
                    	});
                    } else if (SwipeableListViewV1.Callback.SwipeType.ShortLeft == type) {
                    	bgListItemAnimationInPrgoress = true;
                    	peakStage = true;
                    	animateFG(endX, duration, new Runnable() {
                    		boolean isExecuted = false;
                    		@Override
                    		public void run() {
                    			if (!isExecuted) {
                    				mCallback.onSwipeLeftActionUp(mContainerView);
                    				bgListItemAnimationInPrgoress = false;
                    				isExecuted = true;
                    			}
                    		}
                    	});
                    } else if (SwipeableListViewV1.Callback.SwipeType.LongLeft == type) {
                    	bgListItemAnimationInPrgoress = true;
                    	final Runnable swipeAction = new Runnable() {
                    		boolean isExecuted = false;
                    		@Override
                    		public void run() {
                    			if (!isExecuted) {
                    				mCallback.onSwipeLongLeftActionUp(mContainerView);
                    				bgListItemAnimationInPrgoress = false;
                    				isExecuted = true;
                    			}
                    		}
                    	};
                    	
                    	Runnable animateBack = new Runnable() {
                    		boolean isExecuted = false;
                    		@Override
                    		public void run() {
                    			if (!isExecuted) {
                    				animateFG(0, SWIPE_DURATION, swipeAction);
                    				isExecuted = true;
                    			}
                    		}
                    	};
                    	
                    	if (mCallback.isLeftSwipeActionDestructive()) {
                    		animateFG(endX, duration, swipeAction);
                    	} else {
                    		animateFG(endX, duration, animateBack);
                    	}
                    } else {
                    	// A swipe below the threshold animates back to 0 with no callback and
                    	// leaves the animation flags as they are after it ends.
                    	animateFG(0, duration, null);
                    }
                    
                    // Called right after the animation is set up, so the backgrounds match the
                    // current translation; later frames update them through the animator's update
                    // listener.
                    setBackgroundSwipeView(false);
                }
                // Cleared on every UP, including taps that never became swipes, so the next down
                // can pick a row.
                mItemPressed = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mItemPressed && mForegroundSwipeView != null) {
                    // User dragging the card
                    float x = event.getX();
                    float y = event.getY();
                    float deltaX = x - mDownX;
                    float deltaY = y - mDownY;
                    float deltaXAbs = Math.abs(deltaX);
                    float deltaYAbs = Math.abs(deltaY);
                    
                    if (!mSwiping) {
                        // Nothing happens until the horizontal travel passes the slop, so small
                        // jitters and taps stay with the list.
                        if (deltaXAbs > mSwipeSlop) {
                            // A swipe starts only when the direction is allowed, the list is not
                            // scrolling, the vertical drift is under one row height, and the
                            // horizontal movement is larger than the vertical.
                            if (isListItemSwipeable(deltaX) && !mIsScrolling && (deltaYAbs < mViewHeight) && deltaXAbs > deltaYAbs) {
                                mSwiping = true;
                                mCallback.onSwipeStart(mContainerView);
                                // The dimension is cast to int before it is multiplied, e.g. two
                                // actions with a 120 px item give 240 px.
                                mShortSwipeOptionsWidth = (int) getResources().getDimension(R.dimen.swipe_action_item_width) * mCallback.shortLeftActionsCount();
                            }
                            
                        }
                    }
                    // Reported on every move of a pressed row, whether or not a swipe has started.
                    mCallback.onSwipeActionMove(mContainerView);
                    if (mSwiping) {
                        // Dragging back past the origin in a direction that is not allowed ends
                        // the swipe and snaps the card to 0, handing later moves back to the list.
                        if (isListItemSwipeable(deltaX)) {
                            mForegroundSwipeView.setTranslationX(deltaX);
                        } else {
                            mForegroundSwipeView.setTranslationX(0);
                            mSwiping = false;
                        }                        
                    }
                    setBackgroundSwipeView(true);
                }
                // consume the event only when the item is swiped
                // otherwise, send the events to the super class
                consumed = mSwiping;
                break;
            }
            default:
        }
        return consumed;
    }
    
    /**
     * It checks if the particular list view item is swipeable or not.
     * @param deltaX
     * @return
     */
    private boolean isListItemSwipeable(float deltaX) {
    	// Returns true for both directions when right swipes are enabled; otherwise only toward
    	// the start side, which is negative deltaX in left-to-right layouts and positive in
    	// right-to-left ones.
    	if (!mCallback.isSwipeable()) {
    		return false;
    	}
    	
    	if (mCallback.isRightSwipeable()) {
    		return true;
    	}
    	
    	if (RtlUtil.isRTL()) {
            return deltaX > 0;
        }
    	
    	return deltaX < 0;
    }

	/**
	 * It animates the foreground swipe and calls the callback
	 * for any action required to be performed by card owners.
	 * @param direction
	 * @param returnToStart
	 * @param onAnimationEnd
	 */
	public void animateFG(final SwipeableListViewV1.Callback.SwipeDirection direction, boolean returnToStart, final Runnable onAnimationEnd) {
		
    	// The duration is the time one action item's width takes at the full-width speed, e.g. a
    	// 120 px item on a 1000 px row gives 36 ms; it is reused for the return leg only when
    	// returnToStart is false.
    	final long duration = (int) ((getResources().getDimension(R.dimen.swipe_action_item_width) / mViewWidth) * SWIPE_DURATION);
    	float endX = 0;
    	// SwipeDirection.None leaves endX at 0, so the card animates to its rest position.
    	if (SwipeableListViewV1.Callback.SwipeDirection.Right == direction) {
    		if(RtlUtil.isRTL()){
    			endX = -mForegroundSwipeView.getWidth();
            }
            else{
            	endX = mForegroundSwipeView.getWidth();
            }
    	} else if (SwipeableListViewV1.Callback.SwipeDirection.Left == direction) {
    		if(RtlUtil.isRTL()){
				endX = mForegroundSwipeView.getWidth();
			}
			else{
				endX = -mForegroundSwipeView.getWidth();
			}
    	}
    	// Set here and again by the private animateFG; it is cleared only in animEndAction or an
    	// animation end listener.
    	fgListItemAnimationInPrgoress = true;
    	
    	// Runs the action requested by the callback
    	// once the animation has ended
    	final Runnable animEndAction = new Runnable() {
    		boolean isExecuted = false;
    		public void run() {
    			if (!isExecuted) {
    				if (null != onAnimationEnd) {
        				onAnimationEnd.run();
    				}
    				fgListItemAnimationInPrgoress = false;
    				isExecuted = true;
    			}
    		};
    	};
    	
    	// The return leg runs over the full 300 ms, and the caller's action runs when it ends.
    	final Runnable returnToStartAction = new Runnable() {
    		boolean isExecuted = false;
    		@Override
    		public void run() {
    			if (!isExecuted) {
    				animateFG(0, SWIPE_DURATION, animEndAction);
    				isExecuted = true;
    			}
    		}
    	};
    	
    	if (returnToStart) {
    		// If the state is such that the calling cards
    		// want to return back to its normal
    		// position
    		animateFG(endX, duration, returnToStartAction);
    	} else {
    		animateFG(endX, duration, animEndAction);
    	}
	}
	
	/**
	 * This method animates the foreground and internally
	 * helps as per the specified configuration.
	 * @param endX
	 * @param duration
	 * @param animateBack
	 */
	private void animateFG(final float endX, final float duration, final Runnable animateBack) {
		// Marks the row as animating so onTouchEvent ignores new gestures until the end listener
		// clears the flag.
		fgListItemAnimationInPrgoress = true;
		// Resizes the backgrounds on every frame so they follow the sliding foreground.
		ValueAnimator.AnimatorUpdateListener valueAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				setBackgroundSwipeView(false);
			}
		};
		
		// Newer platforms use the view's own property animator, which can carry an update
		// listener; older ones build an ObjectAnimator on TRANSLATION_X.
		if (Utilities.isKitkatOrLater()) {
		    ViewPropertyAnimator viewPropertyAnimator = mForegroundSwipeView.animate();
		    viewPropertyAnimator.setDuration((long)duration);
		    viewPropertyAnimator.translationX(endX);
		    // Clearing the listener first keeps a listener from an earlier animation on this view
		    // from firing for this one; scaleX(1) puts the scale back to normal.
		    viewPropertyAnimator.setListener(null).scaleX(1);
		    viewPropertyAnimator.setUpdateListener(valueAnimatorListener);
		    // This listener replaces the null one set above; ViewPropertyAnimator starts on its
		    // own, so no start call is needed.
		    viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }
                @Override
                public void onAnimationRepeat(Animator arg0) {
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    if (null != animateBack) {
                        animateBack.run();
                    }
                    fgListItemAnimationInPrgoress = false;
                }
                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });

		} else {
		    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mForegroundSwipeView,
		            View.TRANSLATION_X, endX);
		    objectAnimator.setDuration((long)duration);
		    objectAnimator.addUpdateListener(valueAnimatorListener);
	        objectAnimator.addListener(new Animator.AnimatorListener() {
	            @Override
	            public void onAnimationStart(Animator arg0) {
	            }
	            
	            @Override
	            public void onAnimationRepeat(Animator arg0) {
	            }
	            
	            @Override
	            public void onAnimationEnd(Animator arg0) {
	                // With no end action, the backgrounds are updated one last time so they match
	                // the final position.
	                if (null != animateBack) {
	                    animateBack.run();
	                } else {
	                    setBackgroundSwipeView(false);
	                }
	                fgListItemAnimationInPrgoress = false;
	            }
	            
	            @Override
	            public void onAnimationCancel(Animator arg0) {
	            }
	        });
	        objectAnimator.start();

		}
	}

    @Override
    public boolean setCurrentSwipeView(MotionEvent event){
        boolean found = false;
    	int len = getChildCount();
        int[] listViewCoords = new int[2];
        getLocationOnScreen(listViewCoords);
        // Raw screen coordinates minus the list's screen position give list-local coordinates, the
        // same space that getHitRect reports children in.
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        Rect rect = new Rect();
        // Throws before any lookup if a required id attribute is 0.
        checkAttributes();
        for (int i = 0; i < len; i++) {
        	View child = getChildAt(i);
            child.getHitRect(rect);
            // Only the first child hit is considered; the loop stops there whether or not it has
            // swipe views.
            if (rect.contains(x, y)) {
            	// The container and foreground are kept even when the check below fails, but then
            	// found stays false and no drag is tracked.
            	mContainerView = child;
                mForegroundSwipeView = citrix.android.view.View.findViewById(child, mForegroundView);
                View leftBackground = citrix.android.view.View.findViewById(child, mLeftSwipeBackgroundViewId);
                View longLeftBackground = citrix.android.view.View.findViewById(child, mLongLeftSwipeBackgroundViewId);
                View rightBackground = citrix.android.view.View.findViewById(child, mRightSwipeBackgroundViewId);
                View rightBackgroundText = citrix.android.view.View.findViewById(child, mRightSwipeBackgroundTextViewId);
                    
                if (mForegroundSwipeView != null && leftBackground != null && rightBackground != null) {
                    // Each background is stored only if it has the expected layout type; a view of
                    // another type leaves the field as it was before.
                    if(rightBackground instanceof RelativeLayout) {
                        mRightSwipeBackgroundView = (RelativeLayout) rightBackground;

                    }
                    
                    if(rightBackgroundText instanceof TextView) {
                    	mRightSwipeBackgroundTextView = (TextView)rightBackgroundText;
                    }

                    if(leftBackground instanceof LinearLayout) {
                    	mLeftSwipeBackgroundView = (LinearLayout) leftBackground;

                    }
                    if(longLeftBackground instanceof RelativeLayout) {
                    	mLongLeftSwipeBackgroundView = (RelativeLayout) longLeftBackground;
                    }

                    // Throws if any required background field is still null after the lookups.
                    if (null == mRightSwipeBackgroundView || null == mLeftSwipeBackgroundView || null == mLongLeftSwipeBackgroundView) {
                        throw new IllegalStateException("mBackgroundView should be a TextView");
                    }
                    mViewWidth = child.getWidth();
                    mViewHeight = child.getHeight();
                    // Worked example: a 1000 px wide child gives mThresholdWidth 300 and
                    // mThresholdLongWidth 700, which are also passed to the callback.
                    mThresholdWidth = (int) (mViewWidth * THRESHOLD_LENGTH_FACTOR);
                    mThresholdLongWidth = (int) (mViewWidth * THRESHOLD_LONG_LENGTH_FACTOR);
                    mCallback.setThresholds(mThresholdWidth, mThresholdLongWidth);
                    found = true;
                }
                break;
            }
        }
        return found;
    }

    @Override
    public boolean resetView(){
    	boolean reset = false;
    	// Cleared on every call, so after any new touch-down the open row is no longer reported as
    	// open.
    	peakStage = false;
    	if (mReachedTreshold && null != mForegroundSwipeView) {
	    	ViewPropertyAnimator viewPropertyAnimator = mForegroundSwipeView.animate();
	    	// The slide back uses the action sheet duration from resources rather than
	    	// SWIPE_DURATION, and it sets no end listener.
	    	viewPropertyAnimator.setDuration(mActionSheetDuration);
	    	viewPropertyAnimator.translationX(0);
	    	mItemPressed = false;
	    	mReachedTreshold = false;
	    	mForegroundSwipeView = null;
	    	
	    	if(null != mLeftSwipeBackgroundView) {
	    		// The backgrounds are hidden at once instead of following the returning card,
	    		// because the references are dropped and setBackgroundSwipeView can no longer
	    		// update them.
	    		mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
	    		mLeftSwipeBackgroundView = null;
	    	}
	    	
	    	if(null != mRightSwipeBackgroundView) {
	    		mRightSwipeBackgroundView.setVisibility(View.INVISIBLE);
	    		mRightSwipeBackgroundView = null;
	    	}
	    	if(null != mLongLeftSwipeBackgroundView) {
	    		mLongLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
	    		mLongLeftSwipeBackgroundView = null;
	    	}
	    	mContainerView = null;
	        mSwiping = false;
	        reset = true;
    	}
    	return reset;
    }
    
    /**
     * Returns whether swiping is in progress.
     *
     * @return Boolean indicating whether swiping is in progress.
     */
    @Override
    public boolean isSwiping() {
        return mSwiping;
    }

    /**
     * Returns whether the user was swiping.
     *
     * @return Boolean indicating whether swiping was happening earlier.
     */
    @Override
    public boolean wasSwiping() {
        return mWasSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Whether the list reacts to touches is decided once per gesture, at touch-down: a gesture
    	// that starts during a swipe animation is swallowed in full.
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		if (fgListItemAnimationInPrgoress 
    				|| bgListItemAnimationInPrgoress) {
    			listSwipeable = false;
    		} else {
    			listSwipeable = true;
    		}
    	}
    	
    	if (listSwipeable) {
    		// Returning true here withholds the UP from AbsListView, so a finished swipe does not
    		// also count as a click; every other event still reaches super.
    		if (handleTouchEventsForSwipe(event) && event.getAction() == MotionEvent.ACTION_UP) {
                return true;
            }
            return super.onTouchEvent(event);
    	}
    	
    	// Consumes the event without passing it on, so the list neither scrolls nor clicks during
    	// the animation.
    	return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a swipe is active, all further events come straight to this list instead of to the
        // row's children.
        if (mSwiping) {
            return true;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }
    
    /**
     * Sets the background swipe view as per the swipe action.
     * @param isAnimate
     */
	private void setBackgroundSwipeView(boolean isAnimate) {
		// Does nothing until a row has been bound with all three background views.
		if (null != mLeftSwipeBackgroundView 
				&& null != mRightSwipeBackgroundView 
				&& null != mLongLeftSwipeBackgroundView) {
            // Truncated to whole pixels; it is negated in right-to-left layouts so that a positive
            // value again means the end side.
            int translationX = (int)mForegroundSwipeView.getTranslationX();
            if(RtlUtil.isRTL()){
                translationX = -translationX;
            }
            // At zero or toward the end side, the right background is sized to the exposed width
            // and the two left backgrounds are hidden; the text view's drawables are cleared.
            if (translationX >= 0) {
                FrameLayout.LayoutParams tempLp = new FrameLayout.LayoutParams(0, mLeftSwipeBackgroundView.getHeight());
                mLeftSwipeBackgroundView.setLayoutParams(tempLp);
                mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);

                mLongLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
                tempLp = new FrameLayout.LayoutParams(translationX, mForegroundSwipeView.getHeight());
                if(null != mRightSwipeBackgroundTextView) {
                	mRightSwipeBackgroundTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
                mRightSwipeBackgroundView.setLayoutParams(tempLp);
                mRightSwipeBackgroundView.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams tempLp = new FrameLayout.LayoutParams(0, mForegroundSwipeView.getHeight());
                mRightSwipeBackgroundView.setLayoutParams(tempLp);
                mRightSwipeBackgroundView.setVisibility(View.INVISIBLE);
                
                int translationXAbs = Math.abs(translationX);
                // The left backgrounds sit at the end edge, e.g. a -250 px translation on a 1000
                // px foreground gives a 250 px strip with a start margin of 750.
                int marginStart = mForegroundSwipeView.getWidth() - translationXAbs;
                tempLp = new FrameLayout.LayoutParams(translationXAbs , mForegroundSwipeView.getHeight());
                tempLp.setMarginStart(marginStart);
                // The long-left background is shown when short left swipes are disabled or the
                // drag passes the long threshold; otherwise the short-left background is shown.
                if (!mCallback.isShortLeftSwipeable()) {
                	mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
                	mLongLeftSwipeBackgroundView.setLayoutParams(tempLp);
                	mLongLeftSwipeBackgroundView.setVisibility(View.VISIBLE);                	
                } else if (translationXAbs > mThresholdLongWidth) {
                	mLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
                	mLongLeftSwipeBackgroundView.setLayoutParams(tempLp);
                	mLongLeftSwipeBackgroundView.setVisibility(View.VISIBLE);
                } else {
                	mLongLeftSwipeBackgroundView.setVisibility(View.INVISIBLE);
                	mLeftSwipeBackgroundView.setLayoutParams(tempLp);
                	mLeftSwipeBackgroundView.setVisibility(View.VISIBLE);
                }
            }
		}
	}
	
	/**
	 * Checks if the mandatory attributes has been provided.
	 */
	private void checkAttributes() {
	    // The right text view id is optional; the other four ids must be set.
	    if (mForegroundView == 0 || mLeftSwipeBackgroundViewId == 0
                || mRightSwipeBackgroundViewId == 0 || mLongLeftSwipeBackgroundViewId == 0) {
	        throw new IllegalStateException("mForegroundView and mBackgroundView needs to be set on SwipeableListView");
	    }
	}
	
	/**
	 * This method can be used by the callback class to
	 * ascertain whether a short swipe has left the list item
	 * in its open position.
	 * @return
	 */
	public boolean getPeakStage() {
		return peakStage;
	}
	
	/**
	 * Check if SwipeableListView item animation in progress
	 * @return boolean
	 */
	public boolean isListItemAnimationInPrgoress() {
		// True from the start of any animateFG call until its final end action, and from a swipe
		// release until its callback has run.
		return fgListItemAnimationInPrgoress || bgListItemAnimationInPrgoress;
	}

    /**
     * Callbacks run on the UI thread from touch handling or animation end listeners, each
     * receiving the container row view.
     */
    public interface Callback {
        /**
         * Only the touch-up code uses this to classify a release; the callback methods themselves
         * receive no SwipeType.
         */
        enum SwipeType {
            None,
            LongLeft,
            LongRight,
            ShortLeft,
            ShortRight
        }

        /**
         * Used by the public animateFG to let callers slide a row out programmatically.
         */
        enum SwipeDirection {
            None,
            Left,
            Right
        }
        // Indicates swiping start
        public void onSwipeStart(View view);

        // Indicates swiping complete on short swipe right
        public void onSwipeRightActionUp(View view);

        // Indicates swiping complete on long swipe right
        public void onSwipeLongRightActionUp(View view);
        
        // Indicates swiping complete on short swipe left
        public void onSwipeLeftActionUp(View view);
        
        // Indicates swiping complete on long swipe left
        public void onSwipeLongLeftActionUp(View view);
        
        // Indicates swiping is going on
        public void onSwipeActionMove(View view);
        
        // Set swipe thresholds for short and long swipe
        public void setThresholds(int short_threshold, int long_threshold);
        
        // Indicates whether list items can be swiped
        public boolean isSwipeable();
        
        // Indicates whether swiping to right side is enabled
        public boolean isRightSwipeable();
        
        // Indicates whether long left swipe action is destructive or not
        // Destructive long swipe (long deletion event for instance, any destructive event)
        // needs to animate the card fully to left side
        public boolean isLeftSwipeActionDestructive();
        
        // Indicates whether long right swipe action is destructive or not
        public boolean isRightSwipeActionDestructive();
        
        // Indicates how many short swipe actions will be there
        public int shortLeftActionsCount();
        
        //Indicates whether short left swipe is enabled or not
        public boolean isShortLeftSwipeable();
    }
    
    /**
     * Default behavior: rows are swipeable, only toward the start side, with no short left
     * actions, so every left release past the threshold becomes a non-destructive LongLeft that
     * animates back before its no-op callback.
     */
    private static class EmptyCallback implements Callback {

		@Override
		public void onSwipeStart(View view) {
		}

		@Override
		public void onSwipeRightActionUp(View view) {
		}

		@Override
		public void onSwipeLongRightActionUp(View view) {
		}

		@Override
		public void onSwipeLeftActionUp(View view) {
		}

		@Override
		public void onSwipeLongLeftActionUp(View view) {
		}

		@Override
		public void onSwipeActionMove(View view) {
		}

		@Override
		public void setThresholds(int short_threshold, int long_threshold) {
		}

		@Override
		public boolean isSwipeable() {
			return true;
		}

		@Override
		public boolean isRightSwipeable() {
			return false;
		}

		@Override
		public boolean isLeftSwipeActionDestructive() {
			return false;
		}
		
		@Override
        public boolean isRightSwipeActionDestructive() {
            return false;
        }
		
		@Override
		public int shortLeftActionsCount() {
			// Zero makes mShortSwipeOptionsWidth zero, but no short left swipe occurs because
			// isShortLeftSwipeable returns false.
			return 0;
		}

		@Override
		public boolean isShortLeftSwipeable() {
			return false;
		} 
    }
}
