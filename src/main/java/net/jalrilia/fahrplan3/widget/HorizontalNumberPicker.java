/*
 * A horizontal, endlessly wrapping strip of text labels that the user drags, flings or taps to
 * move one label into a highlighted box. Touch input flows through a GestureDetector and a
 * Scroller into mScrollDeltaX, the pixel offset of the strip. Each onDraw reads that offset,
 * derives the snapped selected index, notifies the listener when the index changes and paints the
 * labels around the box. Setters only store values and invalidate, so a programmatic selection
 * takes effect on the next draw, using the block width set in onLayout.
 */
package net.jalrilia.fahrplan3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import de.selmerix.bahnlib.util.Box;

import java.util.LinkedList;
import java.util.List;

import net.jalrilia.fahrplan3.R;

public class HorizontalNumberPicker extends View
{
    /**
     * Holds a pending programmatic selection, which onDraw consumes once and then clears.
     */
    Box<Integer> mManualSelectedItem = new Box<>();

    Box<Integer> mReferenceItem = new Box<>();

    float width;
    float height;
    float centerX;
    float centerY;
    float blockHalf;
    float textSizeFactor = .65f;

    private float mBlockWidth;
    private Paint mTextPaintWhite = new Paint();
    private Paint mTextPaintGrey = new Paint();
    private Paint mTextPaintColor = new Paint();
    private Paint mBoxPaint = new Paint();
    private float mPickPositionX;

