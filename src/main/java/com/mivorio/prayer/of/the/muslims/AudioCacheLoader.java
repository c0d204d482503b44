/*
 * Loads one cache index on the IntentService's worker thread, one request at a time, and answers
 * with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files and registers the map with
 * AudioCacheService.putCacheMap before it answers LOADED; or answers FILE_NOT_FOUND or ERROR. The
 * answer carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");
        String result = "LOADED";

        try {
            // replaces the empty map the service registered while this runs
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a request with FILENAME "x" gets an answer that still
        // carries "x".
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
