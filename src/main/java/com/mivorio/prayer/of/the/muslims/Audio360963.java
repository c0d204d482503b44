/*
 * Shows one audio playlist in a RecyclerView, with a bar of playback controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist comes
 * from one of two places. It is built at once from resource arrays, or it is loaded or expanded by
 * the Audio360963_PlaylistManager service, which posts its result as a local broadcast and hands
 * the list over through a static getter. The playlist, audioService and audioCacheService fields
 * are shared by the receivers, the service connections, the menus and the background tasks.
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them in turn. Context-menu actions set ringtones, share tracks, manage the cache,
 * and open a track-info dialog that is filled by background lookups.
 */
package com.mivorio.prayer.of.the.muslims;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as both PlaylistAdapter callbacks;
 * updateAdapter passes this activity to the adapter for each role.
 */
public class Audio360963 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both colors start as a translucent white and are replaced by applyToolbarColors. The primary
     * color tints the play, pause, previous and next buttons, the time labels and any active mode
     * indicator; the secondary color tints inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and
     * with the service's playback state, on a background thread. It returns a Boolean that says
     * whether any record changed, so that onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(), because doInBackground dereferences it with no null
         * check; cacheConnection sets it just before starting the task.
         */
        Audio360963 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // The pass needs both the playlist and a connected cache service. cacheConnection
            // starts this task only after the cache service is bound, but the playlist may still
            // be loading at that time, and then nothing is done.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once, so the whole pass works from one consistent view
                // even if the user changes them while it runs.
                boolean useCache = NetworkPrefs.isCacheEnabled();
                boolean queueDownloads = NetworkPrefs.isAutoDownloadEnabled();

                // There are two loops. With a bound audio service, playback statuses are also
                // fixed; without one, only the file-existence checks run.
                if (activity.audioService != null) {
                    // When the service is playing some other list, currentItem is the empty
                    // placeholder, so no row matches it and no row is treated as the current
                    // track.
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The check runs before each row, so cancel(true) from onStop ends the
                        // pass after the row in progress.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            // Rows that have no cache record skip the download and queue checks,
                            // but they still reach the current-track update further down.
                            if (activity.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                                // Check for existence of downloaded item
                                if (cacheItem.cached) {
                                    // A record that says the file is cached is demoted when
                                    // caching is switched off or the file is gone. For example,
                                    // with useCache false, setDownloaded(false) runs even if the
                                    // file still exists on disk.
                                    if (!(useCache && activity.hasCachedFile(cacheItem.localPath))) {
                                        activity.audioCacheService.setDownloaded(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.hasCachedFile(cacheItem.localPath)) {
                                        activity.audioCacheService.setDownloaded(itemId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Update state of queued tracks
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows are handed back to the download queue only when
                                // auto-download is on and the item is downloadable and not a live
                                // stream. Without auto-download they stay QUEUED.
                                if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueue(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !isCurrent) {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update current track
                            if (playingCurrentList && isCurrent) {
                                // The status comes from the service: playing and streaming gives
                                // STREAMING, playing from a file gives PLAYING, and paused gives
                                // PAUSED. A stopped service leaves the row's status as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without an audio service no row can be current, so only the download-state
                    // checks from the first loop are repeated here; queued downloads and playback
                    // statuses are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (activity.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                                // Check for existence of downloaded item
                                if (cacheItem.cached) {
                                    if (!(useCache && activity.hasCachedFile(cacheItem.localPath))) {
                                        activity.audioCacheService.setDownloaded(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.hasCachedFile(cacheItem.localPath)) {
                                        activity.audioCacheService.setDownloaded(itemId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Runs on the main thread. The whole list is redrawn because any number of rows may
            // have changed; nothing happens when the task was cancelled or no record changed.
            Boolean changed = (Boolean) object;
            if (!this.isCancelled() && changed.booleanValue()) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles the results that Audio360963_PlaylistManager posts after LOAD, EXPAND and SAVE
     * requests. The playlist itself does not travel in the intent; it is read from the manager's
     * static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list yet, or when its list is the same as the old local one. Computing it after
                // the swap would compare against the new list.
                boolean playingCurrentList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap, so any fallback inside these getters still
                // sees the previous list. They are then copied onto the loaded list, so the user's
                // stored choice wins over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist pl = Audio360963_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // The playlist field already holds the new list at this point, so the
                    // isEqualTo check inside syncServicePlaylist compares the service's list with
                    // the new one.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIndicators();

                    // Writes the freshly loaded list back through the manager, which also makes it
                    // the manager's current playlist again.
                    savePlaylist();

                    // When the service was on the old local list, it is pointed at the new object
                    // and told to start the next track from position 0.
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar is refreshed against the new list, and a paused track on this
                    // list makes the time label blink, as it would after a fresh bind.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no saved copy it could use, so the list is built again from
                // the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding; the refresh
                // spinner is stopped afterwards.
                boolean playingCurrentList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist pl = Audio360963_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, since valueOf
                // throws for any other string. Only a failed expansion needs handling here,
                // because it leaves the refresh spinner running.
                String status = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the control bar from the playback service's broadcasts. Every broadcast is ignored
     * while the service has no list or is playing a different one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; a missing or
                // unknown value makes valueOf throw.
                String state = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.STATE");
                intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is being prepared: the title is taken from the service, the
                    // pause button is shown, and progress is reset to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // On stop, the title is cleared unless it already shows the "no track"
                        // text, so that message stays on screen.
                        resetProgress();

                        updatePlayPauseVisibility(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the new duration and restarts the one-second
                        // progress updater, which stopped re-posting itself while playback was not
                        // running.
                        updateSeekBar();

                        updatePlayPauseVisibility(true);

                        stopBlinking();

                        break;
                    case Paused:
                        // Paused playback shows the play button and blinks the current-time label
                        // until playback resumes or stops.
                        updatePlayPauseVisibility(false);

                        startBlinking();

                        break;
                }

                // Every state change redraws all rows, so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar's maximum is the service's duration, set in updateSeekBar, so
                    // this position uses the same units as that duration.
                    int position = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeStr = TimeFormatter.format(position);
                    setCurrentTime(timeStr);
                }

            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the "no track" text. A non-empty title that arrives while
                // the service is stopped is blanked, unless the label already shows "no track".
                // For example, a stopped service with the label showing "Track 2" gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title with its message; an error broadcast
                // without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Request codes for the ringtone, notification sound and alarm sound permissions
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, started with startActivityForResult. It
     * is kept apart from the storage-permission codes 1 to 3 so that onActivityResult can tell the
     * two flows apart.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The ringtone action and row that wait on a permission answer, kept across the dialog and
     * system callbacks. -1 means nothing is pending, and each flow resets both to -1 when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Ids for the managed dialogs. The progress dialog runs the lookup and then hands over to the
     * track-info dialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PROGRESS = 3;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist is fetched through the playlist manager (load or expand) rather than
     * built directly from resources. It is saved across recreation and decides whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // Other dialog state
    boolean showingTrackInfo;
    /**
     * When true, the first track is played as soon as both the service and the list are ready.
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    // Saved track info dialog state
    private View trackInfoView;
    /**
     * The contents of the track-info dialog, kept in fields so that onPrepareDialog can fill the
     * view and onSaveInstanceState can carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info description; it is restored by posting a scrollTo after the
     * dialog is shown.
     */
    int scrollY;

    // If we're getting track info, this will be non-null
    AudioItem gettingTrackInfoItem;

    /**
     * Created during construction on the main thread, so the runnables the info tasks post to it
     * run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The last non-default swatch color, used as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * -1 means the default accent has not been read yet; onCreate reads it once.
     */
    int defaultAccent = -1;

    /**
     * The receivers are null while unregistered. onStart creates and registers each one only when
     * it is null, and onStop unregisters and clears them, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the result of bindService for the cache service and goes back to false when onStop
     * unbinds.
     */
    private boolean cacheBound;
    /**
     * serviceBinding is true from bindService until onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * serviceBound becomes true only in onServiceConnected. onStop unbinds when either flag is
     * set, so a binding still in progress is also released.
     */
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheListener;

    /**
     * One sync task is started per cache connection, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the share action and for the context-menu items. All start as true, and the
     * menus check them before adding or handling an item.
     */
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by updateAdapter or by playbackConnection, whichever finds both the service and the
     * list first.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The running info lookup, if any. It is cleared when the lookup reports back, and cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup failed, so a repeat request for it skips the
     * network and shows empty info. Being volatile, a write from a task callback on another thread
     * is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * The list shown in the RecyclerView. It is replaced by the manager's result after a load or
     * expand, or by the service's own object when the service already holds the same list.
     */
    private Playlist playlist;

    /**
     * Looked up again on every updateSeekBar and cleared in onStop; while it is null, the progress
     * updater and the position broadcasts leave the bar alone.
     */
    private SeekBar seekBar;

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as this screen's parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means there is no palette color: the primary color then comes from the
     * context themed by the toolbar_theme attribute, and if that attribute resolves to 0 the
     * previous primary is kept. The secondary color is derived from the primary through the same
     * theme, or else equals the primary.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;
        int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResource), primaryColor);
        }

        // Update toolbar colors
        ImageView img = (ImageView) findViewById(R.id.play);
        // Every control is looked up and null-checked, because the control bar comes from a
        // ViewStub that may not have inflated.
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get the secondary color here. updateShuffleIndicator and
        // updateRepeatIndicator repaint an active mode in the primary color when they next run.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio360963_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is read back in onCreate instead; nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Playlist options
    ///////////////////////////////////////////////////////////////////////////
    private Playlist.RepeatMode getRepeatMode() {
        // The REPEAT_MODE preference wins, with OFF as its default; a stored name that is not a
        // RepeatMode constant makes valueOf throw. For example, a stored "ONE_TRACK" returns
        // ONE_TRACK. The playlist, the service and OFF are only consulted when the store is null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences store = this.getPreferencesStore();
        if (store != null) {
            String name = store.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        // Same order as getRepeatMode: the PLAYLIST_MODE preference (default SEQUENTIAL) first,
        // then the local playlist, then the service, then SEQUENTIAL.
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences store = this.getPreferencesStore();
        if (store != null) {
            String name = store.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(name);
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists are refreshed on return. An EXPANDED status triggers a new
        // expansion, a SAVED status reloads the saved copy if it is younger than the limit, and
        // any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio360963_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);        // 24 hours
            }
        }
    }

    private boolean isChangedHtml(String uri) {
        // True when the uri is not the last one whose stream lookup failed. For example, with
        // lastBadHtml set to "a", the uri "a" gives false, "b" gives true, and null gives false.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is built once per id and reused by later showDialog calls until
        // removeDialog discards it; the contents are filled in onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {

                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item.
                        // Removing the dialog makes the next showDialog build a fresh one, and its
                        // onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog: the info dialog gets its fields filled, and
        // the progress dialog starts the lookup for gettingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fields are written only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        // An empty or missing title is shown as the "track has no title" text
                        // rather than left blank.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistDiv = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider and text) is shown only when its
                    // value is non-empty and hidden otherwise. The same pattern repeats below for
                    // album, year, stream info and description.
                    if (this.trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDiv != null) {
                            artistDiv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDiv != null) {
                            artistDiv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumDiv = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDiv != null) {
                            albumDiv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDiv != null) {
                            albumDiv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearDiv = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDiv != null) {
                            yearDiv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDiv != null) {
                            yearDiv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDiv != null) {
                            shoutcastDiv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDiv != null) {
                            shoutcastDiv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDiv != null) {
                            descriptionDiv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post, so it runs after
                            // the dialog has laid out the description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDiv != null) {
                            descriptionDiv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // A null item means there is nothing to look up, for example a restored dialog
                // without a pending item; the progress dialog is then removed through a posted
                // runnable.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried for stream info, unless the same uri failed last
                    // time, in which case empty info is shown at once instead of retrying.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isChangedHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DialogCallback() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Recording the failing uri here is what lets isChangedHtml
                                    // skip the next request for it.
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }

                    } else {
                        gettingTrackInfoItem = audioItem;
                        // The file and asset lookups share one listener. It clears the task state
                        // straight away and does all dialog work through mainHandler.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // An empty tag title falls back to the playlist item's
                                            // title, and the stream-info field is blanked so that
                                            // section stays hidden.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            scrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and path "t.mp3" open "audio/t.mp3".
                                // After a recreation the playlist may still be loading; the path
                                // is then used alone.
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(audioItem, ShoutcastInfo.empty());
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Every other item is read from its uri by FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps enough state to rebuild whichever dialog was open, to resume the refresh spinner,
        // and to show the same track title after recreation.
        super.onSaveInstanceState(outState);

        // Save state of track info dialog
        if (gettingTrackInfoItem != null) {
            // Needed for restoring the "progress" dialog
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position is read from the dialog's view, so the restored dialog
                // opens at the same place.
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Restart the progress animation once the options menu is created
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is carried over, so the control bar shows it again before the service
        // reconnects.
        outState.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the control-bar stub is inflated before its buttons are looked up,
        // saved state is restored before the playlist source is chosen, and the toolbar colors are
        // applied last, once every control exists.
        super.onCreate(savedInstanceState);

        // Get local broadcast manager...
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio360963_activity_title);

        //////////////////////////////////////////////////////////////
        // Playback controls...
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields, which updatePlayPauseVisibility reuses to swap play and
        // pause.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        //////////////////////////////////////////////////////////////

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only on the first creation of this instance, while the field still holds -1.
        if (defaultAccent == -1) {
            defaultAccent = AccentUtils.getDefaultAccent(this);
        }

        boolean showingInfoDialog = false;

        // Restore saved instance state
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // True when either dialog was open before recreation; a pending lookup alone is
            // enough, since the progress dialog has to come back.
            showingInfoDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // There are three paths. If the manager is idle and the list is expandable, the saved copy
        // is requested; if it is idle and not expandable, the list is built directly from the
        // resource arrays; if the manager is still busy, its broadcast is awaited, with the
        // spinner shown while it expands.
        if (!Audio360963_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360963_track_types, R.array.Audio360963_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;    // 24 hours
                // By loadPlaylist's rule no saved copy is younger than 0 ms, so a screen that is
                // restoring a dialog always gets a freshly built list.
                if (this.showingTrackInfo || showingInfoDialog) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so lists built by either path carry the same
                // id.
                builder.id = "Audio360963/playlist_828081_670689_360963";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio360963_track_files,
                        R.array.Audio360963_track_titles,
                        R.array.Audio360963_track_descriptions,
                        R.array.Audio360963_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // On recreation these flags already came from the saved bundle; they are only worked
            // out here on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360963_track_types, R.array.Audio360963_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio360963_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Get initial screen orientation
        WindowManager wManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme colors before any palette swatch arrives.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected void onDestroy() {
        // Cancels any info lookup still running and drops its pending item, so no lookup outlives
        // this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // The binding itself was already released in onStop; only the reference is dropped here.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and asks it to play the list's
                // current index, or index 0 when there is no list.
                if (audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, the step goes to the service. Otherwise only
                // the local current index moves and the rows are redrawn, and nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (this.playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (this.playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart or a playTrack call before
            // the connection arrives does not bind again.
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updateSeekBar();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        // The save is skipped while the manager is already saving, so two save requests do not
        // overlap.
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio360963_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task uses the cache service, which is about to be unbound, so it is cancelled
        // first.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next setTrackTitle look it up again. Dropping
        // the seek bar stops the progress updater, which checks for a null bar before re-posting
        // itself.
        titleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    private void updateSeekBar() {
        // The bar is enabled only while the service is playing this screen's list. When a track is
        // loaded, the bar takes the service's duration as its maximum, and a position or duration
        // of -1 is shown as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is only fetched from the service when the title view has been
                    // dropped, for example after onStop or playTrack.
                    if (this.titleView == null) {
                        String text = this.audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int position = this.audioService.getCurrentPosition();

                    String timeStr = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeStr);

                    int duration = this.audioService.getDuration();
                    timeStr = "0:00";
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeStr);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress polling, but only while the service is
                        // actually playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by code, such as progress updates, are ignored; only user
                        // drags seek. The time label follows the drag even when the service is on
                        // another list, but only a drag on this list seeks.
                        if (!fromUser) {
                            return;     // Not changed by the user
                        }
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTime(timeStr);
                        }
                    }
                });

                // audioService is non-null on this branch, so its playing state sets which of play
                // and pause is visible.
                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service's position every 1000 ms and re-posts itself only while playing. It stops
     * once playback pauses or stops, or when the seek bar or the service is gone. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        setCurrentTime(timeStr);

                    } else {
                        seekBar.setProgress(position);
                        String timeStr = "0:00";
                        setCurrentTime(timeStr);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone item is offered only on devices with telephony, or where the phone
                // type cannot be read.
                if (showRingtoneMenu && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                addCacheMenuItems(menu, position, audioItem);
                addPlaybackMenuItems(menu, position, playlist.isCurrentIndex(position));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items whose id is -1 are passed to the superclass unhandled.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 6 /* Track info */: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Showing the progress dialog is what starts the lookup, because
                            // onPrepareDialog reads gettingTrackInfoItem.
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case 1 /* Ringtone */: {
                    if (showRingtoneMenu) {
                        // On API 23 and later, setting a ringtone first needs the write-settings
                        // grant. Only then is the storage permission requested, and only after
                        // that is setAsRingtone called.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                }
                case 2 /* Notification sound */: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                }
                case 3 /* Alarm sound */: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
                        }
                    }
                    break;
                }
                case 4 /* Share*/: {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                // The share text is built from the row's tags and uri, and falls
                                // back to a generic "listening to" line naming the accent.
                                String message = getTrackDescription(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Caching-related operations
                case 19 /* Delete cached file */: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Uses the bound cache service when present; otherwise the same
                            // request is sent as a DELETE start command, so the action works
                            // before the service connects.
                            if (this.audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11 /* Download and autoplay */: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        // Only downloadable rows that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Two separate codes are drawn for the two PendingIntents, so the load
                            // intent and the play intent stay distinct and neither replaces the
                            // other.
                            int requestCode = RequestCodeGenerator.next();

                            Playlist thisPlaylist = this.playlist;
                            String title = audioItem.title;

                            // The play intent carries everything the audio service needs to play
                            // this row later without this screen: the track index, the playlist
                            // id, the manager prefix, the title, and a nested PendingIntent that
                            // reloads the saved playlist file.
                            Intent autoPlayIntent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);

                            if (thisPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_MANAGER_PREFIX", Audio360963_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio360963_PlaylistManager.createLoadIntent(this, "Audio360963_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            // After the download, the cache service fires pendingAutoPlayIntent;
                            // if it could not be created, the user is told the audio service could
                            // not be started.
                            if (pendingAutoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                    this.startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12 /* Download */: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Downloads without autoplay only join the queue; with no bound
                                // service, a DOWNLOAD command with AUTOPLAY false does the same.
                                audioCacheService.enqueue(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13 /* Stop download */: {
                    // Stopping a download needs the bound service; there is no start-command
                    // fallback for it.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancel(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both items play the row through playTrack; which file is used is left to the
                // service.
                case 14 /* Play from local */:
                case 15 /* Play */: {
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16 /* Pause */: {
                    // Pause and stop act only when this row is the current track of the list the
                    // service is playing. Resume playback is switched off so the track does not
                    // continue from its saved spot.
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17 /* Stop */: {
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18 /* Start from beginning */: {
                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. For any other row only the stored progress is reset, which needs the
                    // cache service. Rows are redrawn only if something changed.
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;
                        if (isCurrentPlaylist && this.playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Group ids not listed here fall through to the superclass.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is asked only when this switch did not handle the item, and its answer is
        // returned.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This menu item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save position, then expand playlist
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String message = "";
                // While a track is loaded, the share text is the service's now-playing title plus
                // the uri of remote items. Otherwise it describes the list's current item, and if
                // both are empty it falls back to the generic line.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // Get reference to current item, then get URI
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    message = getTrackDescription(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SHUFFLE;
                this.setPlaylistMode(playlistMode, null);
                // These two cases change the mode and still leave handled false, so the item also
                // goes to the superclass.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                this.setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            boolean newHandled = super.onOptionsItemSelected(item);
            if (newHandled) {
                return true;
            } else {
                return false;
            }
        }

        return handled;
    }

    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing blinks until the current-time label has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible when blinking stops, so it does not stay hidden on an off
        // tick.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the bar up again if onStop dropped it; the label is reset even when there is no
        // bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a list and that list is the same as this screen's. Most
        // service-facing UI is gated on this test.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasCachedFile(String fileName) {
        // The record's local path is resolved by the cache service and then checked on disk; a
        // null or empty name gives false without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no write-settings grant, so writing is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // True when the device has telephony (or its type cannot be determined)
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        // The pending request is stored first, because the rationale dialog and the system
        // permission callback both answer later and read these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int msgResId = R.string.file_save_permission_request;
            // With the storage permission missing, a rationale dialog is shown when the system
            // asks for one; otherwise the system request starts at once. Either way
            // onRequestPermissionsResult completes the action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(msgResId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // "Yes"
                                ActivityCompat.requestPermissions(Audio360963.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already available, save file
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_SOUND: {
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // The user is asked whether to open the system write-settings screen for this app. The
        // answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, and a refusal or
        // cancel clears the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int msgResId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(msgResId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // "Yes"
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.prayer.of.the.muslims"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onPause() {
        // Stores the list position and track state each time the screen loses focus, so
        // updateAdapter can scroll back to it.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that an instance is being retained; nothing extra is kept.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True while a spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts it then. It is also saved across recreation.
     */
    private boolean refreshAnimating;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = false;
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    /**
     * Set for expandable lists; it decides whether the refresh item stays in the options menu.
     */
    private boolean needRefresh;

    private void savePlaybackState() {
        // Saves the first fully visible row (0 when none is fully visible), the player state and
        // the current index into this activity's own preferences; commit writes them at once.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Starts the refresh animation now, or once the refresh item exists
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            // The flag is cleared once the spinner is actually showing, so it only marks a start
            // that is still waiting for the menu.
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    private void savePlaylist() {
        // The manager saves whatever its static current playlist is, so the list is handed over
        // before the service is started.
        Intent i = new Intent("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.action.SAVE", null, this, Audio360963_PlaylistManager.class);
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360963_playlist.json");
        Audio360963_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    private void updateAdapter() {
        // Builds the adapter on the first call and only swaps the list on later calls, restores
        // the saved scroll row, then runs any pending auto-play once the service is bound.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360963));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested auto-play index is played only if the service is stopped, or is paused
            // on some other list. The index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // For example, with autoPlayTrackIndex 4 and the service paused on a different
                    // list, track 4 is played and the index is reset to -1.
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a list that has this screen's id and modes and no tracks added
        // here. The manager fills it from the four resource arrays, saves it to the playlist file,
        // and answers with PLAYLIST_EXPANDED or ERROR.
        Intent i = new Intent("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio360963_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio360963/playlist_828081_670689_360963";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio360963_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360963_track_files);
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360963_track_titles);
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360963_track_descriptions);
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360963_track_types);
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360963_playlist.json");
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(i);

        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent i = new Intent("com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.action.LOAD", null, this, Audio360963_PlaylistManager.class);

        // The saved playlist is used only if it is younger than maxAgeMillis
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360963_playlist.json");
        i.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service that holds no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.initialize();
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    // When the service's list is not equal to the local one and is a different
                    // list altogether, the service is left alone.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current item is looked up in the new list, first by item and
                    // then by uri. For example, if the old index 3 no longer holds the playing
                    // item and that item sits at index 5 of the new list, index 5 becomes current.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the same
                // state as before.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        // Reads both modes through the preference-first getters and repaints the two indicators.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo metadata) {
        String shoutcast;

        // With real stream info, the title gets the current song after a blank line, for example
        // "Station" + line break + line break + "Song", and the stream section lists status,
        // listeners, peak, maximum and bitrate. Otherwise only the item's title is used.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (audioItem.title + sep + sep + metadata.getSongTitle()) : audioItem.title;
            shoutcast =
                    getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for streams
        // and for failed asset reads.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        // Called from the stream lookup callbacks. The task state is cleared at once, and the
        // dialog switch is posted so it runs on the main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(audioItem, metadata);
                    scrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isChangedHtml(audioItem.uri);
                }
            });
        }
    }

    private String getTrackDescription(AudioItem audioItem) {
        // "Title (Artist, Album, Year)", followed by the path if shareable
        String message = "";
        if (audioItem != null) {
            // Gives "Title (Artist, Album, Year)", leaving out missing parts, then adds the uri
            // for remote items. For example, title "T", artist empty, album "B" and year "Y" give
            // "T (B, Y)". Without a title only the uri is used, and the result is always wrapped
            // in the "listening to" string.
            boolean hasTitle = (audioItem.title != null && audioItem.title.length() > 0);

            if (hasTitle) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String title = audioItem.title;
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            message += album;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += year;
                        }
                    }
                    message += ")";
                } else {
                    String title = audioItem.title;
                    message = title;
                }

                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    ///////////////////////////////////////////////////////////////////////////

    private String statusText;
    private TextView titleView;
    /**
     * statusText also feeds the "no track" comparisons and onSaveInstanceState; the label view is
     * looked up once and then reused.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private TextView currentTimeView;
    /**
     * The view is looked up once and reused; the blink timer toggles the same view.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private TextView totalTimeView;
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private ImageButton playButton;
    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button is shown only when playback is running on this screen's list; in every
        // other case the play button is shown.
        playing = (playing && isPlayingCurrentPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton pauseButton;

    /**
     * Sets the local current index, hands this list to the service and sends a play command for
     * the index, with resume switched off so the track starts fresh. It binds if no connection
     * exists yet; once bound, it refreshes the seek bar at once.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(listIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            messageIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", listIndex);
            startService(messageIntent);

            // Dropping the title view makes updateSeekBar fetch the now-playing text again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(messageIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Audio service connection
    ///////////////////////////////////////////////////////////////////////////
    private AudioService audioService;

    /**
     * On connect, this screen's list and the service's list are merged into one object. If the
     * service already holds a non-empty copy of the same list, its object replaces the local one,
     * so both share one list; if it holds nothing, it receives the local list. Then any pending
     * auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (Audio360963.this.playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // When the service holds a different non-empty list, both lists are left as they
                // are and the service keeps playing its own.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Whichever of this callback and updateAdapter first sees both the service and the
                // list consumes the auto-play request, so it runs only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio360963.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is pointed at its data files and a sync pass is
            // started to reconcile its records with this playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio360963_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio360963.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // Sequential shows the shuffle icon in the secondary color; shuffle keeps the current icon
        // in the primary color.
        ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    imgButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    imgButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imgButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the repeat icon, both finally tinted with the primary color.
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new mode is applied to the service, the local list, the indicator and the
        // REPEAT_MODE preference, which getRepeatMode reads back first. A toast appears only when
        // a message is given.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences store = this.getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        // Shuffle mode reshuffles the local list straight away.
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Only shuffle *if* different from existing playlist
                boolean doShuffle = (this.playlist != null) ? !audioServicePlaylist.hasSameOrder(this.playlist) : true;
                if (doShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences store = this.getPreferencesStore();
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getPreferencesStore() {
        // A named store holds the repeat and playlist modes. It is separate from getPreferences,
        // which holds the list position and track state.
        return this.getSharedPreferences("com.mivorio.prayer.of.the.muslims.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button code it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setAsRingtone(final int itemIndex, final int ringtoneType) {
        // Each check shows its own toast: no external storage, no playlist, an invalid row, a live
        // stream, or a ringtone request on a device without telephony. Only when all checks pass
        // does SetRingtoneService receive the item, the playlist folder and the ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio360963.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio360963.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their labels and throws for any other value.
        int stringResId = R.string.alarm_sound;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringResId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. The pending state is cleared afterwards for
        // every request code, including those passed to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen the grant is checked again: if it was given,
        // the stored action continues with the storage-permission step; if not, the pending action
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
