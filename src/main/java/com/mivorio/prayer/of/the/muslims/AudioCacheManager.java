/*
 * Declares only the listener type, which AudioCacheMap.setStatus calls for each changed state.
 */
package com.mivorio.prayer.of.the.muslims;

/**
 * What the screens hold while the cache service is bound.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
