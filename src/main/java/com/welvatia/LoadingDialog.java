/*
 * Shows a LoadingView centred in a full-screen window, added through the WindowManager over a
 * dimmed container, and spins it with an endlessly repeating rotation animation. show builds the
 * container when none exists; hide and destroy take the window down and null the container, so the
 * next show builds a fresh one. The back key and taps on the dim area call hide. Each step runs
 * inside a try block, so any exception is logged and not thrown.
 */
package com.welvatia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

public class LoadingDialog {

    /* 点击背景是否消失 */
    public boolean dismissOnTouch = true;
    /* 是否自身消耗事件，默认自身消耗 */
    public boolean focusable = true;
    /* 加载视图 */
    public final LoadingView view;
    /* 上下文 */
    public final Context context;
    /* 容器 */
    public DialogContainer container;

    public LoadingDialog(Context context) {
        this.context = context;
        // The loading view is made once and lives across shows, moving from each discarded
        // container into the next.
        this.view = new LoadingView(context);
    }

    public void show() {
        try {
            if (container == null) {
                container = new DialogContainer(context);
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                container.setGravity(Gravity.CENTER);
                // Black at alpha 0x55, about one third opaque, so the screen behind stays visible
                // but dimmed.
                container.setBackgroundColor(Color.parseColor("#55000000"));
                container.addView(view);
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = LinearLayout.LayoutParams.FILL_PARENT;
            params.width = LinearLayout.LayoutParams.FILL_PARENT;
            params.format = PixelFormat.RGBA_8888;
            // Left focusable, the window takes key input, which is what lets the container see the
            // back key.
            if (!focusable) {// 自身不消耗事件
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            wm.addView(container, params);
            Animation animation = new RotationAnimation(view);
            animation.setInterpolator(new LinearInterpolator());
            // Each cycle lasts 1500 ms at constant speed and repeats until hide clears the
            // animation.
            animation.setDuration(1500L);
            animation.setRepeatCount(Animation.INFINITE);
            view.startAnimation(animation);
            Logger2.logInfoMessage("loadView show");
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    public void hide() {
        try {
            if (container != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(container);
                // The view is detached from the old container because a view can have only one
                // parent, and the next show adds it to a new container.
                view.clearAnimation();
                container.removeView(view);
                container = null;
                Logger2.logInfoMessage("loadView hide");
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    public void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Unlike hide, the children are removed first and the window is removed
                // synchronously.
                wm.removeViewImmediate(container);
                container = null;
                Logger2.logInfoMessage("loadView remove");
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    public class DialogContainer extends LinearLayout {

        public DialogContainer(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            switch (event.getKeyCode()) {
                /* 如果捕获返回键 */
                case KeyEvent.KEYCODE_BACK:
                    // Back hides the dialog, but the event still goes on to the default dispatch.
                    hide();
                    break;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (dismissOnTouch) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hide();// 使点击背景也能够消失
                }
            }
            // Taps on the loading box never arrive here, since LoadingView consumes every touch
            // itself, so only taps on the dim area can hide the dialog.
            return true;// 确保不再触屏
        }
    }

}
