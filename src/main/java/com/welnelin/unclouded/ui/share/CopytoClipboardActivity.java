/*
 * Takes text shared to the app, puts it on the clipboard as a plain-text clip labelled with an app
 * string, shows a long toast, and closes at once without showing any layout.
 */
package com.welnelin.unclouded.ui.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.welnelin.unclouded.R;

public class CopytoClipboardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && Intent.ACTION_SEND.equals(getIntent().getAction())) {
            String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData.Item item = new ClipData.Item(url);
            ClipData clip =
                    new ClipData(getString(R.string.unclouded_shared_links), new String[]{
                            ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
        }

        // Reached whether or not the intent was a send, so this activity never stays on screen.
        finish();
    }
}
