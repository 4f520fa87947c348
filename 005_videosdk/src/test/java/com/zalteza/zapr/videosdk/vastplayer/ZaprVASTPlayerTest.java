package com.zalteza.zapr.videosdk.vastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalteza.zapr.videosdk.VideoTestBase;
import com.zalteza.zapr.videosdk.vastplayer.model.ZAPR_TRACKING_EVENTS_TYPE;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprVASTDataModel;
import com.zalteza.zapr.videosdk.vastplayer.processor.ZaprVASTProcessor;
import com.zalteza.zapr.videosdk.vastplayer.util.ZaprMediaSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZaprVASTPlayerTest extends VideoTestBase {

    /**
     * Depth counts wrapper levels above the inline ad of unit u, so depth 0 is the inline ad
     * itself.
     */
    private String wrapperChain(int depth) {
        return standIn.baseUrl() + "/vast/wrapper?depth=" + depth + "&unit=u";
    }

    @Test
    public void aWrapperChainIsFollowedMergedAndPlayed() throws Exception {
        ZaprVASTPlayer player = new ZaprVASTPlayer(activity, (ZaprVASTPlayer.VASTPlayerListener) listener);
        player.loadVideoWithUrl(wrapperChain(2));
        recorder.await("vastReady");
        player.play();

        ZaprVASTDataModel model = (ZaprVASTDataModel) awaitPlayerIntent().getSerializableExtra("ZaprVASTDataModel");
        String vast = standIn.baseUrl() + "/vast/";
        // Impressions are merged outermost wrapper first and end with the inline ad's own.
        assertEquals(Arrays.asList(vast + "impression/wrapper2-u", vast + "impression/wrapper1-u", vast + "impression/u"),
                model.getImpressions());
        // Start trackers and click trackers likewise gather one per document, three in all.
        assertEquals(3, model.getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE.start).size());
        assertEquals(3, model.getClickTrackingUrls().size());
        assertEquals(standIn.baseUrl() + "/media/u.mp4", model.getPickedMediaFileURL());
        assertEquals(standIn.baseUrl() + "/landing?unit=u", model.getClickThroughUrl());
        // Loading through the player picks a media URL but caches nothing.
        assertNull(model.getCachedMediaFileUrl());
    }

    @Test
    public void eachVastProblemGivesItsError() throws Exception {
        // Each URL is paired with the vastError it must give: a chain one level too deep, the
        // settings body, a page that is not VAST, and a missing path.
        String[][] cases = {
                {wrapperChain(ZaprVASTProcessor.MAX_WRAPPER_DEPTH + 1), "vastError 6"},
                {standIn.baseUrl() + "/settings", "vastError 3"},
                {standIn.baseUrl() + "/landing", "vastError 4"},
                {standIn.baseUrl() + "/missing", "vastError 2"},
        };
        for (String[] c : cases) {
            new ZaprVASTPlayer(activity, (ZaprVASTPlayer.VASTPlayerListener) listener).loadVideoWithUrl(c[0]);
            recorder.await(c[1]);
        }
        // An inline ad whose media is unplayable gives error 5.
        standIn.setUnplayableMedia("u");
        new ZaprVASTPlayer(activity, (ZaprVASTPlayer.VASTPlayerListener) listener).loadVideoWithUrl(wrapperChain(0));
        recorder.await("vastError 5");

        // With no active network the load fails with error 1.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new ZaprVASTPlayer(activity, (ZaprVASTPlayer.VASTPlayerListener) listener).loadVideoWithUrl(wrapperChain(0));
        recorder.await("vastError 1");
    }

    @Test
    public void theDeepestAllowedChainIsStillPlayed() throws Exception {
        ZaprVASTProcessor processor = new ZaprVASTProcessor(new ZaprMediaSelector(activity));
        // This literal wrapper adds one level and no impression. A chain of MAX_WRAPPER_DEPTH - 1
        // below it therefore yields MAX_WRAPPER_DEPTH impressions. The ampersand is escaped
        // because the URL sits inside XML.
        String wrapper = "<VAST><Ad><Wrapper><VASTAdTagURI>" + wrapperChain(ZaprVASTProcessor.MAX_WRAPPER_DEPTH - 1)
                .replace("&", "&amp;") + "</VASTAdTagURI></Wrapper></Ad></VAST>";
        assertEquals(ZaprVASTPlayer.ERROR_NONE, processor.process(wrapper));
        assertEquals(ZaprVASTProcessor.MAX_WRAPPER_DEPTH, processor.getModel().getImpressions().size());
    }
}
