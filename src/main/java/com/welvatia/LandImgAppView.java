/*
 * A card view like the center-app one, with an added cover image. The constructor inflates the
 * image-app layout into this frame, and bind fills the cover, icon, title and description from a
 * CompanionAd. Only the action view gets the click listener.
 */
package com.welvatia;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nm.ad.widget.XCRoundRectImageView;

public class LandImgAppView extends FrameLayout {

  public ImageView coverView;
  public XCRoundRectImageView iconView;
  public TextView titleView;
  public TextView descView;
  public TextView actionView;

  public LandImgAppView(Context context) {
    super(context);
    initViews(context);
  }

  public final void initViews(Context context) {
    View.inflate(context, R.layout.nm_view_land_img_app, this);
    coverView = findViewById(R.id.nm_land_cover);
    iconView = findViewById(R.id.nm_land_icon);
    titleView = findViewById(R.id.nm_land_title);
    descView = findViewById(R.id.nm_land_des);
    actionView = findViewById(R.id.nm_land_action);
  }

  public void bind(String coverUrl, CompanionAd companion, OnClickListener clickListener) {
    // If the layout gave no cover view, or there is no ad, nothing is bound at all, including the
    // click listener.
    if (coverView == null || companion == null) {
      return;
    }
    // An empty cover URL skips the load and leaves the cover view's current image in place.
    if (!TextUtils.isEmpty(coverUrl)) {
      ImageLoader.with(getContext()).load(coverUrl).into(coverView);
    }
    ImageLoader.with(getContext()).load(companion.iconUrl).into(iconView);
    titleView.setText(companion.title);
    descView.setText(companion.description);

    actionView.setOnClickListener(clickListener);
  }
}
