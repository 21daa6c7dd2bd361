package com.nm.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvatia.AdChoiceInfo;
import com.welvatia.ImageLoader;
import com.welvatia.DeviceInfo;
import com.welvatia.PrefsUtil;

/**
 * The ad-choice mark: the offer's icon, which opens the offer's ad-choice page when clicked.
 */
public class AdChoiceView extends ImageView {

    public AdChoiceView(Context context) {
        super(context);
    }

    public AdChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChoiceView(final AdChoiceInfo info) {
        setVisibility(View.VISIBLE);
        ImageLoader.with(getContext()).load(info.url).into(this);
        setOnClickListener(v -> PrefsUtil.openUrlInBrowser(getContext(), info.target));
    }

    /**
     * Puts the mark in the group's top end corner, at the offer's size in dp.
     */
    public void show(ViewGroup group, AdChoiceInfo info) {
        group.addView(this, new FrameLayout.LayoutParams(DeviceInfo.dpToPx(getContext(), info.width),
                DeviceInfo.dpToPx(getContext(), info.height), Gravity.TOP | Gravity.END));
        setChoiceView(info);
    }
}
