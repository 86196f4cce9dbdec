/*
 * Builds the tour: a ViewPager over a fixed list of page layouts, a row of indicator dots with one
 * dot per page, and a button that hands control to the host activity. Page changes recolour the
 * dots so that only the current page's dot uses the theme's selected background, make the button
 * visible again and, on the last page, change its label. The host must implement
 * TourCompletionListener, because the button casts getActivity() to it.
 */
package com.welnelin.unclouded.ui.welcome;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.base.TrackedFragment;
import com.welnelin.unclouded.util.ParallaxPageTransformer;
import com.welnelin.unclouded.util.ViewPagerAdapter;

public final class WelcomeTourFragment extends TrackedFragment {

	private ViewGroup indicatorGroup;
	private View rootView;
	private TextView getStartedButton;

	/**
	 * Array order is page order; its length sets both the page count and the number of dots.
	 */
	private static final int[] tourLayouts = {
			R.layout.parallax_welcome_1,
			R.layout.parallax_welcome_3,
			R.layout.parallax_welcome_4,
			R.layout.parallax_welcome_5,
			R.layout.parallax_welcome_6,
			R.layout.parallax_welcome_7,
			R.layout.parallax_welcome_8
	};

	@Override
	protected final String getScreenName() {
		return "Welcome";
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	                               Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.empty_welcome_layout_new, container, false);

		indicatorGroup = (ViewGroup) rootView.findViewById(R.id.indicatorGroup);
		for (int i = 0; i < tourLayouts.length; i++) {
			View indicator = inflater.inflate(R.layout.indicator_view, indicatorGroup, false);
			// The first dot starts selected, matching the pager's initial page.
			indicator.setBackgroundResource(i == 0 ?
					App.getThemeResourceId(getActivity(), R.attr.indicatorSelectedBg) : R.drawable.indicator_bg);
			indicatorGroup.addView(indicator);
		}

		getStartedButton = (TextView) rootView.findViewById(R.id.buttonChooseService);
		getStartedButton.setOnClickListener(getStartedListener);
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		TourPagerAdapter pagerAdapter = new TourPagerAdapter(viewPager);
		viewPager.setPageTransformer(true, new ParallaxPageTransformer());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public final void onPageSelected(int position) {
				if (getStartedButton.getVisibility() == View.GONE) {
					// show the button again on page change
					getStartedButton.setVisibility(View.VISIBLE);
				}

				// The modulo maps the position into the layout range; with seven layouts, position
				// 6 is the last page and switches the button label.
				int realPosition = position % tourLayouts.length;
				if (realPosition == (tourLayouts.length - 1)) {
					getStartedButton.setText(R.string.tutorial_get_started);
				}
				for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
					View view = indicatorGroup.getChildAt(i);
					if (i == realPosition) {
						view.setBackgroundResource(App.getThemeResourceId(getActivity(), R.attr.indicatorSelectedBg));
					}
					else {
						view.setBackgroundResource(R.drawable.indicator_bg);
					}
				}
			}

			@Override
			public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public final void onPageScrollStateChanged(int state) {
			}
		});

		getActivity().setTitle(R.string.screen_title_tour);

		return rootView;
	}

	private View.OnClickListener getStartedListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// A host that does not implement the interface makes this cast throw a
			// ClassCastException.
			TourCompletionListener listener = (TourCompletionListener) getActivity();
			listener.onGetStarted();
		}
	};

	public interface TourCompletionListener {
		void onGetStarted();
	}

	final class TourPagerAdapter extends ViewPagerAdapter {

		/**
		 * Used as the parent when inflating pages, so their layout parameters are resolved against
		 * the pager without attaching them.
		 */
		ViewPager pager;

		public TourPagerAdapter(ViewPager pager) {
			this.pager = pager;
		}

		@Override
		public final View createView(int position) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// position indexes tourLayouts directly, so it must stay below getCount.
			return inflater.inflate(tourLayouts[position], pager, false);
		}

		// number of tour pages
		@Override
		public final int getCount() {
			return tourLayouts.length;
		}
	}
}
