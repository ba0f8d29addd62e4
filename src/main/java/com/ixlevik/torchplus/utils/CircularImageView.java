/*
 * Draws an image view's content clipped to a circle centred in the view, whose diameter is the
 * view's shorter side, so a square view shows a full disc.
 */
package com.ixlevik.torchplus.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its drawable (for example a ColorDrawable) clipped to a circle.
 */
public class CircularImageView extends AppCompatImageView {

    /**
     * Kept as a field and reset on each draw, so onDraw allocates no new Path and the circle
     * follows any size change.
     */
    private final Path circlePath = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        circlePath.reset();
        // Example: a 100 by 60 view gives a circle centred at (50, 30) with radius 30, cropping
        // the wider sides.
        circlePath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // Saving and restoring keeps the clip from applying to anything drawn later on the same
        // canvas.
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
