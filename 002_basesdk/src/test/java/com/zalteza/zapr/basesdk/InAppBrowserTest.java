/*
 * Checks the Open in browser button of InAppBrowser's dialog without and then with an installed
 * browser, using a Recorder proxy as the delegate to capture callbacks in order.
 */
package com.zalteza.zapr.basesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    private static final String LANDING = "https://landing.example/page";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();
    private final InAppBrowser.InAppBrowserEventDelegate delegate =
            recorder.listener(InAppBrowser.InAppBrowserEventDelegate.class);

    /**
     * The button is found by its label in the latest dialog, and the main looper is idled so work
     * queued by the click runs before the assertions.
     */
    private static void clickOpenInBrowser() {
        TestSupport.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                "Open in browser").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensThePhonesBrowserWhenThereIsOne() {
        new InAppBrowser(activity, delegate).loadLandingPageUrl(LANDING);
        clickOpenInBrowser();
        // With no browser nothing starts and the close is the only callback; only its first word
        // is compared because the rest is the browser's toString.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, recorder.calls.size());
        assertEquals("inAppBrowserClosed", recorder.calls.get(0).split(" ")[0]);

        // Once a browser resolves the URL, the click starts a VIEW intent for it and reports the
        // URL before the close, giving recorder entries 1 and 2 after the earlier close at 0.
        TestSupport.installBrowserFor(LANDING);
        InAppBrowser browser = new InAppBrowser(activity, delegate);
        browser.loadLandingPageUrl(LANDING);
        clickOpenInBrowser();
        assertEquals(LANDING, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("inAppBrowserOpenUrlInNativeBrowser " + browser + " " + LANDING, recorder.calls.get(1));
        assertEquals("inAppBrowserClosed " + browser, recorder.calls.get(2));
    }
}
