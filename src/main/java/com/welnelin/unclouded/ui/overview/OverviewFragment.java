/*
 * Shows a storage account's overview as a grid of cards, filled from an AccountLoader that yields
 * a StorageInfo. onCreateView sets up the pull-to-refresh layout and the adapter, then starts
 * loader 0, and a swipe restarts that loader. onLoadFinished hands the loaded account to the
 * adapter, which picks a card by position: account title, used space with a per-service breakdown,
 * optional file and folder counts, and a used/free pie chart. A session-expired error opens the
 * login screen under request code 133, and onActivityResult reacts to that same code.
 */
package com.welnelin.unclouded.ui.overview;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.auth.SessionExpiredException;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.AccountLoader;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.model.FileSizeEntry;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.FilesActivity;
import com.welnelin.unclouded.ui.explorer.ExplorerActivity;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.util.BaseFragment;
import com.welnelin.unclouded.util.FormatUtils;
import com.welnelin.unclouded.view.ChartEntry;
import com.welnelin.unclouded.view.PieChart;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class OverviewFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<LoadResult<StorageInfo>>, SwipeRefreshLayout.OnRefreshListener {

	private GridView gridView;

	/**
	 * Created in onCreateView. onLoadFinished writes its account field directly rather than going
	 * through a setter.
	 */
	private OverviewAdapter adapter;
	/**
	 * Its spinner is switched on by loadData and off again by onLoadFinished.
	 */
	private SwipeRefreshLayout refreshLayout;

	public OverviewFragment() {

	}

	@Override
	public final void onLoadFinished(Loader<LoadResult<StorageInfo>> loader,
			LoadResult<StorageInfo> result) {
		// The spinner is cleared before the result is checked, so it also stops when the load
		// failed.
		refreshLayout.setRefreshing(false);

		// result.data may be null on failure. getCount then reports zero rows and the grid
		// clears.
		adapter.account = result.data;
		adapter.notifyDataSetChanged();

		// Only a session-expired error leads to any action. Other errors end here, after the grid
		// has already been updated.
		if (result.error != null) {
			if (result.error instanceof SessionExpiredException) {
				Intent intent = new Intent(getActivity(),
						LoginActivity.class);
				intent.putExtra("EXTRA_FORCE_LOGIN", StorageModel.getInstance().getServiceType());
				// The fragment's own startActivityForResult is used, so the result returns to this
				// fragment's onActivityResult, which checks for 133.
				startActivityForResult(intent, 133);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_overview_grid,
				container, false);
		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_layout_overview);
		refreshLayout.setColorSchemeResources(R.color.turqoise_pullColor1,
				R.color.turqoise_pullColor2, R.color.turqoise_pullColor3,
				R.color.turqoise_pullColor4);
		refreshLayout.setOnRefreshListener(this);
		TypedValue typeValue = new TypedValue();
		// Resolves the theme's action bar height to a dimension resource. The spinner's resting
		// position is then offset by that height so it shows below the action bar.
		getActivity().getTheme().resolveAttribute(R.attr.actionBarSize,
				typeValue, true);
		refreshLayout
				.setProgressViewOffset(false, 0, getResources()
						.getDimensionPixelSize(typeValue.resourceId));
		StorageModel model = StorageModel
				.obtainInstance(getActivity());
		gridView = (GridView) view.findViewById(R.id.grid_view);
		adapter = new OverviewAdapter(getActivity(), model);
		gridView.setAdapter(adapter);

		ActionBar actionBar = getActivity()
				.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.screen_title_overview);
			actionBar.setSubtitle(null);
		}

		// initLoader reuses loader 0 if it already exists, so a recreated view gets the earlier
		// result instead of a fresh fetch.
		loadData(false);

		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Both branches use loader id 0. restartLoader throws away the running loader and fetches
	 * again, while initLoader keeps an existing one.
	 */
	private void loadData(boolean forceRefresh) {
		refreshLayout.setRefreshing(true);
		if (forceRefresh) {
			getLoaderManager().restartLoader(0, null, this);
		} else {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	protected final String getTitle() {
		return App.context.getString(R.string.screen_title_overview);
	}

	@Override
	public final Loader<LoadResult<StorageInfo>> onCreateLoader(
			int id, Bundle args) {
		// The id and args are ignored, because this fragment only ever asks for loader 0.
		return new AccountLoader(getActivity());
	}

	@Override
	public final void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful re-login switches to the stored account again, and a cancelled login
		// leaves it as it is.
		if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
			StorageDbManager.getInstance().switchAccount(
					StorageDbManager.getInstance().getAccount());
		}
	}

	@Override
	public final void onLoaderReset(
			Loader<LoadResult<StorageInfo>> loader) {

	}

	@Override
	public final void onRefresh() {
		loadData(true);
	}

	/**
	 * Rows are drawn straight from account and model by position. A fresh layout is inflated on
	 * every call.
	 */
	static final class OverviewAdapter extends BaseAdapter {
		/**
		 * Null until the first load finishes, and null again after a failed one.
		 */
		StorageInfo account;
		Context context;
		private LayoutInflater inflater;
		private StorageModel model;

		public OverviewAdapter(Context ctx, StorageModel model) {
			context = ctx;
			inflater = LayoutInflater.from(context);
			this.model = model;
		}

		@Override
		public final int getCount() {
			// With hasNumFiles true there are 4 rows: title, space, counts and pie. With it false
			// there are 3, and the pie moves up to position 2. While account is null there are 0
			// rows, so getView never reads a null account.
			return account != null ? (account.hasNumFiles ? 4 : 3) : 0;
		}

		@Override
		public final Object getItem(int position) {
			// There is no item object, because getView reads the fields of account directly.
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
								  ViewGroup parent) {
			// The recycled convertView passed in is overwritten, not reused.
			if (position == 0) {
				convertView = inflater.inflate(
						R.layout.overview_account_title, parent, false);
				TextView accountName = (TextView) convertView
						.findViewById(R.id.accountTitleText);
				TextView cn = (TextView) convertView
						.findViewById(R.id.storageCn);
				accountName.setText(account.username);
				cn.setText(model.getAccountId());
			} else if (position == 1) {
				convertView = inflater.inflate(
						R.layout.overview_used_space_info, parent, false);
				TextView usedSpaceText = (TextView) convertView
						.findViewById(R.id.usedSpaceText);
				String usedSpace = FormatUtils
						.formatBytes(account.quotaUsed);
				String totalSpace = FormatUtils
						.formatBytes(account.quotaTotal);
				ViewGroup bsLayout = (ViewGroup) convertView
						.findViewById(R.id.bsLayout);
				usedSpaceText.setText(usedSpace + "/"
						+ totalSpace);

				// quotaByService holds JSON text. The TypeToken keeps the generic
				// List<FileSizeEntry> type so Gson builds FileSizeEntry objects rather than maps.
				if (account.quotaByService != null) {
					List<FileSizeEntry> entries = new Gson()
							.fromJson(account.quotaByService,
									new com.google.gson.reflect.TypeToken<List<FileSizeEntry>>() {
									}.getType());
					if (entries != null && entries.size() > 0) {
						// Sorted by FileSizeEntry's own natural order.
						Collections.sort(entries);
						bsLayout.setVisibility(View.VISIBLE);
						bsLayout.measure(View.MeasureSpec.UNSPECIFIED,
								View.MeasureSpec.UNSPECIFIED);
						for (final FileSizeEntry e : entries) {
							View item = inflater.inflate(
									R.layout.bs_item_layout, bsLayout,
									false);
							ImageView icon = (ImageView) item
									.findViewById(R.id.bsIcon);
							TextView text = (TextView) item
									.findViewById(R.id.bsTitle);
							TextView size = (TextView) item
									.findViewById(R.id.bsSize);
							size.setText(FormatUtils
									.formatBytes(e.bytes));
							// Three service names, matched ignoring case, get a fixed icon and
							// display name. Any other entry keeps its raw name and the icon from
							// the item layout.
							int drawableId = 0;
							String name = e.name;
							if ("drive".equalsIgnoreCase(e.name)) {
								drawableId = R.drawable.ic_bs_drive;
								name = "Google Drive";
							} else if ("gmail".equalsIgnoreCase(e.name)) {
								drawableId = R.drawable.ic_bs_gmail;
								name = "Gmail";
							} else if ("photos".equalsIgnoreCase(e.name)) {
								drawableId = R.drawable.ic_bs_photos;
								name = "Google+ Photos";
							}
							if (drawableId != 0) {
								icon.setImageResource(drawableId);
							}
							text.setText(name);
							bsLayout.addView(item);

							// The click reuses the same case-insensitive name match to choose a
							// web address to view. If startActivity throws, it tries again through
							// a chooser titled "Open with".
							item.setOnClickListener(new View.OnClickListener() {
								@Override
								public final void onClick(View v) {
									Intent inte = null;
									try {
										if ("drive"
												.equalsIgnoreCase(e.name)) {
											inte = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://drive.google.com"));
										} else if ("photos"
												.equalsIgnoreCase(e.name)) {
											inte = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://photos.google.com"));
										} else if ("gmail"
												.equalsIgnoreCase(e.name)) {
											inte = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://gmail.com"));
										}
										context.startActivity(inte);
									} catch (Exception e) {
										inte = Intent.createChooser(
												inte,
												"Open with");
										context.startActivity(inte);
									}
								}
							});
						}
					}
				}

				// Tapping the pie info area of the space card opens ExplorerActivity.
				convertView.findViewById(R.id.pieInfo)
						.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public final void onClick(View v) {
										Intent i = new Intent(
												context,
												ExplorerActivity.class);
										context.startActivity(i);
									}
								});

			} else if (position == 2 && account.hasNumFiles) {
				// The counts card only appears at position 2, and only when hasNumFiles is set.
				convertView = inflater.inflate(R.layout.overview_files,
						parent, false);
				TextView totalUsage = (TextView) convertView
						.findViewById(R.id.overview_files_total_usage);
				TextView filesUsage = (TextView) convertView
						.findViewById(R.id.overview_files_files_usage);
				TextView foldersUsage = (TextView) convertView
						.findViewById(R.id.overview_files_folders_usage);

				// The total is the sum of the file and folder counts.
				totalUsage.setText(FormatUtils.formatCount(account.numFiles + account.numFolders));
				filesUsage.setText(FormatUtils.formatCount(account.numFiles));
				foldersUsage.setText(FormatUtils.formatCount(account.numFolders));

				// The whole card opens the explorer. The three inner containers below take their
				// own clicks and open FilesActivity, each with a different EXTRA_TYPE.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(context, ExplorerActivity.class);
						context.startActivity(i);
					}
				});

				convertView.findViewById(R.id.overview_files_files_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(context, FilesActivity.class);
						i.putExtra("EXTRA_TYPE", 0); // files
						context.startActivity(i);
					}
				});

				convertView.findViewById(R.id.overview_files_folders_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(context, FilesActivity.class);
						i.putExtra("EXTRA_TYPE", 1); // folders
						context.startActivity(i);
					}
				});

				convertView.findViewById(R.id.overview_files_total_container).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(context, FilesActivity.class);
						i.putExtra("EXTRA_TYPE", 2); // total
						context.startActivity(i);
					}
				});
			} else if (position == 3 || (position == 2 && !account.hasNumFiles)) {
				// The pie card is always the last row: position 3 with the counts card, or
				// position 2 without it.
				convertView = inflater.inflate(
						R.layout.overview_pie_chart, parent, false);
				final View usedSpaceLayout = convertView
						.findViewById(R.id.usedSpaceLayout);
				final View freeSpaceLayout = convertView
						.findViewById(R.id.freeSpaceLayout);
				List<ChartEntry> entries = new LinkedList<ChartEntry>();
				long usedSpace = account.quotaUsed;
				long totalSpace = account.quotaTotal;
				// Free space is whatever part of the total is not used.
				long freeSpace = account.quotaTotal - account.quotaUsed;
				// The cast to double comes before the division, so a used share below the total
				// does not truncate to 0. For example, used 3 and total 12 give 25.0, and free 9
				// gives 75.0.
				ChartEntry usedEntry = new ChartEntry(
						FormatUtils.formatBytes(usedSpace),
						App.context.getString(R.string.used),
						(float) ((double) usedSpace / totalSpace * 100),
						App.getThemeColor(context,
								R.attr.usedSpaceColor));
				ChartEntry freeEntry = new ChartEntry(
						FormatUtils.formatBytes(freeSpace),
						App.context.getString(R.string.free),
						(float) ((double) freeSpace / totalSpace * 100),
						App.getThemeColor(context,
								R.attr.freeSpaceColor));
				// The order of adding sets the slice indexes: used is 0 and free is 1, which the
				// click handlers below rely on.
				entries.add(usedEntry);
				entries.add(freeEntry);

				final PieChart chart = (PieChart) convertView
						.findViewById(R.id.Pie);
				chart.setValues(entries);

				// The same percentages are worked out again for the labels, which show one decimal
				// place, such as "25.0%".
				double usedSpacePercent = (double) account.quotaUsed
						/ account.quotaTotal * 100;
				double freeSpacePer = (double) freeSpace
						/ account.quotaTotal * 100;

				TextView usedSpacePercentage = (TextView) convertView
						.findViewById(R.id.usedSpacePercentage);
				TextView freeSpacePercentage = (TextView) convertView
						.findViewById(R.id.freeSpacePercentage);
				usedSpacePercentage.setText(String.format("%.1f%%",
						usedSpacePercent));
				freeSpacePercentage.setText(String.format("%.1f%%",
						freeSpacePer));

				usedSpaceLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								// Selects the used slice, index 0.
								chart.setSelected(0);
							}
						});

				freeSpaceLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								// Selects the free slice, index 1.
								chart.setSelected(1);
							}
						});

				convertView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								// Toggles between the two slices. Any selection other than 0
								// switches back to 0.
								chart.setSelected(chart.selectedIndex == 0 ? 1
										: 0);
							}
						});
			} else {
				// getCount keeps positions within the handled cases, so this branch only covers
				// positions beyond them.
				convertView = null;
			}

			return convertView;
		}
	}
}
