/*
 * Clips everything the image view draws to a rounded rectangle the size of the view, rebuilding
 * the path on each draw so it follows the current width and height.
 */
package com.nm.ad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is clipped to a rectangle with rounded corners.
 */
public class XCRoundRectImageView extends ImageView {

    public final Path path = new Path();
    public final RectF rect = new RectF();
    public final float radius;

    public XCRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Corner radius of 8 dp in pixels: on a screen of density 2.0 it is 16 px.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving before the clip and restoring after keeps the clip from affecting later drawing
        // on the same canvas.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
