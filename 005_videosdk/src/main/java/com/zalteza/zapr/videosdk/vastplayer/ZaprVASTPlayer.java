package com.zalteza.zapr.videosdk.vastplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprVASTDataModel;
import com.zalteza.zapr.videosdk.vastplayer.processor.ZaprVASTMediaPicker;
import com.zalteza.zapr.videosdk.vastplayer.processor.ZaprVASTProcessor;
import com.zalteza.zapr.videosdk.vastplayer.util.ZaprMediaSelector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * A class to interact with the iab vast player. Use this class to load and play vast (Video) ad.
 *
 */
public class ZaprVASTPlayer {
    // Our Log tag
    private static final String TAG = "ZaprVASTPlayer";
    // Context
    private WeakReference<Context> context;
    // VAST model
    private ZaprVASTDataModel vastModel;
    //can be used by the caller activity to check what error occured
    public static final int ERROR_NONE = 0;
    /**
     * Codes passed to vastError. Besides the network and open/read failures raised here, any
     * nonzero value returned by ZaprVASTProcessor.process goes straight to the listener, so those
     * results and these constants must stay aligned.
     */
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_XML_OPEN_OR_READ = 2;
    public static final int ERROR_XML_PARSE = 3;
    public static final int ERROR_SCHEMA_VALIDATION = 4;
    public static final int ERROR_POST_VALIDATION = 5;
    public static final int ERROR_EXCEEDED_WRAPPER_LIMIT = 6;
    public static final int ERROR_VIDEO_PLAYBACK = 7;
    //handler for the receiver
    private Handler handler;
    //listener
    private VASTPlayerListener listener;
    //result receiver
    private ResultReceiver resultReceiver;
    //should use inapp browser?
    private boolean useInAppBrowser = true;
    //should show button for closing video skip ad
    private boolean isVideoSkipingEnabled = false;
    /**
     * Rewarded-ad settings. They reach the player only when isRewardedVideoAd is true; otherwise
     * play() leaves these extras off the intent.
     */
    private boolean isBackKeyEnabledForRewardedVideo = false;
    private boolean isRewardedVideoAd = false;
    public String backKeyPressMessageForRewardedVideo = "Press back key to dismiss the ad";
    /**
     * Sent as given in the intent; no range check is applied here.
     */
    private int closeButtonDelayInSec = 0; //After 'closeButtonDelay' sec show the close button

    /**
     * The context must be an Activity, because ready and error callbacks are posted through
     * Activity.runOnUiThread. Only a weak reference is kept, so the player does not keep the
     * Activity alive.
     */
    public ZaprVASTPlayer(Context context, VASTPlayerListener listener) {
        this.context = new WeakReference<>(context);
        this.listener = listener;
    }

