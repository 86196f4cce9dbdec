/*
 * Hosts the login fragment and closes with RESULT_OK once a login succeeds. The fragment is added
 * only on a fresh start, because after recreation the fragment manager restores it. The fragment
 * reports back through the FileLoadCallback interface, which it gets by casting this activity.
 */
package com.welnelin.unclouded.ui.login;

import android.os.Bundle;
import android.view.MenuItem;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;

public class LoginActivity extends android.app.Activity implements FileLoadCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.applyThemeDefault(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.activity_login_fragment, new LoginFragment()).commit();
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button just closes the activity and sets no result of its own.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onItemsLoaded(CloudException error, boolean success, StorageModel model, StorageInfo account) {
		if (success) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
