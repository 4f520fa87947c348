/*
 * Checks ZaprMediaSelector on hand-built MediaFile elements against a 320x480 pixel screen.
 * Unplayable or blank entries alone yield null; among playable entries the nearest area wins,
 * whatever the case of the type.
 */
package com.zalteza.zapr.videosdk.vastplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalteza.zapr.basesdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 320 by 480 dp at mdpi gives a 320x480 pixel screen, an area of 153600.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ZaprMediaSelectorTest {

    private final List<Element> mediaFiles = new ArrayList<>();

    /**
     * Appends one MediaFile element to the shared list, each built from its own DOM document.
     */
    private void mediaFile(String type, int width, int height, String url) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element mediaFile = document.createElement("MediaFile");
        mediaFile.setAttribute("type", type);
        mediaFile.setAttribute("width", String.valueOf(width));
        mediaFile.setAttribute("height", String.valueOf(height));
        mediaFile.setTextContent(url);
        mediaFiles.add(mediaFile);
    }

    @Test
    public void picksThePlayableFileNearestTheScreenSize() throws Exception {
        ZaprMediaSelector selector = new ZaprMediaSelector(TestSupport.app());
        mediaFile("video/x-flv", 320, 480, "http://m.example/exact.flv");
        // Neither exact-size entry qualifies: flv is not a playable type, and a blank URL is
        // skipped.
        mediaFile("video/webm", 320, 480, " ");
        assertNull(selector.pickMediaFile(mediaFiles));

        mediaFile("video/mp4", 1920, 1080, "http://m.example/large.mp4");
        // The uppercase type still matches. Its area of 150000 is 3600 from the screen's, against
        // 1920000 for the large file and 128256 for the small one.
        mediaFile("VIDEO/3GPP", 300, 500, "http://m.example/near.3gp");
        mediaFile("video/webm", 176, 144, "http://m.example/small.webm");
        assertEquals("http://m.example/near.3gp", selector.pickMediaFile(mediaFiles).getTextContent());
    }
}
