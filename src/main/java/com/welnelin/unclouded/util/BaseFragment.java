package com.welnelin.unclouded.util;

import com.welnelin.unclouded.ui.base.TrackedFragment;

/**
 * A screen of the main activity; a screen with a title shows it in the action bar.
 */
public abstract class BaseFragment extends TrackedFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, so the title is set again whenever the screen resumes. A null title
        // leaves the current one.
        String title = getTitle();
        if (title != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(title);
        }
    }

    protected String getTitle() {
        return null;
    }
}