    private boolean mIsFingerDown = false;
    private float mTextPositionY = 0.0f;
    /**
     * The strip offset in pixels. Element i sits in the box when the offset is -i times the block
     * width, so scrolling left raises the index.
     */
    private float mScrollDeltaX = 0.0f;
    private List<String> mElements = new LinkedList<>();
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureListener());

    private Scroller mScroller;
    private float mFullTextSize = 0;
    private float mSmallTextSize = 0;

    private int mPickPositionShift = 0;
    /**
     * An unwrapped index that can go negative or past the list size; wrapElementId maps it onto
     * mElements.
     */
    private int mSelectedItem = 0;

    private Box<OnItemSelectedListener> mOnItemSelectedListener = new Box<>();

    public HorizontalNumberPicker(Context context)
    {
        super(context);
        init();
    }

    public HorizontalNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mTextPaintWhite.setColor(Color.WHITE);
        mTextPaintWhite.setAntiAlias(true);
        mTextPaintWhite.setTextAlign(Paint.Align.CENTER);

        mTextPaintGrey.setColor(Color.DKGRAY);
        mTextPaintGrey.setAntiAlias(true);
        mTextPaintGrey.setTextAlign(Paint.Align.CENTER);

        mTextPaintColor.setColor(getResources().getColor(R.color.primary_dark));
        mTextPaintColor.setAntiAlias(true);
        mTextPaintColor.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaintColor.setTextAlign(Paint.Align.CENTER);

        mBoxPaint.setColor(getResources().getColor(R.color.primary_dark));
        mBoxPaint.setStyle(Paint.Style.FILL);

        mScroller = new Scroller(getContext());

        setNumberRange(0, 10, 1);
    }

    /**
     * Label i is i*step+start, so start 0, count 12 and step 5 give 0, 5 and so on up to 55. Count
     * must be at least 1 before drawing, because wrapElementId takes the index modulo the list
     * size.
     */
    public void setNumberRange(int start, int count, int step)
    {
        mElements.clear();
        for (int i = 0; i < count; i++)
        {
           mElements.add(String.valueOf(i * step + start));
        }
    }

    /**
     * Pads each label on the left with zeros to leadingChars characters, so 5 with 2 becomes 05
     * and longer labels stay as they are. setNumberRange rebuilds the labels, so call this after
     * it.
     */
    public void addLeadingZeroes(int leadingChars)
    {
        List<String> elements = new LinkedList<>(mElements);
        mElements.clear();

        for (String element : elements)
        {
            String current = element;
            while (current.length() < leadingChars)
            {
                current = "0" + current;
            }

            mElements.add(current);
        }
    }

    public void setPickPositionShift(int pickPositionShift)
    {
        this.mPickPositionShift = pickPositionShift;
    }

    /**
     * Takes an unwrapped index, and the strip jumps there on the next draw without animation.
     */
    public void setSelectedElement(int selectedItem)
    {
        this.mManualSelectedItem.setContent(selectedItem);
        this.invalidate();
    }

    public void setReferenceElement(Integer selectedItem)
    {
        this.mReferenceItem.setContent(selectedItem);
        this.invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener)
    {
        this.mOnItemSelectedListener.setContent(onItemSelectedListener);
    }

    private int wrapElementId(int id)
    {
        final int N = mElements.size();

        // Adding N before the second modulo brings negative ids into range: with 10 labels, -3
        // gives 7 and 23 gives 3.
        return ((id % N) + N) % N;
    }

    private String getElement(int id)
    {
        return mElements.get(wrapElementId(id));
    }

    // Distance to the nearest block boundary
    private float getSnapDistance(float currentX) {
        // Java's remainder keeps the sign of currentX, so with a block of 100 an offset of -230
        // gives a delta of 30, which lands on -200.
        float delta = -(currentX % mBlockWidth);

        // Past half a block the other boundary is closer: -270 gives 70, leaving 30, and the
        // result -30 lands on -300. The block width is truncated to whole pixels here.
        if (Math.abs(delta) > mBlockWidth /2)
        {
            float remaining = (int) mBlockWidth - Math.abs(delta);
            if (delta > 0)
                delta = -remaining;
            else
                delta = remaining;
        }
        return delta;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The detector runs first, so a fling detected on this ACTION_UP has already started the
        // scroller and the snap below is skipped. onFling snaps its own end point instead.
        mGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            mIsFingerDown = false;
            if (mScroller.isFinished()) {
                int delta = (int) getSnapDistance((int)mScrollDeltaX);
                mScroller.startScroll((int) mScrollDeltaX, 0, delta, 0);
                invalidate();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            mIsFingerDown = true;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int minHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Height is capped at a fifth of the width, so a view 500 wide that is offered 300 gets
        // 100.
        minHeight = Math.min(minHeight, maxWidth / 5);

        setMeasuredDimension(maxWidth, minHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        width = right - left;
        height = bottom - top;
        mBlockWidth = height;
        centerX = width / 2;
        centerY = mBlockWidth / 2;
        blockHalf = mBlockWidth / 2;
        mFullTextSize = mBlockWidth * textSizeFactor;

        Rect bounds = new Rect();
        mTextPaintWhite.setTextSize(mFullTextSize);
        mTextPaintWhite.getTextBounds("E", 0, 1, bounds);

        // Places the baseline so the cap height of E is centred vertically. Labels away from the
        // box shrink to half of the full size, which is 65 percent of the block.
        mTextPositionY = centerY + (bounds.height() / 2);
        mSmallTextSize = mFullTextSize * 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean hasNewPosition = false;
        // A programmatic jump stops any animation, and the listener then receives userSelect false.
        if (mManualSelectedItem.isFull())
        {
            // Puts element i exactly in the box. The jump must also stop the scroller, or a
            // running animation would overwrite the offset below.
            mScrollDeltaX = -(mManualSelectedItem.getContent() * mBlockWidth);
            mManualSelectedItem.clear();
            mScroller.forceFinished(true);
            hasNewPosition = true;
        }

        // With shift 0, the box centre lies half a block left of the view centre: width 500 and
        // block 100 give 200, so the box spans 150 to 250.
        mPickPositionX = mPickPositionShift * mBlockWidth + centerX - blockHalf;

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawRect(mPickPositionX - blockHalf, 0, mPickPositionX + blockHalf, mBlockWidth, mBoxPaint);

        if (mScroller.computeScrollOffset()) {
            mScrollDeltaX = mScroller.getCurrX();
        }

        float snapDelta = getSnapDistance(mScrollDeltaX);
        // The index uses the snapped offset, so the selection changes at the halfway point: an
        // offset of -230 plus a snap of 30 gives -200, which is index 2.
        int selectedItem = -(int)((mScrollDeltaX + snapDelta) / mBlockWidth);

        // The listener fires only when the unwrapped index differs from the one kept from the
        // previous draw.
        if (mOnItemSelectedListener.isFull() && this.mSelectedItem != selectedItem)
        {
            mOnItemSelectedListener.getContent().onItemSelected(getElement(selectedItem), !hasNewPosition);
        }
        mSelectedItem = selectedItem;

        int id = mSelectedItem;

        float x = mPickPositionX;
        float currentElementPositionX = 0;

        x += mScrollDeltaX;

        // Draws from the selected element rightwards until one lies a block past the right edge,
        // then leftwards from its neighbour until one passes the left edge. The second loop starts
        // because the first leaves the position beyond the right edge.
        while (currentElementPositionX < width + mBlockWidth)
        {
            currentElementPositionX = id * mBlockWidth + x;
            drawElementAt(currentElementPositionX, id, canvas);
            id++;
        }

        id = mSelectedItem  - 1;
        while (currentElementPositionX > -mBlockWidth)
        {
            currentElementPositionX = id * mBlockWidth + x;
            drawElementAt(currentElementPositionX, id, canvas);
            id--;
        }

        // While an animation runs, the view redraws every 10 ms to keep it moving.
        if (!mScroller.isFinished()) {
            postInvalidateDelayed(10);
        }
    }

    private void drawElementAt(float x, int id, Canvas canvas)
    {
        String text = getElement(id);
        Paint paint = getPaintForElement(id);

        float size = mSmallTextSize;
        // Text size scales linearly with distance from the box centre. With block 100, full size
        // 65 and small size 32.5, a distance of 50 gives 48.75, and a block or more gives the
        // small size.
        float distance = Math.abs(mPickPositionX - x);

        if (distance > mBlockWidth)
        {
            size = mSmallTextSize;
        } else {
            size = size + (mFullTextSize - mSmallTextSize) * (1 - distance / mBlockWidth);
        }

        paint.setTextSize(size);
        canvas.drawText(text, x, mTextPositionY, paint);
    }

    private Paint getPaintForElement(int id)
    {
        // Ids are compared after wrapping, so every copy of a label in the endless strip gets the
        // same paint. The reference index must lie within the list range to match.
        int selectedId = wrapElementId(mSelectedItem);
        id = wrapElementId(id);

        if (id == selectedId)
        {
            return mTextPaintWhite;
        }

        if (mReferenceItem.isFull() && mReferenceItem.getContent() == id)
        {
            return mTextPaintColor;
        }

        return mTextPaintGrey;
    }

    /**
     * onSelectedTap fires on a tap within half a block of the pick box and on any long press.
     * userSelect is true for touch-driven changes and false after setSelectedElement.
     */
    public interface OnItemSelectedListener
    {
        public void onItemSelected(String selected, boolean userSelect);
        public void onSelectedTap();
    }

    private class GestureListener implements GestureDetector.OnGestureListener
    {
        @Override public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override public void onShowPress(MotionEvent e) { }

        @Override public boolean onSingleTapUp(MotionEvent e) {
            mScroller.forceFinished(true);

            // Measures the tap's distance from the box centre. More than half a block away, the
            // tapped element scrolls into the box over one second, snapped to a block. For
            // example, with the box at 200, a tap at 420 and offset 0, the delta is -220, which
            // snaps to -200, two elements on.
            float delta = mPickPositionX - e.getX();
            if (Math.abs(delta) > mBlockWidth / 2)
            {
                delta += getSnapDistance(mScrollDeltaX + delta);
                mScroller.startScroll((int) mScrollDeltaX, 0, (int) delta, 0, 1000);
                invalidate();
            }
            else if (mOnItemSelectedListener.isFull())
            {
                mOnItemSelectedListener.getContent().onSelectedTap();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the last position minus the new one, so subtracting it makes the strip
            // follow the finger.
            mScrollDeltaX -= distanceX;
            invalidate();
            return true;
        }

        @Override public void onLongPress(MotionEvent e)
        {
            if (mOnItemSelectedListener.isFull())
            {
                mOnItemSelectedListener.getContent().onSelectedTap();
            }
        }

        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mIsFingerDown = false;
            mScroller.forceFinished(true);

            // Velocity is scaled to 70% and capped at 4000 in either direction.
            int velocity = (int) Math.max(Math.min(velocityX * 0.7f, 4000), -4000);
            // The fling is unbounded because the strip wraps. For example, 8000 px/s scales to
            // 5600 and is then capped at 4000.
            mScroller.fling(
                    (int) mScrollDeltaX,
                    0,
                    velocity,
                    0,
                    Integer.MIN_VALUE,
                    Integer.MAX_VALUE,
                    0,
                    0);

            // Moving the computed end point onto the nearest block boundary makes the fling stop
            // with an element in the box.
            int delta = (int) getSnapDistance(mScroller.getFinalX());
            mScroller.setFinalX(mScroller.getFinalX() + delta);

            invalidate();
            return true;
        }
    }

}
