/*
 * Runs as an AsyncTask: the tags are read in the background into the tags field, then handed to
 * report with the listener on the main thread in onPostExecute.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track that the screen has opened, then closes it. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final Listener listener;
    private String[] tags;

    AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final AssetFileDescriptor... files) {
        tags = readTags(new MetadataSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // Offset and length pick out the asset's bytes within the descriptor's file; only
                // files[0] is read.
                retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            }
        });
        try {
            // The descriptor is closed whatever readTags found, and a failed close is only
            // printed.
            files[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        report(listener, tags);
    }
}
