/*
 * A FrameLayout that, on Lollipop and later, moves its foreground drawable's hotspot to the touch
 * point on each touch-down, so a ripple foreground starts where the finger lands. All other touch
 * handling is left to FrameLayout.
 */
package com.welnelin.unclouded.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HotspotCardView extends FrameLayout {

	public HotspotCardView(Context context) {
		super(context);
	}

	public HotspotCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HotspotCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN moves the hotspot. The runtime version check keeps setHotspot off older
		// releases, since TargetApi only silences lint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ev.getActionMasked() == MotionEvent.ACTION_DOWN && getForeground() != null) {
			getForeground().setHotspot(ev.getX(), ev.getY());
		}

		return super.onTouchEvent(ev);
	}
}
