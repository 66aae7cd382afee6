package com.evrerex.lifepartner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * A WebView that saves the cookies for the loaded URL in shared preferences under "cskp_" plus a
 * key, and restores them before each load.
 */
public class PersistentCookiesWebView extends WebView {
    private static final long COOKIE_MAX_STORAGE_BYTES = 500000L;

    private static final String COOKIE_STORAGE_KEY_PREFIX = "cskp_";


    /**
     * This is the last started page URL, written in onPageStarted, and loadWeb reloads it after an
     * error.
     */
    private static String lastStartedUrl = "https://www.matchhub.example";
    private static String cookieKey = "https://www.matchhub.example";
    /**
     * The current load URL is static, so every instance shares it and the cookie key.
     */
    private static String url = "PersistentCookiesWebView";

    private class SyncCookieTask extends
            AsyncTask<Void, Void, Void> {
        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params) {
            // flush() is used from API 22; older versions use CookieSyncManager.sync().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }


    public PersistentCookiesWebView(Context context) {
        super(context);
    }

    public PersistentCookiesWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersistentCookiesWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Load the given URL, keeping its cookies under the given key
     *
     * @param url                 The URL of the resource to load.
     * @param key                 The key the cookies are stored under.
     */
    public void loadUrl(final String url, String key) {
        // The field must be set before initializeWebView, because fetchCookies reads url and
        // cookieKey.
        this.url = url;
        this.cookieKey = key;
        initializeWebView(new WebViewListener() {
            @Override
            public void onWebViewReady() {
                PersistentCookiesWebView.super.loadUrl(url);
            }
        });
    }

    /**
     * Load the given URL
     *
     * @param url The URL of the resource to load.
     */
    @Override
    public void loadUrl(final String url) {
        this.url = url;
        // The host comes from the new url. If the url is malformed, the key is "" and the storage
        // key is just the prefix.
        this.cookieKey = getHostName();
        initializeWebView(new WebViewListener() {
            @Override
            public void onWebViewReady() {
                PersistentCookiesWebView.super.loadUrl(url);
            }
        });
    }

    /**
     * Load the given URL with the specified additional HTTP headers
     *
     * @param url                 The URL of the resource to load.
     * @param additionalHttpHeaders The additional headers to be used in the HTTP request for this URL,
     *                            specified as a map from name to value.
     */
    @Override
    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
        this.url = url;
        this.cookieKey = getHostName();
        initializeWebView(new WebViewListener() {
            @Override
            public void onWebViewReady() {
                PersistentCookiesWebView.super.loadUrl(url, additionalHttpHeaders);
            }
        });
    }

    /**
     * Initialization steps
     *
     * @param webViewListener Callback called after webview is initialized
     */
    protected void initializeWebView(final WebViewListener webViewListener) {
        // The client is replaced on every load, so any client set from outside is overwritten.
        setWebViewClient(new MyWebViewClient());
        fetchCookies(new CookieFetchListener() {
            @Override
            public void onCookiesFetched() {
                webViewListener.onWebViewReady();
            }
        });
    }

    interface WebViewListener {
        void onWebViewReady();
    }

