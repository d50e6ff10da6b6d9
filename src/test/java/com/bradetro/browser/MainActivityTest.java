/*
 * Robolectric tests that start the app the way a launcher does and check the browser activity
 * through its WebView: the full-screen window, web settings, navigation, header stripping, the
 * script run after each resource, back-key handling, state restore, permission prompts, the video
 * poster and logging. Every test starts through launch(), finds the WebView by id, then drives the
 * WebViewClient or WebChromeClient the activity installed, read back from the shadow. The @Config
 * shadow makes focus requests visible, and the hand-built request and Permission fakes play the
 * arguments the engine would pass.
 */
package com.bradetro.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow here makes Shadow.extract on any WebView in these tests return a
 * FocusRecordingWebView, which the back-key test relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FocusRecordingWebView.class)
public class MainActivityTest {
    private static final String START_PAGE = "https://www.netflix.com/";
    /**
     * Log tag that lastLog reads; the logging test fails if the activity logs under a different
     * tag.
     */
    private static final String TAG = "com.bradetro.browser.debug";

    /** Robolectric's WebView ignores requestFocus; this one records it. */
    @Implements(WebView.class)
    public static class FocusRecordingWebView extends ShadowWebView {
        /**
         * Set by requestFocus and never cleared here, so a test must reset it before the action it
         * checks.
         */
        boolean focusRequested;

