/*
 * Robolectric tests of the privacy flow, driven through the PrivacyManager singleton. They cover
 * the consent dialog on first launch; what agreeing, refusing and cancelling store and report; the
 * agreement and policy pages opened from the dialog, by the host and from the About page; and the
 * dialog's width across rotation. Each test clears the singleton and builds a fresh activity, then
 * calls init(), which runs the main looper so that any dialog is up before it is inspected. A
 * result lands in the heard list only after a one-second delay, so the tests advance the looper
 * clock before checking it.
 */
package com.mellero.android.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.Spanned;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {
    private Activity activity;
    private final List<Boolean> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The singleton is cleared by reflection so that no test sees the activity, listener or
        // state left by an earlier one.
        Field instance = PrivacyManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the label that getApplicationLabel returns and that UiHelper.getAppName reads, so
        // tests can look for that name in the dialog and on the About page.
        activity.getApplicationInfo().nonLocalizedLabel = "示例";
    }

    private PrivacyDialog init() {
        PrivacyManager.getInstance().init(activity, heard::add, "privacy.html", "protocol.html");
        // Runs the tasks already posted to the main looper without moving the clock; the delayed
        // result stays pending. The latest dialog is null when none was shown.
        idle(0);
        return (PrivacyDialog) ShadowDialog.getLatestDialog();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private SharedPreferences prefs() {
        // The file name and mode 0 (private) must match where consent is stored; tests read and
        // seed the "privacy" key here.
        return activity.getSharedPreferences("papo_privacy", 0);
    }

    private TextView content(PrivacyDialog dialog) {
        return dialog.findViewById(R.id.privacy_content);
    }

    /** The CustomClickUrlSpan over the given link text. */
    private CustomClickUrlSpan link(PrivacyDialog dialog, String text) {
        Spanned spanned = (Spanned) content(dialog).getText();
        for (CustomClickUrlSpan span : spanned.getSpans(0, spanned.length(), CustomClickUrlSpan.class)) {
            // The span is matched by the exact text it covers, so a link is found only if the span
            // lies over exactly that text.
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                return span;
            }
        }
        throw new AssertionError("no link " + text);
    }

    private ViewGroup contentFrame() {
        return activity.findViewById(android.R.id.content);
    }

    private void assertPage(String title, String url) {
        assertEquals(1, contentFrame().getChildCount());
        assertEquals(title, ((TextView) activity.findViewById(R.id.papo_pp_title)).getText().toString());
        WebView webView = activity.findViewById(R.id.privacy_detail);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchShowsConsentDialog() {
        PrivacyDialog dialog = init();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Width is 0.9 of the screen width, cut to an int: a 320-pixel screen would give 288.
        assertEquals((int) (width * 0.9), dialog.getWindow().getAttributes().width);
        String text = content(dialog).getText().toString();
        assertTrue(text.contains("示例"));
        assertFalse(text.contains("XXXX"));
        link(dialog, "《用户服务协议》");
        link(dialog, "《隐私政策》");
        assertEquals("同意", ((Button) dialog.findViewById(R.id.privacy_ok)).getText().toString());
        assertEquals("不同意", ((Button) dialog.findViewById(R.id.privacy_disagree)).getText().toString());
        // The back key must not close the dialog, and no result may be reported before the user
        // chooses.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void agreeSavesAndReportsTrueAfterASecond() {
        PrivacyDialog dialog = init();
        dialog.findViewById(R.id.privacy_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("privacy", false));
        idle(0);
        assertTrue(heard.isEmpty());
        // Nothing has arrived at zero seconds; after one more second exactly one true is reported.
        idle(1);
        assertEquals(Arrays.asList(true), heard);
    }

    @Test
    public void disagreeSavesNothingAndAsksAgain() {
        PrivacyDialog dialog = init();
        dialog.findViewById(R.id.privacy_disagree).performClick();
        assertFalse(dialog.isShowing());
        idle(1);
        assertEquals(Arrays.asList(false), heard);
        // Refusing stores no key at all, so the next init() shows the dialog again.
        assertFalse(prefs().contains("privacy"));
        assertTrue(init().isShowing());
    }

    @Test
    public void returningUserSeesNoDialog() {
        prefs().edit().putBoolean("privacy", true).commit();
        // With consent already stored no dialog is created, yet true is still reported after the
        // delay.
        assertNull(init());
        idle(1);
        assertEquals(Arrays.asList(true), heard);
    }

    @Test
    public void cancelReportsTheCurrentResult() {
        // Cancelling reports false, because nothing has been agreed yet.
        init().cancel();
        idle(1);
        assertEquals(Arrays.asList(false), heard);
    }

    @Test
    public void consentLinksOpenPagesAndBackReopensDialog() {
        PrivacyDialog dialog = init();
        link(dialog, "《隐私政策》").onClick(content(dialog));
        assertFalse(dialog.isShowing());
        assertPage("隐私政策", "file:///android_asset/privacy.html");
        activity.findViewById(R.id.btn_back).performClick();
        // Back removes the page, leaving the content frame empty, and the dialog that the link hid
        // is showing again.
        assertEquals(0, contentFrame().getChildCount());
        assertTrue(dialog.isShowing());

        link(dialog, "《用户服务协议》").onClick(content(dialog));
        assertPage("用户服务协议", "file:///android_asset/protocol.html");
    }

    @Test
    public void hostShowsDocumentsWithoutDialogAfter() {
        prefs().edit().putBoolean("privacy", true).commit();
        init();
        PrivacyManager.getInstance().showProtocol();
        assertPage("用户服务协议", "file:///android_asset/protocol.html");
        PrivacyManager.getInstance().showPrivacy();
        assertPage("隐私政策", "file:///android_asset/privacy.html");
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(0, contentFrame().getChildCount());
        // No dialog was ever shown in this test, because consent was already stored.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsNameVersionAndLinks() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.5";
        PrivacyManager.getInstance().setActivity(activity);
        PrivacyManager.getInstance().showAbout();
        PrivacyManager.getInstance().showAbout();
        // The second showAbout() must reuse the attached page rather than add another.
        assertEquals(1, contentFrame().getChildCount());
        assertEquals("示例", ((TextView) activity.findViewById(R.id.about_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.about_version)).getText().toString().contains("2.5"));
        activity.findViewById(R.id.about_privacy).performClick();
        // The document page is added above About as the second child; its own back button removes
        // only that page, so About stays at index 0 and its links can still be clicked.
        assertEquals(2, contentFrame().getChildCount());
        assertEquals("隐私政策", ((TextView) contentFrame().getChildAt(1).findViewById(R.id.papo_pp_title)).getText().toString());
        contentFrame().getChildAt(1).findViewById(R.id.btn_back).performClick();
        activity.findViewById(R.id.about_protocol).performClick();
        assertEquals("用户服务协议", ((TextView) contentFrame().getChildAt(1).findViewById(R.id.papo_pp_title)).getText().toString());
        contentFrame().getChildAt(1).findViewById(R.id.btn_back).performClick();
        // With only About left, this finds About's back button, which empties the frame.
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(0, contentFrame().getChildCount());
    }

    @Test
    @Config(qualifiers = "w411dp-h819dp-port")
    public void rotationRescalesDialogWidth() {
        PrivacyDialog dialog = init();
        rotate("w867dp-h363dp-land");
        // Expected widths are 0.9 of the shorter side, taking dp as pixels: 363 gives 326 in
        // landscape and 411 gives 369 in portrait.
        assertEquals((int) (363 * 0.9), dialog.getWindow().getAttributes().width);
        rotate("w411dp-h819dp-port");
        assertEquals((int) (411 * 0.9), dialog.getWindow().getAttributes().width);
    }

    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        // Setting qualifiers alone does not notify anyone; this call hands the new configuration
        // to callbacks registered with the application.
        RuntimeEnvironment.getApplication().onConfigurationChanged(configuration);
    }
}
