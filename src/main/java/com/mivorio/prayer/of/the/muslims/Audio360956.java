/*
 * Shows a playlist of audio tracks with playback controls, shuffle and repeat indicators and a
 * seek bar, and drives a bound AudioService through start intents while reading its state from the
 * bound instance. The playlist is built from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio360956_PlaylistManager, which answers with local broadcasts and a static
 * handoff field. onStart binds the audio and cache services and registers three local receivers,
 * and onStop undoes them. The cache connection starts a CacheSyncTask that reconciles row cache
 * states in the background. Shuffle and repeat choices persist in shared preferences and reach
 * both the local and service playlists.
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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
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
 * Acts as its own click listener for the control buttons and as both the row click listener and
 * the row context-menu listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Audio360956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Looked up in onCreate and used there without a null check, and playTrack and the receivers
     * read its adapter directly, so the content layout must contain the recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * Serves two jobs: refreshAdapter scrolls it to the stored "listIndex", and savePlaylistState
     * reads its first fully visible row to store that index.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item
     */
    private MenuItem refreshMenuItem = null;

    /**
     * True if the progress visualization on the Refresh action needs to be started
     */
    private boolean startProgressWhenReady = false;

    /**
     * True if we need a refresh action item
     */
    private boolean needRefreshAction = false;

    /**
     * True if the playlist is expandable
     */
    private boolean playlistExpandable = false;

    /**
     * The playlist to use
     */
    private Playlist playlist;

    /**
     * The bound audio service
     */
    private AudioService audioService;

    /**
     * Set to null in onStop and found again by updateSeekBar or resetSeekBar; seekUpdater and the
     * service receiver skip their seek-bar work while it is null.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTimeText; startBlinking does nothing until this view has been
     * found, and the blink runnable skips its toggle while it is null.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Reset to null by playTrack and onStop so that updateSeekBar, which only writes the
     * now-playing text while this is null, puts the title back after a new track starts or the
     * screen returns.
     */
    private TextView trackTitleView;

    /**
     * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible, so both
     * fields are found again there if they are still null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Holds the last modified swatch color other than -1, which onToolbarSwatchReady also paints
     * as the background of the music controls.
     */
    @SuppressWarnings("UnusedDeclaration")
	@ColorInt
	private int toolbarColor;
    
	/**
	 * The accent whose name a share text falls back on; -1 until onCreate reads the default.
	 */
	int defaultAccent = -1;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no-track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Every receiver in this class is registered with this local manager in onStart and
     * unregistered in onStop, so only in-process broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission flow is pending, else
     * -1; the same number is used as the runtime permission request code.
     */
    private int permissionRequestCode = -1;

    /**
     * Row index waiting for the pending permission flow, or -1; onActivityResult only resumes the
     * flow when both this and permissionRequestCode are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the one already
     * on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Both tints start as the same translucent white until applyToolbarTheme derives them;
     * selectedTint colors the play, pause, previous and next buttons and texts, normalTint the
     * shuffle and repeat indicators in their inactive state.
     */
    private int selectedTint = 0xdfffffff, normalTint = 0xdfffffff;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flag to indicate whether we have bound to @see com.mivorio.prayer.of.the.muslims.AudioService
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; together with serviceBound
     * it stops onStart from binding twice before the connection callback arrives.
     */
    private boolean bindRequested = false;

    /**
     * Each flag gates one context-menu entry, and shareMenuEnabled the toolbar share action;
     * onContextItemSelected checks the first four again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The stored preference wins: with no stored key the default name "OFF" parses to OFF, so the
     * playlist and service fallbacks below are reached only when getPrefs returns null. valueOf
     * throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode repeatMode;
        if(sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // Fallback order when no preferences are available: the local playlist's mode, then the
        // service's, then OFF.
        if(repeatMode == null) {
            if(this.playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: a missing key yields SEQUENTIAL from the default name, and
     * the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences sp = getPrefs();
        Playlist.PlaylistMode mode;
        if(sp != null) {
            mode = Playlist.PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Second step of setting a row as ringtone (1), notification (2) or alarm (3): it needs the
     * storage write permission. When that is missing it prompts and returns, and
     * onRequestPermissionsResult finishes the job with pendingTrackIndex; when granted it calls
     * setAsSound at once. Example: rctype 2 with pos 4 sets row 4 as the notification sound.
     */
    private void setSoundWithPermission(int rctype, int pos) {
        // Stored before any prompt because the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult read these fields rather than the arguments.
        permissionRequestCode = rctype;
        pendingTrackIndex = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the request goes straight to the system.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than rctype because this runs later, from
                                // the dialog; the field still holds the code set above.
                                ActivityCompat.requestPermissions(Audio360956.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
                                break;

                            // Any button other than yes abandons the flow and clears both pending
                            // fields, as does cancelling the dialog below.
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rctype);
            }

            // Returns without clearing the pending fields; the dialog handlers or
            // onRequestPermissionsResult clear them once the user answers.
            return;
        }

        // Any code other than 1, 2 or 3 sets nothing, but the pending fields are still cleared
        // below.
        switch(rctype) {
            case 1:
                setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it should accept; onCreate passes 0 when a track-info dialog or fetch was in progress,
     * otherwise one day, 24 × 60 × 60 × 1000 = 86,400,000 ms. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.action.LOAD", null, this,
                Audio360956_PlaylistManager.class);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360956_playlist.json");
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Reference to the current audio caching service
     */
    private AudioCacheService cacheService;

    /**
     * Flag indicating the audio caching service is bound
     */
    private boolean cacheBound;

    /**
     * Audio cache manager
     */
    private AudioCacheManager cacheConnectionRef;

    /**
     * On connect it stores the service, refreshes the seek bar, and reconciles playlists: an empty
     * service gets this playlist, a service holding the same playlist lends its instance to this
     * screen, and a service holding another playlist is left alone. Then any pending autoplay runs
     * and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the cast fails for any other binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player of this playlist is shown by blinking the current time.
            if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service playlist is replaced with this one, starting from position 0
                // without resuming earlier playback.
                if(serviceList == null || serviceList.size() == 0) {
                    //  Service doesn't have a playlist yet, so give it one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if(playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A track requested by the starting intent takes priority over a pending refresh;
                // both markers are cleared so the request plays once.
                if(autoPlayTrack >= 0) {
                    //  Play the track requested by the starting intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn last because the playlist may have been swapped for the
            // service's above.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService and bindRequested keep their values, so
            // onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Service connection for audio caching service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect it points the cache service at its working files and starts a CacheSyncTask
        // against this activity to bring each row's cache state in line with the files on disk.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch("Audio360956_cache.dat");

            // Reconcile the rows with the cache
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio360956.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track shows
     * a blinking time; the tick rate belongs to BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity;
     * track-info callbacks use it to run dialog work there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Refreshes the seek bar and time text, then re-posts itself after 1000 ms while the service
     * is playing, so it stops on its own once playback stops or the seek bar is cleared. A
     * position of -1 shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Flag indicating we need to refresh the playlist when the service connects
     */
    private boolean refreshPending = false;

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event": the lowercased activity type plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360956_activity_title);
    }

    /**
     * Order matters here: controls are inflated and wired, the list is set up, saved state is
     * restored, the autoplay request is read, and only then is the playlist built, loaded through
     * the manager, or left to a manager job already running. Binding waits for onStart, so
     * audioService is still null throughout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360956_activity_title);

        // Configure UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated id is NO_ID so the inflated layout keeps its own root id, which
        // onToolbarSwatchReady looks up. A layout without the stub simply has no controls, and
        // every later control lookup checks for null.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is used without a null check in the lines that
        // follow.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not set" marker, which the field starts with, so this branch runs on every
        // create.
        if(defaultAccent == -1) {
            defaultAccent = AccentUtils.getDefaultAccent(this);
        }

        // True when the saved state shows the track-info dialog open or a fetch pending; it makes
        // the manager load below accept no cached age.
        boolean paused = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            paused = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was running when the screen was torn down;
            // onPrepareDialog for the busy dialog starts it again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                paused = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is written straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let onCreateOptionsMenu rebuild the refresh action, and its progress
            // view, the same way after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if(intent != null && savedInstanceState == null) {
            // -1 means no track was requested; the request is only read on a fresh start, never on
            // recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle this screen decides how to get its playlist; when it is still
        // loading from an earlier instance, the result arrives by broadcast once onStart registers
        // the receiver.
        if(! Audio360956_PlaylistManager.isLoading(this)) {

            // The expandable path hands the work to the manager service and shows the refresh
            // action; the other path builds the list synchronously from resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360956_track_types, R.array.Audio360956_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no dialog or fetch pending the age is 86,400,000 ms, one day; with
                // one pending it is 0.
                startPlaylistLoad(paused ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                // The four resource arrays are read in parallel, so each must list its tracks in
                // the same order; the id is fixed and the modes come from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio360956/playlist_828081_670689_360956";
                builder = builder.addTracks(this, R.array.Audio360956_track_files, R.array.Audio360956_track_titles, R.array.Audio360956_track_descriptions, R.array.Audio360956_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // audioService is still null here, so refreshAdapter only installs the adapter and
                // scroll position; any autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated screen keeps the ones restored
            // from saved state.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360956_track_types, R.array.Audio360956_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshMenuItem is still null at this point, so this only sets
            // startProgressWhenReady, which onCreateOptionsMenu then acts on.
            if (Audio360956_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Ensure hardware volume buttons map to audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad into the layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Reset starting display rotation
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyToolbarTheme to take the primary color from the toolbar theme attribute
        // instead of a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * From API 23 the app must hold the system-settings write permission; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True unless a telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as capable. A device reporting no phone type gets no ringtone entry and a toast if
     * the ringtone is requested anyway.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(null != tm && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of the sound-setting chain: asks the user, then opens the system write-settings
     * screen with request code 50. onActivityResult checks the permission again and continues into
     * setSoundWithPermission, so the storage permission is requested second.
     */
    private void requestWriteSettingsPermission(int rctype, int pos) {
        permissionRequestCode = rctype;
        pendingTrackIndex = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.prayer.of.the.muslims"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * The same listener serves both buttons, so each listener tells them apart with
     * BUTTON_POSITIVE and treats any other value as refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Track index requested by the starting intent, or -1; consumed and reset by
     * onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     *  Playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded results replace the local playlist with the manager's handoff copy,
         * reapply the stored modes, hand it to the service and refresh the list; a failed load
         * triggers an expansion, and an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old local list; it is false when there is no service or the service holds a
                // different playlist, and true when its playlist is null or the same.
                boolean playingThis = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read first so the user's stored choice, not whatever the file held, is
                // applied to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager passes its result through a static field rather than the broadcast
                // intent.
                Playlist loaded = Audio360956_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    // A successful load is written straight back through the manager, carrying the
                    // modes just applied.
                    savePlaylistFile();

                    if (playingThis) {
                        // Update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else  if ("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays by
                // the manager.
                expandPlaylist();
            } else if ("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, since expandPlaylist
                // already asks the manager to save after expanding, and the refresh progress is
                // stopped even when no playlist came back.
                boolean playingThis = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loaded = Audio360956_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (playingThis) {
                        // Update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else  if ("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else  if ("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only an
                // expansion error changes the screen, by stopping the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand the given playlist to the audio service, carrying over the current track and the
     * playback state from the playlist the service already has
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that isSameAs the new one but not isEqualTo it, the
        // service's current track is carried over: its current index is kept when the item there
        // matches the service's current item, otherwise the new list is searched by item and then
        // by URI. A service playlist that is not the same makes the method return without handing
        // anything over.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.initialize();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist keeps it; nothing is handed over.
                        return;
                    }

                    // Example: service index -1 with a current item whose URI sits at row 5 of the
                    // new list gives index 5; an item found nowhere leaves -1, which isValidIndex
                    // rejects, so the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so the new
                // list shows playing or paused rows correctly.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expand the playlist and save it afterwards
     */
    private void expandPlaylist() {
        // Seeds the manager's static handoff with an empty playlist that carries the fixed id, the
        // stored modes and the owner class, then starts the EXPAND job with the four resource
        // array ids and the file name, saving afterwards. The result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio360956_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio360956/playlist_828081_670689_360956";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio360956_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360956_track_files);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360956_track_titles);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360956_track_descriptions);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360956_track_types);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360956_playlist.json");
        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh progress, or defers it until the options menu exists.
        updateRefreshMenuItem();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if(position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A shared preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.prayer.of.the.muslims.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the local playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row position and its group id picks the action in
     * onContextItemSelected; Menu.FIRST is 1, so the four sound and share entries use groups 1 to
     * 4. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                addCacheMenuItems(menu, position, item);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            addPlaybackMenuItems(menu, position, playlist.isCurrentIndex(position));

            // The ringtone entry also requires a phone-capable device.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the "listening to" text for a row: the title with any non-empty artist, album and
     * year in parentheses, then the URI for remote items; without a title the URI alone is used.
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", then wrapped by the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String content = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                boolean haveArtist = false, haveAlbum = false, haveYear = false;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                if(haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                content = title;

                // Remote items get their URI appended after a space so the shared text points to
                // the stream or file.
                if(item.isRemote()) {
                    if(content.length() > 0) {
                        content += " ";
                    }
                    content += item.uri;
                }
            } else {
                title = item.uri;
                if(title != null && title.length() > 0) {
                    content = item.uri;
                }
            }
        }

        content = getString(R.string.listening_to, content);

        return content;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position travels as the item id; -1 marks an entry not built by
        // onCreateItemContextMenu.
        int pos = menuItem.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Stores the row as pendingItem and shows busy dialog 3; its onPrepareDialog starts
            // the actual fetch.
            case 6:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if(item != null) {
                        item.trackType.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 1 to 3 share one pattern: the write-settings permission is checked first and
            // the storage permission second, each step picking up the same code and row.
            case 1:
                if(! ringtoneEnabled) {
                    return true;
                }
                if(canWriteSettings()) {
                    setSoundWithPermission(1, pos);
                } else {
                    requestWriteSettingsPermission(1, pos);
                }
                return true;

            case 2:
                if(! notificationSoundEnabled) {
                    return true;
                }
                if(canWriteSettings()) {
                    setSoundWithPermission(2, pos);
                } else {
                    requestWriteSettingsPermission(2, pos);
                }
                return true;

            case 3:
                if(! alarmSoundEnabled) {
                    return true;
                }
                if(canWriteSettings()) {
                    setSoundWithPermission(3, pos);
                } else {
                    requestWriteSettingsPermission(3, pos);
                }
                return true;

            // Shares one row's text through the system chooser; if the text is empty, the default
            // accent name stands in.
            case 4:
                if(!shareEnabled) {
                    return true;
                }
                Intent intent = null;
                if(playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if(item != null) {
                        String content = buildNowPlayingText(item);

                        if(content.length() == 0) {
                            content = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, content);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(intent != null) {
                    startActivity(intent);
                }
                return true;

            // Both groups play the row directly.
            case 14:
            case 15:
                playTrack(pos);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Downloads the row and plays it afterwards: a PLAY intent for AudioService is wrapped
            // in a PendingIntent, with a second PendingIntent that reloads the playlist file, and
            // the cache service fires it when the download is done. Live streams and items that
            // are not downloadable are skipped.
            case 11:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // A fresh request code per PendingIntent stops the system from matching it
                        // with, and reusing, an earlier one built from an equal intent.
                        int playRequestCode = RequestCodeGenerator.next();

                        Playlist currentList = playlist;
                        String displayName = item.title;

                        Intent playIntent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                        if(currentList != null) {
                            playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_MANAGER_PREFIX", Audio360956_PlaylistManager.getActionPrefix());
                        if(displayName != null && !displayName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TITLE", displayName);
                        }

                        Intent loadIntent = Audio360956_PlaylistManager.createLoadIntent(this, "Audio360956_playlist.json");
                        playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if(pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly; when it is not bound yet,
                        // the same request goes out as a start intent instead.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, pi);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT", pi);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues the download without autoplay, with the same eligibility rules and the same
            // bound-or-intent fallback as the group above.
            case 12:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueue(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if(item != null) {
                        cacheService.cancel(item.uri);
                    }
                }
                return true;

            // Deletes the cached copy through the bound service, or with a DELETE start intent
            // while the service is not bound.
            case 19:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if(item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Pauses only when the row is the current track of the playlist the service holds; the
            // start position and resume flag are reset first.
            case 16:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            // Stops only when the row is the current track of the service's playlist, resetting
            // the start position and resume flag first.
            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            // Restarts a row from the beginning: the current track of the service's playlist is
            // sought to 0 and its stored progress zeroed; any other row only has its stored
            // progress zeroed, and only when the cache service is bound. The list is redrawn when
            // something changed.
            case 18:
                if(audioService != null && playlist != null ) {
                    boolean refreshNeeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(pos), 0);
                        }

                        refreshNeeded = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(pos), 0);
                            refreshNeeded = true;
                        }
                    }

                    if(refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Set the text for the track title view
     *
     * @param text The text to set
     */
    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the saved state and the no-track checks in the
        // receiver still see it.
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Set the text for the current time view
     *
     * @param text The text to set
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the text for the total time view
     *
     * @param text The text to set
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, then, only when the adapter yields an item and the service exists,
     * hands the whole playlist to the service, sends PLAY with the row index and binds if not yet
     * bound. The item comes from the adapter, so the position must be valid there.
     */
    private void playTrack(int pos) {

        if(playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if(adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(pos);
        }

        if(item != null && audioService != null) {
            // Update service playlist before playing new track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", pos);

            startService(intent);

            // Cleared so that the next updateSeekBar writes the new now-playing text into the
            // title.
            trackTitleView = null;
            // The bind reuses the PLAY intent; bindRequested stops onStart from binding a second
            // time.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Installs or updates the adapter, restores the stored scroll position, then settles pending
     * autoplay. A requested track plays only when the service is stopped, or paused on another
     * playlist; otherwise the request is dropped. Example: the service playing another playlist is
     * neither stopped nor paused, so autoPlayTrack becomes -1 without playing.
     */
    private void refreshAdapter () {
        if(recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360956);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity-private preferences hold "listIndex", written by savePlaylistState; 0
        // scrolls to the top.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending refresh, the method returns before clearing the flag.
                if (!refreshPending) {
                    return;
                }

                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && ! playingThis) ) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Managed dialogs: 2 shows the track info, 3 is the cancellable busy dialog during a fetch.
     * removeDialog is used on 3 so each showDialog(3) builds a new one and its onPrepareDialog
     * starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both dismiss paths clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // Busy dialog while the track info is fetched
                ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                // Cancelling the busy dialog cancels and forgets the running task; without a task
                // the dialog is left as it is.
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return busyDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each optional field's heading, divider and
     * text are shown only when the value is non-empty, and a missing title is replaced by the
     * track_has_no_title string. Dialog 3 starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll offset is restored by a post, so it runs after the
                            // pending layout of the new text has given the scroll view its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Captured as a final local because the callbacks below run later, after
                // pendingItem may have changed.
                final AudioItem item = pendingItem;
                if(item != null) {
                    // Live streams fetch stream information only when the URI differs from
                    // lastBadHtml; otherwise the dialog opens at once with empty stream info.
                    if(item.trackType.isLiveStream()) {
                        if(hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DialogCallback streamReceiver = new StreamInfoTask.DialogCallback() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfoDialog(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamReceiver);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // The dialog shows the tags; without a title tag the track keeps its own.
                            AudioItem tagged = new AudioItem(item.uri, title != null && title.length() > 0 ? title : item.title, item.description, item.trackType);
                            tagged.artist = artist;
                            tagged.album = album;
                            tagged.year = year;
                            showTrackInfoDialog(tagged, ShoutcastInfo.empty());
                        }
                    };

                    // Assets are opened from the APK, with the playlist folder as prefix when
                    // non-empty. Example: folder "f" and URI "a.mp3" give "f/a.mp3"; a null or
                    // empty folder leaves "a.mp3".
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoReceiver);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if(mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Everything that is neither a stream nor an asset is read by URI as a file.
                    FileInfoTask fileTask = new FileInfoTask(infoReceiver);
                    pendingTask = fileTask;
                    fileTask.execute(item.uri);
                } else {
                    // With no pending item there is nothing to fetch, so the busy dialog is
                    // removed; the removal is posted to run after onPrepareDialog returns.
                    if(mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Fill the track info fields from the item and the stream information
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Fills the fields dialog 2 shows. Stream info counts only when it is not the
        // ShoutcastInfo.empty() instance, compared by reference; then a non-empty song title is
        // added after a blank line, e.g. "Station" and "Song" give "Station", two line separators,
        // "Song", and five lines of status, listeners, peak, maximum and bitrate are built.
        String shoutcast;

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");

            if(shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;

        // Artist, album and year are the item's tags; the rows of empty ones stay hidden.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;

        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks: clears the pending fetch, then on the main looper replaces
     * busy dialog 3 with dialog 2, filled from the item and stream info and scrolled to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon, or removed from the menu
        // entirely when disabled.
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; holding the item lets
        // updateRefreshMenuItem and stopRefreshAnimation swap its progress view.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a progress start that was requested before the menu existed.
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and player state current even if the
        // process is then killed.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react here: a finished expansion runs again, and a saved file
        // is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio360956_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                //  The playlist was expanded while we were away
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //  The playlist was saved while we were away
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     *  Store the scroll position of the list and the playlist state
     */
    private void savePlaylistState() {
        // Writes the first fully visible row as "listIndex" and, when there is a playlist, its
        // state name and current index to the activity-private preferences; commit writes
        // synchronously before returning.
        if(layoutManager != null) {
            // NO_POSITION when no row is fully visible; stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor pref = sp.edit();
                if(pref != null) {
                    pref.putInt("listIndex", position);

                    if(playlist != null) {
                        pref.putString("playerState", playlist.state.name());
                        pref.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    pref.commit();
                }
            }
        }

    }

    @Override
    protected void onStart() {

        // Binds the audio service with a START intent unless a bind is already requested, binds
        // the cache service, registers the three local receivers once each, and refreshes the seek
        // bar.
        super.onStart();

        // Re-acquire player type from preferences each time we get started
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service and set up receiver

        if(! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(! cacheBound) {
            // bindService returns true as soon as the bind is accepted, so cacheBound can be true
            // while cacheService is still null until the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // All the service's playback broadcasts go to AudioServiceReceiver, which ignores them
            // while another playlist plays.
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the seek bar state
        updateSeekBar();
    }

    /**
     * Hands the current playlist to the manager's static field before starting the SAVE job, which
     * writes it to the playlist JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.action.SAVE", null, this,
                Audio360956_PlaylistManager.class);

        intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360956_playlist.json");
        Audio360956_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters every receiver and drops the cached
        // views, so onStart can set all of it up again.
        super.onStop();

        if(playlistExpandable) {
            if (!Audio360956_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested, connected or not, and resets bindRequested so onStart
        // binds again.
        if(serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver!= null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next lookups find them again in whatever layout is current.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so its callback cannot post dialog work after
        // the activity is gone.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything the track-info dialog and its fetch need, plus the refresh-action flags
        // and the status text, in the keys that onCreate restores.
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read now, while the dialog view still exists, and saved only while
        // the dialog is showing.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Checks the current shuffle and repeat modes */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored modes: any mode other than SEQUENTIAL counts
        // as shuffle, and a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                boolean shuffle = getPlaylistMode() != Playlist.PlaylistMode.SEQUENTIAL;
                menuItem = subMenu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch(repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returning false hands the item to the superclass as well; the shuffle cases always do so
        // after applying their mode, and the repeat cases only when there is no playlist to
        // change.
        boolean retVal = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;


            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.goto_current_track:
                // This action only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String shareText = "";

                // A loaded track supplies its now-playing text, unless that text is the no-track
                // string, plus the URI for remote items; with no loaded track the local current
                // row is described instead, and an empty result falls back to the default accent
                // name.
                if(audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            default:
                retVal = false;
                break;
        }

        if(!retVal) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    private void showToast(String text) {
        // Null or empty text is ignored; the single reused toast shows the latest text.
        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and the service plays this playlist; in every
        // other case the play button shows.
        boolean playingMatchingPlaylist = isPlaying && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playingMatchingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playingMatchingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // Only SHUFFLE keeps the selected tint; SEQUENTIAL and any other mode show the plain
        // shuffle icon in the normal tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int tint = selectedTint;

            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = normalTint;
                    break;

                case SHUFFLE:
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = normalTint;
                    break;
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat icon in the normal tint; ONE_TRACK switches
        // to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the selected tint
        // set by the last filter.
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            int tint = selectedTint;

            switch(mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = normalTint;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = normalTint;
                    break;
            }

            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setPlaylistMode(Playlist.PlaylistMode mode, String toast) {
        // Shuffling the local list happens before the service copy is considered; the service copy
        // is shuffled only when hasSameOrder reports a different order from the local list, or
        // when there is no local list. The choice is then stored and shown.
        if(playlist != null) {
            playlist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service, the local playlist, the indicator and the stored preference all receive the
        // same mode, and the optional toast names it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Start the progress visualization of the Refresh action, or defer it until the action item exists
     */
    private void updateRefreshMenuItem() {
        // With the menu item present its action view becomes the progress layout; without it the
        // request is remembered in startProgressWhenReady for onCreateOptionsMenu.
        boolean needProgress = refreshMenuItem == null;
        if(! needProgress) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
        }

        startProgressWhenReady = needProgress;
    }

    /**
     * Stop the progress visualization of the Refresh action
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon; the deferred start is
            // also cancelled.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        // Does nothing until currentTimeView has been found; the view is made visible as the blink
        // starts.
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if(blinkHelper != null) {
            blinkHelper.stop();
        }
        // Left visible, so playing never shows the time hidden mid-blink.
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Shows zero progress and "0:00" for a stopped player, finding the seek bar first if
        // needed.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public void onClick(View v) {
        if(v != null) {
            // Play sends the current index, or 0 without a playlist, after handing the playlist to
            // the service. Previous and next go to the service only while it plays this playlist;
            // otherwise they just move the local current row and redraw the list.
            switch(v.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.PlaylistMode mode = getPlaylistMode();
                    if(mode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Update the display of the seekbar and time stamps
     */
    private void updateSeekBar() {
        // Always looks the seek bar up again; it is enabled only while the service plays this
        // playlist. A loaded track sets the maximum to the duration, fills both time texts, fills
        // the title if the view was dropped, starts seekUpdater while playing and attaches a
        // listener that seeks on user drags.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position; the bar and text then show zero.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist still plays; the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        //  We got the permissions we asked for, now do the thing we were trying to do
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
                break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write-settings screen; if the permission is now held, the
        // pending request continues to the storage step, otherwise it is abandoned.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setAsSound(int pos, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid row, not a live
        // stream, and for ringtones a phone-capable device; each failure shows its own toast. On
        // success SetRingtoneService gets the item, its folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(pos)
                        ? playlist.getItem(pos) : null;
                if(item != null) {
                    if(! item.trackType.isLiveStream()) {
                        if(isPhoneCapable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by this screen have names; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True while track-info dialog 2 should be open; it survives recreation and is cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo = false;

    private View trackInfoView;

    /**
     * Filled by setTrackInfo, read by onPrepareDialog for dialog 2 and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog, saved on state save and restored by
     * onPrepareDialog; showTrackInfoDialog resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Non-null while a track-info fetch is running; cleared when the result is shown, the busy
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Volatile so a write from another thread is seen here; it is saved across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Cache monitoring task
     */
    private CacheSyncTask cacheSyncTask;

    private boolean hasNewHtml(String uri) {
        // False for a null URI or one equal to lastBadHtml, so live-stream info is fetched only
        // for other URIs.
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * True if the cached file at the given local path exists
     */
    private boolean isCachedFilePresent(String localPath) {
        // Maps the stored path through the cache service and checks that the file exists; false
        // without a bound cache service or with a null or empty path.
        return cacheService != null && localPath != null && localPath.length() > 0
                && new File(cacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Runs in the background against the activity's fields, walking every playlist row that has a
     * cache entry, and reports through its Boolean result whether the list needs redrawing; the
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio360956 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if(activity.playlist != null && activity.cacheService != null) {
                // The cache and auto-download switches are read once per run, so a change made
                // while the task runs takes effect next time.
                boolean cacheEnabled = NetworkPrefs.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkPrefs.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in so no row
                    // matches as the playing one.
                    AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // Cancellation is checked before each row, so onStop ends the walk early.
                    for (int x = 0; x < size && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.matches(current);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned item keeps its downloaded mark only when the cache is
                                // enabled and its file exists; otherwise it is marked not downloaded.
                                if(cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.localPath))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are enqueued again with auto-download on. Items
                                // still marked playing or streaming that the service no longer
                                // plays become STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.enqueue(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSame || !isPlaying)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The row the service is on takes STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its status
                            // unchanged.
                            if (isSame && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the download marks are reconciled; no row
                    // gets a playback status.
                    int size = activity.playlist.size();

                    for (int x = 0; x < size && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.localPath))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws the list, even if it found changes.
            if(! isCancelled()) {
                boolean refresh = ((Boolean) result).booleanValue();
                if(refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Audio service receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.STATE");
                intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button, stops the blink and zeroes the bar ahead
                    // of the new track.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player blanks the title unless the no-track text is already
                    // showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && ! statusText.equals(Audio360956.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Every state change redraws the rows so their playback marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a stopped service blanks a real title
                // unless the no-track text is already showing.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio360956.this.getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(Audio360956.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if("com.mivorio.prayer.of.the.muslims.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Override
    protected void onToolbarSwatchReady(@ColorInt int modifiedColor, @ColorInt int themeColor) {
        // -1 means no modified color, so the background is left alone while the theme tints are
        // still applied.
        if(modifiedColor != -1) {
            toolbarColor = modifiedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(themeColor);
    }

    private void applyToolbarTheme(int themeColor) {
        // With -1 the selected tint is the primary color of the toolbar theme, if one is set;
        // otherwise it is the given color. The normal tint is the theme's secondary color relative
        // to that tint, or the selected tint itself without a theme. Example: themeColor C with no
        // toolbar theme gives selectedTint = normalTint = C.
        if(themeColor == -1) {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRef));
                selectedTint = themeColor;
            }
        } else {
            selectedTint = themeColor;
        }

        normalTint = selectedTint;
        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeRef != 0) {
            normalTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRef), selectedTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(selectedTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(selectedTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }


        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(selectedTint);
        }
    }
}
