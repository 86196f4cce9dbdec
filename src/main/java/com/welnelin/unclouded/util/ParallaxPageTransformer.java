/*
 * Applies parallax to ViewPager pages by walking each page's view tree and moving each leaf view
 * whose tag starts with "parallaxtransformer". The tag carries three comma-separated factors after
 * the prefix: horizontal drift, vertical offset and fade rate. Views without such a tag are left
 * alone.
 */
package com.welnelin.unclouded.util;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public final class ParallaxPageTransformer implements ViewPager.PageTransformer {

	@Override
	public final void transformPage(View view, float position) {
		applyParallax(view, position, view.getWidth(), view.getHeight());
	}

	private void applyParallax(View view, float position, int pageWidth, int pageHeight) {
		if (!(view instanceof ViewGroup)) {
			Object tag = view.getTag();
			if (tag != null) {
				String tagValue = tag.toString();
				// The expected tag format is "parallaxtransformer,x,y,alpha". Missing or
				// non-numeric parts throw when parsed.
				if (tagValue.startsWith("parallaxtransformer")) {
					String[] values = tagValue.split(",");
					float xFactor = Float.parseFloat(values[1]);
					float yFactor = -Float.parseFloat(values[2]);
					float alphaFactor = Float.parseFloat(values[3]);

					float xPos = xFactor * pageWidth * position;
					// -position * pageWidth cancels the pager's scroll, so xFactor alone sets the
					// drift. With xFactor 0.5 at position 1, the view sits half a page away
					// instead of a full page.
					view.setTranslationX(-position * pageWidth + xPos);

					// The offset grows with distance in either direction. The sign was flipped
					// above, so a positive factor moves the view up.
					float yPos = Math.abs(position) * yFactor * pageHeight;
					view.setTranslationY(yPos);

					// Clamped to [0, 1]. For example, alphaFactor 2 at position 0.25 gives 0.5.
					float alpha = 1 - (alphaFactor * Math.abs(position));
					if (alpha < 0) {
						alpha = 0;
					}
					if (alpha > 1) {
						alpha = 1;
					}
					view.setAlpha(alpha);
				}
			}
		}
		else {
			// ViewGroups are never moved themselves, even if tagged; only their non-group
			// descendants are.
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				applyParallax(viewGroup.getChildAt(i), position, pageWidth, pageHeight);
			}
		}
	}
}
