package com.zalteza.zapr.basesdk.adsettings;

import java.util.HashMap;

/**
 * Settings for a single ad unit. Int fields left at -1 and Boolean fields left at null keep those
 * values when nothing assigns them.
 */
public class AdUnitsModel {
    public String id;
	public int requestStatus = -1;
	/**
	 * Connect and read timeouts both default to 5000 ms, which is 5 seconds.
	 */
	public int connectionTimeoutInMs = 5000;
	public int cachingTimeoutInMs;
    public Boolean isPreCachingEnabled;
    public Boolean displayClose;

    /**
     * Whether skippable ads are enabled or not
     */
    public Boolean enableSkippableAds;

    /**
     * Auto refresh time interval in seconds
     */
    public int autoRefreshTimeInSec = -1;

	public int readTimeoutInMs = 5000;
	public String adServerUrl;
    /**
     * Boxed Boolean, so null (unset) is kept apart from an explicit false.
     */
    public Boolean gZipForUpload = null;
    public HashMap<String, String> extraHeaders = new HashMap<String, String>();

    /**
     * Skippable Ad Settings:- Time in seconds after which skip button will be shown on video ad unit
     */
    public int closeButtonDelayInSec = -1;

    public int videoAdCacheItemCount = -1;
    /**
     * How long to wait before requesting next ad unit.
     */
    public int nextAdRequestTimeInSec = -1;

    /**
     * How long to wait before requesting next ad unit when last time an ad request resulted in a network failure (eg. timeout, unknown host, service not reachable, etc...).
     */
    public int blockAdRequestTimeInSecForNwError = -1;
}
