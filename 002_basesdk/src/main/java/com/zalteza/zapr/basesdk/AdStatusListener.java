package com.zalteza.zapr.basesdk;

/**
 * Tells the app why a load request was not sent.
 */
public interface AdStatusListener {

    /**
     * The previous ad is still loaded, so no new one was requested.
     */
    void adAlreadyLoaded();

    /**
     * Ad requests are blocked for the given number of seconds.
     */
    void adRequestBlocked(int seconds);
}
