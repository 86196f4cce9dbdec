/*
 * Lets the user pick a stored account and returns it as the "account" extra with RESULT_OK.
 * onCreate sets up the adapter and loader 10, and the AccountsLoader result arrives in
 * onLoadFinished. No accounts shows a message, a single account is returned without asking, and
 * several fill the list for onItemClick.
 */
package com.welnelin.unclouded.ui.pickers;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.AccountsLoader;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.ui.ThemedActivity;
import com.welnelin.unclouded.ui.drawer.AccountListAdapter;

import java.util.List;

public class AccountPickerActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener {

	@InjectView(android.R.id.list)
	AbsListView mList;
	@InjectView(R.id.noAccounts)
	View mNoAccounts;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		LoadResult<List<StorageInfo>> result = (LoadResult<List<StorageInfo>>) data;
		if (result.data == null || result.data.size() == 0) {
			mList.setVisibility(View.GONE);
			mNoAccounts.setVisibility(View.VISIBLE);
		} else {
			// A single account finishes the activity at once, so the list is never shown for it.
			if (result.data.size() == 1) {
				finishWithAccount(result.data.get(0));
				mNoAccounts.setVisibility(View.GONE);
			} else {
				((AccountListAdapter) mList.getAdapter()).setAccounts(result.data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pick_account);

		ButterKnife.inject(this);

		mList.setAdapter(new AccountListAdapter(this, false, false));
		mList.setOnItemClickListener(this);

		getLoaderManager().initLoader(10, null, this);

		// The result stays canceled unless finishWithAccount replaces it.
		setResult(RESULT_CANCELED);

	}

	@OnClick(R.id.cancel)
	public void onCancelClick(View v) {
		finish();
	}

	@Override
	public Loader<LoadResult<List<StorageInfo>>> onCreateLoader(int id, Bundle args) {
		return new AccountsLoader(this);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter, so positions match the accounts set in onLoadFinished.
		StorageInfo account = (StorageInfo) (parent.getAdapter()).getItem(position);
		finishWithAccount(account);

	}

	private void finishWithAccount(StorageInfo account) {
		Intent data = new Intent();
		data.putExtra("account", account);

		setResult(RESULT_OK, data);

		finish();

	}

}
