/*
 * Saves one audio cache index in the background and reports the outcome by local broadcast.
 * onCreate puts the service in the foreground before any request is handled. onHandleIntent then
 * looks up the map that AudioCacheService holds for the requested file name, saves it, and
 * broadcasts SAVED or ERROR. IntentService handles requests one at a time on its worker thread, so
 * two saves sent to this service never run at once.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name and answers SAVED, or
 * ERROR when there is no such map or the file cannot be written. Started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        // The name is given to the IntentService's worker thread.
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops it, so this is done on creation rather than per request.
        showSavingNotification(this, R.id.audio_cache_saver_notification);
    }

    /** Puts a service that writes an index file into the foreground. */
    static void showSavingNotification(Service service, int id) {
        // "audio_cache" is the channel the cache service creates
        service.startForeground(id,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");
        // Only a map AudioCacheService already holds is saved, and nothing is read from disk here,
        // so a name with no map ends as ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The default, so every path that does not reach a finished save answers ERROR.
        String result = "ERROR";

        if(map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }

        // The action ends in the result, for example "...AudioCacheSaver.broadcast.SAVED", so a
        // receiver registers for the outcome it wants.
        Intent reply = new Intent("com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so a listener can match the reply to its request.
        reply.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
