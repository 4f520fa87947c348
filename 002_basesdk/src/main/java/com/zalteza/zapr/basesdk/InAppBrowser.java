/*
 * Shows a landing page inside the app in a full-screen dialog and reports to a delegate both when
 * the page is handed to the phone's browser and when the dialog closes. loadLandingPageUrl must
 * run first: it stores the URL that openInNativeBrowser later reuses and then shows the dialog.
 * Every dismiss path runs through one dismiss listener, so the delegate always hears
 * inAppBrowserClosed, even after the page has been opened in the phone's browser.
 */
package com.zalteza.zapr.basesdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalteza.zapr.basesdk.ui.ZaprWebView;

/**
 * Shows an ad's landing page over the app: a full screen dialog with a WebView under a bar with
 * two controls, "Close" and "Open in browser". The delegate hears both.
 */
public class InAppBrowser {

    private static final String TAG = InAppBrowser.class.getSimpleName();

    public interface InAppBrowserEventDelegate {
        void inAppBrowserClosed(InAppBrowser inAppBrowser);

        void inAppBrowserOpenUrlInNativeBrowser(InAppBrowser inAppBrowser, String url);
    }

    private final Context mContext;
    private final InAppBrowserEventDelegate mDelegate;
    private final Dialog mDialog;
    private final ZaprWebView mWebView;
    /**
     * Set only by loadLandingPageUrl. The page the WebView later navigates to is not recorded
     * here, so "Open in browser" always opens the first landing URL.
     */
    private String mUrl;

    public InAppBrowser(Context context, InAppBrowserEventDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
        // The full-screen theme without a title bar lets the dialog cover the whole screen,
        // including the status bar.
        mDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mWebView = new ZaprWebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links inside the landing page stay in this browser.
        mWebView.setWebViewClient(new WebViewClient());

        Button close = button("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        // Sits to the right of "Close" in the bar; the close button is added first, so it is the
        // first Button a view search finds.
        Button openInBrowser = button("Open in browser");
        openInBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInNativeBrowser();
            }
        });

        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(Color.DKGRAY);
        bar.addView(close);
        bar.addView(openInBrowser);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the WebView all the space left below the bar's wrapped
        // height.
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mDialog.setContentView(root);
        // Runs for any dismissal, whether from Close, from openInNativeBrowser or from the back
        // key. It stops the page load so that the WebView no longer loads after the dialog is
        // gone.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mWebView.stopLoading();
                mDelegate.inAppBrowserClosed(InAppBrowser.this);
            }
        });
    }

    private Button button(String text) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        return button;
    }

    /**
     * Shows the browser with the landing page.
     */
    public void loadLandingPageUrl(String url) {
        mUrl = url;
        mWebView.loadUrl(url);
        mDialog.show();
    }

    /**
     * With a browser present, the delegate hears the URL and then inAppBrowserClosed through the
     * dismiss. Without one, only an error is logged, yet the dialog still closes.
     */
    private void openInNativeBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        // NEW_TASK lets startActivity work when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Util.isIntentValid(intent, mContext)) {
            mContext.startActivity(intent);
            mDelegate.inAppBrowserOpenUrlInNativeBrowser(this, mUrl);
        } else {
            Log.e(TAG, "No browser found to open " + mUrl);
        }
        mDialog.dismiss();
    }
}
