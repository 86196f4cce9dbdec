/*
 * Feeds the drawer menu from one static, mutable list of DrawerItems that every instance shares.
 * removeReportBugItem and setTrashVisible edit that list, and callers then call
 * notifyDataSetChanged so the views are rebuilt. getView produces two row kinds, divider and
 * normal, told apart by view tags, and tints each normal row's icon by whether the list reports
 * its position as checked. Clicks on a normal row are forwarded to the context, which must
 * implement DrawerSelectionListener.
 */
package com.welnelin.unclouded.ui.drawer;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class MenuAdapter extends BaseAdapter {

	/**
	 * Static, so removals and insertions carry over to later adapter instances. It is wrapped in a
	 * LinkedList because the list from Arrays.asList alone is fixed-size and would reject remove
	 * and add.
	 */
	private final static List<DrawerItem> items = new LinkedList<DrawerItem>(Arrays.asList(
			new DrawerItem(R.drawable.ic_overview, R.string.screen_title_overview, DrawerSection.OVERVIEW),
			new DrawerItem(R.drawable.ic_explorer, R.string.screen_title_explorer, DrawerSection.FOLDERS),
			new DrawerItem(R.drawable.ic_categories, R.string.screen_title_categories, DrawerSection.CATEGORIES),
			new DrawerItem(R.drawable.ic_last_modified, R.string.screen_title_last_modified, DrawerSection.LAST_MODIFIED),
			new DrawerItem(R.drawable.ic_duplicates, R.string.screen_title_duplicates, DrawerSection.DUPLICATES),
			new DrawerItem(R.drawable.ic_all_files, R.string.screen_title_all_files, DrawerSection.ALL_FILES),
            new DrawerItem(R.drawable.ic_trash, R.string.screen_title_trash, DrawerSection.TRASH),
            new DrawerItem(0, 0, DrawerSection.DIVIDER, false, false),
            new DrawerItem(R.drawable.ic_settings, R.string.settings, DrawerSection.SETTINGS, true, false),
            new DrawerItem(R.drawable.ic_flag_white_24dp, R.string.report_a_bug, DrawerSection.REPORT_BUG, false, false),
			new DrawerItem(R.drawable.ic_premium, R.string.premium_details, DrawerSection.PREMIUM_DETAILS, false, false)
    ));

    /**
     * Read once per adapter, from the first normal row it inflates.
     */
    private boolean colorsInitialized = false;
    private int selectedColor, defaultColor;

    /**
     * Removes every REPORT_BUG entry through the iterator; a second call finds nothing to remove.
     */
    public static void removeReportBugItem() {
        Iterator<DrawerItem> iterator = items.iterator();
        while(iterator.hasNext()) {
            if(iterator.next().screen == DrawerSection.REPORT_BUG) {
                iterator.remove();
            }
        }
    }

    /**
     * Both probes are new objects, but DrawerItem compares only screens, so they match the list's
     * entries. Trash goes right after All Files: in the initial list All Files is at 5, so Trash
     * lands at 6, and 6 is also the fallback when All Files is absent. If Trash is already present
     * nothing changes, so repeated calls add no duplicate.
     */
    public static void setTrashVisible(boolean show) {
        DrawerItem trashItem = new DrawerItem(R.drawable.ic_trash, R.string.screen_title_trash, DrawerSection.TRASH);
        DrawerItem allFilesItem = new DrawerItem(R.drawable.ic_all_files, R.string.screen_title_all_files, DrawerSection.ALL_FILES);
        if (!show) {
            items.remove(trashItem);
        } else if(!items.contains(trashItem)) {
            int allFilesIndex = items.indexOf(allFilesItem);
            int index = allFilesIndex == -1 ? 6 : allFilesIndex + 1;
            items.add(index, trashItem);
        }
    }

	@Override
	public int getCount() {
		return items.size();
	}

    public static DrawerItem getDrawerItem(int position) {
        return items.get(position);
    }

	@Override
	public Object getItem(int position) {
		return getDrawerItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The screen's ordinal is unique as long as no screen appears twice in the list, which
		// keeps ids stable as hasStableIds declares.
		return getDrawerItem(position).screen.ordinal();
	}

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getViewTypeCount: divider rows use type 1, all others type 0.
        return getDrawerItem(position).screen == DrawerSection.DIVIDER ? 1 : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {
        final DrawerItem item = getDrawerItem(position);
        if(item.screen == DrawerSection.DIVIDER) {
            // The tags record which layout a recycled view came from, so a view of the other kind
            // is inflated afresh instead of reused.
            if(rowView == null || "normal".equals(rowView.getTag())) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_divider, parent, false);
                rowView.setTag("divider");
            }
        } else {
            if(rowView == null || "divider".equals(rowView.getTag())) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_optimized, parent, false);
                TextView textView = (TextView) rowView.findViewById(R.id.text);
                if(!colorsInitialized) {
                    // selectedColor is the text color the layout uses in the activated state,
                    // falling back to its default color; defaultColor comes from the theme's
                    // item_icon_color.
                    selectedColor = textView.getTextColors().getColorForState(new int[] {android.R.attr.state_activated}, textView.getTextColors().getDefaultColor());
                    defaultColor = App.getThemeColor(parent.getContext(), R.attr.item_icon_color);

                    colorsInitialized = true;
                }
                rowView.setTag("normal");
            }

            TextView textView = (TextView) rowView.findViewById(R.id.text);
            textView.setText(item.titleRes);
            // The icon is tinted on every bind: checked positions take selectedColor, the rest
            // defaultColor, applied with SRC_ATOP so the drawable keeps its shape.
            Drawable icon = parent.getContext().getResources().getDrawable(item.iconRes);
            if(icon != null) {
                icon.setColorFilter(((AbsListView)parent).isItemChecked(position) ? selectedColor : defaultColor, PorterDuff.Mode.SRC_ATOP);
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            // A new listener replaces any left on a recycled view. It notifies the context first,
            // then checks this position only when keepChecked is true.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ((DrawerSelectionListener)parent.getContext()).onScreenSelected(item.screen);
                    if(item.keepChecked)
                        ((AbsListView)parent).setItemChecked(position, true);
                }
            });
        }
        return rowView;
    }
}
