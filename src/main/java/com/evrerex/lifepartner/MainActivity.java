/*
 * Hosts a cookie-persisting web view that opens URL on create, shows a splash screen for the first
 * page load and a spinner for later ones, and lets pages open a system file picker. The web view's
 * client calls back into showLoading and loadUrl, so this activity must be the web view's context.
 * onShowFileChooser stores the page's callback, and onActivityResult answers it. Back presses on
 * off-site pages return to the latest site page in history.
 */
package com.evrerex.lifepartner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;

public class MainActivity extends Activity {

    /**
     * Links the picker started in onShowFileChooser to its result in onActivityResult.
     */
    public static final int PICKFILE_REQUEST_CODE = 222;
    public static final String URL = "https://www.matchhub.example";
    public RelativeLayout splashScreen;
    public SpinKitView spinKitView;
    private PersistentCookiesWebView mWebView;
    private ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * Static, so it outlives a recreated activity: the splash appears only for the first page
     * start in the process.
     */
    public static int timesLoaded = 0;

    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 110;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        splashScreen = findViewById(R.id.splashscreen);
        spinKitView = findViewById(R.id.spin_kit);


        mWebView = findViewById(R.id.webview);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept until onActivityResult answers it; a new chooser replaces an unanswered
                // one.
                mFilePathCallback = filePathCallback;
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(intent, PICKFILE_REQUEST_CODE);
                    return true;
                } catch (Exception e) {
                    askPermission();
                }
                return false;
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Goes through PersistentCookiesWebView.loadUrl, which keys cookies by host and restores
        // stored ones before loading.
        mWebView.loadUrl(MainActivity.URL);
    }

    public void scrollUp(View view) {
        // Animates the scrollY property from its current value to 0 over 400 ms.
        final ObjectAnimator anim = ObjectAnimator.ofInt(mWebView, "scrollY", 0);
        anim.setDuration(400);
        anim.start();
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void showLoading(boolean show) {
        if (show) {
            // The first show uses the splash screen and later shows use the spinner; hiding clears
            // both.
            if (timesLoaded == 0) {
                splashScreen.setVisibility(View.VISIBLE);
                timesLoaded = 1;
            } else {
                spinKitView.setVisibility(View.VISIBLE);
            }
        } else {
            splashScreen.setVisibility(View.INVISIBLE);
            spinKitView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every pick result, a cancelled one too, is handed to mFilePathCallback once.
        if (requestCode == PICKFILE_REQUEST_CODE) {
            // Stays null on cancel, with no intent, or if reading the intent throws, and null is
            // what the callback then receives.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    try {
                        // One picked file arrives as the data string, several arrive as ClipData:
                        // three items with no data string give an array of three URIs.
                        if (intent.getDataString() != null) {
                            results = new Uri[]{Uri.parse(intent.getDataString())};
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (intent.getClipData() != null) {
                                    results = new Uri[intent.getClipData().getItemCount()];
                                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                                        ClipData.Item item = intent.getClipData().getItemAt(i);
                                        results[i] = item.getUri();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            try {
                // Cleared after use so a result is delivered once; with no stored callback the
                // call throws and the catch prints it.
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } catch (Exception e) {
                System.out.println(e.getStackTrace());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only off-site pages with history take this path.
        if (mWebView.canGoBack() && !mWebView.getUrl().contains("matchhub.example") && !mWebView.getUrl().contains("play.google.com")) {

            // goBack() is asynchronous, so jump straight back to the latest page of the site
            WebBackForwardList history = mWebView.copyBackForwardList();
            int steps = 0;
            // Counts back until an entry on the site or index 0. With current index 4, entries 4,
            // 3 and 2 off-site and 1 on-site, steps ends at -3, landing on index 1.
            for (int i = history.getCurrentIndex(); i > 0 && !history.getItemAtIndex(i).getUrl().contains("matchhub.example"); i--) {
                steps--;
            }
            mWebView.goBackOrForward(steps);
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view is resumed and paused along with the activity.
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    private boolean isPermissionReadExternalStorageGranted() {
        // Below Marshmallow permissions are granted at install, so this counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    private void askPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (!isPermissionReadExternalStorageGranted()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            }

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }
}
