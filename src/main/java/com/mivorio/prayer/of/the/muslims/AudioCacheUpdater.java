/*
 * Records a finished download in an audio cache index, saves it and broadcasts the outcome. The
 * live map from AudioCacheService is used when one is held, so the in-memory index stays current.
 * Otherwise the map is loaded from the file, or started empty when the file does not exist yet.
 * Any other IOException while loading or saving turns the answer into ERROR.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the index file AUDIO_CACHE_FILENAME that KEY was downloaded to PATH,
 * in the map registered under that name or else in the one read from the file, and saves it.
 * Answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.KEY");
        // The default; only an IOException switches it to ERROR.
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null) {
                try {
                    // Only a missing file is handled here; any other read failure goes to the
                    // outer catch, so nothing is saved and ERROR is sent.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing index means no download has been recorded yet, so the save below
                    // writes a fresh index holding just this entry.
                    map = new AudioCacheMap(null);
                }
            }

            // Path, flag and state are all set before the save, so the written index holds all
            // three for the key.
            map.setLocalPath(key, intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.PATH"));
            map.markDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, including the file name, key and path, so a
        // receiver can carry on with the request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
