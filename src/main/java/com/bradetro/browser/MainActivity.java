/*
 * Runs a fullscreen, immersive activity that shows one WebView, which opens a fixed start URL or
 * restores its saved history. The WebView reports a desktop browser user-agent, serves from the
 * cache before the network, and keeps every navigation inside itself. After each resource load it
 * injects a script that reshapes preview modals. The Back key walks back through the WebView
 * history and closes the activity once no history is left. Instance state moves through saveState
 * and restoreState on the same Bundle.
 */
package com.bradetro.browser;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";
    private WebView wvMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, because the window rejects feature
        // requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.BLACK);

        // permitAll turns off StrictMode's thread-policy checks, so disk or network work on the
        // main thread is not flagged.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);


        setContentView(R.layout.activity_main);

        wvMain = findViewById(R.id.wvMain);
        File cacheDirectory = getCacheDir();
        if (!cacheDirectory.exists()) {
            boolean folderCreated = cacheDirectory.mkdirs();
            Log.d("com.bradetro.browser.debug", "Created folders: " + folderCreated);
        }


        WebSettings webSettings = wvMain.getSettings();
        // With LOAD_CACHE_ELSE_NETWORK, a cached copy is used even when it has expired, and the
        // network is used only when no copy is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // A desktop user-agent string makes sites serve the pages they would send to a desktop
        // browser, not their mobile layout.
        webSettings.setUserAgentString(userAgent);

        wvMain.setKeepScreenOn(true);
        wvMain.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        wvMain.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.i("com.bradetro.browser.debug", "HTTP ERROR onReceivedHttpError: "+ errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase() + " " + request.getUrl().toString());

                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i("com.bradetro.browser.debug", "HTTP SSL ERROR onReceivedSslError: "+ error.getPrimaryError() + " " + error.getUrl() + " " + error);

                // The default handler cancels the load, so an SSL error is logged and the page is
                // then blocked.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Modify the request before passing it on
                request.getRequestHeaders().remove("User-Agent");
                // Both spellings are removed, because the header map's key lookup may depend on
                // case.
                request.getRequestHeaders().remove("user-agent");
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // The URL is loaded here and true is returned, so every link stays in this WebView
                // and is never handed to another app.
                view.loadUrl(url);
                Log.i("com.bradetro.browser.debug", "shouldOverrideUrlLoading - url: " + url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i("com.bradetro.browser.debug", "LOAD RESOURCE: " + url );
                // The script runs after every resource load, so the panels are hidden again when
                // the page re-renders them. The focussed attribute makes sure each close button
                // gets focus only once, and only while its opacity is '1'.
                String dleft = "let dleft = document.getElementsByClassName('previewModal--detailsMetadata-left');";
                String dright = "let dright = document.getElementsByClassName('previewModal--detailsMetadata-right');";


                // Hide the preview metadata panels, make detail modals scrollable and focus their close button once
                String applyOverflow = String.join(" ",
                        dleft,
                        dright,
                        "if (dleft.length > 0) {",
                        "    dleft[0].style.display='none';",
                        "}",
                        "if (dright.length > 0) {",
                        "    dright[0].style.display='none';",
                        "}",
                        "let modalcontainers = document.getElementsByClassName('detail-modal');",
                        "if (modalcontainers.length > 0) {",
                        "    for (let mod of modalcontainers) {",
                        "        mod.style.overflowY = 'scroll';",
                        "        mod.style.maxHeight = '600px';",
                        "        let modclose = mod.getElementsByClassName('previewModal-close')[0];",
                        "        if (modclose && modclose.style.opacity === '1') {",
                        "            if (!modclose.hasAttribute('focussed')) {",
                        "                modclose.setAttribute('focussed', 'yes');",
                        "                modclose.tabIndex = 1;",
                        "                modclose.focus();",
                        "            }",
                        "        }",
                        "    }",
                        "}"
                        );
                // Wrapping the script in a function keeps its let declarations local. Injecting it
                // again on the next resource load therefore does not redeclare the names in the
                // page's global scope.
                view.loadUrl("javascript:(function() {"+applyOverflow+"})()");
                super.onLoadResource(view, url);
            }
        });
        wvMain.setWebChromeClient(new CustomWebChromeClient(this));
        // The clients are installed before loadWeb, so the first load already uses the
        // interception, override and permission handling.
        this.loadWeb(savedInstanceState);

        // The existing visibility flags are kept and the three flags are ORed in. IMMERSIVE_STICKY
        // hides the status and navigation bars again after the user swipes them into view.
        int nav = getWindow().getDecorView().getSystemUiVisibility();
        nav = nav | View.SYSTEM_UI_FLAG_FULLSCREEN;
        nav = nav | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        nav = nav | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(nav);
    }

    private void loadWeb(Bundle savedInstanceState) {
        // A non-null Bundle means the activity is being recreated, so the saved back/forward list
        // is restored in place of a fresh load of the start URL.
        if (savedInstanceState != null) {
            wvMain.restoreState(savedInstanceState);
        } else {
            wvMain.loadUrl("https://www.netflix.com/");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The guard skips saveState if the WebView field was never assigned.
        if (this.wvMain != null) {
            wvMain.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved Bundle is applied again here, after the onCreate path has already run.
        loadWeb(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (wvMain != null)
        {
            // Back is consumed whether it goes back or finishes, so the system never handles it by
            // default.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (wvMain.canGoBack()) {
                            wvMain.goBack();
                    }
                    else
                    {
                        finish();
                    }
                    return true;
                }
                else
                {
                    // Any other key first moves focus to the WebView and is then passed to the
                    // default handler.
                    wvMain.requestFocus();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }



}