    /**
     * Provide the vast url
     *
     * @param urlString -- url of the vast xml
     */
    public void loadVideoWithUrl(final String urlString) {
        Log.d(TAG, "loadVideoWithUrl " + urlString);
        // Cleared before any check, so play() does nothing after a failed or pending load rather
        // than showing a previous ad.
        vastModel = null;
        //check if we are connected to the internet
        if (context == null || context.get() == null || !Util.isConnectedToInternet(context.get())) {
            // Reported without starting the download.
            sendError(ERROR_NO_NETWORK);
            return;
        }
        //start thread to load the xml
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread because URL.openStream blocks on the network.
                BufferedReader in = null;
                StringBuffer sb;
                try {
                    //read the url
                    URL url = new URL(urlString);
                    in = new BufferedReader(new InputStreamReader(url.openStream()));
                    sb = new StringBuffer();

                    String inputLine;
                    //append url response
                    while ((inputLine = in.readLine()) != null) {
                        // readLine strips line terminators, so each line gets the platform
                        // separator back before the XML is parsed.
                        sb.append(inputLine).append(System.getProperty("line.separator"));
                    }
                } catch (Exception e) {
                    //send error cant open or read
                    sendError(ERROR_XML_OPEN_OR_READ);
                    Log.e(TAG, e.getMessage());
                    // Any failure, including a malformed URL, ends here with a single
                    // ERROR_XML_OPEN_OR_READ. Parsing is never attempted on partial data.
                    return; //nothing to be done here
                } finally {
                    try {
                        // Runs on success and failure alike. A close error is ignored because the
                        // text is already read or the error already sent.
                        if (in != null) in.close();
                    } catch (IOException ignored) {
                    }
                }
                //load the vast
                loadVideoWithData(sb.toString(), null);
            }
        });
        // Parsing then runs on a second thread started by loadVideoWithData, which checks the
        // network again. The URL path never has a cached media file.
        thread.start();
    }

    /**
     * Provide the vast xml data
     *
     * @param xmlData -- VAST XML Data
     */
    public void loadVideoWithData(final String xmlData, final String cachedVideoFileUrl) {
        Log.v(TAG, "loadVideoWithData\n" + xmlData);
        // Same reset as in loadVideoWithUrl. This method is also reached after a URL download
        // completes.
        vastModel = null;
        //check if we are connected to the internet
        if (context == null || context.get() == null || !Util.isConnectedToInternet(context.get())) {
            sendError(ERROR_NO_NETWORK);
            return;
        }
        //start a thread to read the xml and then parse & validate it
        final Context playerContext = context.get();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //create a mediapicker
                ZaprVASTMediaPicker mediaPicker = new ZaprMediaSelector(playerContext);//default
                //create a processor
                ZaprVASTProcessor processor = new ZaprVASTProcessor(mediaPicker);
                //let it process the xml data
                int rtn = processor.process(xmlData);
                //ask for the model
                if (rtn == ERROR_NONE) {
                    // The model is set only on ERROR_NONE, and before sendReady, so play() called
                    // from vastReady finds it.
                    vastModel = processor.getModel();
                    // Null when no cached file is given.
                    vastModel.setCachedMediaFileUrl(cachedVideoFileUrl);
                    //post ready
                    sendReady();
                } else {
                    //post what error occurred
                    sendError(rtn);
                }
            }
        });
        thread.start();
    }

    /**
     * Call this method when you're done using the object.
     * The object must be dereferenced. (Making it null is a best practice)
     */
    public void destroy() {
        // Drops every reference the player holds. Callbacks already posted to the UI thread check
        // listener again, so they are skipped after this.
        resultReceiver = null;
        listener = null;
        context = null;
    }

    private ResultReceiver getResultReceiver() {
        if (resultReceiver == null) {
            // Handler() binds to the looper of the thread that first calls play, so results arrive
            // on that thread.
            handler = new Handler();
            // Created once and reused by later play() calls.
            resultReceiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    // Only code 145 with a non-empty actionType is forwarded. Other codes, unknown
                    // action names, and results arriving after destroy() cleared the listener are
                    // ignored.
                    if (resultCode == ZaprVASTActivity.RESULT_CODE && resultData != null) {
                        String actionType = resultData.getString("actionType");
                        if (!TextUtils.isEmpty(actionType) && listener != null) {
                            if ("vastClick".equals(actionType)) {
                                listener.vastClick();
                            } else if ("vastComplete".equals(actionType)) {
                                listener.vastComplete();
                            } else if ("vastDismiss".equals(actionType)) {
                                listener.vastDismiss();
                            } else if ("firstQuartile".equals(actionType)) {
                                listener.firstQuartile();
                            } else if ("midPoint".equals(actionType)) {
                                listener.midPoint();
                            } else if ("vastStarted".equals(actionType)) {
                                listener.vastStarted();
                            } else if ("thirdQuartile".equals(actionType)) {
                                listener.thirdQuartile();
                            }
                        }
                    }
                }
            };
        }
        return resultReceiver;
    }

    /**
     * Call this method to start playing the vast video ad.
     * But remember, you must call LoadVideoWithUrl/Data before calling this method
     */
    public void play() {
        Log.d(TAG, "play");
        // Nothing is reported to the listener here; a load must have reached vastReady first.
        if (vastModel == null) {
            Log.w(TAG, "vastModel is null; nothing to play");
            return;
        }

        //check the network connection
        if (context == null || context.get() == null || !Util.isConnectedToInternet(context.get())) {
            sendError(ERROR_NO_NETWORK);
            return;
        }
        //create the intent
        Intent vastPlayerIntent = new Intent(context.get(), ZaprVASTActivity.class);
        // These extra keys are the names the launched activity is handed, so renaming one here
        // alone breaks that link. The model travels inside the intent, so it must stay Parcelable
        // or Serializable.
        vastPlayerIntent.putExtra("useInAppBrowser", isUseInAppBrowser());
        vastPlayerIntent.putExtra("videoSkipEnabled", isVideoSkipingEnabled);
        vastPlayerIntent.putExtra("ZaprVASTDataModel", vastModel);
        vastPlayerIntent.putExtra("closeButtonDelayInSec", closeButtonDelayInSec);
        vastPlayerIntent.putExtra("vastPlayerListener", getResultReceiver());
        // For a non-rewarded ad the rewarded extras are left out entirely, not sent as false.
        if (isRewardedVideoAd) {
            vastPlayerIntent.putExtra("isRewardedVideoAd", isRewardedVideoAd);
            vastPlayerIntent.putExtra("isBackKeyEnabledForRewardedVideo", isBackKeyEnabledForRewardedVideo);
            vastPlayerIntent.putExtra("backKeyPressMessageForRewardedVideo", backKeyPressMessageForRewardedVideo);
        }
        //start the activity
        context.get().startActivity(vastPlayerIntent);
    }

    // Sends call back that the vast is ready
    private void sendReady() {
        Log.d(TAG, "sendReady");
        // Posted to the UI thread because loads finish on worker threads.
        if (listener != null && context.get() != null) {//now runs on UI thread
            ((Activity) context.get()).runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again because destroy() may run between posting and running.
                    if (listener != null)
                        listener.vastReady();
                }
            });
        }
    }

    // Send call back there was an error (prep failed)
    private void sendError(final int error) {
        Log.d(TAG, "sendError");
        // Same UI-thread posting and listener recheck as sendReady, since errors are also raised
        // from worker threads.
        if (listener != null && context.get() != null) {//now runs on UI thread
            ((Activity) context.get()).runOnUiThread(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.vastError(error);
                }
            });
        }
    }

    /**
     * Sets whether the ZaprVASTPlayer should open links in the in app browser
     *
     * @param useInAppBrowser -- true/false whether to show in app browser (WebView)
     */
    public void setUseInAppBrowser(boolean useInAppBrowser) {
        this.useInAppBrowser = useInAppBrowser;
    }

    /**
     * Get whether the ZaprVASTPlayer should open links in the in app browser
     *
     * @return true/false -- whether to show in app browser (WebView)
     */
    public boolean isUseInAppBrowser() {
        return useInAppBrowser;
    }

    /**
     * Calling this method will enable the video skipable close buttons for video ad
     *
     * @param enable whether the close button is enabled
     */
    public void enableVideoAdCloseButton(boolean enable) {
        this.isVideoSkipingEnabled = enable;
    }


    /**
     * Sets the delay after which the close button of the video ad is shown
     *
     * @param closeButtonDelay -- In Second
     */
    public void setCloseButtonDelayInSec(int closeButtonDelay) {

        // In seconds; stored as given.
        this.closeButtonDelayInSec = closeButtonDelay;
    }


    public void setEnableBackKeyForRewardedVideo(boolean isEnabled) {
        isBackKeyEnabledForRewardedVideo = isEnabled;
    }

    public void setIsRewardedVideoAd(boolean isTrue) {
        this.isRewardedVideoAd = isTrue;
    }

    public void setBackKeyPressMessageForRewardedAd(String backKeyPressMessage) {
        this.backKeyPressMessageForRewardedVideo = backKeyPressMessage;
    }

    /**
     * The ZaprVASTPlayer VASTPlayerListener
     */
    public interface VASTPlayerListener {
        /**
         * Callback that we received the vast and it is ready for playback
         */
        void vastReady();


        /**
         * Callback that the vast playback has started
         */
        void vastStarted();

        /**
         * Callback that the vast had an error
         *
         * @param error
         */
        void vastError(int error);

        /**
         * callback that the vast click was registered
         */
        void vastClick();

        /**
         * Callback that the vast has finished playing
         */
        void vastComplete();

        /**
         * Callback when the vast dismisses
         */
        void vastDismiss();


        /**
         * Quartile callbacks, forwarded from the result receiver when the matching actionType
         * arrives.
         */
        void firstQuartile();

        void midPoint();

        void thirdQuartile();
    }

}
