/*
 * Holds a recognised song's details together with how the match was made: mode, match percentage,
 * timing, the audio id, and the cluster and chunk it fell in.
 */
package com.zalteza.zapr.datasdk.model;

/**
 * A song the audio matcher recognised.
 */
public class AudioMatchSuccessResult {

    public enum Mode {ACTIVE, PASSIVE}

    public Mode mode;
    public boolean hasMatched;
    public String songName;
    public String album;
    public String artist;
    public String albumArtUrl;
    public String releaseYear;
    public double percentMatch;
    public long timestamp;
    public long timeTakenToMatch;
    public String audioId;
    public int clusterId;
    public long chunkId;
    public String clusterType;
}
