package com.welnelin.unclouded.ui.base;

import android.app.Fragment;

import com.crashlytics.android.Crashlytics;

/**
 * A fragment that reports its screen name to the crash reports while it is shown.
 */
public abstract class TrackedFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        String name = getScreenName();
        if (name != null) {
            Crashlytics.setString("screen", name);
        }
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }
}
