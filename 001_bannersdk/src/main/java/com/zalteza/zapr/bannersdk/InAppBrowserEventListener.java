package com.zalteza.zapr.bannersdk;

/**
 * Listener for the in-app browser that shows an ad's landing page.
 */
public interface InAppBrowserEventListener {

    /**
     * Called when the in-app browser is closed.
     */
    void inAppBrowserClosed();

    /**
     * Called when the landing page is handed to the phone's browser.
     *
     * @param url the landing page URL
     */
    void openingUrlInnativeBrowser(String url);
}
