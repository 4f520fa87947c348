/*
 * Holds SDK-wide settings as public, mutable fields with no logic of its own. It groups network
 * values for the ad server, logging, the settings URL and location flag, upload settings for debug
 * and crash events, raw JSON sections, a list of per-ad-unit models, and default values for
 * ad-unit settings.
 */
package com.zalteza.zapr.basesdk.adsettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class BaseSettingsManagerModel {
    private static final String TAG = BaseSettingsManagerModel.class.getSimpleName();
    public long ttlInMillis;
    public String logLevel;

    public JSONObject adSdk;

    public int connectionTimeoutInMs = 5000;
    public String adServerUrl;
    public int readTimeoutInMs = 5000;
    /**
     * Boxed Boolean starting at null, so a value never set can be told apart from false; the two
     * event gzip flags below work the same way.
     */
    public Boolean gzipForUpload = null;
    public HashMap<String, String> extraHeaderMap = new HashMap<String, String>();
    public Boolean detectLocation;
    public String settingsUrl;


    public JSONObject debugEvents;
    public JSONObject crashEvents;

    public String debugEventsUrl;
    public int debugEventsBatchSize;
    public Boolean debugEventsStatus;
    public Boolean debugEventsGzipForUpload = null;

    public String crashEventsUrl;
    public Boolean crashEventsStatus;
    public Boolean crashEventsGzipForUpload = null;
    public JSONArray adunits;


    //Ad unit level settings
    public List<AdUnitsModel> adUnitsModelList = new ArrayList<AdUnitsModel>();

    /**
     * From here through blockAdRequestTimeInSecForNwError the fields repeat AdUnitsModel's
     * settings with the same defaults, -1 for integers not yet set.
     */
    public int requestStatus = -1;
	public int videoAdCacheItemCount = -1;
	public int cachingTimeoutInMs;
	public Boolean isPreCachingEnabled;
    public  Boolean displayClose;
    public Boolean enableSkippableAds;
    public int autoRefreshTimeInSec = -1;
    public  int closeButtonDelayInSec = -1;
	public int nextAdRequestTimeInSec = -1;
    public int blockAdRequestTimeInSecForNwError = -1;
    public int crashEventsBatchSize;
    public int maxDebugRecords = 0;
    public int maxCrashRecords = 0;

}
