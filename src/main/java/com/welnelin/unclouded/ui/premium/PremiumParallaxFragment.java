/*
 * Builds the premium intro page: a ViewPager of inflated layouts with a parallax transform, a row
 * of indicator dots kept in step with the selected page, and a choose-service button that opens
 * PremiumServicesActivity. The dot count, the adapter's page count and the modulo in
 * onPageSelected all come from parallaxLayouts, so adding a layout to that array extends all three
 * together.
 */
package com.welnelin.unclouded.ui.premium;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.util.ParallaxPageTransformer;
import com.welnelin.unclouded.util.ViewPagerAdapter;

public final class PremiumParallaxFragment extends Fragment {

    /**
     * Page layouts in display order; one indicator dot is created for each entry.
     */
    private static final int parallaxLayouts[] = new int[]{
            R.layout.premium_parallax_1, R.layout.premium_parallax_2, R.layout.premium_parallax_3
    };

    private ViewGroup indicatorGroup;
    private View.OnClickListener serviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), PremiumServicesActivity.class);
            startActivity(intent);
        }
    };

    private TextView chooseServiceButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_premium, container, false);
        indicatorGroup = (ViewGroup) root.findViewById(R.id.indicatorGroup);
        for(int i = 0; i<parallaxLayouts.length; i++) {
            View indicatorView = inflater.inflate(R.layout.indicator_view, indicatorGroup, false);
            // The first dot starts as selected because the pager opens on page 0.
            indicatorView.setBackgroundResource(i == 0 ? App.getThemeResourceId(getActivity(), R.attr.indicatorSelectedBg) : R.drawable.indicator_bg);
            indicatorGroup.addView(indicatorView);
        }

        chooseServiceButton = (TextView) root.findViewById(R.id.buttonChooseService);
        chooseServiceButton.setOnClickListener(serviceClickListener);

        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        ViewPagerAdapter adapter = new PremiumPagerAdapter(viewPager);

        // Passing true makes the pager draw pages from last to first for this transformer.
        viewPager.setPageTransformer(true, new ParallaxPageTransformer());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The button can be GONE at first; once any page is selected it becomes visible
                // and stays so.
                if(chooseServiceButton.getVisibility() == View.GONE) {
                    chooseServiceButton.setVisibility(View.VISIBLE);
                }
                // Wraps the position into the dot range, so with three layouts a position of 4
                // maps to dot 1. Because getCount() equals the array length, positions are already
                // in range and the wrap leaves them unchanged.
                position = position % parallaxLayouts.length;
                // Exactly one dot gets the theme's selected background and every other dot reverts
                // to the plain one.
                for(int i = 0; i<indicatorGroup.getChildCount(); i++){
                    View indicatorView = indicatorGroup.getChildAt(i);
                    if(i == position) {
                        indicatorView.setBackgroundResource(App.getThemeResourceId(getActivity(), R.attr.indicatorSelectedBg));
                    } else {
                        indicatorView.setBackgroundResource(R.drawable.indicator_bg);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return root;
    }

    /**
     * Static, so it holds no fragment reference; it keeps the pager only to supply a context and a
     * parent for inflation.
     */
    static final class PremiumPagerAdapter extends ViewPagerAdapter {

        ViewPager pager;

        public PremiumPagerAdapter(ViewPager pager) {
            this.pager = pager;
        }

        @Override
        public View createView(int position) {
            // The position indexes parallaxLayouts directly, so it must stay below getCount(), which
            // returns the same array's length.
            return LayoutInflater.from(pager.getContext()).inflate(parallaxLayouts[position], pager, false);
        }

        @Override
        public int getCount() {
            return parallaxLayouts.length;
        }
    }
}
