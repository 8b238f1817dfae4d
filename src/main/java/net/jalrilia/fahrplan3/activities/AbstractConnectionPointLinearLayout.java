package net.jalrilia.fahrplan3.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class AbstractConnectionPointLinearLayout extends LinearLayout {

	/**
	 * Paint and Objects required to draw a connection while dragging
	 */
	private final Paint paint = new Paint();
	/**
	 * Off-screen sentinels whose Manhattan distance is 1000px, far above scale(15) (45px at
	 * density 3), so the next ACTION_DOWN always starts a drag; reset restores these values.
	 */
	private final Point startPoint = new Point(-1000, -500);
	private final Point endPoint = new Point(-500, -1000);
	private final Point longClickPoint = new Point();
	private float scale = 1;
	private Point offsetOnScreen = new Point();
	private boolean drawCon = false;
	private View lastView = null;
	private View firstView = null;
	/**
	 * Long.MAX_VALUE makes the elapsed time at ACTION_UP negative, so no long click fires until
	 * ACTION_DOWN stores a real time.
	 */
	private long longClickTimestamp = Long.MAX_VALUE;

	/**
	 * Alpha rises from 1 to 230 and falls back, paired element-wise with gradientPositions, so the
	 * line fades out at both ends.
	 */
	private int[] gradientColors = {
			Color.argb(1, 0x8B, 0xC3, 0x4A),
			Color.argb(50, 0x8B, 0xC3, 0x4A),
			Color.argb(230, 0x8B, 0xC3, 0x4A),
			Color.argb(230, 0x8B, 0xC3, 0x4A),
			Color.argb(50, 0x8B, 0xC3, 0x4A),
			Color.argb(1, 0x8B, 0xC3, 0x4A)
	};
	private float[] gradientPositions = {
			0, 0.1f, 0.3f, 0.7f, 0.9f, 1
	};
	protected Bitmap mConnectionPoint;

	public AbstractConnectionPointLinearLayout(Context context) {
		super(context);
		init(context);
	}
	public AbstractConnectionPointLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	private void init(Context context) {
		// Display density converts dp values to pixels in scale(int).
		scale = getContext().getResources().getDisplayMetrics().density;

		paint.setStrokeWidth(15);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Records this layout's top-left corner on screen; findChildAt adds it to local touch
		// coordinates before comparing them with the children's global rectangles.
		getGlobalVisibleRect(new Rect(), offsetOnScreen);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the line lies on top; halving with >>1 centres each bitmap
		// on its point, e.g. a 40px bitmap is drawn 20px left and up.
		super.dispatchDraw(canvas);

		if (drawCon && mConnectionPoint != null) {
			int cpOffsetX = mConnectionPoint.getWidth() >> 1;
			int cpOffsetY = mConnectionPoint.getHeight() >> 1;

			Shader shader = new LinearGradient(
					startPoint.x, startPoint.y, endPoint.x, endPoint.y, gradientColors, gradientPositions, Shader.TileMode.MIRROR);
			paint.setShader(shader);

			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);

			canvas.drawBitmap(
					mConnectionPoint, startPoint.x - cpOffsetX, startPoint.y - cpOffsetY, null);
			canvas.drawBitmap(
					mConnectionPoint, endPoint.x - cpOffsetX, endPoint.y - cpOffsetY, null);

		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Log Time for long click detection,
			longClickTimestamp = System.currentTimeMillis();

			// save initial touch point for detecting long touches
			longClickPoint.set((int) event.getX(), (int) event.getY());

			// A new drag starts only when start and end are more than 15dp apart. That holds after
			// reset because of the sentinels, but not after an ACTION_DOWN whose drag has not
			// moved.
			if (Math.abs(startPoint.x - endPoint.x) + Math.abs(startPoint.y - endPoint.y) > scale(15)) {
				startPoint.x = (int) event.getX();
				startPoint.y = (int) event.getY();
				endPoint.set(startPoint.x, startPoint.y);

				lastView = findChildAt(this, startPoint);
				// Toggles firstView: the touched view is stored if firstView was null, and
				// firstView is cleared if it already held one.
				firstView = firstView == null ? lastView : null;
				drawCon = true;

				onFirstSelected(lastView);
			}
		} else if (drawCon && event.getAction() == MotionEvent.ACTION_UP && event.getY() < 0) {
			reset();
			onAbortSelection();
		} else {
			endPoint.x = (int) event.getX();
			endPoint.y = (int) event.getY();

			View hoverView = findChildAt(this, endPoint);
			// Release on firstView: a press longer than 500ms calls onLongClick for the view under
			// the initial touch, a move under 20dp only shows a hint, and anything else selects
			// the view; all three then reset.
			if (event.getAction() == MotionEvent.ACTION_UP && firstView == hoverView) {
				boolean shortTouch = Math.abs(startPoint.x - endPoint.x) +
						Math.abs(startPoint.y - endPoint.y) < scale(20);

				if (System.currentTimeMillis() - longClickTimestamp > 500) {
					onLongClick(findChildAt(this, longClickPoint));
				} else if (shortTouch) {
					Snackbar.make(this, "Ziehen statt dr\u00fccken! Sei ein moderner Panda!",
							Snackbar.LENGTH_LONG).show();
				} else {
					onSecondSelected(hoverView);
				}

				lastView = hoverView;
				reset();
				onAbortSelection();

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				lastView = hoverView;
				onSecondSelected(hoverView);

				longClickTimestamp = Long.MAX_VALUE;
				drawCon = false;
			} else if (hoverView != null &&
					event.getAction() == MotionEvent.ACTION_MOVE &&
					hoverView != lastView) {
				onHover(hoverView);

				lastView = hoverView;
			}
		}
		invalidate();
		return super.dispatchTouchEvent(event);
	}

	float scale(int size) {
		return size * scale;
	}

	/**
	 * Searches depth-first and returns the first leaf in child order whose visible global
	 * rectangle contains pos shifted to screen coordinates, or null; a ViewGroup itself is never
	 * returned.
	 */
	View findChildAt(View v, Point pos) {
		View res = null;

		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int childCount = group.getChildCount();
			for (int i = 0; res == null && i < childCount; i++) {
				View child = group.getChildAt(i);
				if (res == null) {
					res = findChildAt(child, pos);
				}
			}
		} else {
			Rect childRect = new Rect();
			if (v.getGlobalVisibleRect(childRect) && childRect.contains(pos.x + offsetOnScreen.x, pos.y + offsetOnScreen.y)) {
				res = v;
			}
		}

		return res;
	}

	protected void reset() {
		drawCon = false;
		firstView = null;
		startPoint.set(-1000, -500);
		endPoint.set(-500, -1000);
		longClickTimestamp = Long.MAX_VALUE;
	}

	public abstract void onFirstSelected(View v);

	public abstract void onHover(View hoverView);

	public abstract void onSecondSelected(View hoverView);

	public abstract void onAbortSelection();

	public abstract void onLongClick(View firstView);
}
