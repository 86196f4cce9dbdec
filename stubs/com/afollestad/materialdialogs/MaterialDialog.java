// Stand-in for Material Dialogs 0.7 (not served on Maven Central): a small working replacement
// over android.app.AlertDialog, with only the members this app calls.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A dialog built by {@link Builder}: title, content text, an optional custom view or progress
 * indicator, and positive and negative buttons that report to a {@link ButtonCallback}.
 */
public class MaterialDialog extends AlertDialog {

    private final ButtonCallback callback;

    /**
     * Built on AlertDialog. The library's MaterialDialog extends Dialog through its own base, so
     * casts to AlertDialog work only here.
     */
    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.callback = builder.callback;
        Context context = builder.context;

        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.showProgress) {
            setView(createProgressView(context, builder));
        } else {
            if (builder.content != null) {
                setMessage(builder.content);
            }
            if (builder.customView != null) {
                setView(createCustomView(context, builder));
            }
        }
        if (builder.positiveText != null) {
            setButton(BUTTON_POSITIVE, builder.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onPositive(MaterialDialog.this);
                    }
                }
            });
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegative(MaterialDialog.this);
                    }
                }
            });
        }
        setCancelable(builder.cancelable);
    }

    /** The custom view, detached from any former parent, and wrapped in a ScrollView if asked. */
    private static View createCustomView(Context context, Builder builder) {
        View view = builder.customView;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (!builder.wrapInScrollView) {
            return view;
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /** A progress bar, spinning or horizontal, followed by the content text if there is one. */
    private static View createProgressView(Context context, Builder builder) {
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar;
        if (builder.progressIndeterminate) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            layout.addView(progressBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            layout.setOrientation(LinearLayout.VERTICAL);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(builder.progressMax);
            layout.addView(progressBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (builder.content != null) {
            TextView text = new TextView(context);
            text.setText(builder.content);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (builder.progressIndeterminate) {
                params.leftMargin = padding;
            } else {
                params.topMargin = padding / 2;
            }
            layout.addView(text, params);
        }
        return layout;
    }

    /**
     * Receives the button clicks of a dialog. The dialog closes after the method returns.
     */
    public abstract static class ButtonCallback {

        public ButtonCallback() {
        }

        /** Called when the positive button is clicked. */
        public void onPositive(MaterialDialog dialog) {
        }

        /** Called when the negative button is clicked. */
        public void onNegative(MaterialDialog dialog) {
        }
    }

    /**
     * Collects the settings of a dialog; {@link #build()} makes the dialog.
     */
    public static class Builder {

        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected View customView;
        protected boolean wrapInScrollView;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected boolean showProgress;
        protected boolean progressIndeterminate;
        protected int progressMax;
        protected boolean cancelable = true;
        protected ButtonCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * Shows the view below the title. A view that already has a parent is taken out of it
         * first.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            this.positiveText = context.getText(positiveRes);
            return this;
        }

        public Builder negativeText(int negativeRes) {
            this.negativeText = context.getText(negativeRes);
            return this;
        }

        /**
         * Shows a progress bar instead of a custom view: a spinner if indeterminate, otherwise a
         * horizontal bar going up to max.
         */
        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        /** Whether back and a touch outside close the dialog; true by default. */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        /** Builds the dialog and shows it. */
        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
