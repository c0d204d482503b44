/*
 * Reads a track's tags on a background thread through readTags(), using the first path or URL as
 * the data source, keeps them in tags, and on the main thread passes them to report() together
 * with the listener.
 */
package com.mivorio.prayer.of.the.muslims;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by a file path or a URL. */
public class FileInfoTask extends TrackInfoTask<String> {

    private final Listener listener;
    private String[] tags;

    FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final String... paths) {
        tags = readTags(new MetadataSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                // The form with headers takes a URL as well as a path.
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        report(listener, tags);
    }
}
