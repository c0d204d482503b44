/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService and keeps each row's download state in step with a bound AudioCacheService.
 * onCreate either builds the playlist straight from four resource arrays or asks the
 * Audio360952_PlaylistManager service to load or expand it; the replies come back as local
 * broadcasts to PlaylistManagerReceiver, which adopts the list, hands it to the audio service and
 * redraws the RecyclerView. onStart binds both services and registers three receivers, and onStop
 * undoes each of those steps, so the two must stay paired. Playback broadcasts reach
 * AudioServiceReceiver, which drives the seek bar, the play and pause buttons and a blinking time
 * label. Ringtone actions pass through a write-settings step and a storage-permission step, with
 * pendingRequestCode and pendingTrackIndex holding the request between them; track info runs
 * through progress dialog 3, a background task and then info dialog 2.
 */
package com.mivorio.prayer.of.the.muslims;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the music control buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter; refreshList passes this as all three when it
 * builds the adapter.
 */
public class Audio360952 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // Checker instance shared by all Audio360952 instances
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean ready = false;

    /**
     * Runs once when the class is initialized, so ready is already true before the first instance
     * is created.
     */
    static
    {
        ready = true;
    }


    /**
     * The trackInfo fields hold the text of track info dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved in onSaveInstanceState and
     * read back in onCreate, so a dialog rebuilt after rotation shows the same content without
     * fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not resolved yet; onCreate asks AccentUtils for the value once per instance, and
     * the share paths use its accent name when no track text can be built.
     */
    int defaultAccent = -1;
    /**
     * Each receiver field is null while that receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so repeated start and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate, which runs before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means no ringtone request is waiting. Otherwise the code is 1 (ringtone), 2 (notification
     * sound) or 3 (alarm sound), and pendingTrackIndex holds the playlist position; they carry the
     * request across the confirm dialog, the system permission prompt and the write-settings
     * screen, and every path that ends the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The list shown on screen. PlaylistManagerReceiver replaces it when a loaded or expanded list
     * arrives, and onServiceConnected swaps in the service's own instance when both describe the
     * same playlist, so after that both sides share one object, with its current index and state.
     */
    private Playlist playlist;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, because the view may
     * be rebuilt while the activity is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The cached views are looked up lazily on first use. A null trackTitleView also tells
     * updateSeekBar to fetch the now-playing text from the service again; playTrack and onStop
     * clear it for that reason.
     */
    private TextView trackTitleView;
    /**
     * One Toast is reused, so quickly tapping shuffle or repeat swaps the message in place instead
     * of queuing a toast per tap.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, recorded even when the view is missing. It is saved across
     * recreation and compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Starting values that applyThemeColors replaces. primaryColor tints the play, pause, previous
     * and next buttons and the text views, and secondaryColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True when the resource arrays say the list must be built by the playlist manager service. It
     * decides whether onCreate loads or builds the list directly, whether onStop saves it and
     * whether onRestart reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the binding connects and cleared in onDestroy; most uses check it for null because
     * the bind completes some time after onStart asks for it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is true from the bindService call until onStop; together with serviceBound it
     * stops onStart and playTrack from binding a second time and tells onStop that an unbind is
     * owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When true, the first track starts once both the playlist and the service are available;
     * onServiceConnected and refreshList each clear it after acting. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * These flags gate both the context menu entries in onCreateItemContextMenu and the matching
     * actions in onContextItemSelected, so turning one off removes the entry and ignores a stray
     * selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the options menu keeps the refresh action; set when the list is expandable and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is shown as an
     * always-visible icon or removed.
     */
    private boolean shareMenuItemEnabled = true;

    /**
     * From API 23 (M) the app needs the user's explicit grant to change system settings, which
     * Settings.System.canWrite reports; on older versions the manifest permission alone is enough,
     * so the answer is taken as true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Reports whether the device is a phone. A device whose phone type is PHONE_TYPE_NONE counts
     * as having no telephony; when no TelephonyManager is returned the answer stays true. Used to
     * hide the ringtone menu entry and to refuse setting a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            switch (telephonyManager.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;

                default:
                    break;
            }
        }

        return hasTelephony;
    }

    /**
     * Builds the share text for an item as the title followed by its non-empty tags in
     * parentheses. Example: title "Intro", album null, artist "Choir", year "" gives hasArtist
     * only, so the text is "Intro (Choir)"; with album "Live" as well it would be "Intro (Live,
     * Choir)". A remote item gets its uri appended after a space.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Starting from the title means an item with a title but no tags yields just the
                // title with no empty parentheses.
                String nowPlaying = title;

                // Parentheses are added only when at least one tag is present, and the tags keep
                // the fixed order album, artist, year, separated by ", ".
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Remote items append their uri so the shared text carries the stream address;
                // local items leave it out.
                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }

                text = nowPlaying;
            }
            else
            {
                // Without a title the raw uri is used as the text; with neither, the text stays
                // empty.
                String relativeUrl = audioItem.uri;
                if (relativeUrl != null && relativeUrl.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, so even a null item
        // gives that string wrapped around an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the service is bound and its current playlist isSameAs the one on screen.
     * Broadcast handling, seeking, the previous and next buttons and the play-state buttons all
     * check this so playback of another screen's list does not move these controls.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThis = false;
        if (audioService != null && playlist != null)
        {
            isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlayingThis;
    }

    /**
     * Stores the request first because the storage permission answer may arrive later in
     * onRequestPermissionsResult. When the permission is already granted it acts at once:
     * pendingRequestCode 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM for
     * setRingtone, and any other code does nothing.
     */
    private void setRingtoneWithPermission(int requestCode, int which)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = which;

        // Check if the permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // WRITE_EXTERNAL_STORAGE permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it again.
                String message = getString(R.string.file_save_permission_request);
                // Yes requests the permission with pendingRequestCode, which equals requestCode
                // here, so onRequestPermissionsResult can map the answer back to the ringtone
                // type; No or any other choice drops the pending request.
                DialogInterface.OnClickListener permissionYesNoListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        switch (choice)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio360952.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                };

                // Dismissing the dialog with back or a tap outside also clears the pending pair,
                // so a later permission result cannot act on a stale track index.
                DialogInterface.OnCancelListener yesNoCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, permissionYesNoListener, yesNoCancelListener);
            }

            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        }
        else
        {

            // pendingRequestCode was set to requestCode on entry, so this switch runs on the code
            // the caller passed.
            switch (pendingRequestCode)
            {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }


            // Cleared after use so a later permission result with the same code finds nothing
            // pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from Audio360952_playlist.json,
     * passing maxAgeMillis as an extra. The manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles. onCreate passes either
     * 86,400,000 ms (24 hours) or 0, and onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Build intent to load the playlist if possible
        Intent playlistManagerIntent = new Intent(
                "com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.action.LOAD", null,
                Audio360952.this, Audio360952_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist, so a list expanded and
        // saved here is the one loaded later.
        playlistManagerIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME",
                "Audio360952_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Compared with a uri in isNewHtml; volatile because info tasks may touch it from another
     * thread. It is saved under "LastBad7Html" and restored in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, so a recreated activity knows a fetch was underway, and it is cleared when the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task; cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Scroll offset of the info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and re-applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Called from the info task callbacks. It posts its work to handler, which was created with
     * the activity on the main thread, so the dialog calls run there whichever thread the callback
     * comes from.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // Cleared at once so the progress dialog's cancel listener no longer finds a task to
        // cancel once the result has arrived.
        metadataTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog instead of hiding it, so
                    // the next showDialog(3) builds a fresh one and onPrepareDialog starts a new
                    // fetch.
                    removeDialog(3);

                    String shoutcast;

                    // With no stream metadata the dialog shows the plain title, and the empty
                    // shoutcast text makes onPrepareDialog hide that section with its heading and
                    // divider.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = audioItem.title;

                        shoutcast = "";
                    }
                    else
                    {
                        // The platform line separator joins the metadata lines; two of them put a
                        // blank line between the item title and the stream's song title.
                        String lineSeparator = System.getProperty("line.separator");

                        String title = audioItem.title;

                        // The song title is appended only when the stream reports one, so an empty
                        // field does not leave trailing blank lines.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            title += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        trackInfoTitle = title;

                        // A non-zero status reads as online and zero as offline; the listener,
                        // peak, maximum and bitrate lines follow, each filled into its format
                        // string. Example: currentListeners 12 and uniqueListeners 9 are both
                        // passed to metadata_current_listeners.
                        shoutcast = getString(
                                shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);

                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);

                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);

                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);

                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are the item's tags, which only a stored track's info
                    // task fills in.
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // A newly opened dialog starts at the top; the saved offset only matters when
                    // a dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only when this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Starts playback at index: sets the playlist's current index, looks the item up through the
     * adapter, hands the playlist to the service with start position 0 and resume off, then sends
     * the service its play action with the index. Nothing is sent when the adapter has no item
     * there or the service is not yet connected, though the current index has already moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The current index moves even without a service, so a later play button press starts
            // from this track.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist; the adapter was given the same
        // playlist in refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Start position 0 and resume off make the service start this track from the
                // beginning rather than from a remembered point.
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio360952.this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes the next updateSeekBar ask the service for
                // the new now-playing text.
                trackTitleView = null;

                // Binding with the play intent when not yet bound lets onServiceConnected finish
                // the setup; when already bound the seek bar is refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }

        }
    }

    /**
     * Asks the playlist manager service to write the list to Audio360952_playlist.json. The intent
     * carries only the file name, so the playlist itself goes through setCurrentPlaylist, which
     * must happen before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.action.SAVE",
                null, Audio360952.this, Audio360952_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME",
                "Audio360952_playlist.json");
        Audio360952_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist loadedPlaylist)
    {
        // When the service has no playlist the loaded one is simply handed over; the index search
        // below runs only when the service already holds a list.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();
                // When the service's list differs from the one on screen, its current track is
                // carried into the loaded list; when it matches, only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing an unrelated list is left alone: the method returns before
                    // setPlaylist, so the loaded list is not attached.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's own index is reused when it still points at the item the
                    // service is playing. Otherwise the item is searched for in the loaded list,
                    // first as an item and then by uri. Example: the service list has index 4 but
                    // the playing item now sits at position 6 of the loaded list, so indexOf
                    // returns 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        // With no current item in the service the index becomes -1, which
                        // isValidIndex rejects, so the loaded list keeps its own current index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in the loaded list is not applied.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state so the adapter can draw the
                // playing row correctly.
                loadedPlaylist.state = audioService.getState();
            }

            // Start position 0 makes the next play from this list begin at the start of the track.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binding callbacks for the audio service, called on the main thread after bindService in
     * onStart or playTrack.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service through serviceRef, so the activity gets the service
            // object directly and calls it without further messaging.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Restarts the blinking time label when the service is already paused on this list,
            // such as after returning to the screen.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Now that audioService is set, attach the playlist to it
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service whose list is missing or empty simply takes the screen's list.
                boolean serviceHasPlaylist = (audioServicePlaylist != null && audioServicePlaylist.size() != 0);
                if (serviceHasPlaylist)
                {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance so both share one current index and state, and the
                    // adapter is rebound to it. A different non-empty list in the service is left
                    // untouched.
                    boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
                    if (isSamePlaylist)
                    {
                        playlist = audioServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // A track requested by the launching intent takes precedence over autoPlayPending;
                // both are cleared afterwards so the request plays only once, whether it is
                // consumed here or in refreshList.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed now that the service exists, since the mode getters can
            // fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only clears the bound flag; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Brings the seek bar, time labels, title and play-state buttons into line with the service.
     * It is enabled only while the service plays this list; otherwise it is disabled and left as
     * it is.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Until a track is loaded, only the progress is reset to 0; the maximum and labels
                // keep their previous values.
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when no title view is cached, which
                    // playTrack and onStop arrange by clearing it.
                    if (trackTitleView == null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    // The service reports -1 when it has no position; that case shows 0:00 and
                    // puts the bar at 0 rather than passing -1 to the formatter.
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // While playing, progressUpdater moves the bar every 1000 ms and reschedules
                    // itself until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call, replacing the earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the progress set by the updater and the broadcast
                        // handler has fromUser false, so it cannot feed back into seekTo. The
                        // label follows the drag even when another list is playing, but only this
                        // list's playback is moved.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The play-state buttons are updated only on this enabled path;
                // updatePlayPauseButtons checks isPlayingThisPlaylist again.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // A disabled bar ignores drags while another list or nothing is playing.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Validates and then hands the work to SetRingtoneService. The checks run in order: external
     * storage mounted, playlist present, valid index with an item, not a live stream, and
     * telephony present when the type is TYPE_RINGTONE. Each failure shows a long toast and stops;
     * notification and alarm sounds are allowed on devices without a phone.
     */
    private void setRingtone(int dataPosition, int ringtoneType)
    {
        // The storage check comes first, before any playlist lookup, so even an invalid index
        // reports the storage problem when nothing is mounted.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // Cannot write to external storage
            int messageResId = R.string.unable_to_set_no_external_storage;
            String message = getString(messageResId, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio360952.this, message, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null)
        {
            Toast.makeText(Audio360952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // An out-of-range position gives a null item, which is reported with
            // error_could_not_get_selected_item.
            AudioItem item = playlist.isValidIndex(dataPosition) ? playlist.getItem(dataPosition) : null;
            if (item != null)
            {
                // A live stream has no fixed file to copy, so it is refused with a message naming
                // the sound type.
                if (item.trackType.isLiveStream())
                {
                    int messageResId = R.string.unable_to_set_live_stream;
                    String message = getString(messageResId, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(Audio360952.this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony only the ringtone type is refused; the other two types carry
                // on.
                if (!hasTelephony())
                {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio360952.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The service gets the item, the playlist's folder and the ringtone type. Its
                // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver, registered in
                // onStart.
                Intent setIntent = new Intent(Audio360952.this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setIntent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                startService(setIntent);
            }
            else
            {
                Toast.makeText(Audio360952.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for the error toasts. setRingtone is
     * called with only these three types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated before the view lookup, so the text can be saved and restored even
     * when the title view does not exist yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs on the main thread through seekBar.postDelayed. Each run updates the bar and label from
     * the service and posts itself again 1000 ms later only while the service is playing, so the
     * loop ends on its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // With no service or no seek bar the runnable does nothing and does not reschedule,
            // which also ends the loop after onStop clears seekBar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    String seekText;
                    if (seekPosition != -1)
                    {
                        // A real position updates both bar and label; -1 puts the label at 0:00.
                        seekBar.setProgress(seekPosition);
                        seekText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        seekText = "0:00";
                    }
                    setCurrentTimeText(seekText);

                    // Checking isPlaying here rather than at the start lets a final update land
                    // after a pause before the loop stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Asks the playlist manager to build the list from the four track resource arrays and then
     * save it. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast carrying
     * ERROR_EXPANDING, and both hide the refresh spinner started at the end.
     */
    private void expandPlaylist()
    {
        // Build intent to expand the playlist
        Intent expandIntent = new Intent(
                "com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio360952_PlaylistManager.class);

        // The builder gives an empty skeleton with the same fixed id as the list onCreate builds
        // directly, plus the current modes and this class as owner; setCurrentPlaylist passes it
        // over because the intent carries only resource ids and names.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio360952/playlist_828081_670689_360952";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set before startService so the skeleton is in place when the service handles the intent.
        Audio360952_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio360952_track_files);
        expandIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio360952_track_titles);
        expandIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio360952_track_descriptions);
        expandIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio360952_track_types);
        expandIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME",
                "Audio360952_playlist.json");
        // Saving after expansion writes the result to the same file that loadPlaylist reads.
        expandIntent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner may be deferred through progressPending when the menu has not been created
        // yet.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist and consumes any pending autoplay. The first call builds a
     * PlaylistAdapter with the activity as context and both listeners; later calls just give the
     * existing adapter the new list. The list then scrolls to the position savePlaybackState
     * stored.
     */
    private void refreshList()
    {
        // The RecyclerView is found in onCreate, so this guard only matters if the layout lacks
        // it.
        if (recyclerView == null)
        {
            return;
        }

        // Set the RecyclerView Adapter if it's not already done
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio360952));
        }
        else
        {
            // Reusing the adapter keeps the RecyclerView attached and only swaps the data.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's private file holding listIndex, separate from the file
        // getPrefs uses for the play modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits until both the playlist and the service exist; whichever of this method
        // and onServiceConnected sees both first performs it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean alreadyPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                // The requested track plays when the service is stopped, or paused on a different
                // list; a pause on this same list is left as the user left it. autoPlayTrack is
                // cleared either way so it is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Returning here when nothing is pending leaves autoPlayPending untouched.
                if (!autoPlayPending)
                {
                    return;
                }

                // Same rule as above, starting at the first track.
                boolean alreadyPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The named file holds the REPEAT_MODE and PLAYLIST_MODE choices, kept apart from the
     * per-activity file that stores the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.prayer.of.the.muslims.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from prefs with OFF as the default. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The fallbacks to
     * the playlist, the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: PLAYLIST_MODE is read with SEQUENTIAL as the default, and the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.PlaylistMode shuffleMode = null;
        if (prefs != null)
        {
            shuffleMode =
                    Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list position, the playlist state and the current index in the activity's
     * preferences. Nothing is written when there is no layout manager. Runs on each onPause and
     * before a refresh.
     */
    private void savePlaybackState()
    {
        // Save current list position
        if (layoutManager != null)
        {
            // When no row is fully visible, NO_POSITION is replaced by 0 so refreshList scrolls to
            // the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save current playback state
                    if (playlist != null)
                    {
                        // The state is stored by its enum name and the current index as an int,
                        // and -1 is kept when no track is current.
                        AudioService.PlaybackState playerState = playlist.state;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The options menu is created after onCreate, so when refreshMenuItem is not there yet the
     * request is remembered in progressPending and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            progressPending = false;
        }
        else
        {
            // The pending flag is also saved across recreation, so a spinner requested before a
            // rotation reappears afterwards.
            progressPending = true;
        }
    }

    /**
     * Removes the action view so the normal refresh icon returns, and clears any deferred request
     * so a menu created later does not show the spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressPending = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void setCurrentTimeText(String seekText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(seekText);
        }
    }

    private void setTotalTimeText(String duration)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(duration);
        }
    }

    /**
     * progressPending is true while a spinner has been requested but no refresh menu item existed
     * to show it.
     */
    private boolean progressPending;
    /**
     * Kept from onCreateOptionsMenu so the spinner can be swapped in and out; null when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Exactly one of play and pause is visible: pause only while the service plays this list.
     * Example: isPlaying is true but the service is playing another screen's list, so
     * isPlayingThis is false and the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * blinker flips the time label between visible and invisible on each tick while paused. Code
     * that stops it also sets the label visible, so it is never left hidden when playback moves
     * on.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio360952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keeps the dialog and refresh state that onCreate reads back. The key names must match the
     * reads there, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A saved item tells the recreated activity that a fetch was underway; onCreate counts it
        // as a dialog showing.
        if (gettingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows, so a closed dialog
        // does not overwrite the field with a stale offset.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh action and expandable flags are saved because onCreate skips its
        // own checks when the playlist manager is still busy.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate instead, so this only forwards to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Passes this activity and "material" to the shared checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager cacheSession;

    /**
     * True while track info dialog 2 is meant to be open; OK and cancel clear it. onPrepareDialog
     * fills the views only while it is set, and onCreate treats a saved true as a dialog being
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no track requested. onCreate reads it from the launching intent's "AutoPlayTrack"
     * extra only on a fresh start, and it is consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Works out primaryColor and secondaryColor and tints the controls. -1 means derive the
     * primary color from the toolbar theme; any other value is used as given. Play, pause,
     * previous, next and the three text views get the primary color, and the shuffle and repeat
     * indicators the secondary one.
     */
    private void applyThemeColors(int colorPrimary)
    {
        // With -1 and no toolbar theme, primaryColor keeps whatever value it had before.
        if (colorPrimary == -1)
        {
            int themeResId =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = colorPrimary;
            }
        }
        else
        {
            primaryColor = colorPrimary;
        }
        // The secondary color starts equal to the primary one and is replaced only when a toolbar
        // theme exists to derive it from.
        secondaryColor = primaryColor;
        int themeResId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The theme lookup is repeated here because the derived path above runs only for -1.
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take the secondary color here; updateShuffleIcon and
        // updateRepeatIcon then pick the color that matches each mode.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets up the screen in a fixed order: inflate the control bar, wire the buttons, set up the
     * list, restore saved state, read the launching intent, choose how the playlist is obtained,
     * then volume stream, ad, display rotation and theme colors. Receivers and service bindings
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken here because onStart registers the receivers through it and runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360952_activity_title);

        // The music control bar is inflated from a ViewStub; if inflation gives no view the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id set in its own XML.
            stub.setInflatedId(View.NO_ID);

            View toolbarView = stub.inflate();
            if (toolbarView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in their fields; the other control buttons are
        // looked up only to attach this activity as their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Set onclick handler for shuffle button
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // Set onclick handler for repeat button
            repeatButton.setOnClickListener(this);
        }

        // Assign our RecycerView to an easily-retrieved member variable
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager kept in a field so savePlaybackState and refreshList can
        // read and set the scroll position.
        recyclerView.setLayoutManager(layoutManager);


        boolean dialogShowing = false;
        // The default accent is resolved once per instance and used by the share text fallback.
        if (defaultAccent == -1)
        {
            defaultAccent = AccentUtils.getDefaultAccent(this);
        }

        // Restores what onSaveInstanceState stored. dialogShowing becomes true when either the
        // info dialog was open or a fetch was underway.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
            {
                dialogShowing = true;
            }

            // null when nothing was saved under this key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                dialogShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back straight away so the control bar shows it before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three are restored here because onCreate may not recompute them while the
            // playlist manager is busy loading.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // onCreate always starts with no pending autoplay; only autoPlayTrack can request one.
        autoPlayPending = false;

        // When the manager is already loading, no second load is started; its reply arrives
        // through PlaylistManagerReceiver.
        boolean loading = Audio360952_PlaylistManager.isLoading(this);
        if (!loading)
        {
            // Decided from the track types and files arrays; an expandable list gets a refresh
            // action and is loaded from the manager.
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio360952_track_types, R.array.Audio360952_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // While a dialog is being restored, load the playlist regardless of its age
                boolean downloadPlaylist =
                        !showingTrackInfo && !dialogShowing;
                // Example: no dialog showing gives 1000 * 60 * 60 * 24 = 86,400,000 ms; a restored
                // dialog gives 0.
                long maxMillisecs = downloadPlaylist ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxMillisecs);
            }
            else
            {
                // A non-expandable list is built here from the four resource arrays with the fixed
                // id that expandPlaylist also uses, so no service round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio360952/playlist_828081_670689_360952";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio360952_track_files,
                        R.array.Audio360952_track_titles,
                        R.array.Audio360952_track_descriptions,
                        R.array.Audio360952_track_types);
                // Type, modes and owner are set on the builder returned by addTracks, which is the
                // one that builds the list.
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Shows the list at once; autoplay waits in refreshList until the service has
                // connected.
                refreshList();
            }
        }
        else
        {
            // After recreation these flags came from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio360952_track_types, R.array.Audio360952_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner is shown again when an expansion is still in progress, such as after a
            // rotation mid-refresh.
            if (Audio360952_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the contentAdLayout container; onDelayedAdLoad loads it again
        // later.
        AdManager.loadContentAd(
		this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real color later.
        applyThemeColors(-1);
    }

    /**
     * Inflates the list options menu and then shows or removes the share and refresh actions.
     * Keeping refreshMenuItem lets showRefreshProgress swap its action view, and a spinner
     * requested earlier through progressPending is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // An enabled share action is forced to show as an icon in the toolbar; a disabled one is
        // removed from the menu.
        if (shareMenuItemEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action appears only for expandable lists; without it refreshMenuItem stays
        // null and spinner requests are remembered instead.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the current modes before the menu opens, so the menu
     * follows changes made with the indicator buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null)
            {
                int checkId;
                Playlist.PlaylistMode mode =
                        getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle on item.
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    checkId = R.id.shuffle_mode_off;
                }
                else
                {
                    checkId = R.id.shuffle_mode_on;
                }

                MenuItem checkToggle = shuffleSub.findItem(checkId);
                if (checkToggle != null)
                {
                    checkToggle.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null)
            {
                // Starts at the off item so a mode outside the two named cases still checks off.
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode =
                        getRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem checkToggle = repeatSub.findItem(checkId);
                if (checkToggle != null)
                {
                    checkToggle.setChecked(true);
                }
            }
        }

        // Returning the base class's result lets it prepare its own items.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the playback state and expands the list again; the
     * repeat items need a playlist; the shuffle items set the mode and then return false so the
     * base class also sees them; stop sends the service its stop action; share builds a text and
     * opens a chooser through ACTION_SEND. Anything not handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId)
        {
            // The playback state is saved before expansion replaces the playlist, so the list
            // position and current track are on disk first.
            case R.id.refresh:
                handled = true;

                // Save current state
                savePlaybackState();

                expandPlaylist();

                // Log refresh
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Without a playlist the repeat items report unhandled and fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            // The mode is applied and then handled stays false, so super.onOptionsItemSelected
            // also gets the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Stop works on whatever the service is playing, not only this list.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio360952.this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // The share text is built from the service's now-playing text when a track is loaded,
            // otherwise from the playlist's current item, and finally from the accent name when
            // both give nothing.
            case R.id.share:
                String nowPlaying = "";

                // Share button pressed; share the current track details
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so it is not shared as a track name.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // A remote item's uri is appended even when the title was empty, so the text
                    // may be just the address.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the default accent's name wrapped in listening_to when no track
                // text could be built.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            AccentUtils.getAccentName(this, defaultAccent));
                }

                // Launch share intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Plain text with EXTRA_TEXT lets any app that accepts shared text receive it.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;

            default:
                handled = false;
        }

        // Unhandled items go to the base class, which may handle shared ones such as navigation.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts sent by SetRingtoneService; registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the audio service's local broadcasts: state changes, position, now-playing text and
     * errors. Every broadcast is ignored unless the service is playing this screen's list, so
     * another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int position;

            // Checked before the action is read; while the service is not bound this is false and
            // all broadcasts are dropped.
            boolean playingThisList = isPlayingThisPlaylist();

            if (!playingThisList)
            {
                return;
            }

            if ("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    // Preparing shows the new title, the pause button and a steady time label at
                    // 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Pause shows already while preparing, so a second tap cannot queue
                        // another play.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar sets the duration and starts the once-a-second updater now
                    // that the track is playing.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the position and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar and label, shows play and stops the blink with the
                    // label left visible.
                    case Stopped:
                        // Looked up again because onStop sets the field to null.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it already shows "no track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is blanked unless it already reads no_track, which is left
                            // so the user still sees that message.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update current list item for current play state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is redrawn so the playing-state marker moves to the right row.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update play position
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent, and the label is formatted
                    // from the same value.
                    position = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While the service is stopped a new text would replace a blank title, so it
                    // is blanked again unless the title reads no_track. Example: statusText "" and
                    // new text "Intro" gives ""; with statusText equal to no_track, "Intro" is
                    // shown.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.prayer.of.the.muslims.broadcast.ERROR".equals(action))
            {
                // Show the error reported by the audio service
                final String errorMessage = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED adopts the list, attaches it to the service,
     * redraws, updates the indicators, saves it again and refreshes the seek bar. NOT_LOADED
     * starts an expansion from the resource arrays. EXPANDED does the same adoption without the
     * save, then hides the spinner. An ERROR carrying ERROR_EXPANDING also hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced below, so it compares the service with the
                // list that was on screen; a service with no playlist also counts as already
                // playing this list.
                boolean alreadyPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved modes overwrite the ones stored in the loaded file, so the user's
                // latest choices win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio360952_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Read before the loaded list becomes current, so the getters use preferences
                    // and not the file's values.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // attachPlaylistToService may leave the service alone when it plays an
                    // unrelated list.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The list is written back to Audio360952_playlist.json.
                    savePlaylist();

                    // When the service had been playing the old copy, it is moved onto the new
                    // instance, even if attachPlaylistToService returned early.
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the bar for the newly attached list and restarts the blink when it
                    // is paused.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist from the bundled track lists
                expandPlaylist();
            }
            else if ("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Captured before the playlist is replaced, as in the LOADED branch.
                boolean alreadyPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio360952_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no list came back, so the spinner never stays after an expansion
                // reply.
                hideRefreshProgress();
            }
            else if ("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf, which throws on a name that is not a
                // PlaylistStatus constant; a null status is skipped.
                String status = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING changes the screen, by hiding the refresh spinner;
                    // other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:

                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that brings the cache item states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute so the background thread can reach the activity's playlist and
         * services.
         */
        Audio360952 activity;

        /**
         * Runs off the main thread and walks the playlist, stopping early when cancelled. With an
         * audio service it reconciles each cached entry with its file, queues items waiting for
         * auto-download, corrects entries that claim to play but do not, and then marks the
         * service's current item as streaming, playing or paused. Without a service only the file
         * checks run. The Boolean result says whether any state was written.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Read once into a local for the null check; the loops below read activity.playlist
            // again.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = NetworkPrefs.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() is used as
                    // playingItem, and isPlayingItem is only acted on together with updateService.
                    boolean updateService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // playingItem is fetched once before the loop, so each item is matched against
                    // the same item.
                    AudioItem playingItem = updateService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);

                            // Only items the cache service knows are reconciled; others skip to
                            // the playing-item check below.
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when the file is gone or the cache is
                                // disabled.
                                if (cacheItem.cached)
                                {
                                    // Make sure there's still a cache file there
                                    boolean cachePresent = cacheEnabled
                                            && activity.isCacheFilePresent(cacheItem.localPath);

                                    // A cache flag without a present file, or with the cache
                                    // turned off, is cleared.
                                    if (!cachePresent)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry whose flag is not set is either flagged
                                    // when the file exists or reset to NONE when it does not.
                                    // changed is set in both cases.
                                    boolean cachePresent = cacheEnabled
                                            && activity.isCacheFilePresent(cacheItem.localPath);

                                    if (cachePresent)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // itemState comes from the cacheItem fetched above, read after any
                                // setDownloaded or setStatus call in this pass.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are handed to the cache service only when
                                // auto-download is on and the item is a downloadable file rather
                                // than a live stream.
                                if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        // Hand the queued item to the cache service
                                        activity.audioCacheService.enqueue(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!updateService || !isPlayingItem))
                                {
                                    // The item claims to be playing but isn't; mark it as stopped
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    // An entry still marked PLAYING or STREAMING while the service
                                    // plays a different item or list is set to STOPPED so the row
                                    // no longer shows it as active.
                                    changed = true;
                                }
                            }

                            // Runs whether or not the cache has an entry for the item. A playing
                            // item becomes STREAMING or PLAYING depending on isStreaming, a paused
                            // one becomes PAUSED, and a stopped one is left as it is.
                            if (updateService && isPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        // Stream item
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        // Cached item
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run, with the same rules as
                    // above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean cachePresent = cacheEnabled
                                        && activity.isCacheFilePresent(cacheItem.localPath);
                                // A flagged entry with its file present needs no change, so
                                // continue skips it without setting changed.
                                if (cacheItem.cached)
                                {
                                    if (cachePresent)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Entries neither flagged nor DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cachePresent)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes its result as an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled, for example by onStop.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop; each new cache connection starts a fresh one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Taken from bindService's return value in onStart, so a failed bind is never unbound later.
     */
    private boolean cacheBound;
    /**
     * Binding callbacks for the cache service; each connection points it at its data files and
     * then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder =
                    (ServiceBinder) service;
            // Like the audio service, the cache service is reached through the binder's
            // serviceRef.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both file names are set before the sync task is started, so the task runs with these
            // files in place.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio360952_cache.dat");

            // The activity field is filled before execute, since doInBackground uses it at once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio360952.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService keeps its reference here; only the bound flag and the cache
            // session are cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * True only when the cache service is connected, the name is non-empty and the resolved local
     * path exists on disk. Called from CacheSyncTask's background thread.
     */
    private boolean isCacheFilePresent(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getLocalPath(filename)).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false. While
     * lastBadHtml is null, every non-null uri counts as new, so live streams always fetch their
     * info.
     */
    private boolean isNewHtml(String uri)
    {
        boolean isNewHtml;
        if (uri != null && !uri.equals(lastBadHtml))
        {
            isNewHtml = true;
        }
        else
        {
            isNewHtml = false;
        }

        return isNewHtml;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saving on every pause keeps the scroll position and current track even if the process is
     * later killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The base class's onPause runs first, then the position and playback state are written.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Undoes what onStart set up: saves an expandable list, cancels the cache task, unbinds both
     * services, unregisters the three receivers and drops cached views. Broadcasts sent while
     * stopped are not received, and onStart refreshes the screen from the service instead.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable lists are saved, and a save already in progress is not started twice.
        if (playlistExpandable)
        {
            boolean saving = Audio360952_PlaylistManager.isSaving(this);
            if (!saving)
            {
                savePlaylist();
            }
        }

        // Cancelling with true may interrupt the background thread; onPostExecute then skips the
        // redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when the bind is still in progress, because bindService was already called
        // and needs a matching unbind.
        if (serviceBound || serviceBinding)
        {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregistering here pairs with registration in onStart; the fields go back to null so the
        // next onStart registers fresh receivers.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // The views may be rebuilt before the next start, so they are looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed; an expansion still running shows it again on the next create
        // through isExpanding.
        hideRefreshProgress();
    }

    /**
     * Runs when a stopped activity comes back. For an expandable list it refreshes the ad and
     * picks up the manager's last status: EXPANDED starts a new expansion, SAVED reloads the file
     * with a 24-hour age limit, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Re-expand or reload the playlist depending on how far the playlist manager got
            PlaylistStatus status = Audio360952_PlaylistManager.readStatus(this);
            // return keeps the expansion from also being followed by a reload.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                long maxMillisecs = 1000 * 60 * 60 * 24;
                loadPlaylist(maxMillisecs);
            }
        }
    }

    /**
     * Binds the audio and cache services, registers the three receivers and refreshes the seek
     * bar. Each step is guarded so repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start so a preference change made elsewhere applies when returning.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to local service
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService so a second onStart or playTrack cannot bind again before
            // the connection arrives.
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.START", null,
                    Audio360952.this, AudioService.class);
            playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService returns false when the service cannot be bound, which keeps cacheBound
            // false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every audio service action AudioServiceReceiver handles, with the
        // default category.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // A freshly constructed receiver is never null, so registration always follows.
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date straight away; if the service is not bound yet,
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public final void onItemClick(int pos)
    {
        // A negative position, such as an adapter's NO_POSITION of -1, is ignored.
        if (pos < 0)
        {
            return;
        }

        // The play request is sent to the service right away; a play for a track from another list
        // replaces that list in the service.
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 to
     * 19 cache and playback), and the item id carries the track position. onContextItemSelected
     * decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // An invalid position adds no items at all.
        if (playlist == null || !playlist.isValidIndex(pos))
        {
            return;
        }

        AudioItem item = playlist.getItem(pos);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // The info entry is offered only when an item exists to describe.
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; notification and alarm do not.
        if (ringtoneMenuEnabled)
        {
            // Options not usually available on non-telephonic devices
            if (hasTelephony())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }

        // Cache and playback entries come last and use the same position as item id; the playback
        // entries depend on whether this row is the current track.
        addCacheMenuItems(menu, pos, item);
        addPlaybackMenuItems(menu, pos, playlist.isCurrentIndex(pos));
    }

    /**
     * Decodes the item chosen from a row's context menu: the group id is the action and the item
     * id the track position. Ringtone, notification and alarm go through the permission flow;
     * share builds a text; info opens progress dialog 3; 11 to 19 act on the cache or on playback.
     * Unknown groups go to the base class, and recognized ones return true.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // Items added elsewhere with id -1 carry no position and belong to the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        // Group ids match those added in onCreateItemContextMenu and addCacheMenuItems.
        switch (item.getGroupId())
        {
            // Ringtone
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Write-settings access is checked first; when it is missing,
                    // requestWriteSettingsPermission asks for it and onActivityResult continues
                    // with the storage permission.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            // Notification sound
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            // Alarm sound
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            // Share
            case 4:
                if (shareMenuEnabled)
                {
                    // Share the selected track details
                    Intent shareIntent = null;
                    // No playlist or no item at the position gives an error toast and no share.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // The text is wrapped by listening_to, so this fallback applies only
                            // if the resource produces an empty string.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                        AccentUtils.getAccentName(this, defaultAccent));
                            }

                            // Launch share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Track info
            case 6:
                // Sets the item to fetch and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the matching info task.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();

                        // Set before showDialog because onPrepareDialog reads it.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play
            case 11:
            {
                // Download and play: builds a play intent for AudioService with the track, list id
                // and manager prefix, wraps it in a PendingIntent and asks the cache service to
                // fire it once the download finishes.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.trackType.isLiveStream())
                    {
                        // A fresh request code from RequestCodeGenerator keeps this PendingIntent
                        // distinct from earlier ones for other tracks, since extras alone do not
                        // make PendingIntents different.
                        int playRequestCode = RequestCodeGenerator.next();

                        // Build "play" intent for the cache service to fire once the download succeeds
                        String title = audioItem.title;

                        // The explicit PLAY intent targets AudioService with the track index,
                        // player type 0, the playlist id and the playlist manager's action prefix.
                        Intent autoplayIntent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            autoplayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio360952_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TITLE", title);
                        }

                        // Intent to reload the expanded playlist
                        Intent playlistLoadIntent = Audio360952_PlaylistManager.createLoadIntent(this,
                                "Audio360952_playlist.json");
                        // A PendingIntent that reloads the saved list is passed along with its own
                        // request code.
                        autoplayIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        // Flags 0 make getService create a PendingIntent or return the matching
                        // existing one.
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, playRequestCode, autoplayIntent, 0);

                        // Only with a PendingIntent is the download started and the event logged;
                        // otherwise an error toast shows.
                        if (autoplayPendingIntent != null)
                        {
                            // The bound cache service is called directly; before it has connected,
                            // the same request goes as a DOWNLOAD intent whose extras carry the
                            // uri, autoplay true and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                            }
                            else
                            {
                                // The application context keeps the started service from holding
                                // this activity.
                                Intent cacheIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(cacheIntent);
                            }

                            logEvent = true;
                        }
                        else
                        {
                            int messageResId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download
            case 12:
            {
                // Download only: the item is queued without autoplay, directly on the bound
                // service or as a DOWNLOAD intent with autoplay false.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.trackType.isLiveStream())
                    {
                        // Queuing through enqueue leaves the start to the cache service's own
                        // queue.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueue(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;

            // Cancel download
            case 13:
            {
                // Cancel needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancel(audioItem.uri);
                    }
                }
            }
            break;

            // Play
            case 14:
            case 15:
            {
                // Both play groups start the track through playTrack and log the event.
                playTrack(position);
                logEvent = true;
            }
            break;

            // Pause
            case 16:
                // Pause acts only when this row is the current track of the list the service is
                // playing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio360952.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio360952.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Play from the beginning
            case 18:
                // Play from the beginning: when this row is the service's current track it seeks
                // to 0 and resets the stored progress; for any other row only the cache service's
                // stored progress is reset to 0.
                if (audioService != null && playlist != null)
                {
                    boolean requestListUpdate = false;
                    // Example: the service is on row 3 of this list and row 3 is chosen, so
                    // seekTo(0) runs as well; choosing row 5 only clears row 5's stored progress.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        requestListUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Without the cache service a non-current row has nothing to reset, and
                        // the list is not redrawn.
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        requestListUpdate = true;
                    }

                    if (requestListUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete cached file
            case 19:
            {
                // Delete goes to the bound cache service, or as a DELETE intent when it has not
                // connected yet.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only download-and-play and the play groups set logEvent.
        if (logEvent)
        {
            String eventName = getEventName();
            getActivityTitleForAnalytics();
        }

        // Every recognized group reports the item as handled, even when a check inside did
        // nothing.
        return true;
    }

    /**
     * The request code 1, 2 or 3 is stored so that onActivityResult can resume the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int which)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = which;

        // Ask the user to allow this app to modify system settings
        String message = getString(R.string.write_settings_permission_request);
        // Yes opens the system screen where the user allows this app to modify system settings; No
        // or any other choice drops the pending request.
        DialogInterface.OnClickListener permissionYesNoListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int choice)
            {
                switch (choice)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the required permission
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        permissionsIntent.setData(Uri.parse("package:com.mivorio.prayer.of.the.muslims"));
                        // Request code 50 is matched in onActivityResult, which checks the
                        // permission again and continues.
                        startActivityForResult(permissionsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog also clears the pending pair.
        DialogInterface.OnCancelListener yesNoCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, permissionYesNoListener, yesNoCancelListener);
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            // Switching to SHUFFLE reorders the screen's list immediately; switching back to
            // SEQUENTIAL only changes the mode.
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list is updated even when it is playing another screen's list.
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            // The service list is shuffled only when its order differs from the screen's. When
            // both hold the same instance, which onServiceConnected arranges, it was just shuffled
            // above and is not shuffled twice.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Written to the named preferences file that getShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle indicator to match the mode: SEQUENTIAL shows the shuffle icon in the
     * secondary color, SHUFFLE keeps the current icon in the primary color, and any other mode
     * resets to the icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int shuffleColor;

            // The default branch returns after applying its own tint, so only the two named modes
            // reach the shared setColorFilter below.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;

                case SHUFFLE:
                    shuffleColor = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Handles the music control buttons
    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null)
        {
            return;
        }

        int componentId = v.getId();
        // Play hands the screen's list to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (componentId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, Audio360952.this, audioService.getClass());
                // The index comes from the playlist's current index, which the previous and next
                // buttons move while nothing plays.
                int index = 0;
                // playTrack and the previous and next buttons keep this index in step with the
                // highlighted row.
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventName = getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (componentId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, Audio360952.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (componentId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio360952.this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (componentId == R.id.prev)
        {
            // While the service plays this list, previous is sent to the service; otherwise only
            // the screen's list moves back and is redrawn, ready for the next play.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio360952.this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // previous and advance change only the current index; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio360952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (componentId == R.id.next)
        {
            // Next mirrors previous, advancing with AdvanceReason.MANUAL when the service is not
            // on this list.
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio360952.this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the move as user-requested rather than the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio360952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (componentId == R.id.indicator_shuffle)
        {
            // Show toast stating playlist mode
            String toastMessage;
            Playlist.PlaylistMode newPlaylistMode;
            // The current mode comes from preferences, so the toggle follows the stored choice
            // even before a playlist exists.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                newPlaylistMode = Playlist.PlaylistMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newPlaylistMode, toastMessage);
        }
        else if (componentId == R.id.indicator_repeat)
        {
            // Immediately toggle playlist repeat mode
            String toastMessage;
            Playlist.RepeatMode newRepeatMode;
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // A mode outside the three returns without a change.
            switch (mode)
            {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(newRepeatMode, toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's list, updates the indicator, stores it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The service gets the mode even when it is playing another list.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat-one icon in the primary color for ONE_TRACK, the repeat icon in the primary
     * color for ALL_TRACKS, and the repeat icon in the secondary color for OFF and any other mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int repeatColor;
            // Each named case ends with the shared SRC_IN tint below; the default branch applies
            // its own and returns.
            switch (mode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = primaryColor;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a yes and no dialog whose two buttons share one click listener, which tells them
     * apart by the which argument, plus a separate listener for back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, onClickListener)
                        .setNegativeButton(android.R.string.no, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

        dialog.show();

    }

    /**
     * The base class's onDelayedAdLoad runs first, then the content ad is loaded into the same
     * container as in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task so its callback cannot post to a destroyed activity, and drops
     * the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // Cancelling with true may interrupt the task's thread.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);

            metadataTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 match the ones setRingtoneWithPermission passes, and each maps to
     * its ringtone type when the first result is GRANTED. Other codes go to the base class. The
     * pending pair is cleared in every case, so a denied or cancelled request is dropped.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults)
    {
        // The switch uses the request code from the call, not pendingRequestCode.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingTrackIndex still holds the position chosen in the context menu
                    // because it is cleared only after this switch.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after the switch so setRingtone above could still read the index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 marks a return from the write-settings screen. The result code is not read;
     * canWriteSettings is asked again, and when access was granted the stored request moves on to
     * the storage permission step.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the write settings screen
            case 50:
                if (canWriteSettings())
                {
                    // Both values must still be set; a request dropped earlier is not resumed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // Without the grant the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two managed dialogs: 2 shows the track info, 3 is the progress spinner while info
     * is fetched. Managed dialogs are created once and reused until removeDialog, so their content
     * is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Track info dialog
            case 2:
                // The layout is inflated without a parent because the dialog supplies its own
                // container.
                LayoutInflater inflater = LayoutInflater.from(Audio360952.this);
                // Kept in a field for onPrepareDialog and for reading the scroll offset on save.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog prompt =
                        new android.support.v7.app.AlertDialog.Builder(Audio360952.this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Both OK and cancel clear the flag, so a recreated
                                        // activity does not reopen a dialog the user closed.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                return prompt;

            // Progress dialog while the track info is fetched
            case 3:
                // An indeterminate spinner because the fetch gives no progress.
                ProgressDialog dialog = new ProgressDialog(Audio360952.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the running task and removes the dialog, so the
                // next showDialog(3) starts a new fetch. With no task running, the dialog is only
                // dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);

                            metadataTask = null;
                            gettingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show of a managed dialog. For 2 it fills the info views from the trackInfo
     * fields and hides any empty section together with its heading and divider. For 3 it starts
     * the info task that suits the selected item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The views are filled only while the dialog is meant to be open and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Track title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null title is treated as empty and shown as the track_has_no_title
                        // string.
                        String titleText = trackInfoTitle != null ? trackInfoTitle : "";
                        if (titleText.length() == 0)
                        {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text change visibility together so an empty tag leaves
                    // no bare heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Track Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section is the only one that restores the scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the dialog is laid out, when the
                            // ScrollView knows its content height; an earlier call could be
                            // clamped to 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for gettingTrackItem. Live streams use StreamInfoTask, assets
            // AssetInfoTask and other items FileInfoTask. Each success leads to showTrackInfo, and
            // each failure removes the spinner and shows error_getting_stream_info.
            case 3:
                // Start the task that fetches the info for the selected track
                AudioItem audioItem = gettingTrackItem;
                // With no item, the spinner is removed at once through handler.
                if (audioItem != null)
                {
                    // A live stream's info comes from the stream itself through StreamInfoTask.
                    if (audioItem.trackType.isLiveStream())
                    {
                        // When isNewHtml is false, the info dialog opens with empty stream
                        // metadata instead of fetching.
                        if (isNewHtml(audioItem.uri))
                        {
                            gettingTrackItem = audioItem;

                            // Both callbacks clear the task fields first, so the spinner's cancel
                            // listener finds nothing left to cancel.
                            StreamInfoTask.DialogCallback listener =
                                    new StreamInfoTask.DialogCallback()
                                    {
                                        @Override
                                        public void onInfoLoaded(final ShoutcastInfo shoutcastInfo)
                                        {
                                            metadataTask = null;
                                            gettingTrackItem = null;

                                            showTrackInfo(audioItem, shoutcastInfo);
                                        }

                                        @Override public void onError(final String html, final int code)
                                        {
                                            metadataTask = null;
                                            gettingTrackItem = null;

                                            if (handler != null)
                                            {
                                                handler.post(new Runnable()
                                                {
                                                    @Override public void run()
                                                    {
                                                        removeDialog(3);

                                                        Toast.makeText(Audio360952.this,
                                                                R.string.error_getting_stream_info, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    };

                            // Stored in metadataTask before execute so a cancel during the fetch
                            // can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;

                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // Shows the dialog with ShoutcastInfo.empty(), which showTrackInfo
                            // treats like no metadata.
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // Stored items read their tags through TrackInfoTask listeners, which
                        // write them onto the item before the dialog opens.
                        gettingTrackItem = audioItem;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfo(String title, String album, String artist, String year)
                                    {
                                        metadataTask = null;
                                        gettingTrackItem = null;

                                        // The tags are written onto the playlist's own item, so
                                        // they stay with it for later share text.
                                        audioItem.artist = artist;
                                        audioItem.album = album;
                                        audioItem.year = year;
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }

                                    @Override
                                    public void onFailed(final AudioItem item)
                                    {
                                        metadataTask = null;
                                        gettingTrackItem = null;

                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);

                                                    Toast.makeText(Audio360952.this,
                                                            R.string.error_getting_stream_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                };

                        // Asset items are opened from the app's assets; other items are treated as
                        // file paths for FileInfoTask.
                        if (audioItem.isAsset())
                        {
                            // Recorded as metadataTask before the asset is opened, so the catch
                            // below can clear it.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;

                            // Open the track from the app's assets, inside the playlist folder if there is one
                            try
                            {
                                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
                                // null or empty folder opens "a.mp3" directly.
                                String trackFilename = audioItem.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                String filename = folder != null && !"".equals(folder)
                                        ? folder + "/" + trackFilename : trackFilename;

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor.
                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(filename);
                                assetInfoTask.execute(assetFileDescriptor);
                            }
                            catch (IOException e)
                            {
                                // The failure path matches the listener's onFailed: clear the
                                // fields, remove the spinner and show the error toast.
                                e.printStackTrace();

                                metadataTask = null;
                                gettingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            Toast.makeText(Audio360952.this,
                                                    R.string.error_getting_stream_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // FileInfoTask is given the item's uri as a path.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            metadataTask = fileInfoTask;

                            String filePath = audioItem.uri;

                            fileInfoTask.execute(filePath);
                        }
                    }
                }
                else
                {
                    // Removing the spinner through handler keeps the removal out of the current
                    // onPrepareDialog call.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows non-empty messages through one reused Toast, created on first use with empty text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio360952.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called when the toolbar colors are known. A swatch of -1 leaves the control bar background
     * unchanged. The secondaryColor parameter hides the field of the same name and is passed to
     * applyThemeColors as the primary color; -1 there means derive it from the theme.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int secondaryColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // applyThemeColors runs whether or not a swatch was supplied.
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
