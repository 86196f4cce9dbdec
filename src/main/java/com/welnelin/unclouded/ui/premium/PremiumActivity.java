/*
 * Shows the premium intro screen: it applies the default theme before the activity is created,
 * paints the window with the theme's card background color, and adds a PremiumParallaxFragment to
 * the premiumFrag container only on a fresh start, because on restore the framework re-creates the
 * fragment itself. The action bar's home button closes the activity.
 */
package com.welnelin.unclouded.ui.premium;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

public class PremiumActivity extends android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.applyThemeDefault(this, false);
        super.onCreate(savedInstanceState);

        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.cardBackgroundColor, value, true);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(value.resourceId)));

        setContentView(R.layout.activity_premium);
        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.premiumFrag, new PremiumParallaxFragment())
                    .commit();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home only finishes this activity, which returns to whatever launched it.
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
