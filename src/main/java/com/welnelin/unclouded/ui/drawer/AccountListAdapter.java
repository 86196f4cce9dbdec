/*
 * Backs the drawer's account list with StorageInfo rows, optionally followed by a synthetic
 * add-account row marked by type -1. setAccounts copies the given list, appends that row when
 * enabled and notifies the list; getView binds each row, tinting the add row's icon and, when
 * highlighting is on, drawing the selected account bold on the pressed background. Background
 * resources are resolved from the theme once in the constructor. The layout's own typefaces and
 * padding are captured from the first bound row and reused to reset recycled rows.
 */
package com.welnelin.unclouded.ui.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.StorageModel;
import com.welnelin.unclouded.ui.App;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public final class AccountListAdapter extends BaseAdapter {
    private Context context;

    private List<StorageInfo> accounts;

    /**
     * A null list is ignored and the previous rows stay, but listeners are still notified. The
     * list is copied, so the appended add row never lands in the caller's list.
     */
    public void setAccounts(final List<StorageInfo> accounts) {
        if (accounts != null) {
            this.accounts = new LinkedList<StorageInfo>(accounts);
            if (showAddAccount) {
                StorageInfo item = new StorageInfo();
                // Type -1 is how getView and DrawerFragment recognise this row. username and
                // userId both carry the localized add-account label, and userId gives the row its
                // id in getItemId.
                item.type = -1;
                item.username = App.context.getString(R.string.add_new_account);
                item.userId = App.context.getString(R.string.add_new_account);
                this.accounts.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * highlightActive decides whether the selected account is drawn bold on the pressed
     * background; showAddAccount decides whether setAccounts appends the add row. The one-argument
     * constructor turns both on.
     */
    private boolean highlightActive;
    private boolean showAddAccount;

    public AccountListAdapter(Context context) {
        this(context, true, true);
    }

    public AccountListAdapter(Context context, boolean highlightActive, boolean showAddAccount) {
        this.context = context;

        TypedValue drawableResourceId = new TypedValue();
        // Both theme attributes are resolved only here; getView applies their resource ids per
        // row, using the pressed one for the highlighted account.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, drawableResourceId, true);
        normalBackgroundRes = drawableResourceId.resourceId;

        drawableResourceId = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.itemPressedBackground, drawableResourceId, true);
        pressedBackgroundRes = drawableResourceId.resourceId;

        this.highlightActive = highlightActive;
        this.showAddAccount = showAddAccount;
    }

    @Override
    public int getCount() {
        // Zero until setAccounts receives a non-null list; getItem and getItemId have no such
        // guard and expect a position below this count.
        return accounts != null ? accounts.size() : 0;
    }

    @Override
    public Object getItem(final int i) {
        return accounts.get(i);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(final int i) {
        // Ids come from the userId hash, so two entries with equal userId report the same id.
        return accounts.get(i).userId.hashCode();
    }

    /**
     * Filled from the first row getView binds and then reused for every row, so the layout's
     * original look can be restored on views recycled from a highlighted account.
     */
    private Typeface primaryTypeface, secondaryTypeface;
    private int paddingBottom;
    private int paddingRight;
    private int paddingTop;
    private int paddingLeft;
    private final int normalBackgroundRes, pressedBackgroundRes;

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {
        if (rowView == null)
            rowView = LayoutInflater.from(context).inflate(R.layout.drawer_item_primary, parent, false);

        StorageInfo item = (StorageInfo) getItem(position);
        // The fallback is written into the StorageInfo itself, so an empty email becomes the
        // storage type's display name and the second line shows it.
        if( TextUtils.isEmpty(item.email))
            item.email = StorageModel.getDisplayName(item.type);

        View itemLayout = rowView.findViewById(R.id.itemLayout);
        ImageView iconView = (ImageView) rowView.findViewById(android.R.id.icon);
        TextView textView = (TextView) rowView.findViewById(R.id.text);
        TextView text2View = (TextView) rowView.findViewById(R.id.text2);

        // Applied on every bind, to fresh and recycled views alike, so each row is at least dp64
        // tall with a dp40 icon whatever the layout declares.
        itemLayout.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.dp64));

        // primaryTypeface is null only before the first bind, so this capture runs once per
        // adapter, before any row has been made bold below.
        if (primaryTypeface == null) {
            primaryTypeface = textView.getTypeface();
            secondaryTypeface = text2View.getTypeface();
            paddingLeft = itemLayout.getPaddingLeft();
            paddingTop = itemLayout.getPaddingTop();
            paddingBottom = itemLayout.getPaddingBottom();
            paddingRight = itemLayout.getPaddingRight();
        }

        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        params.width = context.getResources().getDimensionPixelSize(R.dimen.dp40);
        params.height = context.getResources().getDimensionPixelSize(R.dimen.dp40);
        iconView.setLayoutParams(params);

        // Cleared first because a recycled view may still carry the tint set for the add row.
        iconView.setColorFilter(null);
        if (item.type == -1) {
            TypedValue colorValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.item_icon_color, colorValue, true);
            iconView.setColorFilter(App.context.getResources().getColor(colorValue.resourceId));
        }
        Picasso.with(context).load(StorageModel.getDefaultIcon(item.type)).into(iconView, null);
        textView.setText(item.username);
        if (!TextUtils.isEmpty(item.email)) {
            text2View.setVisibility(View.VISIBLE);
            text2View.setText(item.email);
        } else {
            text2View.setVisibility(View.GONE);
        }

        // The selected flag alone is not enough; with highlightActive false every row gets the
        // normal background and the captured typefaces.
        if (item.selected && highlightActive) {
            itemLayout.setBackgroundResource(pressedBackgroundRes);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            text2View.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        } else {
            itemLayout.setBackgroundResource(normalBackgroundRes);
            textView.setTypeface(primaryTypeface);
            text2View.setTypeface(secondaryTypeface);
        }

        // Restores the captured padding, because setBackgroundResource above can replace the
        // view's padding with that of the new background drawable.
        itemLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        return rowView;
    }
}
