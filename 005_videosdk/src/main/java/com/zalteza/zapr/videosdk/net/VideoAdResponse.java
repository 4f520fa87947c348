package com.zalteza.zapr.videosdk.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A video ad response parsed from the server data
 */
public class VideoAdResponse implements Serializable {

    /**
     * Stays -1 unless the parser sees a no-bid response or an empty creative.
     */
    public int errorCode = -1;
    public String id;
    public String errorDesc;
    public String crid;
    public String adm;
    /**
     * Stays -1 when the server sends no cacheSize.
     */
    public int cacheSize = -1;
    public String cachedVideoFileUrl  = null;

    /* if true, the back key is enabled for the rewarded video */
    public boolean isBackKeyEnabledForRewardedVideo = false;

    /*
       String to be displayed when user presses back key so as to
       give user option to exit video ad
    */
    public String backKeyPressMessageForRewardedVideo = "Press back key to dismiss the ad";

    /**
     * Never null. It stays empty when the response has no rewardedVideo array.
     */
    public List<ZaprRewardedVideoAdDataModel> zaprRewardedVideoAdDataModels = new ArrayList<ZaprRewardedVideoAdDataModel>();

    public VideoAdResponse() {
        // no implementation required
    }
}
