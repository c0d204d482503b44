package com.mivorio.prayer.of.the.muslims;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    /** The player's state; broadcast and kept by name. */
    enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /** A playlist manager has loaded a playlist; called on its worker thread. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager has expanded the playlist with this id; called on its worker thread. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
