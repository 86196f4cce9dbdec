/*
 * Labels local folders by File name, the last part of each path.
 */
package com.welnelin.unclouded.ui.pickers;

import android.content.Context;

import java.io.File;

public final class LocalFolderAdapter extends BaseFolderAdapter<File> {

	public LocalFolderAdapter(Context context) {
		super(context);
	}

	@Override
	protected final String getItemName(int position) {
		return ((File) getItem(position)).getName();
	}

}
