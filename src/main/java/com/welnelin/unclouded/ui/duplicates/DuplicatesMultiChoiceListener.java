/*
 * Gives the duplicates screen its own multi-choice listener type. All behavior comes from
 * SelectionActionController, and the constructor passes it the list, activity and storage info
 * unchanged.
 */
package com.welnelin.unclouded.ui.duplicates;

import android.app.Activity;
import android.widget.AbsListView;

import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.ui.SelectionActionController;

/**
 * MultiChoiceModeListener for multi select on the duplicates screen.
 * @see com.welnelin.unclouded.ui.SelectionActionController
 *
 */
public final class DuplicatesMultiChoiceListener extends SelectionActionController {

    public DuplicatesMultiChoiceListener(AbsListView listView, Activity activity,
                                         StorageInfo storageInfo) {
        super(listView, activity, storageInfo);
    }

}
