/*
 * Draws a red triangle sized to the smaller half of the view and turned by azimuth degrees about
 * the centre. azimuth is a plain field with no setter, so a change only shows once the caller
 * invalidates the view.
 */
package com.example.administrator.flashlight2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The compass dial, turned by azimuth degrees about its centre. The dial is a red pointer to
 * north.
 */
public class CompassView extends View {

    public float azimuth;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointer = new Path();

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFE53935);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // For a 200x100 view the radius is 50, so the tip is at (100, 0) and the base runs from x
        // 87.5 to 112.5 at y 75.
        float radius = Math.min(centerX, centerY);
        // The path is rebuilt on every draw, so it follows any change in the view's size.
        pointer.reset();
        pointer.moveTo(centerX, centerY - radius);
        pointer.lineTo(centerX + radius / 4, centerY + radius / 2);
        pointer.lineTo(centerX - radius / 4, centerY + radius / 2);
        pointer.close();
        // save and restore keep the rotation from carrying over to anything the canvas draws
        // later.
        canvas.save();
        canvas.rotate(azimuth, centerX, centerY);
        canvas.drawPath(pointer, paint);
        canvas.restore();
    }
}
