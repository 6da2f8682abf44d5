/*
 * Shows an action sheet's view as a dimmed dialog shaped like a chat bubble, with a triangle
 * pointing at an anchor view. At construction, init reads sizes and colour from resources and
 * records the window's visible frame. show then measures the sheet and asks the direction helpers
 * in turn whether the bubble fits beside, below or above the anchor; the chosen helper fills a
 * PopupWindowParams with size, offsets and triangle placement. Those params drive both the bitmap
 * background drawn by getChatBubbleDrawable and the dialog window's layout attributes, and without
 * an anchor the bubble is centred with no triangle.
 */
package com.pelvaro.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.pelvaro.Log;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;

public class ChatBubblePopupSheet extends ActionSheet
{
	private static final String TAG = "ChatBubblePopupSheet";
	
	/**
	 * As a priority these name the side of the anchor where the bubble goes; as a triangle
	 * position they name the bubble edge that carries the triangle, so a bubble below the anchor
	 * has its triangle on TOP. NOT_SET means no preference and no triangle.
	 */
	public static final int TRIANGLE_POSITION_LEFT 		= 0;
	public static final int TRIANGLE_POSITION_RIGHT 	= 1;
	public static final int TRIANGLE_POSITION_TOP 		= 2;
	public static final int TRIANGLE_POSITION_BOTTOM	= 3;
	public static final int TRIANGLE_POSITION_NOT_SET	= -1;
	
	/**
	 * Popup window properties
	 */
	private int mPopupWindowWidth;
	/**
	 * Set in show from the sheet's measured height and clamped to the visible frame; it excludes
	 * the triangle.
	 */
	private int mPopupWindowHeight;
	private int mPopupBackgroundColor;
	private int mPopupMinimumMargin;
	private int mPopupTriangleSide;
	private int mPopupTriangleHeight;
	private int mPopupRadius;
	/**
	 * Smallest distance from a bubble corner to the triangle tip: corner radius plus half the
	 * triangle base, so the base never runs into a rounded corner. For example, radius 8 and side
	 * 20 give 18.
	 */
	private int mMinimumOffset;
	/**
	 * Direction tried first by show; NOT_SET goes straight to the fixed fallback order.
	 */
	private int mLocationPrioity = TRIANGLE_POSITION_NOT_SET;
	/**
	 * Rectangle of the visible area on screen
	 */
	private Rect mRectangleVisibleFrame;
	/**
	 * The view with respect to which the popup window is to be shown 
	 */
	private View mAnchorView;
	/**
	 * Popup window state
	 */
	private Context mContext;
	private Dialog mDialog;

	public ChatBubblePopupSheet(final Activity context, final int titleId, final View anchorView, final IActionSheetCallback actionSheetCallback)
	{
		super(context, titleId, actionSheetCallback);
		mAnchorView = anchorView;
		init(context);
	}
	
	public ChatBubblePopupSheet(final Activity context, final String title, final int mode, final View anchorView, final IActionSheetCallback actionSheetCallback)
	{
		super(context, title, mode, actionSheetCallback);
		mAnchorView = anchorView;
		init(context);
	}

	/**
	 * Public and re-runnable; it overwrites every resource-derived size and re-reads the visible
	 * frame. The frame is read only here, so every later show places the bubble against the frame
	 * as it was at this call.
	 */
	public void init(final Activity activity)
	{
		mContext = activity;
		final Resources resources = citrix.android.app.Activity.getResources(activity);
		mPopupWindowWidth = (int) resources.getDimension(R.dimen.action_sheet_popup_width);
		mPopupBackgroundColor = resources.getColor(R.color.action_sheet_background_color);
		mPopupMinimumMargin = (int) resources.getDimension(R.dimen.action_sheet_min_margin);
		mPopupRadius = (int) resources.getDimension(R.dimen.popup_corner_radius);
		mPopupTriangleSide = (int) resources.getDimension(R.dimen.popup_triangle_side);
		mPopupTriangleHeight = (int) resources.getDimension(R.dimen.popup_triangle_height);
		mMinimumOffset = mPopupRadius + mPopupTriangleSide / 2; 
		mRectangleVisibleFrame = new Rect();
		final Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(mRectangleVisibleFrame);
	}

