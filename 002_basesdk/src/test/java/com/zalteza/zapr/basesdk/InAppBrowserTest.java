package com.zalteza.zapr.basesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    private static final String LANDING = "https://landing.example/page";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();
    private final InAppBrowser.InAppBrowserEventDelegate delegate = new InAppBrowser.InAppBrowserEventDelegate() {
        public void inAppBrowserClosed(InAppBrowser inAppBrowser) {
            heard.add("closed");
        }

        public void inAppBrowserOpenUrlInNativeBrowser(InAppBrowser inAppBrowser, String url) {
            heard.add("native " + url);
        }
    };

    private Button control(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout bar = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout controls = (LinearLayout) bar.getChildAt(0);
        for (int i = 0; i < controls.getChildCount(); i++) {
            Button button = (Button) controls.getChildAt(i);
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no control " + text);
    }

    @Test
    public void showsTheLandingPageAndClosesOnClose() {
        new InAppBrowser(activity, delegate).loadLandingPageUrl(LANDING);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout root = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LANDING, shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());

        control("Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[closed]", heard.toString());
    }

    @Test
    public void opensThePhonesBrowserWhenThereIsOne() {
        new InAppBrowser(activity, delegate).loadLandingPageUrl(LANDING);
        control("Open in browser").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[closed]", heard.toString());

        TestSupport.installBrowserFor(LANDING);
        new InAppBrowser(activity, delegate).loadLandingPageUrl(LANDING);
        control("Open in browser").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LANDING, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("[closed, native " + LANDING + ", closed]", heard.toString());
    }
}
