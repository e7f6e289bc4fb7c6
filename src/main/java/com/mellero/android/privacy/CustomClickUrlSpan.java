/*
 * A clickable span that hands a tap on its text to the listener it is built with, instead of
 * opening a URL.
 */
package com.mellero.android.privacy;

import android.text.style.ClickableSpan;
import android.view.View;

public class CustomClickUrlSpan extends ClickableSpan {
    private final OnLinkClickListener listener;

    public CustomClickUrlSpan(OnLinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onLinkClick(widget);
    }

    public interface OnLinkClickListener {
        void onLinkClick(View textView);
    }
}
