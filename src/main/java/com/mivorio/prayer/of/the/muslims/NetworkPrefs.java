/*
 * Holds static switches that other classes read; nothing here assigns them, so each method always
 * returns true.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * The cache settings and the network state, read without a Context. There is no settings screen,
 * so they keep these values: the cache is used, queued downloads are started, and the network
 * counts as available (a download that cannot reach its server ends in an ERROR broadcast).
 */
class NetworkPrefs {

    /**
     * Private and without setters, these keep their initial values for the life of the process.
     */
    private static boolean sCacheEnabled = true;
    private static boolean sAutoDownloadEnabled = true;
    private static boolean sAvailable = true;

    // false makes the screens mark every cached file as not downloaded
    static boolean isCacheEnabled() {
        return sCacheEnabled;
    }

    // entries left QUEUED are handed to the cache service again
    static boolean isAutoDownloadEnabled() {
        return sAutoDownloadEnabled;
    }

    static boolean isAvailable() {
        return sAvailable;
    }
}