        /**
         * The no-argument and direction-only forms of View.requestFocus delegate to this overload,
         * so any of them sets the flag; returning true reports that focus was taken.
         */
        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            focusRequested = true;
            return true;
        }
    }

    /** Starts the activity that the launcher intent names, as the launcher does. */
    private static ActivityController<? extends Activity> launch(Bundle savedState) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry rather than being named directly, so
        // the first test also proves the manifest points at MainActivity; with no launcher
        // activity this intent is null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent);
        // setup(Bundle) runs the same lifecycle as setup() but hands the bundle to onCreate and
        // onRestoreInstanceState, which the restore test depends on.
        return savedState == null ? controller.setup() : controller.setup(savedState);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.wvMain);
    }

    private static WebResourceRequest request(String url, Map<String, String> headers) {
        // Always a main-frame GET with no redirect or gesture, and it returns the caller's own
        // header map, so any removal by the client shows up in that map.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Records what the activity does with a request: granted stays null and denied false until
     * grant or deny is called.
     */
    private static class Permission extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        Permission(String... resources) {
            this.resources = resources;
        }

        /**
         * Fixed origin that the permission dialog title is checked against.
         */
        public Uri getOrigin() { return Uri.parse("https://example.com/"); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        // Throws IndexOutOfBoundsException if nothing has been logged under TAG yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void launcherIntentStartsMainActivityFullScreenOnStartPage() throws Exception {
        Activity activity = launch(null).get();

        assertTrue(activity instanceof MainActivity);
        assertEquals(START_PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
        // Masking to these three bits lets the activity set other system UI flags without failing
        // the test, while all three must be present.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        // Output only; nothing here is asserted.
        System.out.println(activity.getClass().getName() + " started from the launcher intent, showing "
                + shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void pagesGetDesktopAgentCacheFirstScriptStorageAndAutoplay() throws Exception {
        WebView webView = webView(launch(null).get());
        WebSettings settings = webView.getSettings();

        assertTrue(settings.getUserAgentString().contains("Windows NT 10.0; Win64; x64"));
        // Pages come from the cache when present and from the network only otherwise.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(webView.getKeepScreenOn());
    }

    @Test
    public void navigationLoadsInSameWebView() throws Exception {
        WebView webView = webView(launch(null).get());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A true return means the client took over the URL, and the recorded load shows it was
        // loaded into this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/next", new HashMap<>())));
        assertEquals("https://example.com/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void requestsLoseOnlyTheUserAgentHeaderAndAreFetchedByTheEngine() throws Exception {
        WebView webView = webView(launch(null).get());
        // A mutable copy is needed because Map.of is immutable and the client removes entries;
        // both spellings of the agent header go in, so only Accept surviving proves removal
        // ignores case.
        Map<String, String> headers = new HashMap<>(Map.of("User-Agent", "a", "user-agent", "b", "Accept", "text/html"));

        // A null response leaves the fetch to the engine.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://example.com/", headers)));
        assertEquals(Map.of("Accept", "text/html"), headers);
    }

    @Test
    public void loadedResourceRunsWrappedCleanUpScript() throws Exception {
        WebView webView = webView(launch(null).get());

        // The shadow records a loadUrl of a javascript: URL as the last loaded URL, which is how
        // the injected script is read back.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://example.com/app.js");

        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:(function() {"));
        assertTrue(script.endsWith("})()"));
        assertTrue(script.contains("dleft[0].style.display='none';"));
        assertTrue(script.contains("dright[0].style.display='none';"));
    }

    @Test
    public void backWalksHistoryThenFinishesAndOtherKeysFocusWebView() throws Exception {
        Activity activity = launch(null).get();
        WebView webView = webView(activity);
        FocusRecordingWebView shadow = Shadow.extract(webView);
        // With two entries the first back can go back; ShadowWebView's goBack drops one, leaving a
        // single entry, so the second back finds canGoBack false and finishes.
        shadow.pushEntryToHistory("https://example.com/a");
        shadow.pushEntryToHistory("https://example.com/b");

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());

        // Cleared because launching may already have requested focus, which would hide whether the
        // D-pad key did.
        shadow.focusRequested = false;
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(shadow.focusRequested);
    }

    @Test
    public void recreatedActivityRestoresHistoryWithoutLoadingStartPage() throws Exception {
        ActivityController<? extends Activity> first = launch(null);
        shadowOf(webView(first.get())).pushEntryToHistory(START_PAGE);
        shadowOf(webView(first.get())).pushEntryToHistory("https://example.com/title");
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);

        // The restored WebView must load the saved last entry, not START_PAGE, and keep the
        // earlier entry so back still works.
        WebView restored = webView(launch(saved).get());

        assertEquals("https://example.com/title", shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void protectedMediaOrEmptyRequestIsGrantedAndOthersAskInDialogThatGrantsAllOrDenies() throws Exception {
        WebChromeClient client = shadowOf(webView(launch(null).get())).getWebChromeClient();
        Permission media = new Permission(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        Permission empty = new Permission();

        // Protected media alone, or an empty resource list, is granted at once with the same array
        // and no dialog, as the asserts below show.
        client.onPermissionRequest(media);
        client.onPermissionRequest(empty);

        assertEquals(media.resources, media.granted);
        assertEquals(empty.resources, empty.granted);
        assertNull(ShadowDialog.getLatestDialog());

        // Including one non-media resource is enough to force the dialog, even though protected
        // media is also listed.
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID};

        Permission ok = new Permission(resources);
        client.onPermissionRequest(ok);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://example.com/", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Message lists the resources one per line, e.g. video capture then protected media,
        // joined by a newline.
        assertEquals(String.join("\n", resources), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing is granted until the user answers the dialog.
        assertNull(ok.granted);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler run before the grant is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button grants every requested resource, the same array the page asked for.
        assertEquals(resources, ok.granted);

        Permission cancel = new Permission(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancel.denied);

        Permission back = new Permission(PermissionRequest.RESOURCE_MIDI_SYSEX);
        client.onPermissionRequest(back);
        // Cancelling the dialog, as the back key would, counts as a denial and grants nothing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.denied);
        assertNull(back.granted);
    }

    @Test
    public void videoPosterIsDecodedFromPlaceholder() throws Exception {
        Bitmap poster = shadowOf(webView(launch(null).get())).getWebChromeClient().getDefaultVideoPoster();

        assertNotNull(poster);
        // 16 pixels wide is what the poster must decode to.
        assertEquals(16, poster.getWidth());
    }

    @Test
    public void consoleMessagesAndHttpErrorsAreLogged() throws Exception {
        WebView webView = webView(launch(null).get());

        // Returning false leaves the default console handling in place after the activity logs the
        // message.
        assertFalse(shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "https://example.com/app.js", 12, ConsoleMessage.MessageLevel.ERROR)));
        assertEquals("onConsoleMessage(N): 12 : ERROR : boom", lastLog());

        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request("https://example.com/missing", new HashMap<>()),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", new HashMap<>(), null));
        // Status code, reason phrase and request URL appear in that order, e.g. 404 Not Found then
        // the missing page's URL.
        assertEquals("HTTP ERROR onReceivedHttpError: 404 Not Found https://example.com/missing", lastLog());
    }
}
