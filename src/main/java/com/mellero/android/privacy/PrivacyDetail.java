/*
 * Shows a full-screen overlay with a title, a back button and a WebView that loads an HTML file
 * from the app's assets, added on top of the activity's content. Tapping back detaches the overlay
 * and notifies the close callback once.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PrivacyDetail {
    private View rootView;
    private TextView title;
    private IPrivacyDetailCloseCallback callback;

    public void show(Activity activity, IPrivacyDetailCloseCallback callback, String id, String fileName) {
        // If the overlay is still attached, it is removed first, which also fires the previous
        // callback and clears rootView, so a fresh view is inflated below.
        if (rootView != null && rootView.getParent() != null) {
            remove();
        }
        this.callback = callback;
        if (rootView == null) {
            rootView = activity.getLayoutInflater().inflate(R.layout.privacy_detail, null);
            title = rootView.findViewById(R.id.papo_pp_title);
            rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove();
                }
            });
        }
        WebView webView = rootView.findViewById(R.id.privacy_detail);
        // Only the id "privacy" gives the privacy policy title; any other id, null included, gives
        // the user service agreement title.
        if (TextUtils.equals(id, "privacy")) {
            title.setText("隐私政策");
        } else {
            title.setText("用户服务协议");
        }
        String prefix = "file:///android_asset/";
        webView.loadUrl(prefix + fileName);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        activity.addContentView(rootView, params);
    }

    private void remove() {
        ViewGroup parent = (ViewGroup) rootView.getParent();
        parent.removeView(rootView);
        // Clearing rootView makes the next show inflate a new view.
        rootView = null;
        if (callback != null) {
            callback.onClosed();
            callback = null;
        }
    }

    public interface IPrivacyDetailCloseCallback {
        void onClosed();
    }
}
