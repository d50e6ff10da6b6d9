/*
 * Hosts a web page's browser-chrome events for the activity it is given, and mainly decides media
 * and device permission requests. A request that asks only for protected media IDs is granted at
 * once; any other request shows a dialog, built on the activity, naming the origin and the
 * resources. The class also logs console messages and custom-view events under one debug tag, and
 * it provides a bundled bitmap as the video poster.
 */
package com.bradetro.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AlertDialog;

public class CustomWebChromeClient extends WebChromeClient {
    private final MainActivity activity;
    CustomWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Log.i("com.bradetro.browser.debug", "PERMISSION REQUEST CALLED");
        final String[] resources = request.getResources();
        boolean needsConsent = false;
        // One resource other than a protected media ID is enough to need the user's consent, so
        // the loop stops at the first one.
        for (String resource : resources) {
            if (!PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                needsConsent = true;
                break;
            }
        }
        // This also covers an empty resource array: the loop never sets the flag, and grant is
        // called with the empty array.
        if (!needsConsent) {
            request.grant(resources);
            return;
        }
        // OK grants the full set of resources requested. Cancel, or dismissing the dialog, denies
        // the whole request, so the page never gets only part of what it asked for.
        new AlertDialog.Builder(activity)
                .setTitle(String.valueOf(request.getOrigin()))
                .setMessage(TextUtils.join("\n", resources))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(resources))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                .setOnCancelListener(dialog -> request.deny())
                .show();

    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Log.i("com.bradetro.browser.debug", "DEFAULT VIDEO POSTER CALLED");
        // The bitmap is decoded from the mipmap again on every call, since nothing is cached.
        return BitmapFactory.decodeResource(activity.getResources(), R.mipmap.loading_video);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        Log.i("com.bradetro.browser.debug", "CUSTOM VIEW NEW");
        super.onShowCustomView(view, customViewCallback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // This builds lines such as "12 : ERROR : message" for logcat. The super call keeps the
        // default return value and its handling.
        String text = consoleMessage.lineNumber() + " : " +consoleMessage.messageLevel() + " : " + consoleMessage.message();
        Log.i("com.bradetro.browser.debug", "onConsoleMessage(N): " + text);
        return super.onConsoleMessage(consoleMessage);

    }




}
