/*
 * Sizes a TextureView so video keeps its proportions inside the parent view. It uses the video
 * size in videoWidth and videoHeight, the view's rotation, and displayType. onMeasure first
 * derives an image size, where display type 1 takes the parent's aspect. It then sizes from the
 * measure specs, scaling height from width when only the width is exact. For display type 2 it
 * replaces that size with a fit against the parent. setRotation requests a new layout when the
 * angle changes, because the measurement depends on it.
 */
package com.welvatia;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

public class AspectTextureView extends TextureView {

	/**
	 * Set by the player's video-size callback; 0 leaves the default measurement and skips every
	 * aspect step.
	 */
	public int videoWidth = 0;
	public int videoHeight = 0;
	/**
	 * Only values 1 and 2 change the measurement; any other value keeps the spec-based size.
	 */
	public int displayType = 0;

	public AspectTextureView(final Context context) {
		super(context);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		int displayHeight;
		int displayWidth;
		int transformDegree = (int) getRotation();
		int imageW = videoWidth;
		int imageH = videoHeight;
		// The parent must be a View. Its measured size comes from its own earlier pass, and 0
		// there skips the parent-based steps.
		int parentH = ((View) getParent()).getMeasuredHeight();
		int parentW = ((View) getParent()).getMeasuredWidth();
		if (parentW != 0 && parentH != 0 && imageH != 0 && imageW != 0 && displayType == 1) {

			if ((transformDegree == 90 || transformDegree == 270)) {
				parentW = parentH;
			}

			// E.g. imageW 1280 in a 1080x1920 parent gives 1280*1920/1080 = 2275 after integer
			// division. When rotated, parentW equals parentH, so imageH becomes imageW.
			imageH = imageW * parentH / parentW;
		}


		// when rotated, both dimensions follow the width spec
		if ((transformDegree == 90 || transformDegree == 270)) {
			displayWidth = widthMeasureSpec;
			displayHeight = widthMeasureSpec;
		} else {
			displayWidth = widthMeasureSpec;
			displayHeight = heightMeasureSpec;
		}
		int width = getDefaultSize(imageW, displayWidth);
		int height = getDefaultSize(imageH, displayHeight);
		if (imageW > 0 && imageH > 0) {

			int widthSpecMode = MeasureSpec.getMode(displayWidth);
			int widthSpecSize = MeasureSpec.getSize(displayWidth);
			int heightSpecMode = MeasureSpec.getMode(displayHeight);
			int heightSpecSize = MeasureSpec.getSize(displayHeight);
			width = widthSpecSize;
			height = heightSpecSize;
			if (widthSpecMode != MeasureSpec.EXACTLY || heightSpecMode != MeasureSpec.EXACTLY) {
				if (widthSpecMode == MeasureSpec.EXACTLY) {

					// E.g. an exact width of 1080 and a 1920x1080 video give 1080*1080/1920 = 607.
					// Under AT_MOST, a result taller than the spec keeps the spec height.
					int scaledHeight = width * imageH / imageW;
					if (heightSpecMode != MeasureSpec.AT_MOST || scaledHeight <= heightSpecSize) {
						height = scaledHeight;
					}
				} else {

					height = width * imageH / imageW;
				}
			}
		}

		if (parentW != 0 && parentH != 0 && imageH != 0 && imageW != 0) {
			int currentFullDisplayType = displayType;
			int targetWidth = imageW;
			int targetHeight = parentH;

			if (currentFullDisplayType != 3 && currentFullDisplayType == 2) {

				if ((transformDegree == 90 || transformDegree == 270)) {
					parentW = parentH;
				}


				double divH = (double) imageH / (double) imageW;
				double divP = (double) parentH / (double) parentW;
				if (divH > divP) {
					// Video relatively taller than the parent: the width becomes parentW and the
					// height scales with it. E.g. measured 1000x2000 in a 1080x1920 parent gives
					// 1080/1000*2000 = 2160.
					targetHeight = (int) ((double) parentW / width * height);
					targetWidth = parentW;
				} else if (divH < divP) {
					// Video relatively wider: the height stays parentH and the width scales by
					// parentH/height.
					targetWidth = (int) ((double) parentH / height * width);
				} else {
					targetHeight = imageH;
				}
			} else {
				targetHeight = imageH;
			}
			// Display type 2 fits the video to the parent; the other types keep the size above.
			if (currentFullDisplayType == 2) {
				setMeasuredDimension(targetWidth, targetHeight);
				return;
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public void setRotation(float rotation) {
		// Reads the old angle before super changes it, so a relayout is requested only on a real
		// change.
		float originRotate = getRotation();
		super.setRotation(rotation);
		if (rotation != originRotate) {
			requestLayout();
		}
	}
	

	public void setVideoImageDisplayType(int fullDisplayType) {
		this.displayType = fullDisplayType;
	}
}
