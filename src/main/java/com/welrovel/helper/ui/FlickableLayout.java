package com.welrovel.helper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Scroller;

import helperlib.LibInitializer;
import helperlib.SpinnerAttrIds;

/**
 * A layout that displays its children in a horizontal flickable manner.
 */
public class FlickableLayout
	extends ViewGroup
	implements AdapterView.OnItemSelectedListener
{
	/**
	 * Interface definition for a callback to be invoked when the view has been changed.
	 */
	public interface OnViewChangedListener
	{
		/**
		 * Called when the view has been fully changed.
		 *
		 * @param flickableLayout The layout that was changed.
		 * @param newView The index of the new view displayed.
		 * @param oldView The index of the old view that is no longer displayed.
		 */
		public void onViewChanged(FlickableLayout flickableLayout, int newView, int oldView);
	}

	/**
	 * Overshooting ease-out: with x = t - 1, f(t) = x²((tension + 1)x + tension) + 1, so f(0) = 0
	 * and f(1) = 1. With tension 1.3, t = 0.8 gives about 1.034, past the target before settling.
	 * Tension 0 gives the plain cubic x³ + 1.
	 */
	private static class FlickInterpolator
		implements Interpolator
	{
		private float tension = 1.3f;

		protected void disableOvershoot()
		{
			tension = 0.0f;
		}

		protected void setTensionForDistance(final int distance)
		{
			// Overshoot shrinks with distance: one page keeps 1.3 and two pages give 0.65. Zero or
			// negative distance falls back to 1.3.
			tension = (distance > 0) ? (1.3f / distance) : 1.3f;
		}

		private FlickInterpolator()
		{

		}

		@Override
		public float getInterpolation(final float t)
		{
			float x = t - 1.0f;
			return x * x * ((tension + 1) * x + tension) + 1.0f;
		}
	}

	/**
	 * An implementation of {@link AbsSavedState} to allow state persistence.
	 */
	public static class FlickState
		extends View.BaseSavedState
	{
		/**
		 * Standard creator object using an instance of this class
		 */
		public static final Parcelable.Creator<FlickState> CREATOR = new Parcelable.Creator<FlickState>()
		{
			public FlickState createFromParcel(final Parcel in)
			{
				return new FlickState(in);
			}

			public FlickState[] newArray(final int size)
			{
				return new FlickState[size];
			}
		};

		/**
		 * Internal index value to be persisted.
		 */
		int savedIndex;

		private FlickState(final Parcel in)
		{
			super(in);
			// Must read in the same order writeToParcel writes.
			savedIndex = in.readInt();
		}

		FlickState(final Parcelable parcelable)
		{
			super(parcelable);
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(savedIndex);
		}
	}

	protected static int[] styleableAttrs = null;
	protected static int attrWrapAround;
	protected static int attrAutoplay;
	protected static int attrAutoplayInterval;
	protected static int attrAllowFlick;

	private static final int TOUCH_STATE_READY = 0;
	private static final int TOUCH_STATE_PRESSED = 1;
	private static final int TOUCH_STATE_SCROLLING = 2;
	private static final int TOUCH_STATE_DETECTING = 3;

	/**
	 * Shared by all instances. -1 means not yet read, and the value comes from the first context
	 * that builds a layout.
	 */
	private static int touchSlop = -1;
	/**
	 * This is negative, about -55.6 ms, so alpha = exp(dt / constant) is 0.75 when dt is 16 ms and
	 * shrinks toward 0 as dt grows.
	 */
	private static final float flingTimeConstant = (float) (0.016f / Math.log(0.75f)) * 1000.0f;

	public int touchState = TOUCH_STATE_READY;

	private float lastTouchX;
	private float lastTouchY;
	private int lastScrollX;
	private long lastScrollTime;
	private VelocityTracker velocityTracker;
	private Scroller scroller;
	private boolean allowLongPress = true;

	private int currView = 0;
	/**
	 * -100 means no animated scroll is awaiting commit. cachedFirst, cachedLast and the saved
	 * index use the same marker.
	 */
	private int pendingView = -100;
	private boolean initialized = false;
	private boolean wrapAround = false;
	private boolean autoplay = false;
	private float autoplayInterval = 0.0f;
	private Runnable autoplayRunnable = null;
	private boolean allowFlick = true;

	/**
	 * Create a new layout
	 */
	public FlickableLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs);
	}

	@Override
	public void computeScroll()
	{
		if (isInEditMode())
		{
			return;
		}
		// Order matters: a running animation is stepped first, and its pending target is committed
		// only once it finishes. Drag easing runs only while the user is scrolling.
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), getScrollY());
		}
		else if (pendingView != -100)
		{
			// Cleared before setCurrView so the layout counts as settled while the new index is
			// applied and listeners run.
			final int pending = pendingView;
			pendingView = -100;
			setCurrView(pending);
			return;
		}
		else if (touchState != TOUCH_STATE_SCROLLING)
		{
			return;
		}
		else
		{
			final long now = SystemClock.elapsedRealtime();
			final float alpha = (float) Math.exp((now - lastScrollTime) / flingTimeConstant);
			// lastScrollX is the finger-driven target; each frame moves alpha of the remaining
			// distance toward it.
			final float target = lastScrollX;

			// Compute a dampening factor that allows the scroller to extend past the beginning/end.
			final float halfWidth = getWidth() / 2;
			float current = target;
			float resisted;
			if (!canWrapAround())
			{
				if (current < 0)
				{
					// Past the start, overscroll is squashed. Width 1000 gives halfWidth 500, so a
					// target of -500 shows at about -316, and no drag shows more than 500 past the
					// edge.
					resisted = (float) (Math.exp(current / halfWidth) - 1.0);
					current = resisted * halfWidth;
				}
				final float end = (getCount() - 1) * getWidth();
				if (current > end)
				{
					// Same squashing past the last child, measured from end.
					resisted = (float) (1.0 - Math.exp((end - current) / halfWidth));
					current = (resisted * halfWidth) + end;
				}
			}
			final int scrollX = getScrollX();
			final float distance = current - scrollX;
			super.scrollTo((int) (alpha * distance) + scrollX, getScrollY());
			lastScrollTime = now;
			// Within one pixel of the target the loop stops posting redraws; otherwise frames
			// continue until the drag settles.
			if (!(distance > 1) && !(distance < -1))
			{
				return;
			}
			relayoutIfWrapping();
		}
		// Keep on drawing until the animation has finished.
		postInvalidate();
	}

	@Override
	protected void dispatchDraw(final Canvas canvas)
	{
		float scrollX;
		long drawTime;
		// When settled, only the current child is drawn. While scrolling or animating, the two
		// children spanning the scroll position are drawn.
		final boolean moving = touchState == TOUCH_STATE_SCROLLING || pendingView != -100;
		if (!moving)
		{
			int view = resolveIndex(currView);
			View firstView = getPositionView(view, false, true);
			if (firstView != null)
			{
				drawChild(canvas, firstView, getDrawingTime());
				// Corrects currView when the resolved index differs from it.
				if (currView != view)
				{
					setCurrView(view);
				}
			}
		}
		else
		{
			scrollX = getScrollX();
			drawTime = getDrawingTime();
			// Fractional page index: scrollX 1500 with width 1000 gives 1.5, so children 1 and 2
			// are drawn.
			float position = scrollX / getWidth();
			int firstIndex = (int) Math.floor(position);
			int secondIndex = firstIndex + 1;
			final int childCount = getCount();

			if (canWrapAround())
			{
				int firstView = resolveIndex(firstIndex);
				int secondView = resolveIndex(secondIndex);
				View firstChild = getPositionView(firstView, false, true);
				drawChild(canvas, firstChild, drawTime);
				if (secondView == firstView)
				{
					return;
				}
				View secondChild = getPositionView(secondView, false, true);
				drawChild(canvas, secondChild, drawTime);
			}
			else
			{
				if ((firstIndex >= 0) && (firstIndex < childCount))
				{
					View firstChild = getPositionView(firstIndex, false, true);
					drawChild(canvas, firstChild, drawTime);
				}
				// An exact page boundary leaves the second child fully off screen.
				if ((position == firstIndex) || (secondIndex < 0) || (secondIndex >= childCount))
				{
					return;
				}
				View secondChild = getPositionView(secondIndex, false, true);
				drawChild(canvas, secondChild, drawTime);
			}
		}
	}

	@Override
	public boolean dispatchUnhandledMove(final View focused, final int direction)
	{
		// Focus navigation steps one child at a time but never wraps past either end.
		if ((direction == View.FOCUS_LEFT) && (currView > 0))
		{
			scrollToPosition(currView - 1);
			return true;
		}
		else if ((direction == View.FOCUS_RIGHT) && (currView < getCount() - 1))
		{
			scrollToPosition(currView + 1);
			return true;
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	/**
	 * @return the autoplay property. If true the layout will automatically scroll to the next
	 * child view at a time interval specified by getAutoplayInterval. False by default.
	 */
	public boolean getAutoplay()
	{
		return autoplay;
	}

	/**
	 * @return the time interval for setAutoplay. 5.0 seconds by default.
	 */
	public float getAutoplayInterval()
	{
		return autoplayInterval;
	}

	/**
	 * @return the number of child views in this layout.
	 */
	public int getCount()
	{
		return getChildCount();
	}

	/**
	 * @return the currently-active child index.
	 */
	public int getCurrView()
	{
		return currView;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		computeScroll();
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		// With flicking disabled, children receive all touches.
		if (!allowFlick)
		{
			return false;
		}
		boolean shouldIntercept = false;
		float x;
		float y;
		final int action = ev.getAction();
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
			{
				if (touchState == TOUCH_STATE_DETECTING)
				{
					startDragIfMoved(ev);
					if (touchState == TOUCH_STATE_SCROLLING)
					{
						shouldIntercept = true;
					}
				}
				else if (touchState == TOUCH_STATE_SCROLLING)
				{
					shouldIntercept = true;
				}
				break;
			}

			case MotionEvent.ACTION_DOWN:
			{
				x = ev.getX();
				y = ev.getY();
				lastTouchX = x;
				lastTouchY = y;

				allowLongPress = true;
				// Touching down while an animation runs grabs the layout at once instead of
				// waiting for the slop.
				touchState = scroller.isFinished() ? TOUCH_STATE_DETECTING : TOUCH_STATE_SCROLLING;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				disableChildCache();
				touchState = TOUCH_STATE_READY;
				allowLongPress = false;
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
					velocityTracker = null;
				}
				updateAutoplay(true);
				break;

			case MotionEvent.ACTION_UP:
			{
				disableChildCache();
				touchState = TOUCH_STATE_READY;
				allowLongPress = false;
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
					velocityTracker = null;
				}
				updateAutoplay(true);
				break;
			}
			default:
				break;
		}

		// Once scrolling, events are taken from the children, which then get ACTION_CANCEL.
		return shouldIntercept || touchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public void onItemSelected(final AdapterView adapterView, final View view, final int pos, final long id)
	{
		if (pos != currView)
		{
			scrollToPosition(pos);
		}
	}

	protected boolean inLayout = false;

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// While set, requestLayout is swallowed, since scrollTo and relayoutIfWrapping may ask for
		// layout from within this pass.
		inLayout = true;
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int paddingRight = getPaddingRight();

		final int horizontalPadding = paddingLeft + paddingRight;
		boolean layout;
		View child;
		int width;

		updateChildRange();
		for (int i = layoutStart; i <= layoutEnd; i++)
		{
			// When wrapping, positions may run below 0 or past the last child. The position fixes
			// the x offset, while wrapIndex picks the child shown there.
			int index = wrapIndex(i);
			layout = (i >= visibleStart && i <= visibleEnd) || i == pendingView;
			child = getPositionView(index, !layout, true);
			if ((child == null) || (child.getVisibility() == GONE))
			{
				continue;
			}
			width = child.getMeasuredWidth();

			// Each position is one child width plus horizontal padding wide.
			final int childLeft = (width + horizontalPadding) * i + paddingLeft;
			// With children measured to the inner width, the step equals the view width. A
			// 1000-wide view with 20 padding on each side gives 960 + 40 = 1000, so position 2
			// starts at 2020, matching scroll offsets of index × getWidth().
			child.layout(childLeft, paddingTop, childLeft + width, paddingTop + child.getMeasuredHeight());
		}
		updateAutoplay(false);
		inLayout = false;

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = View.resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = View.resolveSize(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec);

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		// MeasureSpec keeps the mode in the top bits, so OR-ing mode and size builds a spec. Each
		// child gets the full inner size.
		final int childWidthSpec = widthMode | (widthSize - (paddingLeft + paddingRight));
		final int childHeightSpec = heightMode | (heightSize - (paddingTop + paddingBottom));

		boolean layout;
		updateChildRange();
		for (int i = layoutStart; i <= layoutEnd; i++)
		{
			int index = wrapIndex(i);
			layout = (i >= visibleStart && i <= visibleEnd) || i == pendingView;
			View child = getPositionView(index, !layout, true);
			if ((child == null) || (child.getVisibility() == GONE))
			{
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
		}

		// Runs once to scroll the initial currView into place. The scrollbar is off so this jump
		// does not flash it.
		if (!initialized)
		{
			setHorizontalScrollBarEnabled(false);
			scrollTo(currView * widthSize, 0);
			setHorizontalScrollBarEnabled(true);
			initialized = true;
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public void onNothingSelected(final AdapterView adapterView)
	{
		adapterView.setSelection(currView);
	}

	@Override
	protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect)
	{
		// A target awaiting commit takes focus over the current child.
		View child = getPositionView(pendingView == -100 ? currView : pendingView, true, false);
		if (child != null)
		{
			child.requestFocus(direction, previouslyFocusedRect);
		}

		return false;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state)
	{
		// Assumes the state came from this class's onSaveInstanceState.
		final FlickState ss = (FlickState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		final int index = ss.savedIndex;
		if (index != -100)
		{
			// Assigned first, so the listener gets the restored index as both old and new.
			currView = index;
			setCurrView(index);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		FlickState ss = new FlickState(super.onSaveInstanceState());
		// Only the committed index is saved; an animation target awaiting commit is lost.
		ss.savedIndex = currView;
		return ss;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (!isInEditMode())
		{
			// Page offsets depend on the width, so a resize re-snaps to the current child.
			scrollToPosition(currView);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		float x;

		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		final int action = ev.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				if (!scroller.isFinished())
				{
					scroller.abortAnimation();
				}
				x = ev.getX();
				lastTouchX = x;
				if (touchState == TOUCH_STATE_SCROLLING)
				{
					enableChildCache();
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (touchState == TOUCH_STATE_SCROLLING)
				{
					// Scroll to follow the motion event
					x = ev.getX();
					// A finger moving left gives positive dx, which moves the content toward
					// higher indices.
					final float dx = lastTouchX - x;
					lastTouchX = x;

					if (dx != 0)
					{
						// Moves the drag target only; computeScroll eases the view toward it.
						lastScrollX += dx;
						lastScrollTime = SystemClock.elapsedRealtime();
						computeScroll();
					}
				}
				else if (touchState == TOUCH_STATE_READY || touchState == TOUCH_STATE_DETECTING)
				{
					// Start scrolling if the touch event has dragged beyond the touch slop threshold
					startDragIfMoved(ev);
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				if (touchState == TOUCH_STATE_SCROLLING)
				{
					final VelocityTracker velocityTracker = this.velocityTracker;
					velocityTracker.computeCurrentVelocity(1000);

					int velocityX = (int) velocityTracker.getXVelocity();

					// Caps only positive velocities; negative ones pass through, and
					// smoothScrollToPosition uses the absolute value.
					velocityX = Math.min(velocityX, 4000);
					int scrollX = getScrollX();
					final int width = getWidth();
					final float pagePosition = (float) scrollX / width;
					int finalView;
					int targetView;
					if (!canWrapAround())
					{
						// Nearest page, clamped: width 1000 and scrollX 1600 give 2.
						finalView = Math.max(Math.min((scrollX + width / 2) / width, getCount() - 1), 0);

						// Positive velocity means the finger moved right, toward lower indices,
						// and 600 px/s is the fling threshold. With scrollX 1600 and currView 2,
						// pagePosition 1.6 is below 2, so the target is 1.
						if ((velocityX > 600) && (currView > 0))
						{
							targetView = pagePosition < finalView ? currView - 1 : currView;
							smoothScrollToPosition(Math.min(finalView, targetView), velocityX, true);
						}
						else if ((velocityX < -600) && (currView < getCount() - 1))
						{
							targetView = pagePosition > finalView ? currView + 1 : currView;
							smoothScrollToPosition(Math.max(finalView, targetView), velocityX, true);
						}
						else
						{
							smoothScrollToPosition(finalView, 0, true);
						}
					}
					else
					{

						// Unclamped while wrapping, and rounded down below 0 too; the index is resolved
						// when committed.
						finalView = Math.floorDiv(scrollX + (width / 2), width);

						if (velocityX > 600)
						{
							targetView = pagePosition < finalView ? currView - 1 : currView;
							smoothScrollToPosition(Math.min(finalView, targetView), velocityX, true);
						}
						else if (velocityX < -600)
						{
							targetView = pagePosition > finalView ? currView + 1 : currView;
							smoothScrollToPosition(Math.max(finalView, targetView), velocityX, true);
						}
						else
						{
							smoothScrollToPosition(finalView, 0, true);
						}

					}
					if (this.velocityTracker != null)
					{
						this.velocityTracker.recycle();
						this.velocityTracker = null;
					}

				}
				// Reset even when no drag started.
				touchState = TOUCH_STATE_READY;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag goes back to the current child.
				if (touchState == TOUCH_STATE_SCROLLING)
				{
					scrollToPosition(currView);
				}
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
					velocityTracker = null;
				}
				touchState = TOUCH_STATE_READY;
				updateAutoplay(true);
				break;
		}

		return true;
	}

	@Override
	public boolean requestChildRectangleOnScreen(final View child, final Rect rect, final boolean immediate)
	{
		int index = indexOfChild(child);
		// Already showing that child with no animation running, so the request is not handled
		// here.
		if ((index == currView) && scroller.isFinished())
		{
			return false;
		}
		scrollToPosition(index);
		return true;
	}

	@Override
	public void requestLayout()
	{
		if (!inLayout)
		{
			super.requestLayout();
		}
	}

	@Override
	public void scrollTo(final int x, final int y)
	{
		super.scrollTo(x, y);
		// Every scroll, programmatic or not, resets the drag target so computeScroll does not pull
		// back to an older position.
		lastScrollX = x;
		lastScrollTime = SystemClock.elapsedRealtime();
		if (isInEditMode())
		{
			return;
		}
		relayoutIfWrapping();
	}

	protected int cachedFirst = -100;
	protected int cachedLast = -100;

	protected View getPositionView(final int pos, final boolean reuse, final boolean load)
	{
		// reuse and load are ignored here. Out-of-range positions yield null from getChildAt.
		return super.getChildAt(pos);

	}

	/**
	 * Enables drawing the children from their drawing caches, for smoother scrolling.
	 */
	void enableChildCache()
	{
		setChildrenDrawnWithCacheEnabled(true);
		setChildrenDrawingCacheEnabled(true);
	}

	void disableChildCache()
	{
		setChildrenDrawnWithCacheEnabled(false);
	}

	private int visibleStart;
	private int visibleEnd;
	private int layoutStart;
	private int layoutEnd;

	private void updateChildRange()
	{
		// When settled, the range is currView and one neighbour on each side. Otherwise it is the
		// page under the scroll position and the two after it.
		boolean useGivenView = touchState != TOUCH_STATE_SCROLLING && pendingView == -100;
		int count = getCount();
		if (useGivenView)
		{
			visibleStart = clampIndex(currView - 1);
			visibleEnd = clampIndex(currView + 1);
		}
		else
		{
			float scrollPosition = (float) getScrollX() / getWidth();
			int startIndex = (int) Math.floor(scrollPosition);
			int endIndex = startIndex + 2;
			visibleStart = clampIndex(startIndex);
			visibleEnd = clampIndex(endIndex);
		}
		// Equal unless a subclass overrides getCount. In that case only the visible range plus one
		// is laid out, stretched to include a pending target.
		if (super.getChildCount() != count)
		{
			layoutStart = visibleStart;
			layoutEnd = visibleEnd + 1;
			if (layoutEnd < pendingView)
			{
				layoutEnd = pendingView;
			}
		}
		else
		{
			layoutStart = canWrapAround() ? visibleStart : 0;
			// Lays out count positions, one per child: from 0 without wrapping, else from
			// visibleStart. With 3 children and visibleStart -1, positions -1, 0 and 1 show children
			// 2, 0 and 1.
			layoutEnd = layoutStart + count - 1;
		}
	}

	protected int wrapIndex(final int in)
	{
		if (!canWrapAround())
		{
			return in;
		}
		int count = getCount();
		// Java % keeps the dividend's sign, hence the second step: -1 with 3 children gives (-1 +
		// 3) % 3 = 2.
		return ((in % count) + count) % count;
	}

	/**
	 * @param allow Set whether the user is allowed to move the view by gesturing. Setting to false disables only the user interaction; scrollToPosition will still function even if this is set to false.
	 */
	public void setAllowFlick(final boolean allow)
	{
		allowFlick = allow;
	}

	/**
	 * Sets whether the layout allows long press events to be sent to the child view.
	 *
	 * @param allow true if allowed, false otherwise.
	 */
	public void setAllowLongPress(final boolean allow)
	{
		allowLongPress = allow;
	}

	/**
	 * @param auto Set whether the layout should automatically scroll between the children at a time interval specified by getAutoplayInterval.
	 */
	public void setAutoplay(final boolean auto)
	{
		if (autoplay != auto)
		{
			autoplay = auto;
			updateAutoplay(true);
		}
	}

	/**
	 * @param interval Set seconds between autoplay scrolling. Default is 5.0.
	 */
	public void setAutoplayInterval(float interval)
	{
		if (autoplayInterval != interval)
		{
			autoplayInterval = interval;
			updateAutoplay(true);
		}
	}

	/**
	 * @param index Sets the current child view index.
	 */
	public void setCurrView(final int index)
	{
		int previousView = currView;
		currView = resolveIndex(index);
		scrollTo(currView * getWidth(), 0);
		dispatchViewChanged(previousView);
	}

	private AdapterView linkedAdapter;

	/**
	 * Set a linked AdapterView that will be scrolled when the currView changes.
	 *
	 * @param adapterView AdapterView to link to.
	 */
	public void setLinkedAdapter(final AdapterView<?> adapterView)
	{
		linkedAdapter = adapterView;
		if (adapterView != null)
		{
			adapterView.setOnItemSelectedListener(this);
			linkedAdapter.setSelection(currView);
		}
	}

	/**
	 * @param listener Set the listener to be notified when currView changes.
	 */
	public void setOnViewChangedListener(final OnViewChangedListener listener)
	{
		viewChangedListener = listener;
	}

	protected OnViewChangedListener viewChangedListener;

	/**
	 * @param wrapAround Set whether the last child could continue to the first child.
	 */
	public void setWrapAround(final boolean wrapAround)
	{
		if (this.wrapAround != wrapAround)
		{
			this.wrapAround = wrapAround;
			requestLayout();
		}
	}

	protected boolean canWrapAround()
	{
		// Needs two children, which also keeps the modulo in wrapIndex and resolveIndex away from
		// a zero count.
		return wrapAround && getCount() > 1;
	}

	protected int clampIndex(final int i)
	{
		int count = getCount();
		if (canWrapAround())
		{
			// Wrapping positions are unbounded and are resolved to a child only when committed.
			return i;
		}
		else
		{
			// With no children this yields 0.
			return Math.max(0, Math.min(i, count - 1));
		}
	}

	private void dispatchViewChanged(final int oldView)
	{
		if (linkedAdapter != null)
		{
			// Set only when different, so the adapter's onItemSelected does not feed a redundant
			// scroll back here.
			if (linkedAdapter.getSelectedItemPosition() != currView)
			{
				linkedAdapter.setSelection(currView);
			}
		}
		if (viewChangedListener != null)
		{
			viewChangedListener.onViewChanged(this, currView, oldView);
		}
		updateAutoplay(true);
	}

	private void advanceAutoplay()
	{
		if (touchState == TOUCH_STATE_READY)
		{
			int newView = currView + 1;
			if (!canWrapAround() && newView >= getCount())
			{
				// Without wrapping, autoplay returns to the first child after the last. With
				// wrapping it keeps moving forward.
				newView = 0;
			}
			scrollToPosition(newView);
		}
	}

	protected void updateAutoplay(final boolean reset)
	{
		// Before attachment there is no handler, so nothing is scheduled.
		if (getHandler() == null)
		{
			return;
		}
		if (autoplay && getCount() >= 2)
		{
			// With reset false, an already created runnable is left as scheduled; a newly created
			// one is always posted.
			if (autoplayRunnable == null)
			{
				autoplayRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						advanceAutoplay();
					}
				};
			}
			else if (reset)
			{
				getHandler().removeCallbacks(autoplayRunnable);
			}
			else
			{
				return;
			}
			// The interval is in seconds, so 5.0 posts after 5000 ms.
			getHandler().postDelayed(autoplayRunnable, (long) (autoplayInterval * 1000));
		}
		else if (autoplayRunnable != null)
		{
			getHandler().removeCallbacks(autoplayRunnable);
			autoplayRunnable = null;
		}
	}

	private FlickInterpolator interpolator = new FlickInterpolator();

	/**
	 * Scroll to a position and animate that transition based on the distance and velocity. Generally called internally after user input, but can be called to animate the scroller to a position.
	 *
	 * @param pos The index to scroll to.
	 * @param velocity The fling velocity, or 0 for none.
	 * @param triggered Whether the animation may overshoot the target.
	 */
	protected void smoothScrollToPosition(final int pos, int velocity, boolean triggered)
	{
		// pendingView holds the target; computeScroll commits it once the scroller finishes.
		pendingView = clampIndex(pos);
		enableChildCache();
		View child = getFocusedChild();
		// Focus is dropped from the current child when leaving it, so it does not stay on a child
		// that scrolls away.
		if (child != null && pendingView != currView && child == getPositionView(resolveIndex(currView), false, true))
		{
			child.clearFocus();
		}

		int scrollX = getScrollX();
		// At least one page, so a zero move still gets a duration and an overshoot tension.
		int distanceToScroll = Math.max(1, Math.abs(pos - currView));
		int dx = (pos * getWidth()) - scrollX;
		// One page gives a 200 ms base.
		int duration = (distanceToScroll + 1) * 100;

		if (!scroller.isFinished())
		{
			scroller.abortAnimation();
		}

		if (triggered)
		{
			// User flings overshoot by an amount scaled to distance; scrollToPosition never
			// overshoots.
			interpolator.setTensionForDistance(distanceToScroll);
		}
		else
		{
			interpolator.disableOvershoot();
		}
		velocity = Math.abs(velocity);
		if (velocity > 0)
		{
			// Faster flings add less time: on a 200 ms base, 2500 px/s adds 80 ms and 5000 px/s
			// adds 40 ms. No velocity adds a flat 100 ms.
			duration += (duration / (velocity / 2500.0f)) * 0.4F;
		}
		else
		{
			duration += 100;
		}
		// Already in place, so the target is committed at once instead of starting an empty
		// animation.
		if (dx == 0 && pendingView != currView)
		{
			final int pending = pendingView;
			pendingView = -100;
			setCurrView(pending);
			return;
		}
		scroller.startScroll(scrollX, 0, dx, 0, duration);
		invalidate();
		updateAutoplay(true);
	}

	/**
	 * Starts dragging or pressing once the motion event has travelled beyond the touch slop threshold for the view.
	 *
	 * @param ev Current motion event.
	 */
	public void startDragIfMoved(final MotionEvent ev)
	{
		float x = ev.getX();
		float y = ev.getY();
		// Casts truncate toward zero, so a move must exceed the slop by a whole pixel.
		boolean xMoved = (int) Math.abs(x - lastTouchX) > touchSlop;
		boolean yMoved = (int) Math.abs(y - lastTouchY) > touchSlop;

		if (xMoved || yMoved)
		{
			// Horizontal movement wins when both axes pass the slop. Vertical movement alone marks
			// PRESSED, so this layout does not intercept.
			if (xMoved)
			{
				touchState = TOUCH_STATE_SCROLLING;
				lastTouchX = x;
				lastScrollX = getScrollX();
				lastScrollTime = SystemClock.elapsedRealtime();
				enableChildCache();
				postInvalidate();
			}
			else if (yMoved)
			{
				touchState = TOUCH_STATE_PRESSED;
			}
			// Movement past the slop cancels a pending long press on the current child, once per
			// gesture.
			if (allowLongPress)
			{
				allowLongPress = false;
				View currentView = getPositionView(resolveIndex(currView), false, true);
				if (currentView != null)
				{
					currentView.cancelLongPress();
				}
			}
		}
	}

	/**
	 * Requests a layout when wrapping around, so that children are placed for the new scroll position.
	 */
	protected void relayoutIfWrapping()
	{
		// While wrapping, which child sits at which position follows the scroll, so each scroll
		// needs a new layout.
		if (canWrapAround())
		{
			requestLayout();
		}
	}

	/**
	 * Scrolls to the given position with animation.
	 *
	 * @param pos The index to scroll to.
	 */
	public void scrollToPosition(final int pos)
	{
		smoothScrollToPosition(pos, 0, false);
	}

	/**
	 * Resolves a child index to a valid index.
	 *
	 * @param index The child index to resolve.
	 * @return the index wrapped around if wrapAround is enabled. The index clamped to the children otherwise.
	 */
	protected int resolveIndex(final int index)
	{
		if (canWrapAround())
		{
			int count = getCount();
			return ((index % count) + count) % count;
		}
		else
		{
			return Math.max(0, Math.min(index, getCount() - 1));
		}
	}

	private void initAttributes(final Context context, final AttributeSet attrs)
	{
		setHapticFeedbackEnabled(false);

		scroller = new Scroller(context, interpolator);
		if (touchSlop == -1)
		{
			ViewConfiguration conf = ViewConfiguration.get(context);
			touchSlop = conf.getScaledTouchSlop();
		}

		// Without library init, the attributes keep their field defaults.
		if (!LibInitializer.isInitialized())
		{
			Log.e("Helper", "not init.");
			return;
		}

		// Loaded once per process and shared by all instances.
		if (styleableAttrs == null)
		{
			loadStyleables();
		}

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, styleableAttrs);
		wrapAround = styledAttrs.getBoolean(attrWrapAround, false);
		autoplay = styledAttrs.getBoolean(attrAutoplay, false);
		autoplayInterval = styledAttrs.getFloat(attrAutoplayInterval, 5.0f);
		allowFlick = styledAttrs.getBoolean(attrAllowFlick, true);
		styledAttrs.recycle();

		updateAutoplay(true);
	}

	private static void loadStyleables()
	{
		try
		{
			styleableAttrs = SpinnerAttrIds.styleable;
			attrWrapAround = SpinnerAttrIds.wrapAround;
			attrAutoplay = SpinnerAttrIds.autoplay;
			attrAutoplayInterval = SpinnerAttrIds.autoplayInterval;
			attrAllowFlick = SpinnerAttrIds.allowFlick;
		}
		catch (NoClassDefFoundError e)
		{
			// On failure, styleableAttrs stays null.
			Log.e("FlickableLayout", "must call init()");
		}

	}
}
