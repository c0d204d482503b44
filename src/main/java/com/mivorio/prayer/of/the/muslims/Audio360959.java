/*
 * Keeps Audio360959's track info as plain fields plus a prebuilt HTML string. Callers set the
 * fields, call updateTrackInfoHtml, then prepareTrackInfoDialog and showDialog. onCreateDialog
 * fixes the message from trackInfoHtml when the dialog is built, and there is no onPrepareDialog,
 * so a dialog left from an earlier show keeps its old text unless it is removed first.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

/**
 * The screen of the Audio360959 playlist. Only what its track info helpers (the Audio360959*
 * callbacks and runnables) call is here, with the track info dialog (2) that they show; dialog 3 is
 * their "getting track info" dialog.
 */
public class Audio360959 extends MivorioActivity {

    static final int DIALOG_TRACK_INFO = 2;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    volatile String lastBadHtml;
    /**
     * Starts empty, so a dialog built before any track info has an empty message.
     */
    private String trackInfoHtml = "";

    /**
     * Shows a stream's track info: its current song under the title, and the station lines
     * unless info is ShoutcastInfo.empty() (compared by reference).
     */
    void showShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        stopWaitingForTrackInfo();

        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Streams have no artist, album or year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

        // Every field is set before the HTML is built, because updateTrackInfoHtml reads them all.
        updateTrackInfoHtml();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The wait for track info is over. */
    void stopWaitingForTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The title in bold, then every field that has something to show, a blank line apart. */
    void updateTrackInfoHtml() {
        // Title "A & B" becomes "<b>A &amp; B</b>", and the fields that follow are added only when
        // non-empty.
        StringBuilder html = new StringBuilder("<b>").append(toHtml(trackInfoTitle)).append("</b>");
        for (String text : new String[] {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription}) {
            if (text != null && text.length() > 0) {
                html.append("<br><br>").append(toHtml(text));
            }
        }
        trackInfoHtml = html.toString();
    }

    /** Drops the dialog shown last, so that showDialog(2) builds it from the current html. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private static String toHtml(String text) {
        // Encoding stops a field's own <, > or & from being read as markup, and \n becomes <br>
        // because Html.fromHtml treats a plain newline as a space; "x\ny" becomes "x<br>y".
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The message is taken from trackInfoHtml only once, when the dialog is built.
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setMessage(Html.fromHtml(trackInfoHtml)).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
