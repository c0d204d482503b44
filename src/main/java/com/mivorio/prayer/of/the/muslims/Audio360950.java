/*
 * Builds the text of Audio360950's track info dialog from plain string fields that its helpers and
 * showTrackInfo set. showTrackInfo writes every field, ends the wait and calls showDialog.
 * onCreateDialog makes the dialog once with an empty message, and onPrepareDialog sets the message
 * from the fields on every show. The text therefore always follows the fields as they stand when
 * showDialog runs.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;

/**
 * The screen of the Audio360950 playlist. Only what its track info helpers (SecondAudioLoadListener,
 * SecondTrackInfoCallback and the Second* runnables) call is here, with the track info dialog (2)
 * that they show; dialog 3 is their "getting track info" dialog.
 */
public class Audio360950 extends MivorioActivity
{
    static final int DIALOG_TRACK_INFO = 2;

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * volatile, so that a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Shows a stream's track info: its current song under the title, and the station lines
     * unless info is ShoutcastInfo.empty() (compared by reference).
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        removeDialog(3);
        stopWaitingForTrackInfo();

        trackTitle = item.title;
        trackShoutcast = "";
        // A null info is treated like the empty one: no song line and no station lines.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // With a separator of \n, title "A" and song "B" give "A", a blank line, then "B";
                // an empty song leaves the title alone.
                trackTitle = item.title + separator + separator + info.getSongTitle();
            }
            // A status of 0 gives the offline line and any other value the online line; the
            // listener and bitrate lines follow, one per separator.
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Streams have no artist, album or year.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;

        getTrackInfoDialogMessageFromTrackData();
        showingTrackInfo = true;
        setPlayPauseButtonState();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The wait for track info is over. */
    void stopWaitingForTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /** The title, then every field that has something to show, a blank line apart. */
    String getTrackInfoDialogMessageFromTrackData()
    {
        // trackTitle must not be null here, since a StringBuilder cannot start from a null String.
        StringBuilder message = new StringBuilder(trackTitle);
        for (String text : new String[] {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription})
        {
            // Null and empty fields are skipped, so title "T" with only description "D" gives
            // "T\n\nD".
            if (text != null && text.length() > 0)
            {
                message.append("\n\n").append(text);
            }
        }
        return message.toString();
    }

    void setPlayPauseButtonState()
    {
        // This screen has no player buttons yet: nothing to set.
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO)
        {
            // The message is set in onPrepareDialog; a dialog built without one would have no room for it.
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, including for a dialog kept from an earlier
        // show, so the message is rebuilt each time.
        if (id == DIALOG_TRACK_INFO)
        {
            ((AlertDialog) dialog).setMessage(getTrackInfoDialogMessageFromTrackData());
        }
    }
}
