/*
 * Keeps an index into the adapter, draws five slots centred on it, and turns touches into
 * single-step moves. Listeners hear only moves made by touch that change the item; setCurrentItem
 * called from code notifies no one. Without an adapter nothing is drawn and no index is accepted.
 * When cyclic, indices wrap round in both drawing and moving.
 */
package com.example.flashlight.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal wheel: the adapter's items side by side, the current one framed in the middle.
 * The user moves it one item at a time, by dragging an item's width or by tapping left or right
 * of the middle.
 */
public class AbstractWheel extends View {

    /**
     * Odd, so offsets -2 to 2 put the current item in the middle slot; each slot is a fifth of the
     * width.
     */
    private static final int VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter<?> viewAdapter;
    private int currentItem;
    private boolean cyclic;
    private final List<OnWheelChangingListener> changingListeners = new ArrayList<>();
    /**
     * lastX is where the last step of a drag was counted; dragged marks a gesture that stepped, so
     * lifting the finger is not also read as a tap.
     */
    private float lastX;
    private boolean dragged;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
        this.viewAdapter = viewAdapter;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out of range, a cyclic wheel wraps round and any other keeps its item.
     */
    public void setCurrentItem(int index) {
        // With no adapter the count is 0, so every index is rejected and the item stays the same.
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (cyclic && count > 0) {
            // Java's % keeps the sign, hence the second modulo: with 11 items, -1 becomes (-1 +
            // 11) % 11 = 10, and 11 becomes 0.
            index = (index % count + count) % count;
        }
        // On a wheel that is not cyclic, an index out of range is dropped without notice.
        if (index >= 0 && index < count) {
            currentItem = index;
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangingListener listener) {
        changingListeners.add(listener);
    }

    private void move(int offset) {
        int old = currentItem;
        setCurrentItem(currentItem + offset);
        // Comparing with the old index keeps listeners silent when a non-cyclic wheel is already
        // at an end.
        if (currentItem != old) {
            for (OnWheelChangingListener listener : changingListeners) {
                listener.onChanging(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemWidth = getWidth() / (float) VISIBLE_ITEMS;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left brings the next item to the middle.
                if (Math.abs(event.getX() - lastX) >= itemWidth) {
                    move(event.getX() < lastX ? 1 : -1);
                    // lastX moves on after each step, so a drag steps once per item width: on a
                    // 500-px wheel, a drag of 250 px gives at most two steps with 50 px left over.
                    lastX = event.getX();
                    dragged = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap inside the middle slot does nothing. On a 500-px wheel the middle is 250
                // and a slot is 100, so x below 200 moves back and x above 300 moves forward.
                if (!dragged) {
                    float middle = getWidth() / 2f;
                    if (event.getX() < middle - itemWidth / 2) {
                        move(-1);
                    } else if (event.getX() > middle + itemWidth / 2) {
                        move(1);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewAdapter == null) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        float itemWidth = getWidth() / (float) VISIBLE_ITEMS;
        float middle = getWidth() / 2f;
        canvas.drawRect(middle - itemWidth / 2, 0, middle + itemWidth / 2, getHeight(), viewAdapter.itemPaint);
        // ascent is negative, so this centres the text's height vertically: the baseline is half
        // of the height plus the text's top and minus its bottom.
        float baseline = (getHeight() - viewAdapter.textPaint.ascent() - viewAdapter.textPaint.descent()) / 2;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int index = currentItem + offset;
            if (cyclic) {
                // Cyclic wheels show wrapped neighbours; others leave the slots past either end
                // empty.
                index = (index % count + count) % count;
            }
            if (index >= 0 && index < count) {
                canvas.drawText(viewAdapter.getItemText(index), middle + offset * itemWidth, baseline, viewAdapter.textPaint);
            }
        }
    }
}
