/*
 * Spins a LoadingView by setting its rotation from the animation's progress and redrawing it on
 * each frame.
 */
package com.welvatia;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RotationAnimation extends Animation {

  public final LoadingView target;

  public RotationAnimation(LoadingView target) {
    this.target = target;
  }

  @Override
  public void applyTransformation(float interpolatedTime, Transformation t) {
    // Progress from 0 to 1 maps to 0 to 359 degrees, truncated; halfway, 359 × 0.5 = 179.5 gives
    // 179.
    target.rotation = (int) (359 * interpolatedTime);
    target.invalidate();
  }
}
