/*
 * Hosts the side drawer: a header showing the current account, a menu list driven by MenuAdapter,
 * and an account list that slides in over the menu when the header is tapped. Accounts come from
 * an AccountsLoader started in onCreateView and restarted whenever either of two local broadcasts
 * arrives. Each result refills AccountListAdapter, redraws the header and shows or hides Trash in
 * the shared menu list. Menu selections go to the hosting activity, which must implement
 * DrawerSelectionListener, and the add-account row needs NavigationListener too. The event-bus and
 * broadcast registrations made in onCreateView are undone in onDestroyView.
 */
package com.welnelin.unclouded.ui.drawer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.billing.BillingUtils;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.loader.AccountsLoader;
import com.welnelin.unclouded.loader.LoadResult;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.DrawerRefreshEvent;
import com.welnelin.unclouded.ui.MenuRefreshEvent;
import com.welnelin.unclouded.ui.premium.PremiumActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private MenuAdapter menuAdapter;

    /**
     * A null or empty result returns before touching any view, so the header and both lists keep
     * what they last showed.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        final LoadResult<List<StorageInfo>> result = (LoadResult<List<StorageInfo>>) data;
        accounts = result.data;

        if(accounts == null || accounts.size() == 0)
            return;

        accountAdapter.setAccounts(accounts);

        // The header follows the account StorageDbManager reports as current, not a row of the
        // loaded list. As in AccountListAdapter, an empty email is replaced in the object by the
        // type's display name.
        StorageInfo account = StorageDbManager.getInstance().getAccount();
        if( TextUtils.isEmpty(account.email))
            account.email = StorageModel.getDisplayName(account.type);

        ImageView accountIcon = (ImageView) rootView.findViewById(R.id.accountIcon);
        TextView accountUserName = (TextView) rootView.findViewById(R.id.accountUserName);
        TextView accountEmail = (TextView) rootView.findViewById(R.id.accountEmail);

        Picasso.with(getActivity()).load(StorageModel.getDefaultIcon(account.type)).into(accountIcon, null);
        accountUserName.setText(account.username);
        if (!TextUtils.isEmpty(account.email)) {
            accountEmail.setVisibility(View.VISIBLE);
            accountEmail.setText(account.email);
        } else {
            accountEmail.setVisibility(View.GONE);
        }

        // Trash is shown only for special storage types. MenuAdapter's item list is static, so the
        // change must be followed by notifyDataSetChanged for the menu to redraw.
        MenuAdapter.setTrashVisible(StorageModel.isSpecialType(account.type));

        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final DrawerItem item = MenuAdapter.getDrawerItem(position);
        // Only items with keepChecked true are checked explicitly; for the rest, the position the
        // list currently reports as checked is set again. In both cases the screen then goes to
        // the activity through a cast to DrawerSelectionListener.
        if (item.keepChecked) {
            menuListView.setItemChecked(position, true);
        } else {
            int checkedPosition = menuListView.getCheckedItemPosition();
            menuListView.setItemChecked(checkedPosition, true);
        }
        ((DrawerSelectionListener) getActivity()).onScreenSelected(item.screen);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        // Paired with unregister in onDestroyView, so the onEventMainThread handlers below receive
        // events only while this view exists.
        App.getEventBus().register(this, "onEvent");

        View root = inflater.inflate(R.layout.drawer_layout, container, false);
        rootView = root;

        menuAdapter = new MenuAdapter();
        // The removal acts on MenuAdapter's static list, so it carries over to every later adapter
        // instance.
        if (!getResources().getBoolean(R.bool.showReportBugs)) {
            MenuAdapter.removeReportBugItem();
        }
        menuListView = (ListView) root.findViewById(R.id.side_panel_list_view);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(this);

        accountsListView = (ListView) root.findViewById(R.id.side_panel_accounts_list_view);
        accountAdapter = new AccountListAdapter(getActivity());
        accountsListView.setAdapter(accountAdapter);

        accountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The panel starts collapsing before the action, so it is already closing when a
                // dialog or new screen appears.
                collapseAccounts();
                final StorageInfo item = (StorageInfo) accountAdapter.getItem(position);
                if (item.type == -1) {
                    // The count includes the add row, so more than 2 means at least two real
                    // accounts. With two accounts the count is 3, and unless the
                    // unlimited-accounts purchase is found the limit dialog replaces adding. With
                    // one account the count is 2 and onAddAccount runs.
                    if (parent.getAdapter().getCount() > 2 && !BillingUtils.isPurchased("basic_unlimited_accounts", App.getSettings().getPurchaseChecker())) {
                        App.createDialogBuilder(getActivity())
                                .title(R.string.account_limit)
                                .content(R.string.account_limit_message)
                                .positiveText(R.string.premium_details)
                                .negativeText(R.string.cancel)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        startActivity(new Intent(getActivity(), PremiumActivity.class));
                                    }
                                })
                                .build()
                                .show();
                    } else {
                        ((NavigationListener) getActivity()).onAddAccount();
                    }
                } else {
                    // Only StorageDbManager is asked to switch here; the drawer's views change
                    // when the loader delivers its next result.
                    StorageDbManager.getInstance().switchAccount(item);
                }
            }
        });

        accountsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final StorageInfo item = (StorageInfo) accountAdapter.getItem(position);
                // The add row gets no delete dialog, but the long press is still consumed by
                // returning true, so no click follows it.
                if (item.type != -1) {
                    App.createDialogBuilder(getActivity())
                            .title(R.string.delete_account_)
                            .content(R.string.do_you_want_to_delete_this_account_)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    collapseAccounts();
                                    StorageDbManager.getInstance().removeAccount(item);
                                }
                            })
                            .build()
                            .show();
                }
                return true;
            }
        });

        // Id 10 is also passed to restartLoader in the broadcast receiver, so both refer to the
        // same accounts loader.
        getLoaderManager().initLoader(10, null, this);

        // One receiver is registered for two actions and both only restart the loader; the single
        // unregisterReceiver in onDestroyView drops both registrations.
        LocalBroadcastManager.getInstance(App.context).registerReceiver(accountReceiver, new IntentFilter("StorageDbManager.ACTION_LOGIN_FINISHED"));
        LocalBroadcastManager.getInstance(App.context).registerReceiver(accountReceiver, new IntentFilter("com.example.unclouded.account.changed"));

        expandCollapseView = root.findViewById(R.id.accountExpandCollapse);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // GONE means collapsed. Expanding slides the menu down by its own height while the
                // account list moves from one menu height above into place, and the toggle view
                // flips about X. The list is made visible right after start so it is drawn during
                // the slide.
                if(accountsListView.getVisibility() == View.GONE) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(menuListView, "translationY", 0f, menuListView.getHeight()),
                            ObjectAnimator.ofFloat(accountsListView, "translationY", -menuListView.getHeight(), 0f),
                            ObjectAnimator.ofFloat(expandCollapseView, "rotationX", 0f, -180f)
                    );
                    set.start();
                    accountsListView.setVisibility(View.VISIBLE);
                } else {
                    collapseAccounts();
                }
            }
        };
        root.findViewById(R.id.accountCurrent).setOnClickListener(clickListener);

        return root;
    }


    public void onEventMainThread(ScreenSelectedEvent event) {
        selectScreen(event.screen);
    }

    /**
     * Checks the first menu position whose item has the given screen; if nothing matches, the
     * checked position is left as it was.
     */
    public void selectScreen(DrawerSection section) {
        int count = menuAdapter.getCount();
        for(int i = 0; i < count; i++) {
            DrawerSection s = MenuAdapter.getDrawerItem(i).screen;
            if(section == s) {
                menuListView.setItemChecked(i, true);
                break;
            }
        }
    }
    /**
     * Position 0 holds Overview because only Report a bug and Trash are ever removed from or
     * inserted into the menu list, and insertion never targets index 0.
     */
    public void selectOverview() {
    	 menuListView.setItemChecked(0, true);
        ((DrawerSelectionListener) getActivity()).onScreenSelected(DrawerSection.OVERVIEW);
    }

    /**
     * Mirrors the expand animation. The account list is hidden only when the animation ends, so it
     * stays drawn while sliding back up.
     */
    protected void collapseAccounts() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(menuListView, "translationY", menuListView.getHeight(), 0f),
                ObjectAnimator.ofFloat(expandCollapseView, "rotationX", -180f, 0f),
                ObjectAnimator.ofFloat(accountsListView, "translationY", 0f, -menuListView.getHeight())
        );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                accountsListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });
        set.start();
    }

    /**
     * Both refresh events only redraw the menu, which rereads the static item list and each
     * position's checked state for the icon tint.
     */
    public void onEventMainThread(MenuRefreshEvent event) {
        menuAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(DrawerRefreshEvent event) {
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView before the view is released.
        LocalBroadcastManager.getInstance(App.context).unregisterReceiver(accountReceiver);
        App.getEventBus().unregister(this);
        super.onDestroyView();
    }

    /* Broadcast receiver */

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An IllegalStateException from the restart is swallowed, leaving the drawer as it was
            // until the next broadcast or load.
            try {
                getLoaderManager().restartLoader(10, null, DrawerFragment.this);
            } catch (IllegalStateException e) {
            } // ignored
        }
    };

    /* Accounts loader */

    @Override
    public Loader<LoadResult<List<StorageInfo>>> onCreateLoader(final int i, final Bundle bundle) {
        // The id and bundle are not consulted; every call creates a new AccountsLoader bound to
        // the activity.
        return new AccountsLoader(getActivity());
    }

    /**
     * Nothing is cleared on reset, so both adapters keep showing the last loaded accounts.
     */
    @Override
    public void onLoaderReset(final Loader loader) {

    }

    ListView menuListView;
    private View rootView;

    /**
     * Implemented by the host activity; only the add-account row uses it, through a cast of
     * getActivity().
     */
    public interface NavigationListener {

        public void onAddAccount();
    }

    ListView accountsListView;
    View expandCollapseView;
    private AccountListAdapter accountAdapter;
    /**
     * Holds the last loaded list and is assigned even when that list is null or empty.
     */
    private List<StorageInfo> accounts;
}
