/*
 * Animates ViewPager pages so the page to the left slides normally, while the page entering from
 * the right holds its place, fading and shrinking toward 75% size as position goes from 0 to 1;
 * pages outside [-1, 1] are hidden.
 */
package com.welnelin.unclouded.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public final class DepthPageTransformer implements ViewPager.PageTransformer {

	@Override
	public final void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1) {
			view.setAlpha(0);

		} else if (position <= 0) {
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);

		} else if (position <= 1) {
			view.setAlpha(1 - position);

			// Cancels the pager's own offset so the page stays put. For example, position 0.5
			// gives alpha 0.5 and scale 0.75 + 0.25 * 0.5 = 0.875.
			view.setTranslationX(pageWidth * -position);

			float scaleFactor = MIN_SCALE
					+ (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);

		} else {
			view.setAlpha(0);
		}
	}

	private static final float MIN_SCALE = 0.75f;
}
