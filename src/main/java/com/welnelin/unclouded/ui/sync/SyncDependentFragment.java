/*
 * A base fragment that puts a subclass's content into a frame and covers it with a loading
 * fragment until the account has synced at least once. onCreateView starts a sync, asks the
 * subclass to load its content, and then either hides the content behind the loading fragment or
 * removes a leftover one. AccountChangedEvent arrives on the main thread through the event bus and
 * goes to showSyncResult. On success it reloads the content and fades the loading fragment out. On
 * failure it fills a failure view that has a retry button. A SessionExpiredException opens the
 * login screen, and a successful result from it switches the account again.
 */
package com.welnelin.unclouded.ui.sync;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.auth.CloudException;
import com.welnelin.unclouded.auth.SessionExpiredException;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.events.AccountChangedEvent;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.task.SyncTask;
import com.welnelin.unclouded.ui.App;
import com.welnelin.unclouded.ui.login.LoginActivity;
import com.welnelin.unclouded.util.BaseFragment;
import com.welnelin.unclouded.util.NetworkUtils;

public abstract class SyncDependentFragment extends BaseFragment {

    /**
     * -1 means no progress. It is static, so it outlives fragment instances, and only values above
     * 0 are pushed to the loading fragment.
     */
    public static double progress = -1;

    LoadingFragment loadingFragment;

    View content;

    View loadingFrame;

    private ObjectAnimator fadeAnimator;

    private ViewGroup root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sync_dependent, container, false);
        loadingFrame = root.findViewById(R.id.foldersLoadingFrame);
        content = createContentView(inflater, container, savedInstanceState);
        // Index 0 puts the content under the loading frame and the failure views in the root.
        root.addView(content, 0);

        // Paired with unregister in onDestroyView, so events stop once the view is gone.
        App.getEventBus().register(this, "onEvent");

        if (savedInstanceState == null) {
            StorageInfo account = StorageDbManager.getInstance().getAccount();
            // && binds tighter than ||. An auto sync with immediate loading happens when there is
            // no account, or when the account has synced before and its type isn't 4. Otherwise
            // content waits for the sync event.
            if (account == null || account.lastSyncTs != 0 && account.type != 4) {
                SyncTask.startSyncAuto();
                loadContent(null);
            } else {
                SyncTask.startSyncWithFlag(false);
            }
        } else {
            // On recreation the content loads from the saved state and no new sync is started.
            loadContent(savedInstanceState);
        }

        long lastSyncTs = 0;
        StorageInfo account = StorageDbManager.getInstance().getAccount();
        if (account != null) {
            lastSyncTs = account.lastSyncTs;
        }

        // Looked up by tag in the activity's fragment manager, so the loading fragment outlives
        // this fragment's recreation.
        loadingFragment = (LoadingFragment) getActivity().getFragmentManager().findFragmentByTag("loading");

        if (lastSyncTs == 0) {
            // Stays hidden until showSyncResult makes it visible.
            content.setVisibility(View.GONE);

            if (loadingFragment == null) {
                loadingFragment = new LoadingFragment();
                getActivity().getFragmentManager().beginTransaction().add(R.id.content_frame, loadingFragment, "loading").commit();
            } else if (savedInstanceState == null) {
                // On a fresh creation an existing loading fragment is detached and attached again
                // in two commits, which rebuilds its view.
                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                transaction.detach(loadingFragment).commit();

                transaction = getActivity().getFragmentManager().beginTransaction();
                transaction.attach(loadingFragment).commit();
            }
            if (progress > 0) {
                // Posted so it runs after the transactions queued above, once the loading fragment
                // has a view.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadingFragment.setProgress(progress);
                    }
                });
            }
        } else {
            if (loadingFragment != null) {
                // The account has already synced, so a leftover loading fragment is removed.
                getActivity().getFragmentManager().beginTransaction().remove(loadingFragment).commit();
            }
        }
        return root;
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container,
                                           Bundle savedInstanceState);

    protected abstract void loadContent(Bundle savedInstanceState);

    public void onEventMainThread(AccountChangedEvent e) {
        showSyncResult(e);
    }

    @Override
    public void onDestroyView() {
        App.getEventBus().unregister(this);

        // A fade that is still running is stopped when the view goes away.
        if (fadeAnimator != null && (fadeAnimator.isRunning() || fadeAnimator.isStarted())) {
            fadeAnimator.cancel();
        }
        super.onDestroyView();
    }

    public final void showSyncResult(AccountChangedEvent e) {
        // Either condition is enough: the account no longer needs a sync, or the event reports
        // success.
        if (!StorageDbManager.needsSync(StorageDbManager.getInstance().getAccount()) || e.success) {
            getActivity().invalidateOptionsMenu();
            // Load errors are printed and swallowed so the loading fragment still plays its
            // animation and fades out.
            try {
                loadContent(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (loadingFragment != null) {
                loadingFragment.playAnimation();

                // Timeline: the content shows at 1 s, the fade starts at 3 s and lasts 1 s, and
                // removal is posted 1 s after it ends, so about 5 s in all.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        content.setVisibility(View.VISIBLE);
                    }
                }, 1000);

                fadeAnimator = ObjectAnimator.ofFloat(loadingFragment.getView(), "alpha", 1f, 0f);
                fadeAnimator.setDuration(1000);
                fadeAnimator.setStartDelay(3000);
                fadeAnimator.start();

                fadeAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Exceptions are ignored because by then getActivity() may return null.
                        App.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("loading");
                                    if (fragment != null) {
                                        getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
                                    }
                                    // Clearing the field stops later events from animating a
                                    // fragment that has been removed.
                                    loadingFragment = null;
                                    loadingFrame.setVisibility(View.GONE);
                                } catch (Exception ex) {
                                }
                            }
                        }, 1000);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        } else {
            final View failedView;
            final Exception ex = e.error;

            // The stub exists only until its first inflate; after that the inflated layout is
            // found by its own id.
            ViewStub fail = (ViewStub) root.findViewById(R.id.syncFailedStub);

            if (fail != null) {
                failedView = fail.inflate();
            } else {
                failedView = root.findViewById(R.id.syncFailedLayout);
            }

            failedView.setVisibility(View.VISIBLE);

            TextView description = (TextView) failedView.findViewById(R.id.syncFailedDescription);

            failedView.findViewById(R.id.syncFailedRetry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedView.setVisibility(View.GONE);
                    SyncTask.startSyncAuto();
                }
            });

            String errorMsg = null;

            // Priority is no network first, then the cloud error's text, then full storage; any
            // other case shows empty text.
            if (!NetworkUtils.isNetworkAvailable()) {
                errorMsg = App.context.getString(R.string.no_internet_connection);
            } else if (ex != null && ex instanceof CloudException) {
                errorMsg = CloudException.getErrorMessage((CloudException)ex);
            } else if (ex != null && ex instanceof SQLiteFullException) {
                errorMsg = App.context.getString(R.string.storage_full);
            }

            if (errorMsg == null) {
                errorMsg = "";
            }

            description.setText(errorMsg);
        }

        // Runs after either path. Login is opened with the current service type under
        // EXTRA_FORCE_LOGIN.
        if (e.error != null && e.error instanceof SessionExpiredException) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("EXTRA_FORCE_LOGIN", StorageModel.getInstance().getServiceType());
            startActivityForResult(intent, 133);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 133 matches the request code used for the login screen. On success the current account
        // is passed to switchAccount.
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            StorageDbManager.getInstance().switchAccount(StorageDbManager.getInstance().getAccount());
        }
    }
}
