/*
 * Supplies the pieces the track info tasks share. A MetadataSource points a fresh
 * MediaMetadataRetriever at the track, readTags pulls four tags in a fixed order, and report hands
 * them to a Listener, turning a null array into onFailed. Subclasses fix the parameter type P.
 */
package com.mivorio.prayer.of.the.muslims;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that the "getting track info" progress dialog starts. The screens keep the
 * running one so that cancelling the dialog can cancel(true) it; a cancelled task reports nothing.
 * Each task keeps its result in its own fields and reports it in onPostExecute, on the UI thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /** Gets the tags of an asset or a file; a tag the track lacks is null. */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);

        /**
         * The tags could not be read at all; the tasks hold no item and pass null. Screens without
         * a failure branch show the row with empty tags.
         */
        default void onFailed(AudioItem item) {
            onTrackInfo(null, null, null, null);
        }
    }

    /** Points a retriever at an asset or a file. */
    interface MetadataSource {
        void setTo(MediaMetadataRetriever retriever);
    }

    /** Hands the tags that readTags gave to the listener; null tags are a failure. */
    static void report(Listener listener, String[] tags) {
        if (tags == null) {
            listener.onFailed(null);
        } else {
            // The indexes follow readTags: 0 title, 1 album, 2 artist, 3 year.
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    /** Title, album, artist and year of the source; null when the retriever can't read it. */
    static String[] readTags(MetadataSource source) {
        // A new retriever for each call, released in finally whether or not the source could be
        // set.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            // Not audio the retriever knows, or not there.
            return null;
        } finally {
            try {
                // release is declared to throw IOException on newer SDKs, hence the catch.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
