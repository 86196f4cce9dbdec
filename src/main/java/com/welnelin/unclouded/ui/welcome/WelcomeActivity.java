/*
 * The tour fragment is added on first creation; its get-started callback swaps in the login
 * fragment with slide animations and a back-stack entry, and turns on the up arrow. Back and up
 * pop that entry while login is shown, otherwise the activity closes as usual. Activity results
 * are forwarded to whichever fragment fills the frame, and a successful login callback sets
 * RESULT_OK before finishing.
 */
package com.welnelin.unclouded.ui.welcome;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.login.LoginFragment;

/**
 * Hosts the tour and then the login screen in one frame, finishing once a login reports
 * success.
 */
public class WelcomeActivity extends android.app.Activity implements FileLoadCallback, WelcomeTourFragment.TourCompletionListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.applyThemeDefault(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_container);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.welcomeFrame, new WelcomeTourFragment())
					.commit();
		}
		else {
			// After recreation the fragment manager restores the frame's fragment, but the up
			// arrow must be set again when that fragment is the login screen.
			Fragment f = getFragmentManager().findFragmentById(R.id.welcomeFrame);
			if (f instanceof LoginFragment) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		Fragment f = getFragmentManager().findFragmentById(R.id.welcomeFrame);
		if (f instanceof LoginFragment) {
			// Popping returns to the tour, so the up arrow is turned off to match it.
			getFragmentManager().popBackStack();
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Passing zeros asks for no transition animation.
		overridePendingTransition(0, 0);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment f = getFragmentManager().findFragmentById(R.id.welcomeFrame);
		// Passed on so whichever fragment currently fills the frame also receives the result.
		f.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onGetStarted() {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.animator.fragment_slide_left_enter,
						R.animator.fragment_slide_left_exit,
						R.animator.fragment_slide_right_enter,
						R.animator.fragment_slide_right_exit
				)
				.replace(R.id.welcomeFrame, new LoginFragment())
				.addToBackStack(null)
				.commit();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public final void onItemsLoaded(CloudException error, boolean success,
	                                StorageModel model, StorageInfo info) {
		// A failed login is ignored and the screen stays open.
		if (success) {
			setResult(RESULT_OK);
			finish();
		}
	}

}
