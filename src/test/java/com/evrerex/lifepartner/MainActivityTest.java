/*
 * Tests MainActivity under Robolectric by building it fresh before each test, calling its web view
 * client and chrome client directly, and checking visibility, loaded URLs, saved preferences,
 * started intents and dialogs. setUp keeps the activity, its web view, that view's client and the
 * default preferences in fields that every test shares. The callback appends each array the file
 * chooser hands back to picked, so tests can count the hand-backs and read them in order. Helpers
 * fake the network state, the back history and failing requests, and step the main looper frame by
 * frame.
 */
package com.evrerex.lifepartner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = MainActivity.URL + "/";
    private static final String SITE_KEY = "cskp_www.matchhub.example";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PersistentCookiesWebView web;
    private WebViewClient client;
    private SharedPreferences prefs;
    /**
     * Holds each hand-back in order, including a null one for a cancelled pick.
     */
    private final List<Uri[]> picked = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = picked::add;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the first load of the
        // site has already happened before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        // The client is read back from the shadow, so tests drive its callbacks by hand rather
        // than through real network loads.
        client = shadowOf(web).getWebViewClient();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    // Open the site.
    @Test
    public void opensTheSite() {
        assertEquals(MainActivity.URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(web).getWebChromeClient() != null);
        // The load at start has already saved cookie text under the site key.
        assertTrue(prefs.contains(SITE_KEY));
    }

    // The splash on the first page start only, the spinner after; a finish or an error hides both.
    @Test
    public void showsSplashFirstThenSpinnerAndHidesBoth() {
        // timesLoaded is static and carries over from earlier tests, so it is reset here to make
        // the next start count as the first one.
        MainActivity.timesLoaded = 0;
        client.onPageStarted(web, SITE, null);
        assertEquals(View.VISIBLE, activity.splashScreen.getVisibility());
        assertEquals(View.INVISIBLE, activity.spinKitView.getVisibility());
        client.onPageFinished(web, SITE);
        assertEquals(View.INVISIBLE, activity.splashScreen.getVisibility());

        client.onPageStarted(web, SITE, null);
        assertEquals(View.INVISIBLE, activity.splashScreen.getVisibility());
        assertEquals(View.VISIBLE, activity.spinKitView.getVisibility());
        // request(true) marks the error as coming from the main frame, which is the case that
        // hides the spinner here.
        client.onReceivedError(web, request(true), error());
        assertEquals(View.INVISIBLE, activity.spinKitView.getVisibility());
    }

    @Test
    public void finishedPageShowsHiddenViewOnlyWhenConnected() {
        // The view is hidden and the network is down, so a finished page must leave it hidden.
        web.setVisibility(View.GONE);
        goOffline();
        client.onPageFinished(web, SITE);
        assertEquals(View.GONE, web.getVisibility());

        // Once Wi-Fi reports connected, the same finish makes the hidden view visible.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        client.onPageFinished(web, SITE);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    // upi: links go to another app, other links load in the view through its loadUrl.
    @Test
    public void upiLinkOpensAnotherAppAndOtherLinksLoadHere() {
        // A true result means the client took the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "upi://pay?pa=me@bank"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("upi://pay?pa=me@bank", intent.getDataString());
        // The last loaded URL is still the start URL, so the upi link never went into the web
        // view.
        assertEquals(MainActivity.URL, shadowOf(web).getLastLoadedUrl());
        // With no app for upi: the link is still taken, and the app does not crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "upi://pay?pa=me@bank"));

        CookieManager.getInstance().setCookie("https://other.example", "lang=en");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(web).getLastLoadedUrl());
        // Loading an off-site page also saves that host's cookies under that host's own key.
        assertTrue(prefs.getString("cskp_other.example", "").contains("lang=en"));
    }

    // Cookies are saved on load and on detach, and set back on the next load.
    @Test
    public void savesCookiesAndRestoresThemOnTheNextLoad() {
        CookieManager.getInstance().setCookie(MainActivity.URL, "session=abc");
        ((ViewGroup) web.getParent()).removeView(web);
        assertTrue(prefs.getString(SITE_KEY, "").contains("session=abc"));

        // The cookies are cleared first, so the next load can only bring them back from the saved
        // preferences.
        CookieManager.getInstance().removeAllCookies(null);
        web.loadUrl(SITE);
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.URL).contains("session=abc"));
    }

    @Test
    public void savesNoCookieTextWhenThereAreNoCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        web.loadUrl(SITE);
        // With no cookies, the saved value is an empty string and not a missing key.
        assertEquals("", prefs.getString(SITE_KEY, null));
    }

    @Test
    public void keepsTheLastCookiesWithinTheBudget() {
        // Each cookie carries 200000 characters; the test expects the saved text to keep b and c
        // and drop a, the oldest.
        String big = String.join("", Collections.nCopies(200000, "x"));
        CookieManager.getInstance().setCookie(MainActivity.URL, "a=" + big);
        CookieManager.getInstance().setCookie(MainActivity.URL, "b=" + big);
        CookieManager.getInstance().setCookie(MainActivity.URL, "c=" + big);
        web.loadUrl(SITE);
        String stored = prefs.getString(SITE_KEY, "");
        assertFalse(stored.contains("a="));
        assertTrue(stored.contains("b=") && stored.contains("c="));
    }

    @Test
    public void storesUnderTheGivenKeyAndPassesHeaders() {
        CookieManager.getInstance().setCookie(MainActivity.URL, "session=abc");
        // The second argument replaces the host as the preference key, giving "cskp_account".
        web.loadUrl(SITE, "account");
        assertTrue(prefs.getString("cskp_account", "").contains("session=abc"));

        Map<String, String> headers = Collections.singletonMap("X-App", "1");
        web.loadUrl(SITE + "headers", headers);
        assertEquals(headers, shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals(SITE + "headers", shadowOf(web).getLastLoadedUrl());
    }

    // File upload.
    @Test
    public void handsOnePickedFileToThePage() {
        assertTrue(openChooser());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult sends the result back through onActivityResult with the request code that
        // the picker was started with.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1")}, picked.get(0));
    }

    @Test
    public void handsSeveralPickedFilesToThePage() {
        openChooser();
        // Several files come back as ClipData items rather than as the intent's data, and they are
        // handed to the page in item order.
        ClipData clip = new ClipData(new ClipDescription("files", new String[]{"*/*"}), new ClipData.Item(Uri.parse("content://f/1")));
        clip.addItem(new ClipData.Item(Uri.parse("content://f/2")));
        Intent result = new Intent();
        result.setClipData(clip);
        activity.onActivityResult(MainActivity.PICKFILE_REQUEST_CODE, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1"), Uri.parse("content://f/2")}, picked.get(0));
    }

    @Test
    public void cancelledPickHandsNothingOnceAndALaterPickWorks() {
        openChooser();
        // A second cancel must hand nothing over, so the callback is used once and then dropped,
        // and a later pick still works.
        activity.onActivityResult(MainActivity.PICKFILE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(MainActivity.PICKFILE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(1, picked.size());
        assertNull(picked.get(0));

        openChooser();
        activity.onActivityResult(MainActivity.PICKFILE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://f/3")}, picked.get(1));
    }

    @Test
    public void asksForStorageWhenNoAppTakesThePicker() {
        // No app resolves the picker intent, but the permission request intent does resolve, so
        // that the request gets recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo permissionController = new ResolveInfo();
        permissionController.activityInfo = new ActivityInfo();
        permissionController.activityInfo.packageName = "permissions";
        permissionController.activityInfo.name = "RequestActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                activity.getPackageManager().buildRequestPermissionsIntent(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}), permissionController);
        // false means no picker was started; instead, read-storage permission is asked for.
        assertFalse(openChooser());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    // Back.
    @Test
    public void backFromOffSitePagesJumpsToTheLatestSitePage() {
        // Back from the second pay page skips both off-site entries and lands on the last site
        // page, SITE + "b".
        history(SITE + "a", SITE + "b", "https://pay.example/1", "https://pay.example/2");
        activity.onBackPressed();
        assertEquals(SITE + "b", web.getUrl());
    }

    @Test
    public void backOnTheSiteOrTheStoreGoesBackOnePage() {
        // The store page is the current entry, and back from it goes one step to pay.example/1.
        history(SITE + "a", "https://pay.example/1", "https://play.google.com/store");
        activity.onBackPressed();
        assertEquals("https://pay.example/1", web.getUrl());
        // After returning to a site page, back again goes one step, to the pay page before it.
        history(SITE + "c");
        activity.onBackPressed();
        assertEquals("https://pay.example/1", web.getUrl());
    }

    @Test
    public void backWithNoHistoryLeavesTheApp() {
        // The only entry is the start load, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Connection error.
    @Test
    public void errorWhenConnectedReloadsTheLastStartedPage() {
        // The started URL is recorded here; the later loadUrl changes the last loaded URL but not
        // that recorded one.
        client.onPageStarted(web, SITE + "started", null);
        web.loadUrl(SITE + "other");
        // A failed image or script of the page leaves the page shown and loads nothing again.
        client.onReceivedError(web, request(false), error());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(SITE + "other", shadowOf(web).getLastLoadedUrl());
        // A main-frame error while connected hides the view and reloads the recorded started URL
        // without showing a dialog.
        client.onReceivedError(web, request(true), error());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(SITE + "started", shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void errorWhenOfflineShowsADialogWhoseRetryReloads() {
        client.onPageStarted(web, SITE + "started", null);
        web.loadUrl(SITE + "other");
        goOffline();
        // While offline, a main-frame error hides the view but loads nothing; the reload waits for
        // the dialog.
        client.onReceivedError(web, request(true), error());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(SITE + "other", shadowOf(web).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Connection Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posts, including the reload and
        // the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "started", shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    // The layout's control scrolls the page back to the top in 400 ms.
    @Test
    public void scrollUpControlAnimatesToTheTop() {
        // With the choreographer paused, frames only move forward when the looper clock is
        // advanced.
        ShadowChoreographer.setPaused(true);
        web.scrollTo(0, 800);
        ViewGroup root = (ViewGroup) web.getParent();
        // Clicks every Button that is a direct child of the web view's parent.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
            }
        }
        // Frames come every 15 ms; the first one starts the animation.
        idleFrames(15);
        assertTrue(web.getScrollY() > 0 && web.getScrollY() < 800);
        idleFrames(15);
        assertEquals(0, web.getScrollY());
    }

    // The web view pauses and resumes with the activity.
    @Test
    public void webViewPausesAndResumesWithTheActivity() {
        // setup() has already resumed the activity, so the view was resumed and not paused.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertFalse(shadowOf(web).wasOnPauseCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
    }

    /**
     * Moves the main looper clock forward 15 ms per frame and runs whatever falls due in that
     * time.
     */
    private static void idleFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    /**
     * Calls the chrome client's chooser with null parameters and returns its answer: whether a
     * picker was started.
     */
    private boolean openChooser() {
        return shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
    }

    /**
     * Pushes the URLs in order, so the last one becomes the current page.
     */
    private void history(String... urls) {
        for (String url : urls) {
            shadowOf(web).pushEntryToHistory(url);
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Marks both Wi-Fi and mobile as disconnected.
     */
    private void goOffline() {
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity()).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Every request points at SITE + "started", and only the main-frame flag is chosen by the
     * caller.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SITE + "started"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure whose description matches that code.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
