/*
 * Shows a list of audio tracks and drives a bound playback service and a bound download-cache
 * service from it. onStart binds both and registers three local broadcast receivers; onStop saves
 * an expandable list and undoes the bindings and registrations. The list is either built here from
 * four resource arrays or, when expandable, loaded or expanded by a playlist manager service that
 * returns it through a static slot and a broadcast, and is then reconciled with the list the
 * service holds. Shuffle and repeat modes live in shared preferences and are copied into both
 * lists and the indicators. Context-menu entries set sounds, share, download, control playback and
 * fetch track info.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener and both playlist-adapter listeners, so
 * refreshPlaylistView passes this three times to PlaylistAdapter. Row taps arrive in onItemClick,
 * and row context menus are built in onCreateItemContextMenu.
 */
public class Audio360946 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * The list shown in the recycler view. PlaylistManagerReceiver replaces it with the manager's
     * loaded list. onServiceConnected replaces it with the service's own instance when the service
     * holds a list reported as the same, and after that both sides share one object.
     */
    private Playlist playlist;
    /**
     * Track-info dialog texts. showTrackInfo or the TrackInfoTask listener fills them, and
     * onPrepareDialog shows each non-empty one as a section. onSaveInstanceState and onCreate
     * carry them across recreation, so a reopened dialog keeps its content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The background fetch behind the progress dialog. Cancelling that dialog or destroying the
     * screen cancels it. A delivered result sets it back to null, so a later cancel finds nothing
     * to cancel.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog, and
     * onPrepareDialog reads it to start the fetch. It is saved as GettingTrackInfo, and a restored
     * value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog is open; its OK button or a cancel clears it. A restored
     * true value also makes onCreate load the playlist with a maximum age of 0, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText and compared with the no_track string when playback stops or the now-playing
     * text changes.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheManager cacheBinding;
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop, so no reconciliation
     * pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live view,
     * and a post in onPrepareDialog applies it again. It is reset to 0 whenever a new track's info
     * is shown.
     */
    int trackInfoScrollY;
    private boolean configChanging;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. The list is
     * then loaded or expanded by that service instead of being built in onCreate, saved in onStop
     * and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved across recreation so a running expansion keeps its
     * indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry. It is true only for expandable
     * lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * -1 means not resolved yet; onCreate fills it from AccentUtils. Its name is the fallback
     * share text when no track can be described.
     */
    int defaultAccent = -1;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected, and bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, so a pending bind is not
     * doubled. onStop unbinds when either is true, because a requested binding must be released
     * even before it connects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none. It is
     * used once, by refreshPlaylistView or onServiceConnected, whichever first finds both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 plays once a playlist and the service are both available; onCreate starts
     * it false.
     */
    private boolean autoPlayPending;
    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     * showTrackInfo and onPrepareDialog post through it so dialog changes run after the current
     * callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Second permission step for setting a sound, after write-settings is allowed. Code 1, 2 or 3
     * selects ringtone, notification or alarm and also serves as the storage permission request
     * code, which onRequestPermissionsResult maps back. With storage already granted it calls
     * startSetRingtone at once. Otherwise it asks for the permission, first showing an explanation
     * dialog when the system says one is due.
     */
    private void ensureStorageThenSetSound(int ringtoneType, int trackIndex) {
        // Stored before branching because the permission and dialog callbacks run later and must
        // know which sound and which track to set. Every path that ends the flow sets both fields
        // back to -1.
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write files to external storage.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The system asks for a rationale after the user has declined before. The message is
            // shown first, and the request is made only on Yes.
            if (shouldExplain) {
                // Show a dialog with the reason.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the ringtoneType passed in, so the
                                // result arrives with request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio360946.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No, or any other button, abandons the flow, and nothing reads
                                // the pending values afterwards.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already held, so the code maps straight to a RingtoneManager type; for
            // example 2 becomes TYPE_NOTIFICATION. Any other code sets nothing. The pending values
            // are cleared either way, because no callback follows.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: asks whether to open the system write-settings screen. Yes starts
     * that screen with SETTINGS_ACTION. onActivityResult then checks canWriteSettings again and
     * continues with ensureStorageThenSetSound, using the pending values stored here. No, or a
     * cancel, clears them.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings entry for this app alone rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.mivorio.prayer.of.the.muslims"));
                        startActivityForResult(intent, SETTINGS_ACTION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the oldest
     * acceptable age in milliseconds. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.action.LOAD", null, Audio360946.this,
                Audio360946_PlaylistManager.class);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360946_playlist.json");
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to the local list, then to the service's list, then updates the
     * indicator and stores the mode. The local list is shuffled first. The service's list is
     * shuffled only when there is no local list or when hasSameOrder reports a different order, so
     * a service list already matching the local order is left alone.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Stored by enum name under PLAYLIST_MODE, and getShuffleMode reads it back with valueOf.
        // commit writes synchronously on the calling thread.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Options-menu selections pass null and stay silent; indicator taps pass a message to
        // show.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode. The service gets setRepeatMode, the local list gets
     * the field, and the mode is stored under REPEAT_MODE. Nothing is reordered, so both lists are
     * set unconditionally.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }


        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the dialog fields from a stream status result and opens the track-info dialog. The
     * pending fields are cleared at once, so cancelling the progress dialog afterwards finds no
     * task. The rest is posted to the main-thread handler, so removing the progress dialog happens
     * after any callback that called this has returned, including onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_LOAD_TRACK_INFO);
                String trackShoutcast = "";
                // empty() is compared by reference and stands for "no data". In that case only the
                // item title is shown.
                if (info != null && info != ShoutcastInfo.empty()) {
                    // Parts are joined with the platform line separator. An item titled Radio with
                    // song title Tune gives Radio, an empty line, then Tune.
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackTitle = item.title + nl + nl + info.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }

                    // Five lines from the status result: online or offline depending on whether
                    // status is non-zero, then current and unique listeners, peak, maximum and
                    // bitrate, each through its own formatted string.
                    trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackTitle = item.title;
                }

                Audio360946.this.trackShoutcast = trackShoutcast;
                // Stream info carries no artist, album or year. Blanking them makes
                // onPrepareDialog hide those sections instead of showing values left from an
                // earlier track.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // A newly shown track starts at the top; a saved scroll applies only when the same
                // dialog is restored.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. With a title, the
     * present parts go in brackets: title A, artist B and year 1999 give A (B, 1999), while title
     * A with only album C gives A (C). Remote items also get a space and their uri. Without a
     * title the uri alone is used, and with neither the inner text is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are opened only when at least one part exists, so a title alone never
                // gets empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // title is non-empty on this path, so remote text is the title, a space, then
                    // the uri.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Shuffle on keeps the current drawable and takes the active tint. Sequential, or any other
     * mode, restores the plain shuffle drawable with the inactive tint. A layout without the
     * indicator makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable with the inactive tint. ONE_TRACK shows
     * the repeat-one drawable with the active tint, and ALL_TRACKS shows the plain drawable with
     * the active tint. A layout without the indicator makes this a no-op.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (mode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Yes/No dialog whose two buttons share one listener, so callers switch on which. Cancelling
     * it, for example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Rows report their adapter position; negative values such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, and
     * onContextItemSelected decodes both. The ringtone entry appears only where hasVoiceTelephony
     * is true. When the row has no item, the generic header is used and the track-info entry is
     * left out, but the other entries are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_AUDIO_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasVoiceTelephony()) {
            // phones only
            menu.add(MENU_GROUP_AUDIO_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_AUDIO_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_AUDIO_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // addCacheMenuItems and addPlaybackMenuItems add the download and playback groups handled
        // in onContextItemSelected. The second one is told whether this row is the list's current
        // track.
        addCacheMenuItems(menu, position, item);
        addPlaybackMenuItems(menu, position, playlist.isCurrentIndex(position));
    }

    /**
     * Dispatches on group id. The item id is the row position stored by onCreateItemContextMenu.
     * An item id of -1 is not one of these entries and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog, and onPrepareDialog for that
        // dialog starts the matching fetch task. It returns true even without a playlist, so the
        // superclass never sees this group.
        if (groupId == MENU_GROUP_AUDIO_GET_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    pendingItem = selected;
                    showDialog(DIALOG_LOAD_TRACK_INFO);
                }
            }
            return true;
        }

        // For the sound entries, the literal 1, 2 or 3 names ringtone, notification or alarm and
        // travels through both permission steps. With write-settings allowed the flow goes
        // straight to the storage check. Otherwise write-settings is requested first, and
        // onActivityResult resumes from there.
        switch (groupId) {
            case MENU_GROUP_AUDIO_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case MENU_GROUP_AUDIO_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case MENU_GROUP_AUDIO_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            // Share sends a plain-text ACTION_SEND built by describeTrack, with the accent name as
            // fallback text. A missing playlist or item gives a toast, and nothing is sent.
            case MENU_GROUP_AUDIO_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = describeTrack(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download then play applies only to downloadable items that are not live streams. A
            // PLAY intent for the playback service carries the row index, player type 0, the
            // playlist id, the manager's action prefix, the title when present, and a nested
            // PendingIntent that reloads the saved playlist file. Wrapped as a PendingIntent, it
            // goes with the download request to the cache service.
            case MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodeGenerator.next().
                        // With flags 0, Android returns an existing PendingIntent whose code and
                        // intent match, comparing everything except extras. Separate codes
                        // therefore keep an earlier request's extras from being reused for this
                        // one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio360946_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio360946_PlaylistManager.createLoadIntent(this,
                                "Audio360946_playlist.json");
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true starts the service.
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Plain download is queued by the bound cache service, or else a DOWNLOAD intent with
            // AUTOPLAY false starts it. Live streams and items that are not downloadable are
            // ignored.
            case MENU_GROUP_AUDIO_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueue(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancel needs a bound cache service; without one this entry does nothing.
            case MENU_GROUP_AUDIO_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancel(selected.uri);
                    }
                }
                return true;
            }
            // Both play groups play the chosen row exactly as a row tap does.
            case MENU_GROUP_AUDIO_PLAY:
            case MENU_GROUP_AUDIO_PLAY_TRACK: {
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service is playing this list and the row is its
            // current track, so an entry on another row does not stop unrelated playback.
            // startPosition 0 and no resume are set before the action is sent.
            case MENU_GROUP_AUDIO_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // The action name comes from the service itself, and the intent targets the
                    // service's runtime class.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENU_GROUP_AUDIO_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Replay rewinds the service and clears the stored progress in the cache when this row
            // is the service's current track. For any other row only the stored progress is
            // cleared. The rows are redrawn only when something changed, which needs the row to be
            // current or the cache service to be bound.
            case MENU_GROUP_AUDIO_REPLAY: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Delete goes to the bound cache service, or else starts it with a DELETE intent for
            // the item's uri.
            case MENU_GROUP_AUDIO_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.delete(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reloads the content ad into contentAdLayout once the superclass's delayed load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play hands the local list to the service and plays its current index, or index 0
            // when there is no list. Before the service connects nothing happens.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio360946.this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Pause and stop only send the action; the button states follow from the STATE_CHANGED
            // broadcasts.
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio360946.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio360946.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local list's cursor moves and the rows are redrawn, and nothing plays. With
            // no list at all a toast is shown.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio360946.this,
                            audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio360946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio360946.this,
                            audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio360946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as on.
            case R.id.indicator_shuffle: {
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when playing is true and the
     * service holds this list, so a service playing another list leaves play visible. The buttons
     * are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hasPlaylist = isPlayingCurrentPlaylist();

        playing = playing && hasPlaylist;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is set before the view lookup, so the text is kept and saved even when the view
     * is not present yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog queries a live stream
     * only when this is true, and otherwise shows empty info.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null) {
            return false;
        }

        return !uri.equals(lastBadHtml);
    }

    /**
     * Saved and restored under LastBad7Html. Being volatile, a write on one thread is visible to
     * readers on others.
     */
    volatile String lastBadHtml;


    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Audio360946.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Moves the local cursor, then plays the row through the service when both the adapter's item
     * and the service exist; otherwise only the cursor moves. titleView is cleared so
     * refreshPlayerControls fetches the now-playing text again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio360946.this, audioService.getClass());
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            // When not yet bound, the same PLAY intent is used to bind, and onServiceConnected
            // refreshes the controls. When already bound, the controls are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Re-finds the seek bar. When the service plays this list, it takes the range and position
     * from the service, fills both time labels and schedules progressUpdater one second later if
     * playing. Otherwise the bar is disabled. It runs on start, on connection, on the Playing
     * state and after list changes.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is reloaded only when the cached view was cleared, as playTrack and
                // onStop do, so a title set by a broadcast is not overwritten on every refresh.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String timeStr;
                // -1 means no position is known, so the bar shows 0 and the label 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags matter here, because setProgress calls from code arrive with
            // fromUser false. The label follows the drag, and a seek is sent only while the
            // service still plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Ticks once a second while the service is playing. Each tick copies the position to the bar
     * and label and reposts itself. The loop ends once playback stops or seekBar is null, which
     * onStop ensures.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeStr;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeStr = "0:00";
                }

                setCurrentTimeText(timeStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private boolean blinkVisible = false;
    /**
     * Toggles the current-time label between visible and invisible on each tick. A paused state
     * starts it. Playing, Preparing and Stopped stop it and force the label visible, so it never
     * stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Returns audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type, used in error toasts. Any other value throws
     * IllegalArgumentException, and the callers pass only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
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

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index yields an
     * item, the item is not a live stream, and a ringtone is not being set on a device without
     * telephony. Each failure shows a toast and returns. Only then is SetRingtoneService started.
     */
    private void startSetRingtone(int trackId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio360946.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio360946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedPlayable = null;
        if (playlist.isValidIndex(trackId)) {
            selectedPlayable = playlist.getItem(trackId);
        }

        if (selectedPlayable == null) {
            Toast.makeText(Audio360946.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedPlayable.trackType.isLiveStream()) {
            Toast.makeText(Audio360946.this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // We don't let the user set the ringtone on non-phone devices
            Toast.makeText(Audio360946.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item itself, the playlist folder to locate its file, and the
        // RingtoneManager type.
        Intent start = new Intent(Audio360946.this, SetRingtoneService.class);
        start.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_ITEM", selectedPlayable);
        start.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        start.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(start);
    }

    /**
     * Before Android 6.0 this permission is granted at install time, so only newer releases query
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as a phone; only a reported PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the controls and the list, restores saved state, then either starts loading an
     * expandable list or builds the fixed list here. The services are bound later, in onStart, so
     * autoplay waits for onServiceConnected or for the list to arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio360946_activity_title);
        // The controls live in a ViewStub. NO_ID leaves the inflated root's own id in place
        // instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because later code uses it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccent == -1) {
            defaultAccent = AccentUtils.getDefaultAccent(this);
        }

        // Becomes true when a saved pendingItem shows that a track-info fetch was under way.
        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the decision is made here. An expandable list is loaded from
        // its saved file, with maximum age 0 while a track-info dialog is open or pending and
        // DEFAULT_PLAYLIST_CACHE_AGE_MILLISECS otherwise. A fixed list is built at once from the
        // four arrays, with the stored shuffle and repeat modes.
        if (!Audio360946_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio360946_track_types,
                    R.array.Audio360946_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DEFAULT_PLAYLIST_CACHE_AGE_MILLISECS;
                if (showingTrackInfo || waitingForTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
                bldr.id = "Audio360946/playlist_828081_670689_360946";
                bldr = bldr.addTracks(this,
                        R.array.Audio360946_track_files,
                        R.array.Audio360946_track_titles,
                        R.array.Audio360946_track_descriptions,
                        R.array.Audio360946_track_types);
                bldr.type = Playlist.PlaylistType.AUTOMATIC;
                bldr.playlistMode = getShuffleMode();
                bldr.repeatMode = getRepeatMode();
                bldr.ownerClassName = getClass().getName();

                playlist = bldr.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the list. Expandability is
            // recomputed only on a fresh start, because otherwise the saved value was restored
            // above. A running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio360946_track_types,
                        R.array.Audio360946_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio360946_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme; onToolbarSwatchReady
        // may later pass a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs. The track-info view is kept in trackInfoView so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll. Cancelling the progress dialog cancels the
     * running fetch and removes the dialog, so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK or cancel marks the dialog closed, so onSaveInstanceState
                                // stops saving it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_LOAD_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For track info, each of the title, artist, album, year, stream and
     * description sections is filled. For the progress dialog, the fetch that suits pendingItem is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // After recreation the system may prepare the dialog again; with no view or no open
            // dialog there is nothing to fill.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title falls back to the track_has_no_title string.
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream and description follow one rule: with content, the
            // heading, rule and text are visible; without it, all three are gone.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // restore the saved scroll position once the dialog is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOAD_TRACK_INFO) {
            // With no item to fetch, the progress dialog is closed. removeDialog is posted so it
            // runs after this prepare call returns.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams are queried with StreamInfoTask unless isNewHtml reports this uri as
            // lastBadHtml, in which case empty info is shown at once. showTrackInfo posts its
            // dialog changes, so they happen after this prepare call returns.
            if (item.trackType.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.DialogCallback() {
                        @Override
                        public void onInfoLoaded(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    });
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                    return;
                }
                showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }

            pendingItem = item;
            // Shared by the asset and file tasks. It closes the progress dialog and opens track
            // info with the fetched title, or with the item title when that is empty, and blanks
            // the stream section.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(String title, String album, String artist, String year) {
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    trackTitle = title != null && title.length() > 0 ? title : item.title;
                    trackAlbum = album;
                    trackArtist = artist;
                    trackYear = year;
                    trackShoutcast = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };

            // Assets are opened by path inside the playlist folder: folder audio and uri a.mp3
            // give audio/a.mp3, and a null or empty folder gives a.mp3. An IOException from openFd
            // clears the pending state and closes the progress dialog.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                pendingTask = assetTask;
                try {
                    String uri = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOAD_TRACK_INFO);
                            }
                        });
                    }
                }
                return;
            }

            // Any other item is read from its uri by FileInfoTask.
            FileInfoTask remoteTask = new FileInfoTask(listener);
            pendingTask = remoteTask;
            remoteTask.execute(item.uri);
        }
    }

    /**
     * Sets the active tint from color, or from the toolbar theme's primary color when color is -1.
     * It then derives the inactive tint from the theme's secondary color for that active tint;
     * without a toolbar theme the inactive tint equals the active one. Playback buttons and time
     * labels take the active tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int primaryStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryStyleId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryStyleId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int primaryStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (primaryStyleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, primaryStyleId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A primary of -1 leaves the controls' background unchanged. The accent is passed to
     * applyThemeColors, where -1 again means derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll and playback state whenever the screen loses focus, so a later
     * refreshPlaylistView can restore the scroll row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Saves track-info state under the keys onCreate reads back. The dialog scroll is read from
     * the live view only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        if (showingTrackInfo && trackInfoView != null) {
            View scrollParent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollParent != null) {
                trackInfoScrollY = scrollParent.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);


        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only when the service is bound and holds a list reported as the same as the local one.
     * It guards the service commands and every broadcast update.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Binds the playback service with a START intent and the cache service, then registers the
     * three local receivers. The null checks keep a repeated onStart from registering twice, and
     * onStop nulls the fields. The controls are refreshed at once but stay disabled until
     * onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.START", null, Audio360946.this, AudioService.class);
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter;
            playbackFilter = new IntentFilter("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED");

            playbackFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.ERROR");

            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving, cancels
     * the sync task, unbinds both services, unregisters the receivers and clears cached views so
     * the next start finds them again. progressUpdater ends on its next tick because seekBar is
     * now null.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio360946_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list scroll and playback state
     * go to getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.prayer.of.the.muslims.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as default. valueOf never returns null,
     * because an unknown name throws instead, so the fallbacks below run only when no preferences
     * object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Repeat counterpart of getShuffleMode, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Uses the static parentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the list menu. The share item is removed, or forced onto the toolbar with its icon.
     * The refresh item is kept only when needRefreshAction is true, and a progress request made
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference before teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries count as handled only when a playlist exists; unhandled items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio360946.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text unless it is the no_track string, and adds
            // the uri for a remote current item. Without a loaded track, the local current item is
            // described. If nothing is found, the accent name fills the listening_to text.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentUtils.getAccentName(Audio360946.this, defaultAccent));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // start the activity
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The scroll state is saved before the manager rebuilds the list.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(Audio360946.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.shuffle_mode_on;
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }

                MenuItem subMenuItem = subMenu.findItem(selectedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }


        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem subMenuItem = subMenu.findItem(selectedId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks a recreation for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * playback state. activity must be set before execute. It returns true when any record
     * changed, and onPostExecute then redraws the rows. doInBackground runs off the main thread
     * and reads the activity's playlist and service fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio360946 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean actionPerformed = false;
            if (p != null && activity.cacheService != null) {
                boolean canUseMediaCacheUri = NetworkPrefs.isCacheEnabled();
                boolean allowAutomaticDownload = NetworkPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, servicePlayable stays
                    // AudioItem.empty(), and the short-circuit checks below never treat a row as
                    // the current item.
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem servicePlayable = AudioItem.empty();
                    if (isServicePlaylist) {
                        servicePlayable = activity.audioService.getCurrentItem();
                    }

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String cacheId = item.uri;
                        boolean onServicePlayable = item.matches(servicePlayable);

                        // A record marked cached whose file is missing, or with caching disabled,
                        // is unmarked. A DOWNLOADED record that is not marked cached is marked
                        // when its file exists and reset to NONE otherwise. For example, with
                        // caching off in NetworkPrefs, every cached record is unmarked.
                        if (activity.cacheService.hasItem(cacheId)) {
                            CacheItem ci = activity.cacheService.getItem(cacheId);

                            if (ci.cached) {
                                // Valid only when caching is enabled, the record has a non-empty
                                // local path, and the file resolved by getLocalPath exists.
                                boolean cacheUriValid = canUseMediaCacheUri &&
                                        activity.cacheService != null && (ci.localPath != null && ci.localPath.length() > 0) &&
                                        new File(activity.cacheService.getLocalPath(ci.localPath)).exists();
                                if (!cacheUriValid) {
                                    actionPerformed = true;
                                    activity.cacheService.setDownloaded(cacheId, false);
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                actionPerformed = true;
                                boolean cacheUriValid = canUseMediaCacheUri &&
                                        activity.cacheService != null && (ci.localPath != null && ci.localPath.length() > 0) &&
                                        new File(activity.cacheService.getLocalPath(ci.localPath)).exists();
                                if (cacheUriValid) {
                                    activity.cacheService.setDownloaded(cacheId, true);
                                } else {
                                    activity.cacheService.setStatus(cacheId,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            // Queued records are queued again when automatic download is on.
                            // PLAYING or STREAMING records that are not the service's current item
                            // become STOPPED.
                            if (ci.state == CacheItem.CacheState.QUEUED) {
                                if (allowAutomaticDownload) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.enqueue(item.uri);
                                    }
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.PLAYING ||
                                    ci.state == CacheItem.CacheState.STREAMING) {
                                if (!isServicePlaylist || !onServicePlayable) {
                                    activity.cacheService.setStatus(cacheId,
                                            CacheItem.CacheState.STOPPED);
                                    actionPerformed = true;
                                }
                            }
                        }

                        // The service's current item takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service changes
                        // nothing here.
                        if (isServicePlaylist && onServicePlayable == true) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(cacheId,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(cacheId,
                                            CacheItem.CacheState.PLAYING);
                                }
                                actionPerformed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(cacheId,
                                            CacheItem.CacheState.PAUSED);
                                actionPerformed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached and DOWNLOADED repair runs;
                    // play states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String cacheId = item.uri;

                        if (activity.cacheService.hasItem(cacheId)) {
                            CacheItem ci = activity.cacheService.getItem(cacheId);

                            if (ci.cached) {
                                boolean cacheUriValid = canUseMediaCacheUri &&
                                        activity.cacheService != null && (ci.localPath != null && ci.localPath.length() > 0) &&
                                        new File(activity.cacheService.getLocalPath(ci.localPath)).exists();
                                if (!cacheUriValid) {
                                    actionPerformed = true;
                                    activity.cacheService.setDownloaded(cacheId, false);
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheUriValid = canUseMediaCacheUri &&
                                        activity.cacheService != null && (ci.localPath != null && ci.localPath.length() > 0) &&
                                        new File(activity.cacheService.getLocalPath(ci.localPath)).exists();
                                if (cacheUriValid) {
                                    activity.cacheService.setDownloaded(cacheId, true);
                                } else {
                                    activity.cacheService.setStatus(cacheId,
                                            CacheItem.CacheState.NONE);
                                }
                                actionPerformed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            return new Boolean(actionPerformed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object action) {
            boolean actionPerformed = ((Boolean) action).booleanValue();
            // A cancelled pass, or one that changed nothing, skips the redraw.
            if (isCancelled() || !actionPerformed) {
                return;
            }

            if (activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Swaps the refresh icon for the progress layout. If the menu item does not exist yet,
     * startProgressWhenReady stays true, and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            pending = false;
        }
        // remember to start the progress once the menu item exists
        startProgressWhenReady = pending;
    }

    /**
     * Restores the refresh icon and drops any deferred progress request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and to save it
     * afterwards. A playlist without tracks, carrying the id, type, modes and owner, goes through
     * setLoadedPlaylist first. The result arrives as PLAYLIST_EXPANDED, which stops the progress
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360946_PlaylistManager.class);

        Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
        bldr.id = "Audio360946/playlist_828081_670689_360946";
        bldr.type = Playlist.PlaylistType.AUTOMATIC;
        bldr.playlistMode = getShuffleMode();
        bldr.repeatMode = getRepeatMode();
        bldr.ownerClassName = getClass().getName();
        Audio360946_PlaylistManager.setLoadedPlaylist(bldr.build());

        // The manager reads the files, titles, descriptions and track types from these four array
        // ids.
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio360946_track_files);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio360946_track_titles);

        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio360946_track_descriptions);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio360946_track_types);

        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360946_playlist.json");
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshAction();
    }

    /**
     * Hands the current list to the manager through setLoadedPlaylist, then asks it to write the
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.action.SAVE", null, Audio360946.this,
                Audio360946_PlaylistManager.class);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360946_playlist.json");
        Audio360946_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps its list, restores the saved scroll row, then
     * handles a pending autoplay if the service is bound. The track plays only if the service is
     * stopped, or paused on another list. For example, AutoPlayTrack 3 while the service is paused
     * on this list plays nothing, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio360946));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and, with a playlist, its state name
     * and current index, in getPreferences.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Installs a newly loaded list into the service. Callers assign it to playlist first, so
     * playlist and newPlaylist are the same object here. When the service holds an unrelated list,
     * the service keeps it. When it holds a different list with the same identity, its current
     * track is carried over, and the service's state is copied before the list is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.initialize();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service list's own index is trusted only when its item matches the service's
                // current item; otherwise the new list is searched by item, then by uri. For
                // example, if index 5 points elsewhere and the current item is found at 2, the
                // result is 2. If it is not found, the new list's index stays as it was.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * The service hands itself over through ServiceBinder.serviceRef. On connection the controls
     * are refreshed, and a service paused on this list starts the blink. The lists are reconciled,
     * a pending autoplay runs, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();

            // A service paused on this list starts the blink so the indicator matches it.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // if paused, synch the indicator with the audio service state
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty service gets the local list and starts from its beginning without
                    // resuming.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay from the launching intent runs here when the list was ready before the
                // service connected; refreshPlaylistView covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }


            // mirror the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at its data files, and a CacheSyncTask is started
     * to match its records to this list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio360946_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio360946.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the screen comes back from the background, an expandable list is expanded again if the
     * manager's last status was EXPANDED, or reloaded with the one-day maximum age if it was
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio360946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_CACHE_AGE_MILLISECS);
            }
        }
    }

    /**
     * One checker shared by all instances of this class.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * BroadcastReceiver receives messages from the Audio Service and other senders
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored while the service plays another list. STATE_CHANGED updates
         * the buttons, seek bar, blink and title for each state, then redraws the rows.
         * POSITION_CHANGED moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.STATE");
                intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                switch (state) {
                    // Stopped rewinds the display, shows play, stops the blink and clears a real
                    // title, while the no_track text is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-reads everything from the service, which schedules
                    // progressUpdater when a loaded track is playing.
                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows pause and the new title at once, with the position at zero
                    // until playback begins.
                    case Preparing: {

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }

                // Rows show a per-track playback state, so each state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String timeStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeStr);
                }
            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, any real title on
                // screen is replaced by blank text; for example, Song A on screen and Song B
                // arriving while stopped blanks the title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers to load, expand and save requests, and its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service held the old list, or none, is worked out before playlist is
                // replaced; doing it afterwards would test the new list instead.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio360946_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes rather than the ones saved with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // if paused, synch the indicator with the audio service state
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, one is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving, because the expand request set
                // SAVE_AFTER_EXPANDING. The refresh progress stops whether or not a list arrived.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio360946_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work: the refresh progress stops.
                String statusName = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On return from the write-settings screen the result code is not used; canWriteSettings is
     * checked instead. With permission, the pending sound continues to the storage step. Without
     * it, the flow is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    ensureStorageThenSetSound(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from ensureStorageThenSetSound and select the sound type, and a
     * grant starts it with pendingTrackIndex. A denial sets nothing. The pending values are
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 means no sound-setting flow is in progress.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Switches for the context-menu entries; each is checked again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Context-menu group ids decoded in onContextItemSelected; the item id carries the row.
     */
    private static final int MENU_GROUP_AUDIO_GET_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUDIO_RINGTONE = 1;
    private static final int MENU_GROUP_AUDIO_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_AUDIO_ALARM_SOUND = 3;
    private static final int MENU_GROUP_AUDIO_SHARE = 4;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_AUDIO_PLAY = 14;
    private static final int MENU_GROUP_AUDIO_PLAY_TRACK = 15;
    private static final int MENU_GROUP_AUDIO_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_STOP = 17;
    private static final int MENU_GROUP_AUDIO_REPLAY = 18;
    private static final int MENU_GROUP_AUDIO_DELETE_DOWNLOAD = 19;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOAD_TRACK_INFO = 3;
    /**
     * Request code that onActivityResult matches for the write-settings screen.
     */
    private static final int SETTINGS_ACTION = 50;
    /**
     * 86,400,000 ms, one day: the maximum playlist age for normal loads.
     */
    private static final long DEFAULT_PLAYLIST_CACHE_AGE_MILLISECS = 86400000L;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
}
