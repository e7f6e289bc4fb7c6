/*
 * Singleton that runs the privacy consent flow: init reads a saved agreement flag and either
 * reports at once or shows PrivacyDialog, whose result is saved and reported. Every outcome goes
 * through onPrivacyClosed, which posts a delayed main-thread message that calls the init listener
 * with canTrack. Privacy or protocol detail pages are shown over the activity and, when opened
 * from the dialog, reopen it on close. init must run first, since it sets the handler and the
 * activity reference the other methods use.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class PrivacyManager implements ICloseDlgListener, PrivacyDialog.ProtocalDialogCallback, PrivacyDetail.IPrivacyDetailCloseCallback {
    private static final String KEY = "papo_privacy";
    private static final String PRIVACY = "privacy";
    private static final String AGREED = "agreed";
    private static PrivacyManager instance;
    private String privacyHtmlFile;
    private String protocolHtmlFile;
    /**
     * Value reported to the listener; it is read when the delayed message is handled, not when it
     * is posted.
     */
    private boolean canTrack;
    private IPrivacyClosed listener;

    private PrivacyDialog dialog;
    private PrivacyDetail privacyDetail;

    /**
     * Set by the detail show methods: true only when called with 1, so closing the detail reopens
     * the consent dialog.
     */
    private boolean showDialogAgain;

    private AboutView aboutView;

    private WeakReference<Activity> activityWeakReference;
    private Handler mHandler;

    @Override
    public void onCloseDlg() {
        onPrivacyClosed();
    }

    /**
     * The saved flag is what init reads on the next launch; once true is stored, the dialog is
     * skipped. The dialog always passes true.
     */
    @Override
    public void okCallback(boolean agree) {
        canTrack = agree;
        //保存结果
        SharedPreferences mPrefs = activityWeakReference.get().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        mPrefs.edit().putBoolean(PRIVACY, agree).apply();
        onPrivacyClosed();
    }

    @Override
    public void cancelCallback() {
        // Disagreeing saves nothing and leaves canTrack unchanged (false after a fresh init), so
        // the dialog shows again on the next init.
        onPrivacyClosed();
    }

    @Override
    public void onClosed() {
        if (showDialogAgain) {
            showPrivacySimple();
        }
    }

    public static PrivacyManager getInstance() {
        if (instance == null) {
            instance = new PrivacyManager();
        }
        return instance;
    }

    public void init(Activity activity, IPrivacyClosed listener, String privacyHtmlFile, String protocolHtmlFile) {
        this.privacyHtmlFile = privacyHtmlFile;
        this.protocolHtmlFile = protocolHtmlFile;
        this.listener = listener;
        // Message 0 calls the listener passed to this init call, on the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        listener.onPrivacyClosed(canTrack);
                        break;
                }
            }
        };
        canTrack = false;
        activityWeakReference = new WeakReference<>(activity);
        SharedPreferences mPrefs = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // A missing key reads as false, so the first run shows the dialog.
        boolean agree = mPrefs.getBoolean(PRIVACY, false);
        if (agree) {
            canTrack = true;
            onPrivacyClosed();
        } else {
            showPrivacySimple();
        }
    }

    private void showPrivacySimple() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused; later calls only show it again.
                if (dialog == null) {
                    dialog = new PrivacyDialog(activityWeakReference.get());
                    dialog.setCallback(PrivacyManager.this);
                    dialog.setICloseDlgListener(PrivacyManager.this);
                    dialog.setCanceledOnTouchOutside(false);
                }
                dialog.show();

            }
        });
    }

    private void onPrivacyClosed() {
        Log.d("Privacy", " privacy closed " + canTrack);
        // Each call posts its own message, so the listener hears about every close, one second
        // after it.
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public interface IPrivacyClosed {
        /**
         * Privacy Dialog关闭
         *
         * @param agreed 是否同意协议，true为同意，false为不同意
         */
        void onPrivacyClosed(boolean agreed);
    }

    public void showPrivacy() {
        showPrivacyDetail();
    }

    public void setActivity(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    public void showPrivacyDetail(final int showDialog) {
        // Only 1 sets the reopen flag; 0 or any other value clears it.
        showDialogAgain = showDialog == 1;
        final PrivacyDetail.IPrivacyDetailCloseCallback listener = this;
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (privacyDetail == null) {
                    privacyDetail = new PrivacyDetail();
                }
                privacyDetail.show(activityWeakReference.get(), listener, PRIVACY, privacyHtmlFile);
            }
        });

    }

    public void showPrivacyDetail() {
        showPrivacyDetail(0);
    }

    public void showProtocol() {
        showProtocol(0);
    }

    public void showProtocol(final int showDialog) {
        showDialogAgain = showDialog == 1;
        final PrivacyDetail.IPrivacyDetailCloseCallback listener = this;
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (privacyDetail == null) {
                    privacyDetail = new PrivacyDetail();
                }
                privacyDetail.show(activityWeakReference.get(), listener, "protocol", protocolHtmlFile);
            }
        });
    }

    public void showAbout() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (aboutView == null) {
                    aboutView = new AboutView(activityWeakReference.get());
                }
                aboutView.show();
            }
        });
    }
}
