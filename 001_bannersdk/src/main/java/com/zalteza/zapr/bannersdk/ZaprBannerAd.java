package com.zalteza.zapr.bannersdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.bannersdk.net.BannerAdResponse;
import com.zalteza.zapr.bannersdk.net.BannerAdResponseParser;
import com.zalteza.zapr.bannersdk.net.TrackerNetRequestListener;
import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.Constants;
import com.zalteza.zapr.basesdk.InAppBrowser;
import com.zalteza.zapr.basesdk.LocationManager;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.adsettings.AdUnitsModel;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerModel;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.EventsUncaughtExceptionHandler;
import com.zalteza.zapr.basesdk.model.LocationValue;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;
import com.zalteza.zapr.basesdk.net.TrackerRequest;
import com.zalteza.zapr.basesdk.ui.ZaprWebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner ad view. It can be declared in XML or created programmatically.
 */
public class ZaprBannerAd extends ViewGroup  {
	private static final String TAG = ZaprBannerAd.class.getSimpleName();
	private static final String AD_SERVER_BASE_URL = "https://adserver.example/ads";
		
	 private CountDownTimer mCountDownTimer;

	private CountDownTimer mCountDownTimerBlockAdRequest;
	
	/**Holds listener to publisher's app*/
	private ZaprBannerAdEventListener mListener;
	
	private ZaprInterstitialAdEventListener mInterstitialListener;
	
	private InAppBrowserEventListener mInAppBrowserListener;
	
	private AdStatusListener mAdStatusListener;
		
	/** AdUnitId passed to this adview. Passed by publisher as the value of
	 * other attributes
	 */
	private String adUnitId;
	
	/**
	 * Base URL for sending ad requests
	 */
	private String adServerBaseUrl = AD_SERVER_BASE_URL;
	
	private String userAgent;
	
	/**
	 * 1000 * 10 = 10,000 ms. This is the delay refreshBannerTask waits before a rendered banner
	 * accepts another loadAd().
	 */
	private static final int MIN_REFRESH_TIME_MILLIS = 1000 * 10;
	
	/**
	 * In seconds. 0 disables auto refresh; otherwise setAdRefreshTime() keeps it within [10, 300].
	 */
	private int adRefreshTime = 0;
	
	/**
	 * Milliseconds, as passed to startAdRefreshTimer(). A negative value means there is nothing to
	 * resume; the visibility, screen-on and browser-close paths restart only when it is 0 or more.
	 */
	private long adRefreshRemainingTime = -1;
	
	/**Time after which auto ad refresh in case of any network error*/
	private static final int AD_REFRESH_RETRY_INTERVAL_SEC = 10;
	
	/**Minimum accepted auto ad refresh time in seconds*/
	private static final int MIN_REFRESH_TIME_SEC = 10;
	
	/**Max accepted auto ad refresh time in seconds*/
	private static final int MAX_REFRESH_TIME_SEC = 300;
	
	/**If set to 'true' : in case of any network error the banner ad will be reloaded after a delay
	 * DEFAULT value : false
	 * */
	private boolean autoRetryOnError = false;
	
	private int adViewVisibility = View.GONE;
		
	private Context mContext;
	
	/** indicates whether banner is loaded from xml or not*/
	private boolean mAutoLoadFromXml = false;

	private int adContainerWidth;
	private int adContainerHeight;

	/**
	 * Together with isRequestInProcess and timeToBlockRequest, this gates loadAd(): any one of
	 * them being set rejects a new request.
	 */
	protected AtomicBoolean isAdLoaded;
	private AtomicBoolean isRequestInProcess;
	/**
	 * Seconds left until loadAd() accepts a request again. blockAdRequest() counts it down and
	 * resetTimeToBlockAdRequest() zeroes it.
	 */
	private AtomicInteger timeToBlockRequest;
	/**Ad Request block time in seconds, used when the ad server blocks the request or has no ad for it */
	private int mAdRequestBlockTimeInSec = 10;
	/**Ad Request block time in seconds, use this value in case of network error*/
	private int mAdRequestBlockTimeForNwErrorInSec = 3;
	private BaseSettingsManager mBaseSettingsManager;
	private BaseSettingsManagerModel mBaseSettingsManagerModel;

	private Handler mHandler;

	private BannerAdResponse adResponse;
	private GenericHttpRequest originalRequest;
	private ZaprWebView mWebView;

	/** Open the ads in WebView or in default native browser*/
	private boolean useInAppBrowser = true; 
	
	private boolean locationDetectionEnabled = true;
	private boolean deviceIdDetection = true;
	
	private boolean isTestModeEnabled = false;
	
	/**Flag to indicate whether to throw up permission alert dialog or not*/
	private boolean isRequestForPermissionsEnabled = true;
	
	/**Stores optional user information that helps improve ad targeting*/
	private UserInfo userInfo;
	
	/** indicates whether banner is to be used as interstitial inside banner */
	private boolean mIsInterstitial = false;
	
	/** interstitial ad dialog */
	private InterstitialAdDialog mInterstitialDialog;
	
	/**
	 * Read when an InterstitialAdDialog is constructed, so a change applies to the next dialog.
	 */
	protected int mInterstitialAdBackgroundColor = Color.BLACK;

	/**on device log level. This log level will be used if its value it is not specified from server.*/
	private Log.LOG_LEVEL mOnDeviceLogLevel = Log.LOG_LEVEL.none;

	/**Holds the on device custom properties*/
	private Map <String, String> mOnDeviceCustomProperties = null;

	/**This flag indicates whether to call showInterstitialAd() on onInterstitialAdLoaded()  */
	private boolean mShouldWaitToShowInterstitialAd = true;
	
	/**This flag indicates whether InterstitialAd can be displayed or not. Set in onInterstitialAdLoaded() method */
	private boolean mCanShowInterstitialAd = false;

	public ZaprBannerAd(Context context) {
		super(context);
		initialize(context, false);
	}

	/**
	 * initialize() runs before setAttributes() and sets mIsInterstitial to false, so an inflated
	 * view starts as a banner.
	 */
	public ZaprBannerAd(Context context, AttributeSet attr) {
		super(context, attr);
		initialize(context, false);
		setAttributes(attr);
	}

	public ZaprBannerAd(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
		initialize(context, false);
		setAttributes(attr);
	}

	/**
	 * Use this function before loading an ad.
	 *
	 * Attributes :
	 * <br/>&nbsp; 1.adUnitId[Required] : Adunit id that you created on the ad platform portal.
	 * <br/>&nbsp; 2.autoLoad[Optional] : (true/false) It will tell SDK to start a auto ad load after ad initilization(finish of adview)
	 * <br/>&nbsp; 3.adRefreshInterval[Optional] : time interval for auto refreshing ads in case autoLoad is set to true
	 * 											   minumum allowed value = 10 secs
	 * 											   default value = 0(no auto refresh)	
	 * param Attributs attr
	 */
	protected void setAttributes(AttributeSet attr) {
		// Attributes are read with a null namespace, so they appear unprefixed in XML. Empty
		// values keep the defaults, and an adRefreshInterval of 0 or less leaves auto refresh off.
		if (!isInEditMode()) {
			String attbVal = attr.getAttributeValue(null, "adUnitId");
			if (!TextUtils.isEmpty(attbVal)) {
				this.adUnitId = attbVal;
			}

			attbVal = attr.getAttributeValue(null, "adServerUrl");
			if (!TextUtils.isEmpty(attbVal)) {
				this.adServerBaseUrl = attbVal;
			}
			
			this.mAutoLoadFromXml = attr.getAttributeBooleanValue(null, "autoLoad", false);

			int ivt = attr.getAttributeIntValue(null,
					"adRefreshInterval", 0);
			if (ivt > 0) {
				setAdRefreshTime(ivt);
			}
		}
	}
	
	/**
	 * Sets whether to show InterstitialAd.
	 * Set <b>true</b> to show interstitial ad.
	 * default : <b>false</b>
	 *
	 * @param value
	 */
	public void setIsInterstitial(boolean value) {
		mIsInterstitial = value;
	}

	protected void initialize(Context context, boolean isInterstitial) {
		this.mContext = context;
		if (mContext != null) {
			// Sets the process-wide default handler for all threads, replacing any earlier one,
			// each time a view is created.
			Thread.setDefaultUncaughtExceptionHandler(EventsUncaughtExceptionHandler.getInstance(mContext.getApplicationContext()));
		}
		isAdLoaded = new AtomicBoolean();
		isRequestInProcess = new AtomicBoolean();
		timeToBlockRequest = new AtomicInteger();
		mIsInterstitial = isInterstitial;
		if (mContext != null) {
			mBaseSettingsManager = BaseSettingsManager.getInstance(mContext.getApplicationContext());
		}
		// In the layout editor, no handler, click listener or device lookups are set up.
		if (!isInEditMode()) {
			mHandler = new Handler(Looper.getMainLooper());
			setOnClickListener(mAdClickListener);
			try {
				// If this fails, userAgent stays null.
				userAgent = Util.fetchUserAgent(mContext);
			} catch (Exception | Error e) {
				Log.printStackTrace(e);
			}
			if (mContext != null) {
				Util.requestAdvertisingIdInfo(mContext.getApplicationContext());
			}

			if (mContext != null) {
				// log_level is read once here and applied on each loadAd().
				mOnDeviceCustomProperties = Log.getOnDeviceCustomProperties(mContext.getApplicationContext());
				if (mOnDeviceCustomProperties != null) {
					if (mOnDeviceCustomProperties.containsKey("log_level")) {
						mOnDeviceLogLevel = Log.getLogLevelValueForString(mOnDeviceCustomProperties.get("log_level"));
					}
				}
			}
		}
		Log.i(TAG, "SDK VERSION : 5.0.0");
	}

	/**
	 * Sets listener for ad status callback
	 *
	 * @param listener child class has to extend this listener and override its method */
	public void setBannerAdEventListener(ZaprBannerAdEventListener listener) {
		mListener = listener;
	}

	/**
	 * Sets listener for interstitial ad status callback
	 *
	 * @param listener child class has to extend this listener and override its method
	 */
	protected void setInterstitialAdEventListener(ZaprInterstitialAdEventListener listener) {
		mInterstitialListener = listener;
	}

