/*
 * Chooses one VAST MediaFile element for playback. Entries whose type is not mp4, 3gpp or webm, or
 * whose URL text is blank, are skipped. Of the rest, the one whose width times height lies nearest
 * the screen's pixel area wins, and null is returned when none qualify.
 */
package com.zalteza.zapr.videosdk.vastplayer.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zalteza.zapr.videosdk.vastplayer.processor.ZaprVASTMediaPicker;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks the media file the device can play whose size is nearest the screen's.
 */
public class ZaprMediaSelector implements ZaprVASTMediaPicker {

    private static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");
    private final long screenArea;

    public ZaprMediaSelector(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Widened to long before multiplying, so large displays cannot overflow int.
        screenArea = (long) metrics.widthPixels * metrics.heightPixels;
    }

    @Override
    public Element pickMediaFile(List<Element> mediaFiles) {
        Element picked = null;
        long pickedDistance = Long.MAX_VALUE;
        for (Element mediaFile : mediaFiles) {
            if (!PLAYABLE_TYPES.contains(mediaFile.getAttribute("type").toLowerCase(Locale.US))
                    || mediaFile.getTextContent().trim().isEmpty()) {
                continue;
            }
            // On a 320x480 screen (area 153600), a 300x500 file is 3600 away and a 176x144 file is
            // 128256 away.
            long distance = Math.abs(size(mediaFile, "width") * size(mediaFile, "height") - screenArea);
            // Strictly less, so when two files are equally near, the first in the list stays
            // picked.
            if (distance < pickedDistance) {
                picked = mediaFile;
                pickedDistance = distance;
            }
        }
        return picked;
    }

    private static long size(Element mediaFile, String attribute) {
        try {
            return Long.parseLong(mediaFile.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            // A missing or unparsable size counts as 0, which makes that file's distance the whole
            // screen area.
            return 0;
        }
    }
}
