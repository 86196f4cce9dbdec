/*
 * A PagerAdapter base where each page is a plain View. Subclasses only build the view for a
 * position in createView; this class adds it to the ViewPager, removes it on destroy, and uses the
 * view itself as the page key.
 */
package com.welnelin.unclouded.util;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter extends PagerAdapter {
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
        // The container must be a ViewPager; any other ViewGroup throws ClassCastException.
        ViewPager pager = (ViewPager) container;
        View view = createView(position);
        pager.addView(view);
        return view;
	}

    public abstract View createView(int position);

    @Override
	public final boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}

}
