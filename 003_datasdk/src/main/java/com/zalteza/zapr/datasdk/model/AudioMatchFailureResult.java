/*
 * Holds the outcome of an audio match that failed: its mode, error code and message, match
 * percentage, audio id and time taken.
 */
package com.zalteza.zapr.datasdk.model;

/**
 * An audio match attempt that found no song.
 */
public class AudioMatchFailureResult {

    public enum Mode {ACTIVE, PASSIVE}

    public Mode mode;
    public boolean hasMatched;
    public String errorMessage;
    public int errorCode;
    public double percentMatch;
    public String audioId;
    public long timeTakenToMatch;
}
