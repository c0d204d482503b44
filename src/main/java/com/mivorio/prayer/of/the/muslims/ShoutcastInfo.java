/*
 * Holds the parsed fields of a status page. StreamInfoTask fills the counters after construction.
 * empty() always returns the same instance, whose counters stay 0 and whose title is empty, which
 * is why a reference comparison can tell it apart.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * What a Shoutcast server's status page says about its stream. The screens compare with empty()
 * by reference: only a real status adds the station lines to the track info dialog.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** 0 when the server has no source, 1 when it is on the air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** kbit/s */
    int bitrate;

    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