    /**
     * Persist cookies
     *
     * @param cookieSaveListener An optional listener to be notified when cookies are saved
     */
    public void saveCookies(CookieSaveListener cookieSaveListener) {
        // The budget is counted in bytes of the platform default charset, with no separators
        // counted.
        final String storageKey = COOKIE_STORAGE_KEY_PREFIX + cookieKey;
        String allWebpageCookies = CookieManager.getInstance().getCookie(url);
        String cookiesToPersist = "";
        // getCookie returns null when there are no cookies: then no cookie text is stored.
        ArrayList<String> webpageCookies = new ArrayList<>(Arrays.asList(allWebpageCookies == null ? new String[0] : allWebpageCookies.split(";")));
        long byteLength = 0;
        // The list is walked from the end so the last cookies are kept first, and the loop stops
        // at the first one that would reach 500000 bytes. Each saved cookie ends with ";".
        for (int i = webpageCookies.size() - 1; i >= 0; i--) {
            String cookie = webpageCookies.get(i);
            try {
                byteLength += cookie.getBytes().length;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (byteLength < COOKIE_MAX_STORAGE_BYTES) {
                cookiesToPersist = cookie + ";" + cookiesToPersist;
            } else {
                break;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(storageKey, cookiesToPersist).apply();
        if (cookieSaveListener != null) {
            cookieSaveListener.onCookiesSaved();
        }
    }

    interface CookieSaveListener {
        void onCookiesSaved();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            ((MainActivity) getContext()).showLoading(true);
            Log.i("KuchToHua", "pageStarted");
            // Stores the started URL so error retries reload this page.
            lastStartedUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ((MainActivity) getContext()).showLoading(false);
            // Cookies are flushed off the main thread after every page finishes, because flush
            // does disk I/O.
            new SyncCookieTask().execute();
            Log.i("KuchToHua", "pageFinished");
            if(checkInternetConnect())
                view.setVisibility(VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // upi: links go to an external app. If nothing can handle them, the link is dropped.
            if (url.startsWith("upi:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Every other link stays inside this view and goes through loadUrl, so cookies are
            // restored before each navigation.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.i("KuchToHua", "Error");
            // Only an error of the page itself is handled; a failed image or script leaves it shown.
            if (!request.isForMainFrame()) {
                return;
            }
            ((MainActivity) getContext()).showLoading(false);
            // The view stays hidden until a later onPageFinished sees a connection.
            view.setVisibility(GONE);
            // Dialogs and reloads are skipped while the activity is finishing, so no window is
            // shown on a finishing activity.
            if(!((Activity)getContext()).isFinishing()) {
                if (checkInternetConnect()) {
                    // Retries right away when connected, which repeats as long as the page keeps
                    // failing.
                    loadWeb();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext());
                    builder.setTitle("Connection Error")
                            .setMessage("There seem to be a problem with your internet. Please fix it and retry!")
                            .setIcon(R.drawable.wifi_symbol)
                            .setCancelable(false)
                            .setPositiveButton("Retry",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            loadWeb();
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setIcon(R.drawable.wifi_symbol);
                    alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialogbox);
                    alertDialog.show();
                }

            }
        }
    }

    /**
     * Restores the cookies stored in shared preferences into the CookieManager,
     * then persists the current cookies again.
     *
     * @param cookieFetchListener A listener that gets called after cookies are fetched
     */
    private void fetchCookies(final CookieFetchListener cookieFetchListener) {
        final String storageKey = COOKIE_STORAGE_KEY_PREFIX + cookieKey;
        // The stored entries are split on ";". Entries that already appear as substrings of the
        // live cookie string are skipped.
        String existingWebCookies = CookieManager.getInstance().getCookie(url);
        existingWebCookies = "" + existingWebCookies;
        String existingStoredCookies = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(storageKey, "");
        ArrayList<String> storedCookies = new ArrayList<>(Arrays.asList(existingStoredCookies.split(";")));
        for (String existingStoredCookie : storedCookies) {
            if (!existingWebCookies.contains(existingStoredCookie)) {
                try {
                    URL siteUrl = new URL(url);
                    // Each cookie is set under both the stored key and the URL host, or the raw
                    // URL if the URL cannot be parsed, so it matches however the key was chosen.
                    CookieManager.getInstance().setCookie(cookieKey, existingStoredCookie);
                    CookieManager.getInstance().setCookie(siteUrl.getHost(), existingStoredCookie);
                } catch (MalformedURLException e) {
                    CookieManager.getInstance().setCookie(cookieKey, existingStoredCookie);
                    CookieManager.getInstance().setCookie(url, existingStoredCookie);
                    e.printStackTrace();
                }

            }
        }
        // The load starts before saving, and both steps run on the caller's thread.
        cookieFetchListener.onCookiesFetched();
        saveCookies(null);
    }

    interface CookieFetchListener {
        void onCookiesFetched();
    }

    private String getHostName(){
        try {
            URL siteUrl = new URL(url);
            // Prefixing with "" turns a null host into the text "null".
            return ""+siteUrl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(getClass().getSimpleName(), "Cookies attempting to save...");
        // Cookies are saved when the view is detached, because the activity has no save step of
        // its own.
        saveCookies(new PersistentCookiesWebView.CookieSaveListener() {
            @Override
            public void onCookiesSaved() {
                Log.d(getClass().getSimpleName(), "Cookies saved!");
            }
        });
    }

    private void loadWeb(){
        ((MainActivity)getContext()).loadUrl(lastStartedUrl);
    }

    private boolean checkInternetConnect() {
        ConnectivityManager manager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Returns true if any network reports CONNECTED.
            NetworkInfo[] network = manager.getAllNetworkInfo();
            NetworkInfo.State networkState;
            if (network != null) {
                for (int i = 0; i < network.length; i++) {
                    networkState = network[i].getState();
                    if (networkState == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
