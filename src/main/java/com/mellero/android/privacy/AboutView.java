/*
 * Shows the About page over the activity's content: the app's name and version, links to the
 * user service agreement and the privacy policy, and a back button that removes the page.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Each instance keeps a single inflated page: it is built on the first show() and only reattached
 * on later calls, so showing it twice never stacks two copies.
 */
public class AboutView implements View.OnClickListener {
    private final Activity activity;
    private View rootView;

    public AboutView(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (rootView == null) {
            // Inflating with no parent ignores the layout root's own params; the match-parent
            // params passed to addContentView below set the size instead.
            rootView = activity.getLayoutInflater().inflate(R.layout.about, null);
            ((TextView) rootView.findViewById(R.id.about_name)).setText(UiHelper.getAppName(activity));
            try {
                // If the package lookup fails the error is only logged, and the version view keeps
                // whatever text the layout gives it.
                String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                ((TextView) rootView.findViewById(R.id.about_version)).setText("版本 " + version);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Privacy", "no package info", e);
            }
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
            rootView.findViewById(R.id.about_protocol).setOnClickListener(this);
            rootView.findViewById(R.id.about_privacy).setOnClickListener(this);
        }
        // A view that still has a parent cannot be added again, so the page is attached only when
        // it is detached.
        if (rootView.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(rootView, params);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three views given this listener in show() reach here, so the last branch is the
        // back button; it detaches the page but keeps rootView for the next show().
        int id = v.getId();
        if (id == R.id.about_protocol) {
            PrivacyManager.getInstance().showProtocol();
        } else if (id == R.id.about_privacy) {
            PrivacyManager.getInstance().showPrivacyDetail();
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }
}
