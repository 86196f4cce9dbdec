/*
 * Lists the storage services, grouped under type-group headings, and runs a login for the one the
 * user taps. Tapping calls showLoginProgress, which hides the other items, starts the spinner and
 * then creates a StorageModel for that type with this fragment bound as its listener. The model
 * reports back through onItemsLoaded. The model, the chosen id and the in-progress flag are
 * static, so a fragment recreated mid-login can pick up the same login. onItemsLoaded installs the
 * model as the app-wide instance, logs an analytics event, and on the main thread either shows an
 * animated error or passes success to the hosting activity.
 */
package com.welnelin.unclouded.ui.login;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.ErrorMessageException;
import com.welnelin.unclouded.auth.NoConnectionException;
import com.welnelin.unclouded.auth.NotConfiguredException;
import com.welnelin.unclouded.auth.ServiceUnavailableException;
import com.welnelin.unclouded.callback.FileLoadCallback;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.base.TrackedFragment;
import com.welnelin.unclouded.util.NetworkUtils;

public final class LoginFragment extends TrackedFragment implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, FileLoadCallback {

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Static so it survives fragment recreation. It is non-null only from the delayed creation in
	 * showLoginProgress until onItemsLoaded, and onActivityResult and onResume forward to it only
	 * during that time.
	 */
	private static StorageModel model;
	/**
	 * This field and loginInProgress are written together by showLoginProgress, so onCreateView
	 * can rebuild the progress view after recreation.
	 */
	private static int selectedItemId;
	private static boolean loginInProgress;
	/**
	 * The hosting activity, cast in onAttach; it receives only successful results.
	 */
	private FileLoadCallback loginListener;
	private ViewGroup itemContainer;
	private View rootView;
	private TextView titleText;
	TextView errorText;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_login, container, false);

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.turqoise_pullColor1, R.color.turqoise_pullColor2,
				R.color.turqoise_pullColor3, R.color.turqoise_pullColor4);
		// The swipe layout serves only as a spinner. It is enabled while a login runs, and
		// onRefresh does nothing.
		refreshLayout.setEnabled(false);

		titleText = (TextView) rootView.findViewById(R.id.chooseTitle);
		errorText = (TextView) rootView.findViewById(R.id.login_error_tv);
		itemContainer = (ViewGroup) rootView.findViewById(android.R.id.list);
		// Holds the group of the previous item so a heading is inserted only when the group
		// changes. For example, three types whose groups are A, A, B get headings before the first
		// and third items only, so the order of typeIds decides the grouping.
		int previousType = -1;
		for (int type : StorageModel.typeIds) {
			// service type 6 is only offered on API 21 and above
			if (type == 6 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				continue;
			}
			int storageType = StorageModel.getTypeGroup(type);
			if (storageType != previousType) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.login_item_title, itemContainer, false);
				((TextView) view.findViewById(android.R.id.text1)).setText(StorageModel.getTypeName(storageType));
				itemContainer.addView(view);
			}
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.login_item, itemContainer, false);
			TextView textView = (TextView) view.findViewById(R.id.loginItemTitle);
			ImageView imageView = (ImageView) view.findViewById(R.id.loginItemIcon);
			textView.setText(StorageModel.getDisplayName(type));
			imageView.setImageResource(StorageModel.getDefaultIcon(type));
			itemContainer.addView(view);
			// The item's view id is set to its service type so onClick and showLoginProgress can
			// find it by type; heading views are not given a type id.
			view.setId(type);
			view.setOnClickListener(this);
			previousType = storageType;
		}

		Intent intent = getActivity().getIntent();

		// A forced-login intent restarts login for the current account's type; otherwise, after
		// recreation, an unfinished login is shown again without creating a new model if it has one.
		if (savedInstanceState == null && intent != null && intent.hasExtra("EXTRA_FORCE_LOGIN")) {
			// Uses the type of the current account, with force false, so a new model is created
			// for it.
			showLoginProgress(true, StorageDbManager.getInstance().getAccount().type, false);
		} else {
			if (savedInstanceState != null && LoginFragment.loginInProgress) {
				// force true reattaches the surviving static model, if there is one, instead of
				// starting a second login.
				showLoginProgress(loginInProgress, LoginFragment.selectedItemId, true);
			}
		}

		getActivity().setTitle(R.string.screen_title_login);

		return rootView;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (model != null) {
			model.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		// The cast happens before super.onAttach; a host that does not implement FileLoadCallback
		// fails here with ClassCastException.
		loginListener = (FileLoadCallback) getActivity();
		super.onAttach(activity);
	}

	@Override
	public final void onRefresh() {}

	@Override
	public final void onItemsLoaded(final CloudException error, final boolean success, final StorageModel model,
			final StorageInfo account) {
		// The static model is detached and installed as the app-wide instance, then cleared so
		// later onResume or onActivityResult calls no longer reach it. The analytics lines below
		// read the type from the model parameter, not from this field.
		LoginFragment.model.setListener(null);
		LoginFragment.model.setAccount(account);
		StorageModel.setInstance(LoginFragment.model);
		LoginFragment.model = null;

		if (success) {
			Answers.getInstance().logLogin(new LoginEvent().putSuccess(true).putCustomAttribute("Type", StorageModel.getDisplayName(model.getServiceType())));
			// Sync is started only after a successful login.
			SyncTask.startSyncAuto();
		} else {
			Answers.getInstance().logLogin(new LoginEvent().putSuccess(false).putCustomAttribute("Type", StorageModel.getDisplayName(model.getServiceType())));
		}

		// Posted to the main handler so the view changes run on the UI thread.
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// Shows the full list again and resets the static progress state before any error
				// appears.
				showLoginProgress(false, 0, false);

				if (!success) {
					if (error != null) {
						error.printStackTrace();

						final String message;
						if (error instanceof NoConnectionException) {
							// A connection failure while the network counts as available is shown
							// as a problem worth retrying; otherwise it is shown as no internet.
							if (NetworkUtils.isNetworkAvailable()) {
								message = App.context.getString(R.string.login_error_network_problem_please_retry);
							} else {
								message = App.context.getString(R.string.login_error_no_internet_connection);
							}
						} else if (error instanceof ServiceUnavailableException) {
							message = App.context.getString(R.string.login_error_cloud_service_is_currently_down);
						} else if (error instanceof NotConfiguredException) {
							message = App.context.getString(R.string.login_error_pirated_application);
						} else if (error instanceof ErrorMessageException) {
							message = error.getMessage();
						} else {
							message = CloudException.getErrorMessage(error);
						}

						errorText.setText(message);
						errorText.setVisibility(View.VISIBLE);
						// The text starts invisible. It fades and slides down from one text-height
						// above over 400–800 ms, stays, then fades and slides back up over
						// 2400–2800 ms. Both sets start at once, and only their delays order them.
						errorText.setAlpha(0f);

						AnimatorSet in = new AnimatorSet();
						in.playTogether(ObjectAnimator.ofFloat(errorText, "alpha", 0f, 1f), ObjectAnimator.ofFloat(
								errorText, "translationY", -errorText.getHeight(), 0));
						in.setStartDelay(400);
						in.setDuration(400);
						in.start();

						AnimatorSet out = new AnimatorSet();
						out.playTogether(ObjectAnimator.ofFloat(errorText, "alpha", 1f, 0f), ObjectAnimator.ofFloat(
								errorText, "translationY", 0, -errorText.getHeight()));
						out.setStartDelay(2400);
						out.setDuration(400);
						out.start();
					}
				}

				if (success) {
					// Only success reaches the activity, which then finishes with RESULT_OK.
					LoginFragment.this.loginListener.onItemsLoaded(error, success, model, account);
				}

			}
		});

	};

	@Override
	public final void onResume() {
		super.onResume();
		if (model != null) {
			// Forwards resume to a login model that is still running; after onItemsLoaded the
			// field is null and nothing is called.
			model.refresh();
		}
	}

	@Override
	protected final String getScreenName() {
		return "Login";
	}

	/**
	 * When show is true, only the item whose id equals itemId stays visible; when false, every
	 * item is shown. With force, the existing static model is reattached instead of a new one
	 * being created after a one-second delay; if the fragment was recreated within that delay
	 * there is no model yet, and this fragment creates it.
	 */
	private void showLoginProgress(boolean show, final int itemId, boolean force) {
		refreshLayout.setRefreshing(show);
		refreshLayout.setEnabled(show);

		for (int i = 0; i < itemContainer.getChildCount(); i++) {
			final View view = itemContainer.getChildAt(i);
			// While a login shows, every child whose id differs from itemId is hidden, including
			// the headings.
			if (!show || (view.getId() == itemId && show)) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		if (show && (!force || model == null)) {
			App.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A fragment gone by now leaves the login to the one that replaced it.
					if (getActivity() == null) {
						return;
					}
					// Stored in the static field so it outlives fragment recreation, and bound
					// with this fragment both as the fragment and as the load listener.
					model = StorageModel.createForType(getActivity(), itemId);
					model.bindFragment(LoginFragment.this, LoginFragment.this);
				}
			}, 1000);
		} else if (show && force) {
			model.attachFragment(LoginFragment.this);
		}

		int titleId = (show ? R.string.login_progress : R.string.choose_a_cloud_service);
		titleText.setText(titleId);
		// Recorded after the views change so onCreateView can restore them; when progress is
		// hidden, itemId 0 and false are stored.
		LoginFragment.selectedItemId = itemId;
		LoginFragment.loginInProgress = show;

	}

	@Override
	public final void onClick(View view) {
		// The clicked view's id is its service type, as set in onCreateView.
		showLoginProgress(true, view.getId(), false);
	}
}
