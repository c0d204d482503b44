/*
 * Holds the fields of one cache-index entry, which package code reads and writes directly. A new
 * entry is not cached, has no path, has state NONE and progress 0.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * One entry of the audio cache index: what is known about a source URI.
 */
public class CacheItem {

    /**
     * The state is saved by its name, so renaming a constant loses it in saved indexes.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // the file is in the cache
    boolean cached;
    // where the file is, or null
    String localPath;
    CacheState state = CacheState.NONE;
    // playback position, set through updateProgress
    int progress;

    /**
     * A new item each time, so a caller that changes it changes nothing else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
