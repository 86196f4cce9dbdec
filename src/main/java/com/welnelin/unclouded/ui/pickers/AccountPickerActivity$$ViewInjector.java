/*
 * Assigns the account picker's list and empty-state view from its layout and wires the cancel
 * button to onCancelClick through a debouncing listener; reset clears only the two fields.
 */
package com.welnelin.unclouded.ui.pickers;

import android.view.View;
import android.widget.AbsListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welnelin.unclouded.R;

public class AccountPickerActivity$$ViewInjector implements ButterKnife.Injector<AccountPickerActivity> {
    public void inject(ButterKnife.Finder finder, final com.welnelin.unclouded.ui.pickers.AccountPickerActivity target, Object source) {
        // findRequiredView raises an error naming the field when the id is missing from the
        // layout.
        target.mList = (AbsListView) finder.findRequiredView(source, android.R.id.list, "field 'mList'");
        target.mNoAccounts = finder.findRequiredView(source, R.id.noAccounts, "field 'mNoAccounts'");
        finder.<View>findRequiredView(source, R.id.cancel, "method 'onCancelClick'").setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onCancelClick(clicked);
            }
        });
    }

    public void reset(com.welnelin.unclouded.ui.pickers.AccountPickerActivity target) {
        target.mList = null;
        target.mNoAccounts = null;
    }
}
