/*
 * Wraps an array for the wheel, giving its count and each item as text through String.valueOf. The
 * two paints are package-private fields that AbstractWheel reads directly. They keep Paint's
 * defaults until applyItemStyle and applyTextStyle are called, so callers set them up before the
 * wheel draws.
 */
package com.example.flashlight.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The wheel's items as texts, and the paints that the wheel draws them with.
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;
    private final float density;
    final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
        // scaledDensity follows the user's font scale, and it is used for the frame's stroke as
        // well as the text.
        density = context.getResources().getDisplayMetrics().scaledDensity;
        // Centred alignment makes the x that the wheel passes the middle of each text.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItemText(int index) {
        // A null item is drawn as the text "null".
        return String.valueOf(items[index]);
    }

    /**
     * The current item is framed in amber.
     */
    public void applyItemStyle() {
        itemPaint.setColor(0xFFFFC107);
        itemPaint.setStyle(Paint.Style.STROKE);
        // At a scaled density of 2.0 the frame is 4 px wide.
        itemPaint.setStrokeWidth(2 * density);
    }

    /**
     * Item texts are white, 20sp.
     */
    public void applyTextStyle() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20 * density);
    }
}