	/**
	 * Sets listener for inapp browser status callback
	 *
	 * @param inAppBrowserListener child class has to extend this listener and override its method
	 */
	public void setInAppBrowserListener(InAppBrowserEventListener inAppBrowserListener) {
		this.mInAppBrowserListener = inAppBrowserListener;
	}
	
	/**
	 * Sets listener for ad status callback
	 *
	 * @param adStatusListener child class has to extend this listener and override its method
	 */
	public void setAdStatusListener(AdStatusListener adStatusListener) {
		this.mAdStatusListener = adStatusListener;
	}
	
	/**
	 * Sets AdUnit Id to which this supposed to show ad. Shall this be programatically or
	 * in XML(inflated).
	 * AdUnitId is generated from the ad console when a AdUnit is created.
	 *
	 * param String adUnitId
	 */
	public void setAdUnitId(String adUnitId) {
		// Null or empty values are ignored, so an id that has been set cannot be cleared here.
		// Values set here are trimmed.
		if (!TextUtils.isEmpty(adUnitId)) {
			this.adUnitId = adUnitId.trim();
		}
	}

	// Getter methods for all attributes
	public String getAdUnitId() {
		return adUnitId;
	}
	
	/**
	 * Test mode enabled flag
	 *
	 * @return boolean value: true if it is for testing ads,
	 * else returns false for live ads
	 */
	public boolean isTestModeEnabled() {
		int requestStatus = getRequestStatus();
		// The server status wins: 2 (TEST_AD) forces true, 1 (LIVE_AD) forces false, and anything
		// else keeps the local flag. The result is written back, so it outlasts a later
		// setTestModeEnabled() until the next check.
		isTestModeEnabled  = (requestStatus == AdState.TEST_AD.getValue() ? true  : (requestStatus == AdState.LIVE_AD.getValue() ? false :
				(isTestModeEnabled)));
		return isTestModeEnabled;
	}

