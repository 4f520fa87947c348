package com.zalteza.zapr.videosdk.vastplayer.processor;

import org.w3c.dom.Element;

import java.util.List;

/**
 * Chooses the media file to play among the MediaFile elements of a VAST ad.
 */
public interface ZaprVASTMediaPicker {

    /**
     * @param mediaFiles the MediaFile elements, in document order
     * @return the one to play, or null when none can be played
     */
    Element pickMediaFile(List<Element> mediaFiles);
}
