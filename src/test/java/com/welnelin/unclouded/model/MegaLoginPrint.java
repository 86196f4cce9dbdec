package com.welnelin.unclouded.model;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
public class MegaLoginPrint {
    static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  T: " + ((TextView) view).getText() + (view.isShown() ? "" : " (hidden)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
