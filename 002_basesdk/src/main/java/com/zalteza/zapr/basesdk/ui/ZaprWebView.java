package com.zalteza.zapr.basesdk.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * The {@code ZaprWebView} class implements a WebView that is used in ZAPR SDK.
 */
@SuppressWarnings("ALL")
public class ZaprWebView extends WebView {
  /**
   * The Constructor that takes the current context.
   *
   * @param act - the reference to the current context.
   */
  public ZaprWebView(Context act) {
    // Passes only the context, so the view starts with default attributes and style.
    super(act);
  }
}
