/*
 * Draws a loading box: a rounded background filling the view, an optional icon decoded from a raw
 * resource and scaled to a fixed size, and optional text below the icon, both centred
 * horizontally. The icon is decoded lazily in onDraw and kept in bitmap, then drawn turned by
 * rotation degrees about its centre and clipped to its own rectangle. onMeasure sizes the box from
 * text, icon and fixed padding unless the parent gives an exact size. Sizes are dp values turned
 * into pixels once in the constructor.
 */
package com.welvatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class LoadingView extends View {

    /* 文字大小 */
    public final int textSize;
    /* 图标的宽 */
    public final int iconWidth;
    /* 图标的高 */
    public final int iconHeight;
    /* 背景圆角 */
    public final int cornerRadius;
    /* 背景颜色 */
    public int backgroundColor;
    /* 背景及图标的绘制范围 */
    public final RectF rect = new RectF();
    /* 图标与文字的间隔 */
    public final int iconGap;
    /* 用于填充的padding值 */
    public final int paddingLeft;
    /**
     * These paddings are what the getPadding overrides return, so layout code sees them rather
     * than padding set on the View.
     */
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    /**
     * Scaled icon, null until onDraw first decodes it from a nonzero iconRes; once set it is
     * reused on every draw.
     */
    public Bitmap bitmap;
    /* 画笔 */
    public final Paint paint = new Paint();
    /* 文字内容 */
    public String text;
    /* 图标 */
    public int iconRes;
    /* 图标的旋转角度 */
    public int rotation;

    public LoadingView(Context context) {
        super(context);

        this.textSize = dpToPx(getContext(), 14);
        this.iconWidth = dpToPx(getContext(), 40);
        this.iconHeight = dpToPx(getContext(), 40);
        this.cornerRadius = dpToPx(getContext(), 4);
        this.backgroundColor = Color.BLACK;

        this.iconGap = dpToPx(getContext(), 10);
        this.paddingLeft = dpToPx(getContext(), 10);
        this.paddingTop = dpToPx(getContext(), 10);
        this.paddingRight = dpToPx(getContext(), 10);
        this.paddingBottom = dpToPx(getContext(), 10);
    }

    private Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (iconRes != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            InputStream inputStream = getResources().openRawResource(iconRes);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger2.logInfoException(e);
            }
            float childBitmapWidth = iconWidth;
            float childBitmapHeight = iconHeight;
            if (bitmap != null) {
                int oldWidth = bitmap.getWidth();
                int oldHeight = bitmap.getHeight();
                Matrix matrix = new Matrix();
                // Width and height scale separately, so the aspect ratio is not kept: a 120x80
                // image with a 40dp icon at density 2 becomes 80x80 through scales 0.667 and 1.
                float scaleWidth = childBitmapWidth / oldWidth;
                float scaleHeight = childBitmapHeight / oldHeight;
                matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
            }
        }
        return bitmap;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘画背景圆角
        setDrawRoundRect(canvas);

        /* 绘制文字内容，同时记录文字的top */
        if (text != null && !text.trim().equals("")) {
            paint.setTextSize(textSize);
            paint.setColor(Color.WHITE);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            int fontHeight = fontMetricsInt.bottom - fontMetricsInt.ascent;
            // Centres the text across the padded width: width 200, padding 20 on each side and
            // text 60 wide give 20 + 80 - 30 = 70.
            int textX = paddingLeft + ((getWidth() - paddingLeft - paddingRight) / 2 - (int) paint.measureText(text) / 2);
            int top = paddingTop;
            // The bitmap is decoded only further down, so on a draw where it is still null the
            // text is placed as if there were no icon.
            if (bitmap != null) {
                top += iconHeight + iconGap;
            }
            // Centres the text line in the space below top; subtracting the negative ascent moves
            // from the line's top edge to the baseline drawText expects.
            int textY = top + (getHeight() - top - paddingBottom) / 2 - fontHeight / 2 - fontMetricsInt.ascent;
            canvas.drawText(text, textX, textY, paint);
        }
        /* 绘制图标 */
        if (bitmap == null) {
            bitmap = getBitmap();
        }
        if (bitmap != null) {
            int childContentWidth = getWidth() - paddingLeft - paddingRight;
            int childContentHeight = getHeight() - paddingTop - paddingBottom;
            // Taking off the text line and the gap leaves the icon centred in the area above the
            // text.
            if (text != null && !text.trim().equals("")) {/* 如果有文字要绘制，需要重新计算内容的高度 */
                paint.setTextSize(textSize);
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                int fontHeight = fontMetricsInt.bottom - fontMetricsInt.ascent;
                childContentHeight = childContentHeight - fontHeight - iconGap;
            }
            int bitmapLeft = paddingLeft + (childContentWidth / 2 - bitmap.getWidth() / 2);
            int bitmapTop = paddingTop + (childContentHeight / 2 - bitmap.getHeight() / 2);

            rect.left = bitmapLeft;
            rect.top = bitmapTop;
            rect.right = bitmapLeft + iconWidth;
            rect.bottom = bitmapTop + iconHeight;
            // save and restore undo the clip and the rotation, so nothing drawn afterwards is
            // turned or clipped; rotation is only read here, turning the canvas about the icon
            // rectangle's centre.
            canvas.save();
            canvas.clipRect(rect);/* 设置裁剪范围，旋转的保持在图标的范围之内 */
            canvas.rotate(rotation, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
            canvas.drawBitmap(bitmap, bitmapLeft, bitmapTop, null);
            canvas.restore();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only stores the colour for the rounded background drawn in onDraw; the View's own
        // background is not set and no redraw is requested.
        this.backgroundColor = color;
    }

    public static int dpToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 14dp at density 1.33 is 18.62,
        // which becomes 19.
        return (int) (dipValue * scale + 0.5f);
    }

    // 消耗所有触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true also keeps touches on the box from reaching the dialog's container.
        return true;
    }

    /**
     * Takes the wider of the text width and the icon width, then adds both horizontal paddings:
     * text 90px, icon 80px and padding 20px each give 130. The icon counts whenever iconRes is
     * set, even before or without a decoded bitmap.
     */
    private int getDefaultWidth() {
        int defaultWidth = 0;
        /* 计算文字的宽度 */
        if (text != null && !text.trim().equals("")) {
            paint.setTextSize(textSize);
            int curTextWidth = (int) paint.measureText(text);
            defaultWidth = curTextWidth;
        }
        /* 如果有icon，并且icon的宽 > 文字的宽，那么整体的宽为icon的宽 */
        if (iconRes != 0) {
            if (iconWidth > defaultWidth) {
                defaultWidth = iconWidth;
            }
        }
        /* 还要算上padding的值 */
        defaultWidth += paddingLeft + paddingRight;
        return defaultWidth;
    }

    private int getDefaultHeight() {
        int defaultHeight = 0;
        /* 计算文字内容的高度 */
        if (text != null && !text.trim().equals("")) {
            paint.setTextSize(textSize);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            if (fontMetricsInt != null) {
                defaultHeight = fontMetricsInt.bottom - fontMetricsInt.ascent;
                // The gap is added with any text, even when there is no icon to separate it from.
                defaultHeight += iconGap;
            }
        }
        /* 如果有icon，再加上icon的高 */
        if (iconRes != 0) {
            defaultHeight += iconHeight;
        }
        /* 还要算上padding的值 */
        defaultHeight += paddingTop + paddingBottom;
        return defaultHeight;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY keeps the parent's size; AT_MOST uses the content size capped by the limit, so
        // content 130 under a limit of 100 gives 100; UNSPECIFIED uses the content size as is.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            int defaultWidth = getDefaultWidth();
            if (widthMode == MeasureSpec.AT_MOST) {//wrap_content  最大模式
                widthSize = Math.min(defaultWidth, widthSize);
            } else {//UNSPECIFIED 未指明的模式
                widthSize = defaultWidth;
            }
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            int defaultHeight = getDefaultHeight();
            if (heightMode == MeasureSpec.AT_MOST) {//wrap_content
                heightSize = Math.min(defaultHeight, heightSize);
            } else {//UNSPECIFIED
                heightSize = defaultHeight;
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    private void setDrawRoundRect(Canvas canvas) {
        // The shared rect is set to the full bounds here and overwritten with the icon bounds
        // later in onDraw, so it is reset before every use.
        rect.left = 0;
        rect.top = 0;
        rect.right = getWidth();
        rect.bottom = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * Neither setter invalidates or requests layout, so changes show only after a later measure or
     * draw.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

}
