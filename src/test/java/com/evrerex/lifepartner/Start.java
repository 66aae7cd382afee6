/*
 * Builds MainActivity through Robolectric's full setup and prints the URL its web view last
 * loaded, its JavaScript and DOM storage settings, and whether the splash screen, spinner and web
 * view are visible; it asserts nothing, so it only reports the state at start.
 */
package com.evrerex.lifepartner;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric as Android does and prints what came up (README: the start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // setup() runs create, start and resume, so the output shows the state right after the
        // first load call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl()
                + "\njavascript: " + web.getSettings().getJavaScriptEnabled()
                + "\ndom storage: " + web.getSettings().getDomStorageEnabled()
                + "\nsplash screen shown: " + (activity.splashScreen.getVisibility() == View.VISIBLE)
                + "\nspinner shown: " + (activity.spinKitView.getVisibility() == View.VISIBLE)
                + "\nweb view shown: " + (web.getVisibility() == View.VISIBLE));
    }
}