	@Override
	public final void show()
	{
		// Each call builds a fresh dialog in mDialog around mView, after the base show has run.
		super.show();
		mDialog = new Dialog(mContext);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dismissal by outside touch or by dismiss() reaches the sheet's callback through this
		// listener.
		mDialog.setOnDismissListener(new OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				mCallback.onDismiss();
			}
		});
		mDialog.setContentView(mView);
		Utilities.setBackground(mView, Utilities.getDrawable(mContext, R.drawable.action_sheet_color_transparent));
		
		// Clamped so the bubble keeps the minimum margin above and below; a 1000 px frame with 20
		// px margins caps it at 960. It must be set before any fit check, since those checks and
		// checkOffset read it.
		mPopupWindowHeight = getHeight();
		final int actualHeight = mRectangleVisibleFrame.height() - mPopupMinimumMargin * 2;
		if (mPopupWindowHeight > actualHeight) 
		{
			mPopupWindowHeight = actualHeight;
		}
		
		if (mAnchorView != null) 
		{
			final int[] locationOnscreen = new int[2];
			mAnchorView.getLocationOnScreen(locationOnscreen);
			final Rect anchorRectangle = new Rect(locationOnscreen[0], locationOnscreen[1], locationOnscreen[0] + mAnchorView.getWidth(), locationOnscreen[1] + mAnchorView.getHeight());
			
			final PopupWindowParams params = new PopupWindowParams();
			boolean placeAtLocation = false;
			// A preferred direction that fits ends the search here. If it doesn't fit or none is
			// set, the fallback order is right, bottom, top, left, and each helper writes params
			// and mView padding only when it succeeds.
			switch (mLocationPrioity) 
			{
			case TRIANGLE_POSITION_BOTTOM:
				placeAtLocation = showPopupTowardsBottom(anchorRectangle, params);
				break;
			case TRIANGLE_POSITION_LEFT:
				placeAtLocation = showPopupTowardsLeft(anchorRectangle, params);
				break;
			case TRIANGLE_POSITION_RIGHT:
				placeAtLocation = showPopupTowardsRight(anchorRectangle, params);
				break;
			case TRIANGLE_POSITION_TOP:
				placeAtLocation = showPopupTowardsTop(anchorRectangle, params);
				break;
			}
			
			if (!placeAtLocation && !showPopupTowardsRight(anchorRectangle, params) && !showPopupTowardsBottom(anchorRectangle, params)  && !showPopupTowardsTop(anchorRectangle, params)  && !showPopupTowardsLeft(anchorRectangle, params)) 
			{
				// No direction fits, so the dialog is not shown.
				Log.e(TAG, "ChatBubble couldn't be placed anywhere on the screen");
			} 
			else 
			{
				final int xOffset = params.mXOffset;
				final int yOffset = params.mYOffset;
				
				final Drawable drawable = getChatBubbleDrawable(params.mTrianglePosition, params.mTrianglePositionOffset, mPopupWindowWidth, mPopupWindowHeight);
				
				// Offsets are relative to the anchor: x from its left edge, y from its bottom
				// edge, and y is moved into the visible frame's coordinates by subtracting its
				// top.
				final int x = anchorRectangle.left + xOffset;
		        final int y = anchorRectangle.bottom - mRectangleVisibleFrame.top + yOffset;
		        final LayoutParams layoutParams = new LayoutParams();
		        final Window window = mDialog.getWindow();
		        layoutParams.copyFrom(window.getAttributes());
		        window.setBackgroundDrawable(drawable);
		        // Copied again after the background is set, so the params hold the window's
		        // attributes as they stand after that call.
		        layoutParams.copyFrom(window.getAttributes());
		        // This assignment replaces every copied flag, leaving only dim-behind.
		        layoutParams.flags = LayoutParams.FLAG_DIM_BEHIND;
		        layoutParams.dimAmount = (float) 0.4;
		        layoutParams.x = x;
				layoutParams.y = y;
				layoutParams.height = params.mHeight;
				layoutParams.width = params.mWidth;
				// With top-left gravity, x and y place the window's top-left corner.
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				window.setAttributes(layoutParams);
				
				mDialog.show();
			}
		} 
		else 
		{
			// No anchor: a centred bubble with no triangle, at exactly the popup width and clamped
			// height.
			final LayoutParams layoutParams = new LayoutParams();
			final Window window = mDialog.getWindow();
			layoutParams.copyFrom(window.getAttributes());
			layoutParams.flags = LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = (float) 0.4;
			window.setBackgroundDrawable(getChatBubbleDrawable(TRIANGLE_POSITION_NOT_SET, 0, mPopupWindowWidth, mPopupWindowHeight));
			layoutParams.height = mPopupWindowHeight;
			layoutParams.width = mPopupWindowWidth;
			layoutParams.gravity = Gravity.CENTER;
			window.setAttributes(layoutParams);
			mDialog.show();
		}
	}

	@Override
	public void dismiss() 
	{
		// mDialog exists only after show, so dismissing before that does nothing.
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	/**
	 * Draws the bubble background into a bitmap: a rounded rectangle of width by height plus a
	 * triangle of mPopupTriangleHeight on the given edge. The bitmap grows by that height along
	 * the triangle's axis, matching the mWidth or mHeight set by the layout helpers.
	 * positionOffset is the tip's distance along that edge from the bubble's top or left. Unknown
	 * positions return null.
	 */
	private Drawable getChatBubbleDrawable(final int trianglePosition, final int positionOffset, final int width, final int height)
	{
		Bitmap bmp = null;
		
		switch (trianglePosition)
		{
		case TRIANGLE_POSITION_BOTTOM:
		case TRIANGLE_POSITION_TOP:
			bmp = Bitmap.createBitmap(width, height + mPopupTriangleHeight, Bitmap.Config.ARGB_8888);
			break;
		case TRIANGLE_POSITION_LEFT:
		case TRIANGLE_POSITION_RIGHT:
			bmp = Bitmap.createBitmap(width + mPopupTriangleHeight, height, Bitmap.Config.ARGB_8888);
			break;
		case TRIANGLE_POSITION_NOT_SET:
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			break;
		default:
			return null;
		}

		final Canvas canvas = new Canvas(bmp);
		final Paint paint = new Paint();
		paint.setColor(mPopupBackgroundColor);
		paint.setAntiAlias(true);

		RectF rectF = null;
		final Path path = new Path();
		
		if (trianglePosition == TRIANGLE_POSITION_LEFT)
		{
			// The rectangle shifts right to make room, with the tip at x 0 and the base on the
			// rectangle's left edge centred at positionOffset. Offset 100 and side 20 give a base
			// from y 90 to 110.
			rectF = new RectF(mPopupTriangleHeight, 0, width + mPopupTriangleHeight, height);
			path.moveTo(0, positionOffset);
			path.lineTo(mPopupTriangleHeight, positionOffset - mPopupTriangleSide / 2);
			path.lineTo(mPopupTriangleHeight, positionOffset + mPopupTriangleSide / 2);
		}
		else if (trianglePosition == TRIANGLE_POSITION_TOP)
		{
			rectF = new RectF(0, mPopupTriangleHeight, width, height + mPopupTriangleHeight);
			path.moveTo(positionOffset, 0);
			path.lineTo(positionOffset - mPopupTriangleSide / 2, mPopupTriangleHeight);
			path.lineTo(positionOffset + mPopupTriangleSide / 2, mPopupTriangleHeight);
		}
		else if (trianglePosition == TRIANGLE_POSITION_RIGHT)
		{
			// Right and bottom triangles lie beyond the rectangle, which stays at the origin.
			rectF = new RectF(0, 0, width, height);
			path.moveTo(width + mPopupTriangleHeight, positionOffset);
			path.lineTo(width, positionOffset - mPopupTriangleSide / 2);
			path.lineTo(width, positionOffset + mPopupTriangleSide / 2);
		}
		else if (trianglePosition == TRIANGLE_POSITION_BOTTOM)
		{
			rectF = new RectF(0, 0, width, height);
			path.moveTo(positionOffset, height + mPopupTriangleHeight);
			path.lineTo(positionOffset - mPopupTriangleSide / 2, height);
			path.lineTo(positionOffset + mPopupTriangleSide / 2, height);
		}
		else if (trianglePosition == TRIANGLE_POSITION_NOT_SET)
		{
			// The path stays empty, so drawing it adds nothing.
			rectF = new RectF(0, 0, width, height);
		}
		path.close();
		
		// One paint fills both shapes, so the triangle merges with the rectangle into a single
		// bubble.
		canvas.drawRoundRect(rectF, mPopupRadius, mPopupRadius, paint);
		canvas.drawPath(path, paint);
		
		return new BitmapDrawable(citrix.android.content.Context.getResources(mContext), bmp);
	}

	/**
	 * Clamps the tip offset to between mMinimumOffset and the edge length minus it. The edge
	 * length is the popup height for left or right triangles and the width for top or bottom ones.
	 * With minimum 18 and height 200, the allowed range is 18 to 182: 5 becomes 18 and 190 becomes
	 * 182.
	 */
	private int checkOffset(final int triangleOffset, final int trianglePosition)
	{
		if (triangleOffset < mMinimumOffset) 
		{
			return mMinimumOffset;
		} 
		else 
		{
			if ((trianglePosition == TRIANGLE_POSITION_LEFT || 
					trianglePosition == TRIANGLE_POSITION_RIGHT) && 
					triangleOffset > mPopupWindowHeight - mMinimumOffset) 
			{
				return mPopupWindowHeight - mMinimumOffset;
			} 
			else if ((trianglePosition == TRIANGLE_POSITION_TOP || 
						trianglePosition == TRIANGLE_POSITION_BOTTOM) && 
						triangleOffset > mPopupWindowWidth - mMinimumOffset) 
			{
				return mPopupWindowWidth - mMinimumOffset;
			}
		}
		return triangleOffset;
	}

	private boolean showPopupTowardsTop(final Rect anchorRectangle, final PopupWindowParams params) 
	{
		// Checked against the visible frame's top, as the bottom and right checks use the visible frame.
		if (anchorRectangle.top - (mPopupWindowHeight + mPopupTriangleHeight) > mRectangleVisibleFrame.top) 
		{
			showPopupTowardsTopOrBottom(false, anchorRectangle, params);
			return true;
		}
		return false;
	}

	/**
	 * Fits only if the bubble plus triangle, placed under the anchor, ends strictly above the
	 * visible frame's bottom.
	 */
	private boolean showPopupTowardsBottom(final Rect anchorRectangle, final PopupWindowParams params) 
	{
		if (anchorRectangle.bottom + (mPopupWindowHeight + mPopupTriangleHeight) < mRectangleVisibleFrame.bottom) 
		{
			showPopupTowardsTopOrBottom(true, anchorRectangle, params);
			return true;
		}
		return false;
	}

	private boolean showPopupTowardsRight(final Rect anchorRectangle, final PopupWindowParams params) 
	{
		// Fits only if the bubble plus triangle, placed right of the anchor, ends strictly left of
		// the visible frame's right edge.
		if (anchorRectangle.right + (mPopupWindowWidth + mPopupTriangleHeight) < mRectangleVisibleFrame.right) 
		{
			showPopupTowardsLeftOrRight(true, anchorRectangle, params);
			return true;
		}
		return false;
	}

	private boolean showPopupTowardsLeft(final Rect anchorRectangle, final PopupWindowParams params) 
	{
		// This check compares against x 0 rather than the visible frame.
		if (anchorRectangle.left - (mPopupWindowWidth + mPopupTriangleHeight) > 0) 
		{
			showPopupTowardsLeftOrRight(false, anchorRectangle, params);
			return true;
		}
		return false;
	}

	/**
	 * Lays the bubble beside the anchor, with the triangle on the facing side, and pads mView
	 * there so content clears the triangle. The tip aims at the anchor's vertical centre, because
	 * y works out to its centreY minus the tip offset. If the bubble centred on the anchor stays
	 * within the margins, the tip sits mid-edge. Otherwise the bubble is pushed to the bottom or
	 * top margin, by which half the anchor is in, and the offset is clamped.
	 */
	private void showPopupTowardsLeftOrRight(final boolean isRightDirection, final Rect anchorRectangle, final PopupWindowParams popupWindowParams) 
	{
		popupWindowParams.mHeight = mPopupWindowHeight;
		popupWindowParams.mWidth = mPopupWindowWidth + mPopupTriangleHeight;
		if (isRightDirection) 
		{
			// Puts the bubble's left edge at the anchor's right edge less its right padding.
			popupWindowParams.mXOffset = anchorRectangle.width() - mAnchorView.getPaddingRight();
			popupWindowParams.mTrianglePosition = TRIANGLE_POSITION_LEFT;
			mView.setPadding(mPopupTriangleHeight, 0, 0, 0);
		} 
		else 
		{
			// Puts the bubble's right edge at the anchor's left edge plus its left padding.
			popupWindowParams.mXOffset = -(mPopupWindowWidth + mPopupTriangleHeight) + mAnchorView.getPaddingLeft();
			popupWindowParams.mTrianglePosition = TRIANGLE_POSITION_RIGHT;
			mView.setPadding(0, 0, mPopupTriangleHeight, 0);
		}
		popupWindowParams.mYOffset = 0;
		
		if (anchorRectangle.centerY() + mPopupWindowHeight/2 < mRectangleVisibleFrame.height() - 
				mPopupMinimumMargin && anchorRectangle.centerY() - mPopupWindowHeight/2 > mPopupMinimumMargin ) 
		{
			popupWindowParams.mTrianglePositionOffset = mPopupWindowHeight/2;
			popupWindowParams.mYOffset = -(popupWindowParams.mTrianglePositionOffset + anchorRectangle.height()/2);
			return;
		}
		
		if (anchorRectangle.centerY() >= mRectangleVisibleFrame.height()/2) 
		{
			// In the lower half, the bubble's bottom sits one margin short of the frame height.
			// With frame height 1000, margin 20, popup 300 and centreY 900: 300 - (1000 - 900 -
			// 20) = 220, so the bubble spans 680 to 980.
			popupWindowParams.mTrianglePositionOffset = mPopupWindowHeight - (mRectangleVisibleFrame.height() -anchorRectangle.centerY() - mPopupMinimumMargin);
		} 
		else 
		{
			// In the upper half, the bubble's top sits at the margin; centreY 100 with margin 20
			// gives offset 80.
			popupWindowParams.mTrianglePositionOffset = anchorRectangle.centerY() - mPopupMinimumMargin;
		}
		popupWindowParams.mTrianglePositionOffset = checkOffset(popupWindowParams.mTrianglePositionOffset, popupWindowParams.mTrianglePosition);
		popupWindowParams.mYOffset = -(popupWindowParams.mTrianglePositionOffset + anchorRectangle.height()/2);
	}

	/**
	 * Uses the scheme of showPopupTowardsLeftOrRight along the horizontal axis, with the bubble
	 * below or above the anchor and the triangle on the facing edge. x works out to the anchor's
	 * centreX minus the tip offset.
	 */
	private void showPopupTowardsTopOrBottom(final boolean isBottomDirection, final Rect anchorRectangle, final PopupWindowParams params) 
	{
		params.mHeight = mPopupWindowHeight + mPopupTriangleHeight;
		params.mWidth = mPopupWindowWidth;
		if (isBottomDirection) 
		{
			// Puts the bubble's top at the anchor's bottom less its bottom padding.
			params.mYOffset = 0 - mAnchorView.getPaddingBottom();
			params.mTrianglePosition = TRIANGLE_POSITION_TOP;
			mView.setPadding(0, mPopupTriangleHeight, 0, 0);
		} 
		else 
		{
			// Rises from the anchor's bottom by the anchor height and the whole bubble with
			// triangle, so the bubble's bottom lands at the anchor's top plus its top padding.
			params.mYOffset = -(mPopupWindowHeight + anchorRectangle.height() + mPopupTriangleHeight) + mAnchorView.getPaddingTop();
			params.mTrianglePosition = TRIANGLE_POSITION_BOTTOM;
			mView.setPadding(0, 0, 0, mPopupTriangleHeight);
		}
		params.mXOffset = 0;
		
		if (anchorRectangle.centerX() + mPopupWindowWidth/2 < mRectangleVisibleFrame.width() - 
				mPopupMinimumMargin && anchorRectangle.centerX() - mPopupWindowWidth/2 > mPopupMinimumMargin ) 
		{
			params.mTrianglePositionOffset = mPopupWindowWidth/2;
			// Centres the bubble on the anchor; an anchor 100 wide and a popup 300 wide give -100.
			params.mXOffset = (anchorRectangle.width() - mPopupWindowWidth)/2;
			return;
		}
		
		if (anchorRectangle.centerX() >= mRectangleVisibleFrame.width()/2) 
		{
			// In the right half, the bubble's right edge sits one margin inside the frame width.
			params.mTrianglePositionOffset = mPopupWindowWidth - (mRectangleVisibleFrame.width() - anchorRectangle.centerX() - mPopupMinimumMargin);
		} 
		else 
		{
			params.mTrianglePositionOffset = anchorRectangle.centerX() - mPopupMinimumMargin;
		}
		params.mTrianglePositionOffset = checkOffset(params.mTrianglePositionOffset, params.mTrianglePosition);
		params.mXOffset = anchorRectangle.width()/2 - params.mTrianglePositionOffset;
	}

	/**
	 * Any value other than the four directions clears the preference.
	 */
	public void setPositionPriority(final int priority) 
	{
		switch (priority) 
		{
		case TRIANGLE_POSITION_BOTTOM:
		case TRIANGLE_POSITION_TOP:
		case TRIANGLE_POSITION_LEFT:
		case TRIANGLE_POSITION_RIGHT:
			mLocationPrioity = priority;
			break;
		default:
            mLocationPrioity = TRIANGLE_POSITION_NOT_SET;
			break;
		}
	}
	
	@Override
	protected int getWidth() 
	{
		// The width reported to the base class is the resource width read in init.
		return mPopupWindowWidth;
	}

	/**
	 * Placement parameters of the popup window 
	 */
	private static class PopupWindowParams 
	{
		/**
		 * Added in show to the anchor's left and bottom edges.
		 */
		int mXOffset;
		int mYOffset;
		/**
		 * Window size, including the triangle along its axis.
		 */
		int mHeight;
		int mWidth;
		/**
		 * Edge that carries the triangle, and the tip's distance along it from the bubble's top or
		 * left.
		 */
		int mTrianglePosition;
		int mTrianglePositionOffset;
	}
}