	/*
	 * Returns request status
	 *
	 * @return Request status
	 */
	private int getRequestStatus() {
		// -1 means the server sent no status. A matching ad unit overrides the global value, and
		// with duplicate ids the last match wins. For example, global 1 with unit 0 gives 0
		// (BLOCKED).
		int requestStatus = -1;
		if (mBaseSettingsManagerModel != null) {
			if (mBaseSettingsManagerModel.requestStatus != -1) {
				requestStatus = mBaseSettingsManagerModel.requestStatus;
			}
			if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
				for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
					if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
						if (adUnitsModel.requestStatus != -1) {
							requestStatus = adUnitsModel.requestStatus;
						}
					}
				}
			}
		}
		return requestStatus;
	}

	/**
	 *
	 * Sets flag for test mode enabled
	 *
	 * @param isTestModeEnabled boolean value: true if it is for testing ads,
	 * else returns false for live ads
	 */

	public void setTestModeEnabled(boolean isTestModeEnabled) {
		this.isTestModeEnabled = isTestModeEnabled;
	}

	
	/**
	 * Returns the user information set for ad targeting
	 * 
	 * @return userInfo
	 * @see UserInfo
	 */
	public UserInfo getUserInfo() {
		return this.userInfo;
	}
	
	/**
	 * Use this api to set any user information that helps improve ad targeting<br><br>
	 * 
	 * Note: Sending user gender and Year Of Birth information will help to serve ad more specific to user<br>
	 *  
	 * @param userInfo
	 * @see UserInfo
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Returns current refresh time of this ad.
	 *
	 * return int adRefreshTime
	 */
	public int getAdRefreshTime() {
		return adRefreshTime;
	}
	
	
	/**
	 * Use this api to enable/disable the requesting permission via an alert dialog
	 * <br>NOTE<br>Make sure that the manifest file has appropriate permissions 
	 * added as explained in the API Doc if you want the SDK to prompt for permission 
	 * (first visit).
	 * 
	 * @param enable - [use true to enable, false to disable - default value is true]
	 * 
	 */
	public void setRequestForPermissionsEnabled(boolean enable) {
		this.isRequestForPermissionsEnabled = enable;
	}

	/**
	 * <p>Sets time interval for auto ad refresh(in seconds).
	 * <br/><b>NOTE::</b><br/><b>1.</b> Minimum accepted value is <b>10</b> seconds
	 * <br/><b>2.</b> Passing any value less than <b>1 second</b> 
     * (including <b>0</b>) will stop any auto ad refresh
	 * <br/><b>3.</b> For each time a associated ad started to appear in the view 
     * it will reset its ad refresh timer.
	 * <br/><b>4.</b> Ad will get auto refreshed ONLY when it's visibility is set to 
     * <i>visible(<b>View.VISIBLE</b>)</i>
	 *
	 * @param adRefreshTime
	 */
	public void setAdRefreshTime(int adRefreshTime) {
		// Examples: -5 or 0 gives 0 (off), 5 gives 10, 45 gives 45, and 600 gives 300. The result
		// is always 0 or within [10, 300].
		if (adRefreshTime < 1) {
			this.adRefreshTime = 0;
		} else if (adRefreshTime >= 1
				&& adRefreshTime < MIN_REFRESH_TIME_SEC) {
			this.adRefreshTime = 10;
			Log.i(TAG,
					"Ad Refresh time set to minimum value of "
							+ MIN_REFRESH_TIME_SEC + " sec.");
		} else if (adRefreshTime > MAX_REFRESH_TIME_SEC) {
			this.adRefreshTime = MAX_REFRESH_TIME_SEC;
			Log.i(TAG,
					"Ad Refresh time set to maximum value of "
							+ MAX_REFRESH_TIME_SEC + " sec.");
		} else {
			this.adRefreshTime = adRefreshTime;
			Log.i(TAG, "Ad Refresh time set to " + this.adRefreshTime
					+ " sec.");
		}
	}

	/**
	 * Use to get remaining ad refresh time.
	 *
	 * @return long adRefreshRemainingTime 
	 */
	protected long getAdRefreshRemainingTime() {
		return adRefreshRemainingTime;
	}

	/**
	 * @exclude
	 */
	protected void setAdRefreshRemainingTime(long adRefreshRemainingTime) {
		this.adRefreshRemainingTime = adRefreshRemainingTime;
	}

	/**
	 * Use to enable or disable auto ad refresh retry in case network error.
	 * If enabled : SDK will try to reconnect after <b>{@value #AD_REFRESH_RETRY_INTERVAL_SEC}</b> sec and update view accordingly.
	 * This applies only to banner ads whose {@link #adRefreshTime} is between 10 and 300 seconds.
	 *
	 * @param isEnabled
	 */
	public void enableAutoRetryOnError(boolean isEnabled) {
		this.autoRetryOnError = isEnabled;
	}

	/**
	 * Sets Ad Request block time in seconds<br>
	 *
	 * <br>if NW error occurs then -> wait for 'adRequestBlockTimeInSecForNwError' before requesting for ad again
	 * <br>if the ad server blocks the request or has no ad for it -> wait for 'adRequestBlockTimeInSecForSuccess' before requesting for ad again
	 * <br><b>DEFAULT value :: adRequestBlockTimeInSecForSuccess = 10 Sec, adRequestBlockTimeInSecForNwError = 3 Sec</b><br>
	 *
	 * @param adRequestBlockTimeInSecForSuccess : time in seconds we have to block adRequest after a blocked or no-ad response
	 * @param adRequestBlockTimeInSecForNwError : time in seconds we have to block adRequest in case of any NW issue
	 */
	public void setAdRequestBlockTimes(int adRequestBlockTimeInSecForSuccess, int adRequestBlockTimeInSecForNwError) {
		// No range check is made. On each request, server settings replace these values whenever
		// the server values are 0 or more.
		mAdRequestBlockTimeInSec = adRequestBlockTimeInSecForSuccess;
		mAdRequestBlockTimeForNwErrorInSec = adRequestBlockTimeInSecForNwError;
	}

	/**
	 * <p>Make a Ad request</p>
	 * <p>NOTE : Need to call this function after setting all attributes and parameters</p>
	 *
	 */
	public void loadAd() {
		//Log ad request
		if (mContext != null) {
			// Logged before any check, so every call logs ad_requested, including calls that are
			// rejected below.
			EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
			Event.EventBuilder eventBuilder = new Event.EventBuilder();
			eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("ad_requested").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
			if (eventsManager != null) {
				eventsManager.logEvent(eventBuilder.buildEventForDebug());
			}
		}

		// Checks run in this order: a request in flight, then an ad still loaded, then an active
		// block. Each returns without a failure callback.
		if (isRequestInProcess.get()) {
			android.util.Log.w(TAG, "Request is already in process");
			return;
		}

		if (isAdLoaded.get()) {
			if (mAdStatusListener != null) {
				mAdStatusListener.adAlreadyLoaded();
			}
			if (mIsInterstitial) {
				android.util.Log.w(TAG, "Interstitial ad already loaded, use showInterstitialAd() api before requesting new ad!");
			} else {
				android.util.Log.w(TAG, "Too frequent banner ad request, try after sometime!");
			}
			return;
		} else if (timeToBlockRequest.get() > 0) {
			android.util.Log.w(TAG, "Try requesting for ad after " + timeToBlockRequest.get() + " seconds");
			if (mAdStatusListener != null) {
				mAdStatusListener.adRequestBlocked(timeToBlockRequest.get());
			}
			return;
		} else {
			// Marks the request as in flight. Every later exit path has to clear this flag, as the
			// validateParams failure below and the response handlers do.
			isRequestInProcess.compareAndSet(false, true);
		}
		//Making the On Device logLevel as the default logLevel
		if (mOnDeviceLogLevel != Log.LOG_LEVEL.none) {
			Log.setLogLevel(mOnDeviceLogLevel);
		}

		// Applied on every call. banner_ad_server_url replaces adServerBaseUrl, and test_ads can
		// only switch test mode on, never off.
		if (mOnDeviceCustomProperties != null) {
			// Replace the Adserver url with the on device ad server url
			if (mOnDeviceCustomProperties.containsKey("banner_ad_server_url")) {
				setAdServerUrl(mOnDeviceCustomProperties.get("banner_ad_server_url"));
			}

			// Replacing Test Ads flag with the on device Test Ads flag
			if (mOnDeviceCustomProperties.containsKey("test_ads")) {
				String test_mode = mOnDeviceCustomProperties.get("test_ads");
				if (!TextUtils.isEmpty(test_mode) && test_mode.equalsIgnoreCase("true")) {
					setTestModeEnabled(true);
				}
			}
		}

		if (!validateParams()) {
			isAdLoaded.compareAndSet(true, false);
			isRequestInProcess.compareAndSet(true, false);
			if (mListener != null) {
				mListener.onFailedToLoadBannerAd(ErrorCodes.MISSING_MANDATORY_REQUEST_PARAMETERS,
					"Mandatory parameters are missing!");
			}
			if(mInterstitialListener != null){
				mInterstitialListener.onFailedToLoadInterstitialAd(ErrorCodes.MISSING_MANDATORY_REQUEST_PARAMETERS,
					"Mandatory parameters are missing!");
			}
			Log.e(TAG, "Mandatory parameters are missing!");
			//Log ad failure
			if (mContext != null) {
				EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
				Event.EventBuilder eventBuilder = new Event.EventBuilder();
				eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("ad_failed").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
				if (eventsManager != null) {
					eventsManager.logEvent(eventBuilder.buildEventForDebug());
				}
			}
			return;
		}
		
		//Display the permission dialog
		if (isRequestForPermissionsEnabled) {
			ArrayList<String> requiredPermsList = new ArrayList<String>();
    		if (isLocationDetectionEnabled()) {
    			requiredPermsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    		}
			// Requested on each loadAd(). The list holds only coarse location and is empty when
			// location detection is off.
			Util.requestPermissions(mContext, requiredPermsList);
		} 
		
		// For Banner Ads, Refresh Ads if Screen Off -> On transition occurs
		// OR on visibliltiy change
		if (mIsInterstitial == false) {
			// This reads adRefreshTime before makeAdRequest applies server settings, so a refresh
			// time that comes only from the server does not register the receiver on this call.
			if (adRefreshTime >= MIN_REFRESH_TIME_SEC
					&& adRefreshTime <= MAX_REFRESH_TIME_SEC) {
				try {
					// Register a receiver. Events broadcasted from this
					// activity will now be received by the callback function.
					mContext
							.registerReceiver(
									screenPowerBroadcastReceiver,
									new IntentFilter(
											Intent.ACTION_SCREEN_ON));
					mContext
							.registerReceiver(
									screenPowerBroadcastReceiver,
									new IntentFilter(
											Intent.ACTION_SCREEN_OFF));
				} catch (Exception e) {
					Log.w(TAG, "Error while registering screen changes broadcast receiver");
				}
			}
		}

		// Continues asynchronously when no advertising id is cached yet.
		checkForAdvertisingId();
	}

	/**
	 * Use to load Interstitial Ad
	 * @param waitToShowInterstitial : flag to indicate whether to call showInterstitialAd() on onInterstitialAdLoaded()
	 */
	protected void loadInterstitialAd(boolean waitToShowInterstitial) {
		// Takes effect for this request: false shows the ad as soon as it loads.
		mShouldWaitToShowInterstitialAd = waitToShowInterstitial;
		loadAd();
	}

	/**
	 * Use to show Interstitial Ad
	 */
	protected void showInterstitialAd() {
		// The flag is cleared before display, so each successful load can be shown once; a second
		// call only logs.
		if (mCanShowInterstitialAd) {
			mCanShowInterstitialAd = false;
			displayAdCreative();
		} else {
			Log.e(TAG, "Ad is not yet loaded. You can call showInterstitialAd() only after receiving onInterstitialAdLoaded() callback");
		}
	}

	/**
	 * <b>This method is to be called after all parameters and attributes has been set.</b><br>
	 * This method takes care of fetching the current ad from server.
	 */
	protected void loadAdInternal() {
		if (mBaseSettingsManager != null) {
			// Settings are re-read on every request, so server changes take effect from the next
			// load.
			mBaseSettingsManagerModel = mBaseSettingsManager.getAdsSettings();
		}
		if (mBaseSettingsManagerModel != null) {
			if (!TextUtils.isEmpty(mBaseSettingsManagerModel.logLevel)) {
				// The server string must match a LOG_LEVEL constant name exactly. It replaces the
				// on-device level set in loadAd().
				Log.setLogLevel(Log.LOG_LEVEL.valueOf(mBaseSettingsManagerModel.logLevel));
			}
		}
		Util.requestAdvertisingIdInfo(mContext);
		// Status 0 (BLOCKED) skips the request. Only the in-flight flag is cleared, and no failure
		// callback fires.
		if (getRequestStatus() != AdState.BLOCKED.getValue()) {
			makeAdRequest();
		} else {
			android.util.Log.w(TAG, "Ad request is blocked for Ad unit id : "+(adUnitId)+" \n Contact AdVendor for assistance!");
			isRequestInProcess.compareAndSet(true, false);
		}
	}

	/**
	 * Return the custom ad server url configured in the ad settings for specific AdUnits
	 */
	private String getCustomAdServerUrl() {
		// Precedence is the matching ad-unit URL, then the global settings URL, then
		// adServerBaseUrl. Only http and https URLs pass isNetworkUrl.
		String adserverUrl = null;
		if (mBaseSettingsManagerModel != null) {
			if (URLUtil.isNetworkUrl(mBaseSettingsManagerModel.adServerUrl)) {
				adserverUrl = mBaseSettingsManagerModel.adServerUrl;
			}
			if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
				for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
					if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
						if (URLUtil.isNetworkUrl(adUnitsModel.adServerUrl)) {
							adserverUrl = adUnitsModel.adServerUrl;
						}
					}
				}
			}
		}
		return adserverUrl != null ? adserverUrl : adServerBaseUrl;
	}

	/**
	 *  Creates a Ad request for a specific Ad Unit.<br>
	 *  After a successful ad response it will automatically trigger a ad display for the creative.
	 */
	private synchronized void makeAdRequest() {
		// requestBaseUrl starts as adServerBaseUrl, and Util.setCustomAdRequest may replace the
		// request from settings. Block times are refreshed from settings before the body is built.
		GenericHttpRequest request = new GenericHttpRequest();
		request.requestBaseUrl = adServerBaseUrl;
		request.httpMethod = "POST";
		request.addRequestHeader("User-Agent", userAgent);
		request.addRequestHeader("Content-Type", "application/json");
		request.addRequestHeader("Accept", "application/json");
		if (mBaseSettingsManagerModel != null) {
			setCustomBannerAdSettings(mBaseSettingsManagerModel);
		}
		if (mBaseSettingsManagerModel != null) {
			request = Util.setCustomAdRequest(request, mBaseSettingsManagerModel, adUnitId);
		}
		JSONObject finalJsonObject = formAdRequestJson();
		if (finalJsonObject != null && finalJsonObject.toString() != null) {
			request.postData = finalJsonObject.toString();
		}

		// Make an ad request here.
		ScheduledThreadPoolExecutor scheduledExecutor = (ScheduledThreadPoolExecutor)RequestPoolExecutor.getExecutor();
		NetworkRequestWorker adRequestTask = new NetworkRequestWorker(request,
				mNetworkListener);
		// With a shut-down executor the request is not sent and no callback fires.
		if (scheduledExecutor.isShutdown() == false) {
			Log.i(TAG, "Making Ad Request: Method: " + request.httpMethod +" URL: " + request.getCompleteRequestUrl());
			if (TextUtils.equals(request.httpMethod, "POST")) {
				Log.d(TAG, "Request POST data: " + request.postData);
			}
			scheduledExecutor.submit(adRequestTask);
		}
	}
	
	
	
	/**
	 * Use to check if Advertising Id is stored in Device or not. If yes then load add else fech device advertising Id
	 */
	private void checkForAdvertisingId() {
		// With a cached id the request is built now; otherwise the id fetch runs first.
		if (TextUtils.isEmpty(Util.getAdvtIdFromCache(mContext))) {
			getAdvertisingId();
		} else {
			loadAdInternal();
		}	
	}

	/**
	 *  Fetch Advertising id
	 */
	private void getAdvertisingId() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			String advtId = null;
			boolean dnt = false;

			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
				} catch (Exception e) {
					Log.e(TAG, "Error in fetching AdvtId. " + (e != null ? e.getLocalizedMessage() : ""));
				}
				try {
					// adInfo is null when the lookup threw. The NullPointerException is caught and
					// the id stays null.
					advtId = adInfo.getId();
					dnt = adInfo.isLimitAdTrackingEnabled();
				} catch (NullPointerException npe) {
					//ignore
				}
				return advtId;
			}

			@Override
			protected void onPostExecute(String advtId) {
				// A non-empty id is stored first. An empty or failed fetch still sends the
				// request, without the id.
				if (mContext !=null) {
					if (!TextUtils.isEmpty(advtId)) {
						// Stored synchronously, before loadAdInternal builds the request.
						Util.setAdvertisingIdInfo(mContext, advtId, dnt);
					}
					loadAdInternal();
				}
			}
		};
		task.execute();
	}
	/**
	 * Use to set values from BaseSettingsManagerModel
	 * @param mBaseSettingsManagerModel
	 */
	private void setCustomBannerAdSettings(BaseSettingsManagerModel mBaseSettingsManagerModel) {
		if (mBaseSettingsManagerModel != null) {
			// Global values are read first, then a matching ad unit overrides them. Block times
			// accept 0 (no block), but a refresh time must be above 0 to count.
			int autoRefreshTime = mBaseSettingsManagerModel.autoRefreshTimeInSec;
			if (mBaseSettingsManagerModel.nextAdRequestTimeInSec >= 0) {
				mAdRequestBlockTimeInSec =  mBaseSettingsManagerModel.nextAdRequestTimeInSec;
			}
			if (mBaseSettingsManagerModel.blockAdRequestTimeInSecForNwError >= 0) {
				mAdRequestBlockTimeForNwErrorInSec = mBaseSettingsManagerModel.blockAdRequestTimeInSecForNwError;
			}
			if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
				for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
					if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
						if (adUnitsModel.autoRefreshTimeInSec > 0) {
							autoRefreshTime = adUnitsModel.autoRefreshTimeInSec;
						}
						if (adUnitsModel.nextAdRequestTimeInSec >= 0) {
							mAdRequestBlockTimeInSec = adUnitsModel.nextAdRequestTimeInSec;
						}
						if (adUnitsModel.blockAdRequestTimeInSecForNwError >= 0) {
							mAdRequestBlockTimeForNwErrorInSec = adUnitsModel.blockAdRequestTimeInSecForNwError;
						}
					}
				}
			}

			// Without a server refresh time, the current value is re-applied through the same
			// clamp. For example, server 5 gives 10, server 600 gives 300, and no server value
			// keeps the publisher's value.
			if (autoRefreshTime > 0) {
				this.setAdRefreshTime(autoRefreshTime);
			} else {
				this.setAdRefreshTime(adRefreshTime);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isInEditMode()) {
			// Stored for the next request's wmax and hmax.
			adContainerWidth = getWidth();
			adContainerHeight = getHeight();
			if (mWebView!=null) {
				if (mWebView.getParent() != null) {
					// The WebView fills this view. When it belongs to the interstitial dialog, it
					// is left to the dialog.
					if (mWebView.getParent() == this) {
						mWebView.layout(0, 0, getWidth(), getHeight());
					}
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Auto-load happens only for XML banners with autoLoad and an ad unit set. It runs on each
		// attach, and loadAd()'s guards reject it while an ad is loaded.
		if (!isInEditMode()) {
			super.onAttachedToWindow();
			if (mIsInterstitial == false) {
				if (TextUtils.isEmpty(adUnitId) == false) {
					if (mAutoLoadFromXml) {
						loadAd();
					}
				}
			}
		}
	}

	/**
	 * Use to set whether to use InApp Browser or Phone's Browser
	 * @param useInAppBrowser
	 */
	public void setUseInAppBrowser(boolean useInAppBrowser) {
		this.useInAppBrowser = useInAppBrowser;
	}

	/**
	 * Use to get InApp Browser or Phone's Browser setting
	 * @return
	 */
	public boolean isUseInAppBrowser() {
		return this.useInAppBrowser;
	}
	
	/**
	 * Allows you to set a flag whether to send device's 
	 * latitude-longitude value in Ad request
	 * @param enable
	 */
	public void setLocationDetectionEnabled(boolean enable) {
		this.locationDetectionEnabled = enable;
	}

	/**
	 * get whether to send device's 
	 * latitude-longitude value in Ad request
	 * @return
	 */
	public boolean isLocationDetectionEnabled() {
		// Whenever the server sends detectLocation it overwrites the local flag, so
		// setLocationDetectionEnabled() holds only until the next check.
		if (mBaseSettingsManagerModel != null) {
			if (mBaseSettingsManagerModel.detectLocation != null) {
				locationDetectionEnabled = mBaseSettingsManagerModel.detectLocation;
			}
		}
		return locationDetectionEnabled;
	}
	
	/**
	 * <p>Enable device id detection<p>
	 * <p><b>Note: Keep this enabled for better targeted campaigns.</b></p>
	 *
	 * @param deviceIdDetection <b>True </b>to detect device id while forming ad request.</br><b>False</b> otherwise.
	 */
	public void setDeviceIdDetection(boolean deviceIdDetection) {
		this.deviceIdDetection = deviceIdDetection;
	}

	/**
	 * Get whether device id detection is enabled or not.
	 *
	 * @return <b>True</b> if device id is detected, <b>False</b> otherwise.
	 */
	public boolean isDeviceIdDetectionEnabled() {
		return this.deviceIdDetection;
	}

	/**
	 * Get current ad server url.
	 *
	 * @return server base ad url.
	 */
	public String getAdServerUrl() {
		return getCustomAdServerUrl();
	}

	/**
	 * Use to set server base ad url.
	 *
	 * @param adServerUrl server base ad url.
	 */
	public void setAdServerUrl(String adServerUrl) {
		this.adServerBaseUrl = adServerUrl;
	}
	
	/**
	 * Network listener to get ad response.
	 * */
	private NetworkRequestListener mNetworkListener = new NetworkRequestListener() {

		// Runs on the executor thread. Every flag change and listener call is posted to the
		// main-thread handler.
		@Override
		public void onNetworkRequestComplete(GenericHttpResponse response,
				GenericHttpRequest originalHttpRequest) {
			// Get the response here.
			Event.EventBuilder eventBuilder = new Event.EventBuilder();
			eventBuilder.setAdUnitId(getAdUnitId());
			eventBuilder.setAdFormat(mIsInterstitial ? "interstitial" : "banner");
			eventBuilder.setRequestUrl(getAdServerUrl());
			// Only a non-null body with a JSON content type is parsed; anything else fails with
			// 1005.
			if (response != null && response.responseData != null && !TextUtils.isEmpty(response.contentType) && response.contentType.contains("application/json")) {
				originalRequest = originalHttpRequest;
				adResponse = BannerAdResponseParser.parserBannerAdResponse(response);
				if (adResponse == null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isAdLoaded != null && isRequestInProcess != null) {
								isAdLoaded.compareAndSet(true, false);
								isRequestInProcess.compareAndSet(true, false);
								if (mListener != null) {
									if (eventBuilder != null) {
										eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(ErrorCodes.ERROR_IN_RESPONSE_PARSING));
									}
									mListener.onFailedToLoadBannerAd(ErrorCodes.ERROR_IN_RESPONSE_PARSING,
											"Error in response parsing");
								}
								if (mInterstitialListener != null) {
									if (eventBuilder != null) {
										eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(ErrorCodes.ERROR_IN_RESPONSE_PARSING));
									}
									mInterstitialListener.onFailedToLoadInterstitialAd(ErrorCodes.ERROR_IN_RESPONSE_PARSING,
											"Error in response parsing");
								}
							}
						}
					});
				} else {
					// A non-negative errorCode marks a failure reported by the server; any
					// negative value is handled as success.
					if (adResponse.errorCode >= 0) {
						// Failed ads
						final String errCodeMsg = TextUtils.isEmpty(adResponse.errorDesc) ? "Unable to serve ad" : adResponse.errorDesc;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (adResponse != null && isAdLoaded != null && isRequestInProcess != null && timeToBlockRequest != null) {
									int errCode = adResponse != null ? adResponse.errorCode : ErrorCodes.UNDEFINED_ERROR;
									isAdLoaded.compareAndSet(true, false);
									isRequestInProcess.compareAndSet(true, false);
									// Only these three server codes start a block of
									// mAdRequestBlockTimeInSec. Any other error code just clears
									// the flags, so the next loadAd() goes through at once.
									if (errCode == ErrorCodes.NO_FILL
											|| errCode == ErrorCodes.INVALID_REQUEST
											|| errCode == ErrorCodes.INTERNAL_SERVER_ERROR) {
										timeToBlockRequest.set(mAdRequestBlockTimeInSec);
										blockAdRequest(timeToBlockRequest.get());
										if (mAdStatusListener != null) {
											mAdStatusListener.adRequestBlocked(mAdRequestBlockTimeInSec);
										}
									}
									if (mListener != null) {
										if (eventBuilder != null) {
											eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(errCode));
										}
										mListener.onFailedToLoadBannerAd(errCode,
												errCodeMsg != null ? errCodeMsg : "Error");
									}
									if (mInterstitialListener != null) {
										if (eventBuilder != null) {
											eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(errCode));
										}
										mInterstitialListener.onFailedToLoadInterstitialAd(errCode,
												errCodeMsg != null ? errCodeMsg : "Error");
									}
								}
							}
						});
					} else {
						//Success case
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (isAdLoaded != null && isRequestInProcess != null) {
									if (eventBuilder != null) {
										eventBuilder.setEvent("ads").setAction("ad_response_received");
									}
								}
								if (mContext != null) {
									EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
									if (eventsManager != null && eventBuilder != null) {
										eventsManager.logEvent(eventBuilder.buildEventForDebug());
									}
								}
								// A banner keeps isRequestInProcess true here; it is cleared only
								// when the page finishes rendering. An interstitial clears it at
								// once, because rendering waits for showInterstitialAd().
								isAdLoaded.compareAndSet(false, true);
								if (mIsInterstitial == true) {
									// Allows exactly one showInterstitialAd() for this response.
									mCanShowInterstitialAd = true;
									isRequestInProcess.compareAndSet(true, false);
									resetTimeToBlockAdRequest();
									if (mInterstitialListener != null) {
										mInterstitialListener.onInterstitialAdLoaded();
									}
									if (!mShouldWaitToShowInterstitialAd) {
										showInterstitialAd();
									}
								} else {
									displayAdCreative();
								}
							}
						});
					}
				}
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						isAdLoaded.compareAndSet(true, false);
						isRequestInProcess.compareAndSet(true, false);
						if (mListener != null) {
							eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(ErrorCodes.INVALID_RESPONSE_FORMAT));
							mListener.onFailedToLoadBannerAd(ErrorCodes.INVALID_RESPONSE_FORMAT,
									"Invalid response received");
						}
						if (mInterstitialListener != null) {
							eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(ErrorCodes.INVALID_RESPONSE_FORMAT));
							mInterstitialListener.onFailedToLoadInterstitialAd(ErrorCodes.INVALID_RESPONSE_FORMAT,
									"Invalid response received");
						}
					}
				});
			}
		}

		@Override
		public void onNetworkErrorOccurred(final NetworkError error,
				GenericHttpRequest originalHttpRequest) {
			mHandler.post(new Runnable() {
				@Override 
				public void run() {
					Event.EventBuilder eventBuilder = new Event.EventBuilder();
					eventBuilder.setAdUnitId(getAdUnitId());
					eventBuilder.setAdFormat(mIsInterstitial ? "interstitial" : "banner");
					eventBuilder.setRequestUrl(getAdServerUrl());
					if (mIsInterstitial == true) {
						mCanShowInterstitialAd = false;
					}
					isAdLoaded.compareAndSet(true, false);
					isRequestInProcess.compareAndSet(true, false);
					// A network error always blocks for mAdRequestBlockTimeForNwErrorInSec (3 s by
					// default) before loadAd() accepts another request.
					timeToBlockRequest.set(mAdRequestBlockTimeForNwErrorInSec);
					blockAdRequest(timeToBlockRequest.get());
					if (mAdStatusListener != null) {
						mAdStatusListener.adRequestBlocked(mAdRequestBlockTimeForNwErrorInSec);
					}
					if (mListener != null) {
						mListener.onFailedToLoadBannerAd(error.errorCode, error.errorMessage);
					}
					if (mInterstitialListener != null) {
						mInterstitialListener.onFailedToLoadInterstitialAd(error.errorCode, error.errorMessage);
					}
					eventBuilder.setEvent("ads").setAction("network_failed");

					// ONLY in case of Banner Ads
					if (autoRetryOnError == true
							&& mIsInterstitial == false
							&& (adRefreshTime >= MIN_REFRESH_TIME_SEC && adRefreshTime <= MAX_REFRESH_TIME_SEC)) {
						startAdRefreshTimer(AD_REFRESH_RETRY_INTERVAL_SEC * 1000, true);
						eventBuilder.setEventMsg("Failed to auto reload banner. Retry will happen after" + AD_REFRESH_RETRY_INTERVAL_SEC + " seconds");
					}
					if (mContext != null) {
						EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
						if (eventsManager != null && eventBuilder != null) {
							eventsManager.logEvent(eventBuilder.buildEventForDebug());
						}
					}
				}
				
			});
		}		
	};

	/**
	 * Use to display ad creative.
	 */
	private synchronized void displayAdCreative() {
		// Creative rendering starts here
		EventsManager eventsManager = null;
		if(mContext!=null){
			eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
		}
		Event.EventBuilder eventBuilder = new Event.EventBuilder();
		eventBuilder.setAdUnitId(getAdUnitId()).setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
		// An empty creative fails with 1011, and so does an exception inside displayAd().
		if (adResponse != null && !TextUtils.isEmpty(adResponse.adm)) {
			try {
				displayAd();
				eventBuilder.setEvent("ads").setAction("ad_showing");
				if (eventsManager != null) {
					eventsManager.logEvent(eventBuilder.buildEventForDebug());
				}
			} catch (Exception e) {
				Log.e(TAG, " Error while displaying ad");
				Log.printStackTrace(e);
				isAdLoaded.compareAndSet(true, false);
				isRequestInProcess.compareAndSet(true, false);
				if (mListener != null) {
					mListener.onFailedToLoadBannerAd(ErrorCodes.INVALID_CREATIVE, "Error while displaying ad");
				}
				if (mInterstitialListener != null) {
					mInterstitialListener.onFailedToLoadInterstitialAd(ErrorCodes.INVALID_CREATIVE, "Error while displaying ad");
				}
			}
		} else {
			isAdLoaded.compareAndSet(true, false);
			isRequestInProcess.compareAndSet(true, false);
			if (mListener != null) {
				mListener.onFailedToLoadBannerAd(ErrorCodes.INVALID_CREATIVE,
						"Invalid or empty creative received");
			}
			if (mInterstitialListener != null) {
				mInterstitialListener.onFailedToLoadInterstitialAd(ErrorCodes.INVALID_CREATIVE,
						"Invalid or empty creative received");
			}
			eventBuilder.setEvent("ads").setAction("ad_showing_failed");
			if (eventsManager != null) {
				eventsManager.logEvent(eventBuilder.buildEventForDebug());
			}
		}
	}

	/**
	 * Use to show Ad by loading in WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private synchronized void displayAd() {
		// originalRequest is set together with the parsed response. Without it there is no base
		// URL, and the load fails with 1005.
		if (originalRequest == null) {
			try {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (isAdLoaded != null && isRequestInProcess != null) {
									Event.EventBuilder eventBuilder = new Event.EventBuilder();
									eventBuilder.setAdUnitId(getAdUnitId()).setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
									isAdLoaded.compareAndSet(true, false);
									isRequestInProcess.compareAndSet(true, false);
									if (mListener != null) {
										eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(ErrorCodes.INVALID_RESPONSE_FORMAT));
										mListener.onFailedToLoadBannerAd(ErrorCodes.INVALID_RESPONSE_FORMAT,
												"Invalid response received");
									}
									if (mInterstitialListener != null) {
										eventBuilder.setEvent("ads").setAction("ad_failed").setEventMsg(String.valueOf(ErrorCodes.INVALID_RESPONSE_FORMAT));
										mInterstitialListener.onFailedToLoadInterstitialAd(ErrorCodes.INVALID_RESPONSE_FORMAT,
												"Invalid response received");
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "Error during firing callback when originalRequest object is null");
							}
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in display ad");
			}
			
			return;
		}
		// Each display builds a new dialog, dismissing any previous one first.
		if (mIsInterstitial) {
			if (mInterstitialDialog != null) {
				mInterstitialDialog.dismiss();
				mInterstitialDialog = null;
			}
			mInterstitialDialog = new InterstitialAdDialog(mContext);
		}

		// Stops any earlier load and swaps in about:blank before the new creative. The
		// WebViewClient filters that blank page, so it fires no impression and no loaded callback.
		clear();

		// Wrap the creative HTML with HTML, head and body (with CSS styling)
        final String adHtml = String.format(Locale.US, "<html>" +
                        "<head><meta name=\"viewport\" content=\"user-scalable=0\"/>" +
                        "<style>body{margin:0;padding:0;}</style></head>" +
                        "<body>" +
                        "<div align=\"center\">%s</div>" +
                        "</body>" +
                        "</html>",
                adResponse.adm);
		
		// Created once and reused for later refreshes, keeping the settings below.
		if (mWebView == null) {
			// Initialize a new WebView to render the creative one time at the 
			// beginning.
			// We might need to reuse it later for different ad responses in case of
			// auto-ad refresh option.
			mWebView = new ZaprWebView(mContext); 
			mWebView.setWebViewClient(mWebViewClient);
			mWebView.setWebChromeClient(mWebChromeClient);
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// API 21 and later only. Compatibility mode lets an https creative load some http
				// content.
				mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The single WebView moves between this view and the dialog. A view can have only one
		// parent, so it is detached first; when it is already a child of this view it stays.
		if (mWebView.getParent() != this) {
			if (mWebView.getParent() != null) {
				ViewGroup parent = (ViewGroup) mWebView.getParent();
				parent.removeView(mWebView);
			}
			
			if (mIsInterstitial == false) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				this.addView(mWebView, params);
			} else {
				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mInterstitialDialog.addView(mWebView, rlParams);
				mInterstitialDialog.addCloseButton();
				mInterstitialDialog.show();
				// The spinner stays until onPageFinished or onReceivedError hides it.
				mInterstitialDialog.showProgressBar(true);
			}
		}
		// adm was passed as a format argument, not as the format, so percent signs in the creative
		// are copied as they are.
		Log.v(TAG, "Rendering Ad HTML:\n" + adHtml);
        // The request URL is the base, so relative links and resources in the creative resolve
        // against the ad server.
        mWebView.loadDataWithBaseURL(originalRequest.getCompleteRequestUrl(), adHtml, "text/html", "UTF-8", null);
	}

	/**
	 * @exclude
	 * Use to unregister receiver for screen off -> on event
	 */
	public void destroy() {
		// Throws when the receiver was never registered, for example with refresh off; that is
		// ignored.
		try {
			mContext.unregisterReceiver(screenPowerBroadcastReceiver);
		} catch (Exception e) {
			//ignore
		}

		try {
			if (mCountDownTimerBlockAdRequest != null) {
				mCountDownTimerBlockAdRequest.cancel();
				mCountDownTimerBlockAdRequest = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Error while stopping CountDownTimerBlockAdRequest");
		}
		
		// Canceling the reference
		this.cancelAdRefreshTimer();
		// The interstitial WebView is reset to about:blank; banner content is kept.
		if (mIsInterstitial) {
			clear();
		}
		originalRequest = null;
		adResponse = null;
		mListener = null;
		mInterstitialListener = null;
		setVisibility(View.GONE);
		if (mHandler != null) {
			// Also drops a pending refreshBannerTask and any posted response handling.
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * @exclude
	 * Use to reset web view container.
	 */
	private void clear() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.loadUrl("about:blank");
			mWebView.clearHistory();
		}
	}

	

	private OnClickListener mAdClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks before any response has arrived do nothing.
			if (adResponse != null) {
				Log.i(TAG,
						(mIsInterstitial ? "Interstitial" : "Banner") + " Ad Clicked");
				if (adResponse.clickTrackers != null) {
					fireClickTrackers();
				}
				if (mListener != null) {
					mListener.onBannerAdClicked();
				}
				if (mContext != null) {
					EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
					Event.EventBuilder eventBuilder = new Event.EventBuilder();
					eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("ad_clicked").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
					if (eventsManager != null) {
						eventsManager.logEvent(eventBuilder.buildEventForDebug());
					}
				}
			}
		}
	};

	private TrackerNetRequestListener mImpressionTrackerListener = new TrackerNetRequestListener();
	/**
	 * Each tracker URL becomes a separate task. The list is then nulled, so a later page finish
	 * for the same response fires nothing. Trackers are dropped when the executor is shut down.
	 */
	private synchronized void fireImpressionTrackers() {
		ScheduledThreadPoolExecutor scheduledExecutor = (ScheduledThreadPoolExecutor)RequestPoolExecutor.getExecutor();
		NetworkRequestWorker trackerTask;
		if (adResponse != null && adResponse.impressionTrackers != null && adResponse.impressionTrackers.size() > 0) {
			for (String trackerUrl : adResponse.impressionTrackers) {
				if (!scheduledExecutor.isShutdown()) {
					trackerTask = new NetworkRequestWorker(new TrackerRequest(
							trackerUrl), mImpressionTrackerListener);
					scheduledExecutor.submit(trackerTask);
				}
			}
		}
		if (adResponse != null) {
			adResponse.impressionTrackers = null;
		}
	}
	
	private TrackerNetRequestListener mClickTrackerListener = new TrackerNetRequestListener();
	/**
	 * Nulled after firing, so click trackers fire at most once per response, whether the click
	 * came from the view or from creative navigation.
	 */
	private synchronized void fireClickTrackers() {
		ScheduledThreadPoolExecutor scheduledExecutor = (ScheduledThreadPoolExecutor)RequestPoolExecutor.getExecutor();
		NetworkRequestWorker trackerTask;
		if (adResponse != null && adResponse.clickTrackers != null && adResponse.clickTrackers.size() > 0) {
			for (String trackerUrl : adResponse.clickTrackers) {
				if (!scheduledExecutor.isShutdown()) {
					trackerTask = new NetworkRequestWorker(new TrackerRequest(
							trackerUrl), mClickTrackerListener);
					scheduledExecutor.submit(trackerTask);
				}
			}
		}
		if (adResponse != null) {
			adResponse.clickTrackers = null;
		}
	}
	
	/**
	 * Stops refresh so the banner is not replaced while the browser is open. inAppBrowserClosed
	 * resumes from adRefreshRemainingTime.
	 */
	private void openUrlInternal(String url) {
		cancelAdRefreshTimer();
		openUrl(url);
	}

	/**
	 * Use to open url
	 * @param url
     */
	public void openUrl(String url) {
		try {
			InAppBrowser browser = new InAppBrowser(mContext,
					mBrowserEventListener);
			browser.loadLandingPageUrl(url);
		} catch (Exception e) {
			Log.e(TAG, "Error while opening landing page URL");
		}
	}
	
	private InAppBrowser.InAppBrowserEventDelegate mBrowserEventListener = new InAppBrowser.InAppBrowserEventDelegate() {
		@Override
		public void inAppBrowserClosed(InAppBrowser inAppBrowser) {
			// Resume or restart the ad refresh on InAppBrowser dialog closing
			if (adRefreshRemainingTime >= 0) {
				if (mCountDownTimer == null) {
					startAdRefreshTimer(adRefreshRemainingTime, false);
				}
			}
			if (mInAppBrowserListener != null) {
				mInAppBrowserListener.inAppBrowserClosed();
			}
		}
		
		public void inAppBrowserOpenUrlInNativeBrowser(InAppBrowser inAppBrowser, String url) {
			if (mInAppBrowserListener != null) {
				mInAppBrowserListener.openingUrlInnativeBrowser(url);
			}
		}
	};
	
	private boolean validateParams() {
		if (TextUtils.isEmpty(adUnitId)) {
			Log.e(TAG,"Mandatory parameter 'AdUnitId' is not set. Use setAdUnitId() method to set adUnitId before calling loadAd()");
			return false;
		}
		
		return true;
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // If URL is valid and default native browser is needed
			if (useInAppBrowser) {
				// Every navigation the creative starts counts as a click: trackers fire, listeners
				// and a click event follow, and true is returned so the WebView itself never
				// navigates.
				try {
					URI uri = new URI(url);
					String scheme = uri.getScheme();
					// Schemes starting with "http" (http, https) open in the in-app browser. Other
					// schemes and unparsable URLs go to an ACTION_VIEW intent.
					if (scheme.startsWith("http")) {
						openUrlInternal(url);
						
						fireClickTrackers();
						
						if (mListener != null) {
							mListener.onBannerAdClicked();
						}
						if (mIsInterstitial == true && mInterstitialListener != null) {
							mInterstitialListener.onInterstitialAdClicked();
						}
						if (mContext != null) {
							EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
							Event.EventBuilder eventBuilder = new Event.EventBuilder();
							eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("ad_clicked").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
							if (eventsManager != null) {
								eventsManager.logEvent(eventBuilder.buildEventForDebug());
							}
						}
						return true;
					}
				} catch (URISyntaxException e) {
					// This will fall to default case and 
					// it will be treated as a invalid url
				}
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Without a matching activity the URL is not opened, but the click is still counted
			// below.
			if (Util.isIntentValid(intent, mContext)) {
				mContext.startActivity(intent);
			} else {
				Log.e(TAG, "Unable to open URL in Native browser. " +
						"No valid activity found for Intent.");
			}
			
			fireClickTrackers();
			
			if (mListener != null) {
				mListener.onBannerAdClicked();
			}
			if (mIsInterstitial == true && mInterstitialListener != null) {
				mInterstitialListener.onInterstitialAdClicked();
			}
			if (mContext != null) {
				EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
				Event.EventBuilder eventBuilder = new Event.EventBuilder();
				eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("ad_clicked").setEventMsg("ad_open_native_browser").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
				if (eventsManager != null) {
					eventsManager.logEvent(eventBuilder.buildEventForDebug());
				}
			}
			return true;
		}
		
		// Set in onPageStarted so that onPageFinished can tell the about:blank reset apart from a
		// creative load.
		private boolean isLoadingBlank = false;
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			isLoadingBlank = "about:blank".equalsIgnoreCase(url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Skipped only when both the load that started and the one that finished are
			// about:blank, which is what clear() produces. The creative is loaded with the request
			// URL as its base, so its finish passes and the steps below run once per rendered ad.
			if (!isLoadingBlank || (isLoadingBlank && !("about:blank".equalsIgnoreCase(url)))){ 
				ZaprBannerAd.this.setVisibility(View.VISIBLE);
				fireImpressionTrackers();
				// For Banner Ads, Start the auto ad refresh timer
				if (mIsInterstitial == false) {
					if (adRefreshTime >= MIN_REFRESH_TIME_SEC
							&& adRefreshTime <= MAX_REFRESH_TIME_SEC) {
						// For example, 30 s becomes 30,000 ms. The timer restarts on each render
						// and replaces any timer already running.
						startAdRefreshTimer(adRefreshTime * 1000, false);
					}
				}
				isRequestInProcess.compareAndSet(true, false);
				// Keeps isAdLoaded true for MIN_REFRESH_TIME_MILLIS (10,000 ms) after render.
				// During that window loadAd() answers adAlreadyLoaded.
				refreshBannerTask();
				resetTimeToBlockAdRequest();
				if(mListener!=null){
					mListener.onBannerAdLoaded();
				}
				if (mInterstitialListener != null) {
					mInterstitialListener.onInterstitialAdShown();
				}
				// Non-null for interstitials, because displayAd() creates the dialog before
				// loading.
				if (mIsInterstitial == true) {
					mInterstitialDialog.showProgressBar(false);
				}
				if (mContext != null) {
					EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
					Event.EventBuilder eventBuilder = new Event.EventBuilder();
					eventBuilder.setAdUnitId(getAdUnitId()).setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner").setEvent("ads").setAction("ad_shown");
					if (eventsManager != null) {
						eventsManager.logEvent(eventBuilder.buildEventForDebug());
					}
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		// This overload is called only on API 23 and later. It hides the interstitial spinner but
		// fires no failure callback.
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			if (mIsInterstitial == true) {
				mInterstitialDialog.showProgressBar(false);
			}
		}
	};
	
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d(TAG, "JS Console Message:: " + consoleMessage.message());
			return true;
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(TAG, "JS Alert Dialog:: " + message);
			result.cancel();
			return true;
		}
	};


	/**
	 * Forms out bid request JSON
	 * @return
	 */
	private JSONObject formAdRequestJson() {
		JSONObject bidReqJsonObj = null;
		try {
			bidReqJsonObj = new JSONObject();

			// A fresh UUID is generated for every request.
			bidReqJsonObj.put("id", UUID.randomUUID().toString());
			if (isTestModeEnabled()) {
				bidReqJsonObj.put("test", 1);
			}

			JSONObject extJsonObj = new JSONObject();
			extJsonObj.put("adunitid", adUnitId);
			extJsonObj.put("ts", Util.getCurrentTimestamp());
			extJsonObj.put("adf", mIsInterstitial ? Constants.AD_FORMAT.interstitial.name() : Constants.AD_FORMAT.banner.name());
			bidReqJsonObj.putOpt("ext", extJsonObj);

			if (userInfo != null) {
				JSONObject userJsonObject = new JSONObject();
				if(TextUtils.isEmpty(userInfo.getGender()) ==  false) {
					userJsonObject.put("gender",userInfo.getGender());
				}
				// Years of birth of 1920 or earlier are left out.
				if(userInfo.getYob() > 1920) {
					userJsonObject.put("yob",userInfo.getYob());
				}
				bidReqJsonObj.put("user", userJsonObject);
			}

			// Adding Device Object
			JSONObject deviceJsonObject = new JSONObject();
			String advtId = Util.getAdvtIdFromCache(mContext);
			boolean doNotTrackFlag = Util.getDoNotTrackStatus(mContext);
			if (TextUtils.isEmpty(advtId) == false) {
				deviceJsonObject.put("ifa", advtId);
			}
			if (doNotTrackFlag) {
				deviceJsonObject.put("lmt", 1);
			}
			if (isDeviceIdDetectionEnabled()) {
				String androidId = Util.getSha1HashedAndroidId(mContext);
				if (TextUtils.isEmpty(androidId) == false) {
					deviceJsonObject.put("dpidsha1", androidId);
				}
			}
			JSONObject geoObj = new JSONObject();
			geoObj.put("country", Util.getDeviceCountry(mContext));
			if (isLocationDetectionEnabled()) {
				LocationValue location = LocationManager.getLocation(mContext.getApplicationContext());
				if (location != null) {
					geoObj.put("lat", location.latitude);
					geoObj.put("lon", location.longitude);
					geoObj.put("type", 1);
					JSONObject extLocationObject = new JSONObject();
					// Age in whole seconds; for example, a fix 90,500 ms old gives 90.
					long diffInSec = (System.currentTimeMillis()-location.timestamp)/1000;
					extLocationObject.put("loc_age", diffInSec);
					geoObj.put("ext", extLocationObject);
				}
			}
			deviceJsonObject.put("geo", geoObj);
			deviceJsonObject.put("connectiontype", Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.CONNECTION_TYPE));
			if(TextUtils.isEmpty(String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.CARRIER))) == false) {
			deviceJsonObject.put("carrier", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.CARRIER)));
			}
			deviceJsonObject.put("osv", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.OS_VERSION)));
			deviceJsonObject.put("ppi", Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.PPI_SCREEN_DENSITY));
			deviceJsonObject.put("w", (int)Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.SCREEN_WIDTH));
			deviceJsonObject.put("h", (int)Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.SCREEN_HEIGHT));
			deviceJsonObject.put("hwv", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.HARDWARE_VERSION)));			
			deviceJsonObject.put("make", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.MAKE)));
			deviceJsonObject.put("model", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.MODEL)));
			deviceJsonObject.put("osv", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.OS_VERSION)));
			deviceJsonObject.put("language", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.LANGUAGE)));
			deviceJsonObject.put("ua", userAgent);

			JSONObject deviceExtObj = new JSONObject();
			deviceExtObj.put("osName", String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.OS)));
			deviceJsonObject.put("ext", deviceExtObj);
			bidReqJsonObj.put("device", deviceJsonObject);

			// Adding App Object
			JSONObject appJsonObj = new JSONObject();
			appJsonObj.put("name",String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_NAME)));
			appJsonObj.put("ver",
					String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_VERSION)));
			appJsonObj.put("bundle",String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_BUNDLE)));
			bidReqJsonObj.put("app", appJsonObj);
			
			// Adding Impression object
			// Current : only one impression per ad request
			JSONArray impJsonArray = new JSONArray();
			JSONObject impressionJsonObj = new JSONObject();
			impressionJsonObj.put("displaymanagerver", "5.0.0");
			
			if (mIsInterstitial == true) {
				impressionJsonObj.put("instl", 1);
			}
			JSONObject bannerJsonObj = new JSONObject();
			// Interstitials send the screen size and overwrite the stored container size. Banners
			// send the last size from onLayout, and each key is sent only when its value is above
			// 0.
			if (mIsInterstitial == true) {
				// For interstitial ad - send device screen size
				adContainerWidth = (int) Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.SCREEN_WIDTH);
				adContainerHeight = (int) Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.SCREEN_HEIGHT);
			}
			if (adContainerWidth > 0 || adContainerHeight > 0) {
				if (adContainerWidth > 0) {
					bannerJsonObj.put("wmax", String.valueOf(adContainerWidth));
				}
				if (adContainerHeight > 0) {
					bannerJsonObj.put("hmax", String.valueOf(adContainerHeight));
				}
			} 

			JSONObject bannerExtObj = new JSONObject();
			bannerExtObj.put("orientation", (int)Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.ORIENTATION));
			bannerJsonObj.put("ext", bannerExtObj);
			
			impressionJsonObj.put("banner", bannerJsonObj);

			impJsonArray.put(impressionJsonObj);
			bidReqJsonObj.put("imp", impJsonArray);
			
		} catch (JSONException | NullPointerException e) {
			if (mContext != null) {
				EventsManager eventsManager = EventsManager.getInstance(mContext.getApplicationContext());
				Event.EventBuilder eventBuilder = new Event.EventBuilder();
				eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("net_request_json_error").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
				if (eventsManager != null) {
					eventsManager.logCrash(e, eventBuilder);
				}
			}
			Log.e(TAG, "Error while creating ad request JSON");
			Log.printStackTrace(e);
		}
		return bidReqJsonObj;
	}

	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Pause if hidden, resume if visible
		if (visibility == View.VISIBLE && this.isShown()) {
			if (this.adRefreshRemainingTime >= 0) {
				if (mCountDownTimer == null) {
					Log.v(TAG,
							"Starting ad refresh timer as visibility is changed to : "
									+ visibility);
					startAdRefreshTimer(adRefreshRemainingTime, false);
				}
			}
		} else {
			Log.v(TAG, "Visibility is changed to : " + visibility);
			cancelAdRefreshTimer();
		}
	}
	
	/**
	 * @exclude
	 * Use to start Ad refresh timer
	 * @param timeInMillisec
	 * @param reloadImmediately
     */
	private synchronized void startAdRefreshTimer(long timeInMillisec,
			boolean reloadImmediately) {
		// Only one refresh timer exists at a time, ticking every 1000 ms.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		mCountDownTimer = new AdRefreshTimer(this,
				timeInMillisec, 1000, reloadImmediately);
		mCountDownTimer.start();
	}

	private synchronized void cancelAdRefreshTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}
	
	/**
	 * <b>Use for check whether Screen is on/Off
	 * @param context
	 * @return
     */
	protected static boolean isScreenOn(Context context) {
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// isInteractive is used from API 20, isScreenOn before that. Errors count as the
			// screen being on.
			return (android.os.Build.VERSION.SDK_INT >= 20 && pm.isInteractive())
				|| (android.os.Build.VERSION.SDK_INT < 20 && pm.isScreenOn());
		} catch (Exception e) {
			Log.printStackTrace(e);
			Log.w(TAG, "Error in getting screen on/off state");
			return true;
		}
	}
	
    /**
     * <b>Use for Broadcast receiver for Screen off and on event to have auto ad refresh feature, 
     * for Interstitial not to refresh
     */
    private BroadcastReceiver screenPowerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on resumes from the remaining time when refresh is within range; screen off
            // cancels the timer.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            	if (adRefreshRemainingTime >= 0 && (adRefreshTime >= MIN_REFRESH_TIME_SEC
    					&& adRefreshTime <= MAX_REFRESH_TIME_SEC)) {
    				Log.v(TAG, "Screen on. Starting ad refresh timer");
    	            startAdRefreshTimer(adRefreshRemainingTime, false);
            	}
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            	Log.v(TAG, "Screen off");
	            	cancelAdRefreshTimer();
            }
        }
    };

    /**
     * Dialog to show interstitial dialog
     */
	private class InterstitialAdDialog extends Dialog {
		private Context mDialogContext;
		private RelativeLayout mParentLayout;
		private ImageView mCloseButton;
		private ProgressBar mProgressBar;
		/**
		 * Full-screen dialog holding the interstitial WebView over mInterstitialAdBackgroundColor,
		 * with a spinner centred and hidden until displayAd shows it.
		 */
		public InterstitialAdDialog(Context dialogContext) {
			super(dialogContext, 16973841);
			mDialogContext = dialogContext;
			// The back key dismisses, which runs the same dismiss listener as the close button.
			setCancelable(true);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mParentLayout = new RelativeLayout(mDialogContext);
			mParentLayout.setBackgroundColor(mInterstitialAdBackgroundColor);
			setContentView(mParentLayout, layoutParams);
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					Log.d(ZaprBannerAd.TAG,"Interstitial dialog closed");
					// Clears the flags so the next interstitial load is accepted.
					isAdLoaded.compareAndSet(true, false);
					isRequestInProcess.compareAndSet(true, false);
					if (mInterstitialListener != null) {
						mInterstitialListener.onInterstitialAdClosed();
					}

					if (ZaprBannerAd.this.mContext != null) {
						EventsManager eventsManager = EventsManager.getInstance(ZaprBannerAd.this.mContext.getApplicationContext());
						Event.EventBuilder eventBuilder = new Event.EventBuilder();
						eventBuilder.setAdUnitId(getAdUnitId()).setEvent("ads").setAction("ad_closed").setRequestUrl(getAdServerUrl()).setAdFormat(mIsInterstitial ? "interstitial" : "banner");
						if (eventsManager != null) {
							eventsManager.logEvent(eventBuilder.buildEventForDebug());
						}
					}
				}
			});
			
			mProgressBar = new ProgressBar(mDialogContext);
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.GONE);
			RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mParentLayout.addView(mProgressBar, progressLp);
		}
		
		public void showProgressBar(boolean isVisible) {
			if (mProgressBar != null) {
				if (isVisible) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}
		
		public void addCloseButton() {
			Drawable closeIcon = Util.getDrawableFromBase64(mDialogContext.getResources(), "iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAALIUlEQVR4Xu2djVHbMBTH1QkwE+BOgDsB6QRNJyCdgHSCphNAJyBMUDoBdALoBKQTECag93Ol9qHItiTLH4B1l4NLZFl6f71PPUlv1FRGRYE3o+rN1Bk1ATKySTABMgEyMgqMrDsTh0yAtKZArpQ60K3wPx9ZNkopPpTf4v/WL+6jgbFzSKGUOlJKzZRSmf77jy5ZlqnDw8MndPr165fabrc27a6VUnzJ359Kqds+iBvzjjECcqyUmhsQ8jxXR0dHir+z2UwBQlGAU3O5vb0twbm+vlabzUb9/Pmz/CvAuVRKXTS31F+NsQACB5RAZFmWffjwoSQ+H4BIWQAEgPj8+PEDwOAcAwwcNGgZGhBAWCqlCkCYz+flBy7oo4DF5eWluri4KAHSouxsSK4ZChCAWKGQj4+P1Wq1CuKE379/G9FT4qbF0JM24KyDA6P7m+GlDfoBONoQoH+9i7O+AUH4n2ZZNjs5OVGLxaIRCJS0ETFGHzST938No3eMCLSNALstgDk7OyuB2W63sM3nPo2AvgBBBn1BPCGSTk9Pa4FAtiNK+DgsphA8duoiDo1oRExWFYD5/Plz2QelFGLsqzYGWr2/6eE+AIErvud5ngMExHAVxBAzc71eJwehigiAA5cul8tK8QYgALP5Kxc/ds0tXQNywuxi0IDhUtYAgewGiCELfaQfLr0DlwKK7iNGyLeu+toVIIio8yzL5gDBYO0yFiDsftUBAyAAs91ukWOfuhBhXQACGFd5nhffv393OnHfvn0rZ2Nq/ZBq1sLJ9A/Dwy44m+/fv6fvePvvU4OSGpASjKIoiqurqx0RBVegQxjUcyhEBNAhthhjIgHK7d+BJAUlJSCAcVcUReYCAzMS5TlWrqhT/Igq2yIToODpv03FKakAqeWMT58+Da6023Ikkwl9KEsXnJICkBcPhgEBhX9+ft4pKCkAwceY39zcPNEZDw8PZXDwuegLXw5CrxA52Nvb+/cInPL27VtjfeGrRJe2gCyzLDtFZ9gh8Xfv3r04MAyVGSsTUBZhfRFqwbOPKm0AwQO/gYVtP+Ml6IwmarrEF8qfsSul3sV69LGAoDduFotFbsvU1wCGAcul6PX4CbMAys7SZRPQsYCc5Xl+YusNTFuXV97Uief8O36KNInRJ4jrzWZDeIUwS1CJAaQUVXjhMlCI04dsfW5+RhC1HJXx6tEf0nkEpI8fS90eLLpiALmaz+czAJHlJSvxJtBcSh5P/vrvMiSevHcJBWSRZdk5okqudRObQp6+5sLSgYx9Ea1nkm63W7S8dyg7FJC71WqVf/nCWtPf8lpFlT35EF2AIP0ToeAJrXiVEECIoZ/f3d094Y4UVhVpPvY6uVfvE1Uy+V2kCbUptikMQDiMOlTvxSUhgGDmFtLMhYht03QQf8YYEItAbegS9KxcPBPOXVAbsjIgSAWvJ6y3LvEFhLypq9TcQWgFL1+WFBznS02Xc6eVsW8TO/VquMTL4vIFZD2fz4+lZZWCO1xyt+TvHqLDLjCIv8GtJq0oFhWbSzTIpBTtLp1aL/EF5H69XmfkUJmCeMGyaFtchOkalK7faXvw2mHGa99vopcPIKWpi7iSSQr7+/vJnMCuCSSJ0Me70KvQyxScZejlo9x9ALlcLBYfpDInb6oqnadpBlT93geh+niHGZ8dUtFiuFFs+QCyI666kvFdEqzLtl2TzH6fr9hqAqSMW9nWVUpxZQ+mC8J10WaTJEC839/f/6smfJJaa6sJkCUJh1Iekmvruz+jqdN9iK8hwDDjwq+RucQ4iZvNpnYBqwmQHf3RV9wqBSFTtBE7qXjOjm9pUf9Db0hyNt0EyPVqtTqSsSvCyjoBuU1fvZ5tQ9A2z3p1zqMSho/03b5+/UoCHvEZHO0oQB6JIBNrMqWtJ+sxjidVYggb80xov3zq25EIYmV8p1T1gQ11HMJesjsTazIdePOmial8uhpWJ4TAIXXDehFX+/Hx8d+D6BRC8jqxzuwUftJwHXXL+JVsMEW4JG5YqlwattfvaUua4D51Yt8f+5wdRtETmkUr537GIEAEy8X2r9VzdQSn4SbAWr088mFb5LcBZJHneRkyMWVoQOhHFSguenXlwIZgYwOifbjKVcQ6DlnNZrMvMjw+BkB8QRkDGPS1wihiexybSndKECBjSvOp45SxgAG1SZ6TUXJtpU6AhIiZlHU7BWQSWeFQpRRZk1IPp//OEymV+o4fMjSHvHazdwcQEUJOMHfCmvBx+nzqhL21fW176aKNH1KGTuwQ8hQ6CQNJRjrE0gXJWsGhE948BRfD6P+kdurgYunXTOH3eES6CL9PC1TxeHSyQLWzhCtCyC26Wv9oSuWcsq3QAdtLFymWcMskBzuEPCU5NENjJzmIpYtWSQ68ebter/dkPKarWFGXs7nLtl3wVKQBPejTVSsR9Vn+mxLlmhlip0aXiXJlKqm9GSWl2Opz9vbxLjuVlCRuvvPZTeXDIU6xNSVbV7NNRbJ1o7iiRV9AdrYjpAijoPjsJG461ZWOkiR0cYo4IiNCSP1/xA6XdLEdoYxrVewOiu78a9iw42tdGSL6cgj1bxeLxaFMJEjBJSZWhpyF1fs+exFOIcOQzZop0mQrdpnVJsfJGR0CSLnpMzWX0Bk4hXbb7lyKZVUULh99unVsMzsJGII7vLdGhwBCRzfL5fJAHuQl9mNHD+QlPOjSh1oXcmWG9wH2oYCUJrB9lERfCdhjBs5OrBb79725I8TKkrS4ns/nR9PRGv9JUnO0hrfuiFHq5pkyvmV7oq9VdCGq7KNGxJY/r63QsUpdPlcez4TokkdJiFNwxixdkvbNPhVJbK3u7XgmBsQBZpjBB9MBZk9PKhWKHEnS2wFmgFKKLjsRrC9PO+k0j2jM5emLzM5gUdVGh8jul4dgYr/b93K85POzXBEGnEq+3263gx2CaYC55NooOxosDhmOmH/jfQSiozfkIQoimtu4D71pZKF+iKs99Ml1URSH9nm2L018ucSUOJ/4l947GKw3UlhZNjC1oBCjwnl8zoXT4uyzXVKDEesYVtEVUDZFUey5OAWTGAvkuR2SiWjCkrSPEhFgEBqJsqhchEwhsmS7tZyCnmFb9XM5fhwPHH1hH9LWBWeksrIqdUqWZaVOcd2KBuuzZ3us3AJXsDffdbCnsKaS6AybgKk5xLQPp6yxviC+zFgxFQCDAet7A0ejXugrfXbdlyXuQMGa4hjWVgq8D5Flv4NOn8pFILuCdaHjYMDUXXBpLZ618jOaBtgVh8j3ovAu8zw/YOZV3R1oLnQkMNfXQhW6gf7AqVWHedIfft9sNihv7vzr9L6mPgABHEQYu05PcKwIt9Rdi2ouldSXBzdNqqDfEUXy3t2qh1nPgLP1KiI2O/1PLqL60iFV44RbzrIsO2KwdRc6mgawyOTVq6Fn63JOCyCYq1ebjpYy1/npW0ZZz0DsdsoVXTiGQbNUn87JjDsAmKoLHasatdffqy4nDjlT2LpXEfFE/7wOPw4dfF39vkRWVR9InGAGHjKDAQcHTK6xpBys3RbKGk5AhGrRBEcAQu9AdOmHxNCQvC/A4YL7PUAxIibkCm6fF8MJRgTqlCMyCrm5kzNvexNNVX0dmkNc/QIYAMKi2UPsAI75a85p9yE+Tpy58huxBhBavBkQOJFnMG4Ywg/xoVtdHYwAwOGDpfb/JDW+yLKd8x8xAhwRAEQRFhIA8BmcE54ThzSBSI6TyXOS/5vn2N1qdrjK/5vaHcXvYxRZoyDMUJ2YABmK8hXvnQCZABkZBUbWnYlDJkBGRoGRdecPmvQ7zsrp8+oAAAAASUVORK5CYII=");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					Util.dipToPixel(40),
					Util.dipToPixel(40));
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			// setMargins takes pixels, so this is 5 px, not 5 dp. The button is 40 dp square at
			// the top right.
			int margin = 5;
			lp.setMargins(0, margin, margin, 0);
			mCloseButton = new ImageView(mDialogContext);
			mCloseButton.setImageDrawable(closeIcon);
			mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mParentLayout.addView(mCloseButton, lp);
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InterstitialAdDialog.this.dismiss();
				}
			});
		}
		
		/**
		 * Not a Dialog override. It adds to the root RelativeLayout, so RelativeLayout rules
		 * apply.
		 */
		public void addView(View child, ViewGroup.LayoutParams params) {
			if (mParentLayout != null) {
				mParentLayout.addView(child, params);
			}
		}
	}

	/**
	 * Set flag after 10 seconds for banner to refresh
	 */
	private void refreshBannerTask() {
		// Runs on the main-thread handler. destroy() removes it together with every other pending
		// callback.
		try {
			mHandler.postDelayed(new Runnable() {//set flag after a delay to refresh banner
				@Override
				public void run() {
					isAdLoaded.compareAndSet(true, false);
					isRequestInProcess.compareAndSet(true, false);
				}
			}, MIN_REFRESH_TIME_MILLIS);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Block Ad Request for seconds provided
	 * @param adRequestBlockTimeInSec
     */
	private void blockAdRequest(int adRequestBlockTimeInSec) {
		try {
			if (mCountDownTimerBlockAdRequest != null) {
				mCountDownTimerBlockAdRequest.cancel();
				mCountDownTimerBlockAdRequest = null;
			}
			// For example, 10 s becomes a 10,000 ms timer whose ticks each second decrement the
			// counter. onFinish sets 0 however many ticks ran.
			mCountDownTimerBlockAdRequest = new CountDownTimer(adRequestBlockTimeInSec*1000, 1000) {

				/**
				 * Callback fired on regular interval.
				 *
				 * @param timeLeftInMillis The amount of time until finished.
				 */
				@Override
				public void onTick(long timeLeftInMillis) {
					timeToBlockRequest.decrementAndGet();
				}

				/**
				 * Callback fired when the time is up.
				 */
				@Override
				public void onFinish() {
					timeToBlockRequest.set(0);
				}
			};
			mCountDownTimerBlockAdRequest.start();
		} catch (Exception e) {
			Log.e(TAG, "Error in processing blockAdRequest()");
			Log.printStackTrace(e);
		}
	}

	/**
	 *  Reset Block Ad Request time
	 */
	private void resetTimeToBlockAdRequest() {
		try {
			if (mCountDownTimerBlockAdRequest != null) {
				// Only when a block timer exists; otherwise the counter is left unchanged.
				timeToBlockRequest.set(0);
				mCountDownTimerBlockAdRequest.cancel();
				mCountDownTimerBlockAdRequest = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in processing resetTimeToBlockAdRequest()");
			Log.printStackTrace(e);
		}
	}

	/**
	 *  Enum for Ad State
	 *  1 -> Ad State LIVE_AD
	 *  2 -> Ad State TEST_AD
	 *  0 -> Ad State BLOCKED
	 */
	private enum AdState {
		/**
		 * Values match requestStatus from settings, where -1 means none of these.
		 */
		LIVE_AD(1), TEST_AD(2), BLOCKED(0);

		private int value;

		AdState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
