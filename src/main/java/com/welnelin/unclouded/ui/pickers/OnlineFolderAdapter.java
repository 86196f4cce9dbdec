/*
 * Labels cloud folder entries with each FileEntry's name field for the online folder picker.
 */
package com.welnelin.unclouded.ui.pickers;

import android.content.Context;

import com.welnelin.unclouded.data.FileEntry;

public final class OnlineFolderAdapter extends BaseFolderAdapter<FileEntry> {

	public OnlineFolderAdapter(Context context) {
		super(context);
	}

	@Override
	protected final String getItemName(int position) {
        return ((FileEntry) getItem(position)).name;
	}

}
