/*
 * Privacy consent dialog that inflates a layout whose text holds HTML, puts the app name into it
 * and turns each link into an in-app tap that opens the matching privacy or protocol detail
 * through PrivacyManager. The agree and disagree buttons both dismiss the dialog and then report
 * through the callback given to setCallback, as okCallback(true) or cancelCallback. The window
 * width is kept at 90% of the screen height in landscape and of the screen width otherwise.
 */
package com.mellero.android.privacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyDialog extends Dialog {
    private static final String TAG = "ProtocolBaseDialog";
    private LayoutInflater inflater;

    /**
     * Read at click time, so it may be set any time before a button is pressed.
     */
    private ProtocalDialogCallback mCallback = null;

    protected Context mContext;
    protected Button confirmButton;
    protected Button cancelButton;

    /**
     * Only called from cancel(), not from dismiss(), so button clicks and link taps, which use
     * dismiss, never reach it.
     */
    private ICloseDlgListener iCloseDlgListener = null;

    /**
     * Overwritten in onCreate with a forwarder to mCallback, so a listener set before the dialog
     * is created is replaced.
     */
    protected BaseDialogClickListener onclickListener;

    public PrivacyDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;
        orientationDetector = new OrientationDetector(context, orientationListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        orientationDetector.enable();
    }

    @Override
    protected void onStop() {
        super.onStop();
        orientationDetector.disable();
    }

    @Override
    public void cancel() {
        super.cancel();
        if (iCloseDlgListener != null) {
            iCloseDlgListener.onCloseDlg();
        }
    }

    /**
     * Empty override: the back key does nothing, so the user must pick a button or a link.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setOnclickListener(BaseDialogClickListener onclickListener) {
        this.onclickListener = onclickListener;
    }


    private final OrientationDetector orientationDetector;

    /**
     * Reapplies the window width after a rotation by rerunning onContentChanged.
     */
    private OrientationDetector.Listener orientationListener = new OrientationDetector.Listener() {
        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);
            PrivacyDialog.this.onContentChanged(); //重新设置宽度
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            int screenWidth = UiHelper.getScreenWidth(mContext);
            // Example: portrait with a width of 1080 pixels gives 972; in landscape the screen
            // height is scaled instead.
            layoutParams.width = (int) ((UiHelper.isLandscape(mContext) ? UiHelper.getScreenHeight(mContext) : screenWidth) * 0.9);
            window.setAttributes(layoutParams);
        }
    }

    public void setICloseDlgListener(ICloseDlgListener iCloseDlgListener) {
        this.iCloseDlgListener = iCloseDlgListener;
    }

    public void setCallback(ProtocalDialogCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Privacy", "onCreate");

        // Must come before setContentView, since window features can only be requested before
        // content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        inflater = LayoutInflater.from(mContext);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.papoprivacy, null);

        // setContentView triggers onContentChanged, which applies the 90% window width.
        setContentView(layout);

        confirmButton = layout.findViewById(R.id.privacy_ok);
        confirmButton.setText(R.string.privacyinfo_agree);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so it is already gone when
                    // the result is handled.
                    dismiss();
                    if (onclickListener != null) {
                        onclickListener.performConfirm(v);
                    }
                }
            });
        }
        cancelButton = layout.findViewById(R.id.privacy_disagree);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onclickListener != null) {
                    onclickListener.performCancel(v);
                }
            }
        });
        TextView content = layout.findViewById(R.id.privacy_content);
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        String p = content.getText().toString();
        // Every "XXXX" placeholder in the layout text is replaced with the app name before the
        // text is parsed as HTML.
        p = p.replaceAll("XXXX", UiHelper.getAppName(mContext));
        content.setText(Html.fromHtml(p));
        // LinkMovementMethod replaces the scrolling method set above; it still scrolls and also
        // dispatches taps on clickable spans.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence textContent = content.getText();
        // The copy drops every span and re-adds one CustomClickUrlSpan per link over the same
        // range, so a tap calls showDetail with the link's URL instead of opening it.
        if (textContent instanceof Spannable) {
            int end = textContent.length();
            Spannable sp = (Spannable) textContent;
            URLSpan[] urlspans = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(textContent);
            spanBuilder.clearSpans();
            for (final URLSpan urlspan : urlspans) {
                spanBuilder.setSpan(new CustomClickUrlSpan(new CustomClickUrlSpan.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(View textView) {
                        showDetail(urlspan.getURL());
                    }
                }), sp.getSpanStart(urlspan), sp.getSpanEnd(urlspan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            content.setText(spanBuilder);
        } else {
            // Links are left as parsed in this case.
            Log.d("Privacy", "not spannable");
        }
        setOnclickListener(new BaseDialogClickListener() {
            @Override
            public void performConfirm(View view) {
                if (mCallback != null) {
                    mCallback.okCallback(true);
                }
            }

            @Override
            public void performCancel(View view) {
                if (mCallback != null) {
                    mCallback.cancelCallback();
                }
            }
        });
    }

    /**
     * A URL containing "privacy" opens the privacy detail and any other opens the protocol;
     * passing 1 makes PrivacyManager reopen this dialog when the detail closes. The dialog is
     * dismissed rather than cancelled, so no result is reported yet.
     */
    private void showDetail(String url) {
        if (url.contains("privacy")) {
            PrivacyManager.getInstance().showPrivacyDetail(1);
        } else {
            PrivacyManager.getInstance().showProtocol(1);
        }
        dismiss();
    }

    /**
     * 添加Dialog的回调接口
     *
     */
    public interface ProtocalDialogCallback {
        /**
         * 点击确认的回调函数
         */
        void okCallback(boolean canTrack);

        /**
         * 点击取消的回调函数
         */
        void cancelCallback();
    }

    public interface BaseDialogClickListener {
        /**
         * 执行确定的回调接口
         */
        void performConfirm(View view);

        /**
         * 执行取消的回调接口
         */
        void performCancel(View view);
    }

    public enum ButtonType {
        CONFIRM,
        CANCEL
    }
}
