/*
 * A CheckBoxPreference whose widget area uses the preference_switch_layout resource instead of the
 * default checkbox. Each of the four constructors forwards to the matching super constructor and
 * then sets that layout, so the swap holds however the preference is created.
 */
package com.welnelin.unclouded.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.welnelin.unclouded.R;

public class SwitchPreferenceCompat extends CheckBoxPreference {

    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

    /**
     * The four-argument super constructor exists only from API 21, so this annotation marks that
     * level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

    public SwitchPreferenceCompat(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }
}
