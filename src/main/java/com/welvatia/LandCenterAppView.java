/*
 * A card view that inflates the center-app layout into itself at construction and fills an icon, a
 * title and a description from a CompanionAd. Only the action view receives the click listener.
 */
package com.welvatia;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nm.ad.widget.XCRoundRectImageView;

public class LandCenterAppView extends FrameLayout {

  public XCRoundRectImageView iconView;
  public TextView titleView;
  public TextView descView;
  public TextView actionView;

  public LandCenterAppView(Context context) {
    super(context);
    initViews(context);
  }

  public final void initViews(Context context) {
    View.inflate(context, R.layout.nm_view_land_center_app, this);
    iconView = findViewById(R.id.nm_land_icon);
    titleView = findViewById(R.id.nm_land_title);
    descView = findViewById(R.id.nm_land_des);
    actionView = findViewById(R.id.nm_land_action);
  }

  public void bind(CompanionAd companionAd, OnClickListener clickListener) {
    // A null ad leaves the views as inflated, with no click listener set.
    if (companionAd == null) {
      return;
    }
    // The icon comes from its URL through ImageLoader, into the rounded image view.
    ImageLoader.with(getContext()).load(companionAd.iconUrl).into(iconView);
    titleView.setText(companionAd.title);
    descView.setText(companionAd.description);
    actionView.setOnClickListener(clickListener);
  }
}
