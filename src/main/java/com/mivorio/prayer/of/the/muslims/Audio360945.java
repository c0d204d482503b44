/*
 * Runs one screen that lists a fixed set of audio tracks, plays them through a bound audio service
 * and tracks their download state through a bound cache service. The playlist is either built in
 * place from resource arrays or, when it can be expanded, loaded and expanded by a playlist
 * manager service whose replies come back as local broadcasts. Playback changes reach this screen
 * as broadcasts and drive the play/pause buttons, seek bar, blinking time label and title line. A
 * background sync task reconciles each row's cache state with files on disk and with what the
 * service is playing. Per-row context menus dispatch by group id, and the set-as-sound actions
 * wait on write-settings and storage permissions through two pending fields.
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

public class Audio360945
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemContextMenuListener,
PlaylistAdapter.ItemClickListener
{
   /**
    * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
    * onPrepareDialog. The metadata dialog is shown first and swapped for the track info dialog
    * once loading finishes.
    */
   static final int AUDIO_TRACK_INFO_DIALOG = 2;
   static final int AUDIO_LOAD_METADATA_DIALOG = 3;
   /**
    * Request code for the system write-settings screen started with startActivityForResult. It is
    * matched in onActivityResult and is kept apart from the runtime permission codes 1 to 3.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * Request codes for the storage permission request. They also choose the sound type:
    * setAudioWithPermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
    * notification and alarm.
    */
   private static final int REQUEST_SET_AS_RINGTONE = 1;
   private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_SET_AS_ALARM_SOUND = 3;

   /**
    * Context menu group ids. Each menu item's id is the row's playlist position, and
    * onContextItemSelected uses the group to pick the action for that row.
    */
   private static final int RINGTONE_MENU_GROUP = 1;
   private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
   private static final int ALARM_SOUND_MENU_GROUP = 3;
   private static final int SHARE_MENU_GROUP = 4;
   private static final int TRACK_INFO_MENU_GROUP = 6;
   private static final int CACHE_PLAY_MENU_GROUP = 11;
   private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
   private static final int CACHE_CANCEL_MENU_GROUP = 13;
   private static final int PLAY_CURRENT_MENU_GROUP = 14;
   private static final int PLAY_MENU_GROUP = 15;
   private static final int PAUSE_MENU_GROUP = 16;
   private static final int STOP_MENU_GROUP = 17;
   private static final int CACHE_RESET_MENU_GROUP = 18;
   private static final int CACHE_DELETE_MENU_GROUP = 19;

   private static boolean defaultEnabled = true;
   /**
    * Shared by every instance of this screen and used only by isParentReachable.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   /**
    * -1 means not read yet; onCreate fills it with the default accent.
    */
   int defaultAccent = -1;
   /**
    * Both hold a fixed starting tint until applyTheme replaces them with the toolbar theme colors
    * or a swatch text color. The shuffle and repeat indicators use colorPrimary to mark an active
    * mode and colorActive otherwise.
    */
   private int colorPrimary = 0xdfffffff;
   private int colorActive = 0xdfffffff;
   private Toast toast = null;
   /**
    * Together with pendingRequestCode, remembers a set-as-sound request across a permission dialog
    * or the settings screen. -1 means nothing is pending, and every deny, cancel or completion
    * path sets both back to -1.
    */
   private int pendingTrackIndex = -1;
   private int pendingRequestCode = -1;
   private int swatchColor;
   /**
    * Refreshed from podcast preferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private AudioCacheManager cacheHandle;
   private LocalBroadcastManager broadcastManager;
   /**
    * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
    * it to move dialog work back there.
    */
   private final Handler handler = new Handler();

   /**
    * Set once the cache service connects. Menu actions fall back to sending intents to the service
    * while this is still null.
    */
   private AudioCacheService cacheService;
   /**
    * True once bindService for the cache service succeeds, so onStop knows to unbind it.
    */
   private boolean cacheBound;
   /**
    * The current reconcile task. It is started on each cache connection and cancelled in onStop.
    */
   private CacheSyncTask syncTask;

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder holds the service in its serviceRef, and the cast assumes the cache service
         // returns that binder type.
         cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
         cacheBound = true;
         // Both calls run before the sync task starts, so the task only reads the cache service
         // after it has been given these file names.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.prefetch("Audio360945_cache.dat");

         // The rows show the cache state once the sync task has reconciled it.
         syncTask = new CacheSyncTask();
         syncTask.activity = Audio360945.this;
         syncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Clears the bound flag so onStop does not unbind a connection that is already gone.
         cacheBound = false;
         cacheHandle = null;
      }
   };

   /**
    * Runs off the main thread and walks every playlist row. For each row it corrects the cache
    * service's state from the files on disk and, when the audio service is known, from what is
    * playing. It returns whether any row changed so that onPostExecute refreshes the list only
    * once. The activity field must be set before execute.
    */
   final class CacheSyncTask
   extends AsyncTask<Void, Void, Boolean>
   {
      Audio360945 activity;

      @Override
      protected Boolean doInBackground(Void ... params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;

         // Without a playlist or a connected cache service nothing is checked, and false comes
         // back so the rows stay as they are.
         if(currentPlaylist != null && activity.cacheService != null)
         {
            boolean cacheEnabled = NetworkPrefs.isCacheEnabled();
            boolean autoDownload = NetworkPrefs.isAutoDownloadEnabled();

            // With the audio service connected, playback states are reconciled as well. The else
            // branch below only does the file checks.
            if(activity.audioService != null)
            {
               // When the service plays another playlist, playingItem is the empty item, so no row
               // of this list counts as playing.
               boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = activity.playlist.size();

               // The loop also stops early once onStop's cancel(true) marks the task cancelled, so
               // a long list is not finished after the screen stops.
               for(int n = 0; n < trackCount && !isCancelled(); ++n)
               {
                  AudioItem item = activity.playlist.getItem(n);
                  if(item != null)
                  {
                     String deviceUri = item.uri;
                     boolean audioPlaying = item.matches(playingItem);
                     if(activity.cacheService.hasItem(deviceUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(deviceUri);
                        // A row flagged as cached keeps that flag only while caching is enabled
                        // and its file still exists. For example, with caching turned off in
                        // preferences keepFile is false, and the row is marked not downloaded even
                        // though the file is still on disk.
                        if(cacheItem.cached)
                        {
                           boolean keepFile = cacheEnabled && activity.cachedFileExists(cacheItem.localPath);
                           if(!keepFile)
                           {
                              activity.cacheService.setDownloaded(deviceUri, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean keepFile = cacheEnabled && activity.cachedFileExists(cacheItem.localPath);
                           if(keepFile)
                           {
                              activity.cacheService.setDownloaded(deviceUri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(deviceUri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto download on, queued rows go to the download queue. Live
                        // streams and rows that cannot be downloaded stay queued.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if(item.isDownloadable() && !item.trackType.isLiveStream())
                           {
                              activity.cacheService.enqueue(item.uri);
                           }
                        }
                        else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           if(!playingThisPlaylist || !audioPlaying)
                           {
                              activity.cacheService.setStatus(deviceUri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // For the track the service is on, the row mirrors the service. Playing
                     // becomes STREAMING or PLAYING, and paused becomes PAUSED. Any other service
                     // state skips the row through continue, so no status is written.
                     if(playingThisPlaylist && audioPlaying)
                     {
                        CacheItem.CacheState state;
                        if(activity.audioService.isPlaying())
                        {
                           if(activity.audioService.isStreaming())
                           {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if(activity.audioService.isPaused())
                        {
                           state = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           continue;
                        }
                        activity.cacheService.setStatus(deviceUri, state);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               int trackCount = activity.playlist.size();
               for(int n = 0; n < trackCount && !isCancelled(); ++n)
               {
                  AudioItem item = activity.playlist.getItem(n);
                  if(item != null)
                  {
                     String deviceUri = item.uri;
                     if(activity.cacheService.hasItem(deviceUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(deviceUri);
                        if(cacheItem.cached)
                        {
                           boolean keepFile = cacheEnabled && activity.cachedFileExists(cacheItem.localPath);
                           if(!keepFile)
                           {
                              activity.cacheService.setDownloaded(deviceUri, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean keepFile = cacheEnabled && activity.cachedFileExists(cacheItem.localPath);
                           if(keepFile)
                           {
                              activity.cacheService.setDownloaded(deviceUri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(deviceUri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         // The boxed result is read by onPostExecute on the main thread.
         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Boolean changed)
      {
         // Nothing is redrawn after cancellation or when no row changed. Otherwise a single
         // notifyDataSetChanged covers every row the loop touched.
         if(!isCancelled() && changed && activity.playlistView != null)
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled()
      {

      }
   }

   /**
    * Text for the track info dialog, filled by showTrackInfo or the track info listener. It is
    * saved and restored with the instance state so the dialog comes back with the same content
    * after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The inflated body of the track info dialog. onSaveInstanceState reads its scroll position
    * from here.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the description in the track info dialog. It is reset to 0 for each new
    * dialog and restored through a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;

   /**
    * The last text given to setTrackTitle. It is kept even when the title view is missing so
    * onSaveInstanceState can store it.
    */
   private String statusText;
   /**
    * The row whose metadata is being fetched. It is set before the metadata dialog is shown and
    * cleared when loading finishes, fails or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * The running metadata task. It is cancelled when the progress dialog is cancelled and in
    * onDestroy.
    */
   TrackInfoTask loadTask;
   /**
    * A uri for which isNewHtml reports false, so live-stream info is not fetched for it. It
    * survives recreation under "LastBad7Html".
    */
   volatile String lastBadHtml;

   /**
    * True when the playlist comes from the playlist manager service, which loads, expands and
    * saves it. False when onCreate builds it directly from the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track plays as soon as both the playlist and the service are ready.
    * Every path that acts on it clears it.
    */
   private boolean autoPlayFirst;
   private boolean retaining;
   /**
    * Looked up in onCreate without a null check. Many methods call getAdapter on it directly, so
    * the layout must contain R.id.recycler.
    */
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh item. It is null until the menu is built and stays null when
    * needRefreshAction is false, in which case spinner requests only set refreshPending.
    */
   private MenuItem refreshItem;

   /**
    * Set when a spinner was requested before the menu existed, so onCreateOptionsMenu starts it
    * then. It is saved as "StartProgressWhenActionReady".
    */
   private boolean refreshPending;
   /**
    * Whether the refresh item stays in the options menu. It is true only for expandable playlists.
    */
   private boolean needRefreshAction;
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Becomes true only in onServiceConnected.
    */
   private boolean serviceBound = false;
   /**
    * True from a bindService call until onStop. Together with serviceBound it keeps onStart from
    * binding a second time while a connection is still pending.
    */
   private boolean bindRequested = false;
   private AudioService audioService;
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         ServiceBinder localBinder = (ServiceBinder)binder;
         audioService = (AudioService)localBinder.serviceRef.get();
         serviceBound = true;
         // The seek bar is brought up to date as soon as the service is known, before the playlist
         // handoff below.
         updateSeekBar();

         // A service that was already paused on this playlist before this activity bound starts
         // the blinking at once, without waiting for a STATE_CHANGED broadcast.
         if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         // If the service has no playlist yet, it is given this one without resuming. If it
         // already plays the same playlist, this activity adopts the service's instance, so the
         // rows and the service share one current index and one set of states.
         if(playlist != null && audioService != null)
         {
            Playlist nowPlaying = audioService.getPlaylist();
            if(nowPlaying == null || nowPlaying.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
            }
            else
            {
               if(playlist.isSameAs(nowPlaying))
               {
                  playlist = nowPlaying;
                  audioService.startPosition = 0;
                  audioService.setResumePlayback(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                  if(adapter != null)
                  {
                     adapter.setPlaylist(nowPlaying);
                  }
               }
            }

            // A track requested through the launching intent takes precedence over autoPlayFirst.
            // Both are cleared so a later reconnection does not start playback again.
            if(autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if(autoPlayFirst)
            {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         // The indicators show the modes stored in preferences, not the service's modes.
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Flips on every blink tick. Starting from false, the first tick hides the time label and the
    * next one shows it again.
    */
   private boolean blinkVisible = false;

   // Toggles the current time between visible and invisible while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if(currentTimeView != null)
         {
            if(blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Moves the seek bar and time label from the service's position and posts itself again after
    * 1000 ms for as long as the service is playing. A position of -1 shows "0:00". The loop ends
    * by itself once playback stops or the service or seek bar is gone.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if(audioService == null || seekBar == null)
         {
            return;
         }

         int position = audioService.getCurrentPosition();
         if(position != -1)
         {
            seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            setCurrentTime(time);
         }
         else
         {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
         }

         if(audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Started when playback on this playlist pauses. It is stopped by Playing, Preparing and
    * Stopped broadcasts.
    */
   private void startBlinking()
   {
      if(blinkTimer != null)
      {
         blinkTimer.start();
      }
   }

   /**
    * Restoring VISIBLE makes sure the label is not left hidden partway through a blink. Nothing
    * happens until the time label has been found.
    */
   private void stopBlinking()
   {
      if(blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The seek bar is looked up again when missing because onStop drops the cached reference.
    */
   private void resetProgress()
   {
      if(seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if(seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * False for a null or empty name or when the cache service is not connected. Otherwise the name
    * is resolved through the service's getLocalPath and checked on disk. The sync task calls this
    * from its background thread.
    */
   private boolean cachedFileExists(String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
   }

   /**
    * Looks the view up lazily because the controls come from a ViewStub and onStop drops
    * references.
    */
   private void setCurrentTime(String time)
   {
      if(currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if(currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time)
   {
      if(totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if(totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * statusText is written before the view lookup, so the text is saved and restored even when the
    * title view is not there yet.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if(titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if(titleView != null)
      {
         titleView.setText(title);
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist. The reply arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate passes 0 while
    * track info is showing or pending and 86400000 ms, that is 24 hours, otherwise. onRestart
    * always passes 86400000.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.LOAD", null, this, Audio360945_PlaylistManager.class);
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360945_playlist.json");
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Expands the playlist from the resource arrays. A playlist shell with this screen's id, modes
    * and owner is first stored as the manager's current playlist, and then the manager is started
    * with the file, title, description and type arrays and asked to save afterwards. The result
    * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360945_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // The same id is used in onCreate. isSameAs comparisons throughout this class depend on the
      // two staying equal.
      builder.id = "Audio360945/playlist_828081_670689_360945";
      builder.type = Playlist.PlaylistType.AUTOMATIC;
      builder.playlistMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio360945_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360945_track_files);
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360945_track_titles);
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360945_track_descriptions);
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360945_track_types);
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360945_playlist.json");
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      updateRefreshItem();
   }

   /**
    * Creates the adapter on the first call and later only swaps in the current playlist, so the
    * view keeps its adapter. It restores the scroll position saved under "listIndex". With the
    * service connected it then handles a pending auto-play.
    */
   private void refreshPlaylistView()
   {
      if(playlistView == null)
      {
         return;
      }

      if(playlistView.getAdapter() == null)
      {
         playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360945));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
         if(adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if(prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if(layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Without the service, autoPlayTrack stays set, so onServiceConnected can still play it
      // later.
      if(playlist != null && audioService != null)
      {
         if(autoPlayTrack >= 0)
         {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean serviceIsStopped = audioService.isStopped();
            // Plays only when the service is stopped, or paused on another playlist. A playlist
            // that is already playing or paused here is not restarted. The pending track is
            // cleared either way.
            if(serviceIsStopped || (audioService.isPaused() && !playingThisPlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            if(!autoPlayFirst)
            {
               return;
            }
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean serviceIsStopped = audioService.isStopped();
            if(serviceIsStopped || (audioService.isPaused() && !playingThisPlaylist))
            {
               playTrack(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
    * playlist state name and current index. These go into this activity's own preferences and are
    * committed at once. onPause calls it, and so does refresh before re-expanding.
    */
   private void savePlaylistState()
   {
      if(layoutManager == null)
      {
         return;
      }

      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisibleItem == -1)
      {
         firstVisibleItem = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putInt("listIndex", firstVisibleItem);

            if(playlist != null)
            {
               editor.putString("playerState", playlist.state.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }
   }

   /**
    * The playlist is put in the manager's static slot before the SAVE intent is sent, because the
    * intent carries only the file name.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.SAVE", null, this, Audio360945_PlaylistManager.class);
      intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", "Audio360945_playlist.json");
      Audio360945_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Exactly one of the two buttons is visible. For example, if the service is playing another
    * screen's playlist, isPlaying is true but isPlayingThisActivity is false, so the play button
    * shows.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean isPlayingThisActivity = isPlaying && isPlayingThisPlaylist();

      // Show pause only while this activity's playlist is the one playing.
      if(playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if(playButton != null)
      {
         if(isPlayingThisActivity)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if(pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null)
      {
         if(isPlayingThisActivity)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Turns audio service broadcasts into UI updates. Every broadcast is dropped while the service
    * is on another playlist, so playback started elsewhere does not change this screen.
    */
   public class AudioServiceReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if(!isPlayingThisPlaylist())
         {
            return;
         }

         if("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.STATE");
            intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
            // The STATE extra must be present and name a PlaybackState constant, otherwise valueOf
            // throws.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            switch(playbackState)
            {
               case Playing:
               {
                  // Re-reading the service restarts the progress updater and sets the duration of
                  // the track that just started.
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }

               case Preparing:
               {
                  // Shows the new track's title and the pause button while the track is still
                  // preparing, and puts the progress back at zero.
                  if(audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if(seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }

               case Stopped:
               {
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // The title is cleared unless it already shows the no-track text.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }

               default:
               {
                  break;
               }
            }

            // Any state change can alter row icons, so every row is redrawn.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED".equals(action))
         {
            // The bar and label jump to the broadcast position. A missing extra counts as 0.
            if(seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               String time = TimeFormatter.format(seekPosition);
               setCurrentTime(time);
            }
         }
         else if("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.NOW_PLAYING_TEXT");

            // Empty text becomes the no-track label. Non-empty text that arrives while the service
            // is stopped blanks the title instead, unless the title already shows the no-track
            // label.
            if(nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     nowPlayingText = "";
                  }
               }
            }

            setTrackTitle(nowPlayingText);
         }
         // The audio service has encountered an error preparing a track.
         else if("com.mivorio.prayer.of.the.muslims.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE");
            if(error != null)
            {
               setTrackTitle(error);
            }
         }
      }
   }

   private AudioServiceReceiver audioReceiver;

   public class SetRingtoneReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET".equals(action))
         {

         }
         else if("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR".equals(action))
         {

         }
      }
   }

   private SetRingtoneReceiver ringtoneReceiver;

   public class AudioCacheServiceReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {

      }
   }

   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Maps a RingtoneManager type to its display label. Any other type throws, and the only callers
    * pass the three types chosen from request codes 1 to 3.
    */
   private String getSoundTypeName(int soundType)
   {
      int resId;

      switch(soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            resId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            resId = R.string.notification_sound;
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            resId = R.string.alarm_sound;
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }

      return getString(resId);
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the index
    * gives an item, that the item is not a live stream and, for ringtones, that the device has
    * telephony. Each failure shows a long toast. Only when every check passes does
    * SetRingtoneService get the item, the playlist folder and the sound type.
    */
   private void setTrackAsSound(int trackIndex, int soundType)
   {
      String externalStorageState = Environment.getExternalStorageState();

      if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
      {
         if(playlist != null)
         {
            AudioItem item = null;
            if(playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            if(item != null)
            {
               if(item.trackType.isLiveStream())
               {
                  String typeName = getSoundTypeName(soundType);
                  String message = getString(R.string.unable_to_set_live_stream, typeName);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  return;
               }
               else
               {
                  // Devices without a phone radio cannot take a ringtone, but notification and
                  // alarm sounds go ahead.
                  if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     return;
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(intent);
                  }
               }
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
      }
      else
      {
         String typeName = getSoundTypeName(soundType);
         String message = getString(R.string.unable_to_set_no_external_storage, typeName);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Moves the playlist's current index before the service gets the playlist, so both agree on the
    * track. The item comes from the adapter and nothing starts without one or without the service.
    */
   private void playTrack(int index)
   {
      if(playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if(item != null)
      {
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes updateSeekBar load the new now-playing text, because
            // it only sets the title when this reference is null.
            titleView = null;

            // When not yet bound, the play intent also binds the service, and onServiceConnected
            // then refreshes the seek bar.
            if(!serviceBound)
            {
               bindRequested = true;
               bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
               updateSeekBar();
            }
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   boolean showingTrackInfo;

   /**
    * True only for a non-null value that differs from lastBadHtml, so null never counts as new.
    */
   private boolean isNewHtml(String uri)
   {
      // Returns true only for a non-null uri that differs from lastBadHtml, so a null uri is never
      // new.
      return (uri != null && !uri.equals(lastBadHtml));
   }

   /**
    * May be called from a task callback. It clears the pending load at once and posts the dialog
    * work to the main thread. There the progress dialog is removed, the info fields are filled and
    * the track info dialog is shown.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      loadTask = null;
      pendingItem = null;

      if(handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(AUDIO_LOAD_METADATA_DIALOG);

               String shoutcast = "";
               // An info object that is the same reference as ShoutcastInfo.empty() is treated
               // like null, so only the item title and description are shown.
               if(info != null && info != ShoutcastInfo.empty())
               {
                  String separator = System.getProperty("line.separator");

                  // With a song title from the station, the dialog title becomes the item title,
                  // two line separators and the song title.
                  if(info.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // Station info is one line each for online or offline status, with any non-zero
                  // status counting as online, then current and unique listeners, peak, maximum
                  // and bitrate.
                  shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                  separator +
                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                  separator +
                  getString(R.string.metadata_peak_listeners, info.peakListeners) +
                  separator +
                  getString(R.string.metadata_max_listeners, info.maxListeners) +
                  separator +
                  getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
               }

               trackInfoShoutcast = shoutcast;
               // These fields are blanked so values from a previous track do not appear.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(AUDIO_TRACK_INFO_DIALOG);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL and any other value get the plain shuffle icon tinted colorActive. SHUFFLE keeps
    * the current drawable and is tinted colorPrimary to mark it as on.
    */
   private void updateShuffleIndicator(Playlist.PlaylistMode shuffle)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if(shuffleIndicator != null)
      {
         switch(shuffle)
         {
            case SEQUENTIAL:
            {
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
            }

            case SHUFFLE:
            {
               shuffleIndicator.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to this screen's playlist and to the service's playlist, persists it under
    * PLAYLIST_MODE and shows the message if there is one.
    */
   private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message)
   {
      if(playlist != null)
      {
         playlist.playlistMode = playlistMode;

         if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist nowPlaying = null;
      if(audioService != null)
      {
         nowPlaying = audioService.getPlaylist();
      }
      if(nowPlaying != null)
      {
         nowPlaying.playlistMode = playlistMode;
         if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
         {
            if(playlist != null)
            {
               // If both references are one instance, the shuffle above already applied,
               // hasSameOrder holds and the list is not shuffled a second time. A separate service
               // playlist in a different order is shuffled itself.
               if(!nowPlaying.hasSameOrder(playlist))
               {
                  nowPlaying.shuffle();
               }
            }
            else
            {
               nowPlaying.shuffle();
            }
         }
      }

      updateShuffleIndicator(playlistMode);

      SharedPreferences prefs = getPrefs();
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("PLAYLIST_MODE", playlistMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * OFF and any other value show the repeat icon tinted colorActive. ONE_TRACK shows the
    * repeat-one icon and ALL_TRACKS the repeat icon, both ending tinted colorPrimary.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeat)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      int color;

      if(repeatIndicator != null)
      {
         switch(repeat)
         {
            case OFF:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ONE_TRACK:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ALL_TRACKS:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               repeatIndicator.setColorFilter(color);
               repeatIndicator.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the mode to the service and the playlist, redraws the indicator and persists
    * REPEAT_MODE in the shared mode preferences.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if(audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Replaces the refresh item with a progress view. Before the menu exists it only marks the
    * spinner as pending for onCreateOptionsMenu.
    */
   private void updateRefreshItem()
   {
      if(refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
         refreshPending = false;
      }
      else
      {
         refreshPending = true;
      }
   }

   /**
    * Clears the pending flag as well, so a later menu rebuild does not start the spinner again.
    */
   private void stopRefreshSpinner()
   {
      if(refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
      }
      refreshPending = false;
   }

   /**
    * Builds the share text for a row. For example, title "T", empty album, artist "R" and year "Y"
    * give "T (R, Y)". A remote item then gets a space and its uri appended. Without a title the
    * uri is used instead. The result is always passed through the listening_to string.
    */
   private String formatNowPlaying(AudioItem item)
   {
      String nowPlaying = "";

      if(item != null)
      {
         if(item.title != null && item.title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean albumAdded = false;
            boolean artistAdded = false;

            String trackTitle = item.title;
            nowPlaying = trackTitle;

            if((album != null) && (album.length() > 0)
                  ||
                  (artist != null) && (artist.length() > 0)
                  ||
                  (year != null) && (year.length() > 0)
                  )
            {
               String albumInfo = " (";
               if(album != null && album.length() > 0)
               {
                  albumInfo += album;
                  albumAdded = true;
               }
               if(artist != null && artist.length() > 0)
               {
                  if(albumAdded)
                  {
                     albumInfo += ", " + artist;
                  }
                  else
                  {
                     albumInfo += artist;
                  }
                  artistAdded = true;
               }
               if(year != null && year.length() > 0)
               {
                  if(albumAdded || artistAdded)
                  {
                     albumInfo += ", " + year;
                  }
                  else
                  {
                     albumInfo += year;
                  }
               }
               albumInfo += ")";
               nowPlaying += albumInfo;
            }

            if(item.isRemote())
            {
               String onlineAppend = "";
               if(nowPlaying.length() > 0)
               {
                  onlineAppend += " ";
               }
               onlineAppend += item.uri;
               nowPlaying += onlineAppend;
            }
         }
         else
         {
            String fileName = item.uri;
            if(fileName != null && fileName.length() > 0)
            {
               nowPlaying = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument.
    * Cancelling instead of answering goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
   {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
         switch(which)
         {
            // Only a yes answer goes on to the system permission request, using the request code
            // that is waiting.
            case DialogInterface.BUTTON_POSITIVE:
            {
               ActivityCompat.requestPermissions(Audio360945.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
               break;
            }

            default:
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
               break;
            }
         }
      }
   };

   private DialogInterface.OnCancelListener dialogCancellistener = new DialogInterface.OnCancelListener()
   {
      @Override
      public void onCancel(DialogInterface dialog)
      {
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   };

   /**
    * Records the request first so onRequestPermissionsResult can finish it after the system
    * prompt. Without storage permission it either shows the rationale dialog or asks directly.
    * With permission it maps the code to a sound type, runs setTrackAsSound and clears the pending
    * request.
    */
   private void setAudioWithPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if(permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(message, dialogListener, dialogCancellistener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         int soundType = 0;
         switch(requestCode)
         {
            case REQUEST_SET_AS_RINGTONE:
            {
               soundType = RingtoneManager.TYPE_RINGTONE;
               setTrackAsSound(trackIndex, soundType);
               break;
            }

            case REQUEST_SET_AS_NOTIFICATION_SOUND:
            {
               soundType = RingtoneManager.TYPE_NOTIFICATION;
               setTrackAsSound(trackIndex, soundType);
               break;
            }

            case REQUEST_SET_AS_ALARM_SOUND:
            {
               soundType = RingtoneManager.TYPE_ALARM;
               setTrackAsSound(trackIndex, soundType);
               break;
            }
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Each set-as-sound code acts only if the first result is granted. An empty result array, as
    * when a request is interrupted, does nothing. The pending request is cleared for every code,
    * including codes handed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      int soundType;

      switch(requestCode)
      {
         case REQUEST_SET_AS_RINGTONE:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               soundType = RingtoneManager.TYPE_RINGTONE;
               setTrackAsSound(pendingTrackIndex, soundType);
            }
            break;
         }

         case REQUEST_SET_AS_NOTIFICATION_SOUND:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               soundType = RingtoneManager.TYPE_NOTIFICATION;
               setTrackAsSound(pendingTrackIndex, soundType);
            }
            break;
         }

         case REQUEST_SET_AS_ALARM_SOUND:
         {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               soundType = RingtoneManager.TYPE_ALARM;
               setTrackAsSound(pendingTrackIndex, soundType);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Before API 23 (M) there is no per-app write-settings switch, so writing counts as allowed.
    */
   private boolean canWriteSettings()
   {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
    * without a phone radio.
    */
   private boolean hasTelephony()
   {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Records the request, then asks for confirmation. Yes opens the system write-settings screen
    * for this app's package, and its return is handled in onActivityResult under
    * WRITE_SETTINGS_REQUEST.
    */
   private void requestSettingsPermission(final int requestCode, final int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch(which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.prayer.of.the.muslims"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;
               }

               default:
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(message, onClickListener, onCancelListener);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // The settings screen's result code is not used, so permission is checked again. If granted,
      // the pending request resumes through setAudioWithPermission, which may still ask for
      // storage permission. If not, the request is dropped.
      if(requestCode == WRITE_SETTINGS_REQUEST)
      {
         if(canWriteSettings())
         {
            if(pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * The row to play when the screen opens, or -1. It is read from the launching intent only on
    * first creation and cleared once acted on.
    */
   private int autoPlayTrack = -1;

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared checker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio360945_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio360945_activity_title);

      // Inflates the transport controls into the stub. With an inflated id of NO_ID the inflated
      // layout keeps its own root id.
      ViewStub controlsStub = ((ViewStub)findViewById(R.id.music_controls));
      if(controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         if(controlsStub.inflate() == null)
         {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Every transport and indicator button reports to this activity's onClick, which tells them
      // apart by view id.
      if(playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if(pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleIndicatorButton != null)
      {
         shuffleIndicatorButton.setOnClickListener(this);
      }
      ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatIndicatorButton != null)
      {
         repeatIndicatorButton.setOnClickListener(this);
      }

      playlistView = (RecyclerView)findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // The accent is read once per instance and later names the fallback share text.
      if(defaultAccent == -1)
      {
         defaultAccent = AccentUtils.getDefaultAccent(this);
      }

      boolean showTrackInfo = false;

      if(savedInstanceState != null)
      {
         // A non-null pendingItem means a metadata load was in progress when the state was saved.
         // That makes the playlist load below use a maximum age of 0.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingItem != null)
         {
            showTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
         {
            setTrackTitle(statusText);
         }

         refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // A recreated screen does not play the requested track again.
      if(intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = false;

      // While the manager is not already loading or expanding, an expandable playlist is loaded
      // and a fixed one is built here and shown at once.
      if(!Audio360945_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio360945_track_types, R.array.Audio360945_track_files);

         if(playlistExpandable)
         {
            needRefreshAction = true;
            // For example, when the track info dialog was open before recreation the load passes
            // 0, and otherwise 86400000 ms.
            loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
         }
         else
         {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The id must match the one in expandPlaylist, because isSameAs decides whether the
            // service is playing this playlist.
            builder.id = "Audio360945/playlist_828081_670689_360945";
            builder = builder.addTracks(this, R.array.Audio360945_track_files, R.array.Audio360945_track_titles, R.array.Audio360945_track_descriptions, R.array.Audio360945_track_types);
            builder.type = Playlist.PlaylistType.AUTOMATIC;
            builder.playlistMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360945_track_types, R.array.Audio360945_track_files);
            needRefreshAction = playlistExpandable;
         }

         if(Audio360945_PlaylistManager.isExpanding(this))
         {
            updateRefreshItem();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The rotation at creation is stored in lastRotation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 makes applyTheme take its colors from the toolbar theme.
      applyTheme(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Reloads the content ad into the same container after a delayed load.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // Call the superclass so it can restore the view hierarchy.
      super.onRestoreInstanceState(savedInstanceState);

   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Binds the player service with a START intent and the cache service in one step. The flags
      // keep a pending or live binding from being duplicated. cacheBound takes bindService's
      // return value.
      playerType = PodcastPreferences.getPlayerType(this);
      if(!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null. onStop unregisters it and nulls
      // the field, so the next onStart registers a fresh one.
      if(audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if(ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.prayer.of.the.muslims.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if(playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Updates the seek bar from the service if it is already connected.
      updateSeekBar();
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Saves the list scroll position and playlist state each time the screen leaves the
      // foreground.
      savePlaylistState();

      retaining = false;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Call a superclass so that it can save the UI view hierarchy and inflated views.
      super.onSaveInstanceState(outState);

      // Only a load still in progress is stored. On restore, a non-null item makes the playlist
      // load use a maximum age of 0.
      if(pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing. Otherwise the key
      // is not written, and onCreate falls back to 0.
      if(showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null)
         {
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

      outState.putBoolean("StartProgressWhenActionReady", refreshPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only the manager-backed playlist re-syncs on restart. EXPANDED expands again from
      // resources, and SAVED reloads the saved file with a 24 hour maximum age.
      if(playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio360945_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if(status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Saves the playlist unless the manager is already saving or expanding.
      if(playlistExpandable && !Audio360945_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Cancelling stops the sync loop and keeps its onPostExecute from touching the list.
      if(syncTask != null)
      {
         syncTask.cancel(true);
         syncTask = null;
      }

      // A bind still waiting for its connection is undone too.
      if(serviceBound || bindRequested)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if(cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregistering here matches the registration in onStart, so no broadcasts reach a stopped
      // screen.
      if(audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if(ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropped so the next start looks the views up again. updateSeekBar also sets the title when
      // titleView is null.
      titleView = null;
      seekBar = null;

      stopRefreshSpinner();
   }

   @Override
   protected void onDestroy()
   {
      // Cancels any running metadata task before the activity goes away.
      if(loadTask != null)
      {
         loadTask.cancel(true);
         loadTask = null;
      }

      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   // These methods handle options menu creation
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When enabled, the share item always shows in the toolbar with the share icon. Otherwise it
      // is removed from the menu.
      if(shareActionEnabled == true)
      {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if(item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only for manager-backed playlists, and a spinner requested earlier
      // starts now. Otherwise the item is removed and refreshItem set to null so spinner calls
      // only set the pending flag.
      if(needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if(refreshPending)
         {
            updateRefreshItem();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the modes stored in preferences. Any shuffle mode other
    * than SEQUENTIAL checks "on", and any repeat mode that is neither ONE_TRACK nor ALL_TRACKS
    * checks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      int itemId;

      if(shuffleModeItem != null)
      {
         SubMenu submenu = shuffleModeItem.getSubMenu();
         if(submenu != null)
         {
            Playlist.PlaylistMode playlistMode = getShuffleMode();

            itemId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem itemToCheck = submenu.findItem(itemId);
            if(itemToCheck != null)
            {
               itemToCheck.setChecked(true);
            }
         }
      }

      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if(repeatModeItem != null)
      {
         SubMenu submenu = repeatModeItem.getSubMenu();
         if(submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            itemId = R.id.repeat_mode_off;
            switch(repeatMode)
            {
               case ONE_TRACK:
               {
                  itemId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  itemId = R.id.repeat_mode_all;
                  break;
               }
               default:
               {
                  break;
               }
            }

            MenuItem itemToCheck = submenu.findItem(itemId);
            if(itemToCheck != null)
            {
               itemToCheck.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Reads REPEAT_MODE with OFF as the default name. The falls-backs to the playlist, the service
    * and OFF apply only when no preferences object comes back.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();

      if(prefs != null)
      {
         String repeatModeKey = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeKey);
      }
      if(repeatMode == null)
      {
         if(playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if(audioService != null)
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
    * Same scheme as getRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
    */
   private Playlist.PlaylistMode getShuffleMode()
   {
      Playlist.PlaylistMode playlistMode = null;
      SharedPreferences prefs = getPrefs();

      if(prefs != null)
      {
         String playlistModeKey = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
         playlistMode = Playlist.PlaylistMode.valueOf(playlistModeKey);
      }
      if(playlistMode == null)
      {
         if(playlist != null)
         {
            playlistMode = playlist.playlistMode;
         }
         else if(audioService != null)
         {
            playlistMode = audioService.getPlaylistMode();
         }
         else
         {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }

   private boolean isPlayingThisPlaylist()
   {
      // Compares with isSameAs, so a separately loaded copy of the same playlist still counts as
      // this playlist.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   // These methods handle options selection
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch(item.getItemId())
      {
         // Saves the scroll position before re-expanding so the list can return to it once the new
         // playlist arrives.
         case R.id.refresh:
         {
            savePlaylistState();
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         case R.id.stop:
         {
            if(audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }

         // The shuffle entries leave handled false, so the item is also passed to the superclass.
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
         }

         case R.id.repeat_mode_off:
         {
            // Repeat entries apply only when a playlist exists. Otherwise they fall through to the
            // superclass.
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.share:
         {
            String text = "";

            // A loaded track in the audio service takes precedence over the playlist selection.
            if(audioService != null && audioService.isTrackLoaded())
            {
               String nowPlayingText = audioService.getNowPlayingText();
               // Empty text and the no-track label both count as no text, so neither gets the
               // listening_to prefix.
               if(nowPlayingText == null || nowPlayingText.length() <= 0 ||
                     nowPlayingText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
               else
               {
                  nowPlayingText = getString(R.string.listening_to, nowPlayingText);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if(audioItem != null && audioItem.isRemote())
               {
                  if(nowPlayingText.length() > 0)
                  {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += audioItem.uri;
               }

               text = nowPlayingText;
            }
            // Otherwise if the playlist has a current track show what it's set to play
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem currentItem = playlist.getCurrentItem();
               text = formatNowPlaying(currentItem);
            }

            String shareText = "";
            if(text.length() > 0)
            {
               shareText = text;
            }
            else
            {
               shareText = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
         }

         default:
         {
            break;
         }
      }

      if(!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * One Toast is reused and given new text each time, so quick mode changes replace each other
    * instead of stacking up.
    */
   private void showToast(String message)
   {
      if(message != null && message.length() > 0)
      {
         if(toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Looks the seek bar up again, enables it only while the service plays this playlist and, with
    * a track loaded, sets its max to the duration and fills position, total time and title. The
    * progress loop starts if playback is running. Otherwise the bar is disabled.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if(seekBar != null)
      {
         if(audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            if(audioService.isTrackLoaded())
            {
               seekBar.setMax(audioService.getDuration());

               if(titleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               if(position != -1)
               {
                  seekBar.setProgress(position);
                  String time = TimeFormatter.format(position);
                  setCurrentTime(time);
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if(duration != -1)
               {
                  String time = TimeFormatter.format(duration);
                  setTotalTime(time);
               }
               else
               {
                  setTotalTime("0:00");
               }

               if(audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A new listener is attached on each call. User drags seek the service only while this
            // playlist is playing, but the time label follows the drag in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if(fromUser && audioService != null)
                  {
                     if(isPlayingThisPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     String time = TimeFormatter.format(progress);
                     setCurrentTime(time);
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

            // audioService is non-null here because isPlayingThisPlaylist checked it above.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   @Override
   public void onClick(View view)
   {
      if(view == null)
      {
         return;
      }

      Intent intent = null;
      int id = view.getId();

      // Play hands the service this playlist and starts at its current index, or 0 without a
      // playlist.
      if(id == R.id.play)
      {
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventKey();
            getActivityTitleForAnalytics();
         }
      }
      else if(id == R.id.pause)
      {
         if(audioService != null)
         {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if(id == R.id.stop)
      {
         if(audioService != null)
         {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if(id == R.id.prev)
      {
         // Prev and next drive the service only while it plays this playlist. Otherwise only the
         // selection moves and rows are redrawn.
         if(isPlayingThisPlaylist())
         {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if(playlist != null)
         {
            // Move the playlist selection without starting playback.
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.next)
      {
         if(isPlayingThisPlaylist())
         {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if(playlist != null)
         {
            // Move the playlist selection without starting playback.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.indicator_shuffle)
      {
         // The shuffle button toggles SEQUENTIAL to SHUFFLE, and any other mode back to
         // SEQUENTIAL.
         Playlist.PlaylistMode shuffle = getShuffleMode();

         if(shuffle == Playlist.PlaylistMode.SEQUENTIAL)
         {
            String message = getString(R.string.audio_shuffle_is_on);
            shuffle = Playlist.PlaylistMode.SHUFFLE;
            setShuffleMode(shuffle, message);
         }
         else
         {
            String message = getString(R.string.audio_shuffle_is_off);
            shuffle = Playlist.PlaylistMode.SEQUENTIAL;
            setShuffleMode(shuffle, message);
         }
      }
      else if(id == R.id.indicator_repeat)
      {
         // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
         // each step.
         Playlist.RepeatMode repeat = getRepeatMode();
         String message;

         switch(repeat)
         {
            case OFF:
               repeat = Playlist.RepeatMode.ONE_TRACK;
               message = getString(R.string.repeating_current_song);
               setRepeatMode(repeat, message);
               break;

            case ONE_TRACK:
               repeat = Playlist.RepeatMode.ALL_TRACKS;
               message = getString(R.string.repeating_all_songs);
               setRepeatMode(repeat, message);
               break;

            case ALL_TRACKS:
               repeat = Playlist.RepeatMode.OFF;
               message = getString(R.string.repeat_is_off);
               setRepeatMode(repeat, message);
               break;

            default:
               break;
         }
      }
   }

   private SharedPreferences getPrefs()
   {
      // A named preferences file shared for the shuffle and repeat modes, kept apart from
      // getPreferences, which holds this activity's list position and state.
      return getSharedPreferences("com.mivorio.prayer.of.the.muslims.AudioActivity", Context.MODE_PRIVATE);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the row position set in onCreateItemContextMenu, and -1 goes straight to
      // the superclass.
      int songIndex = item.getItemId();

      if(songIndex != -1)
      {
         int groupId = item.getGroupId();

         // The outer default takes every group except track info into the inner switch. Unknown
         // groups there return the superclass result.
         switch(groupId)
         {
            default:
            {
               switch(groupId)
               {
                  case CACHE_PLAY_MENU_GROUP:
                  {
                     if(playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(songIndex);
                        if(audioItem != null)
                        {
                           // Downloads the track and plays it when the download finishes. The play
                           // intent carries the row index, playlist id, manager prefix, title and
                           // a PendingIntent that reloads the saved playlist. Each PendingIntent
                           // gets a new request code, since PendingIntent matching ignores extras
                           // and play intents for different rows would otherwise be matched as
                           // one.
                           boolean canPlay = audioItem.isDownloadable() && !audioItem.trackType.isLiveStream();

                           if(canPlay)
                           {
                              int requestCode = RequestCodeGenerator.next();
                              Playlist thisPlaylist = playlist;
                              String track = audioItem.title;
                              Intent playIntent = new Intent("com.mivorio.prayer.of.the.muslims.audio.action.PLAY", null, this, AudioService.class);
                              playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TRACK_INDEX", songIndex);
                              playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYER_TYPE", 0);
                              if(thisPlaylist != null)
                              {
                                 playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_ID", thisPlaylist.id);
                              }
                              playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_MANAGER_PREFIX", Audio360945_PlaylistManager.getPrefix());
                              if(track != null && !track.isEmpty())
                              {
                                 playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TITLE", track);
                              }

                              Intent loadPlaylistIntent = Audio360945_PlaylistManager.createLoadIntent(this, "Audio360945_playlist.json");
                              playIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                              if(playPendingIntent != null)
                              {
                                 if(cacheService != null)
                                 {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                 }
                                 else
                                 {
                                    Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                 }
                                 getEventKey();
                                 getActivityTitleForAnalytics();
                              }
                              else
                              {
                                 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                              }
                           }
                        }
                     }
                     break;
                  }

                  case CACHE_DOWNLOAD_MENU_GROUP:
                  {
                     if(playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(songIndex);
                        if(audioItem != null)
                        {
                           // Queues the download without autoplay, either directly or by intent
                           // when the cache service is not bound.
                           boolean canDownload = audioItem.isDownloadable() && !audioItem.trackType.isLiveStream();
                           if(canDownload)
                           {
                              if(cacheService != null)
                              {
                                 cacheService.enqueue(audioItem.uri);
                              }
                              else
                              {
                                 Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                 intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                                 intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false);
                                 startService(intent);
                              }
                           }
                        }
                     }
                     break;
                  }

                  case CACHE_CANCEL_MENU_GROUP:
                  {
                     // Cancel needs the bound service, and there is no intent fallback.
                     if(playlist != null && cacheService != null)
                     {
                        AudioItem audioItem = playlist.getItem(songIndex);
                        if(audioItem != null)
                        {
                           cacheService.cancel(audioItem.uri);
                        }
                     }
                     break;
                  }

                  case CACHE_DELETE_MENU_GROUP:
                  {
                     if(playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(songIndex);
                        if(audioItem != null)
                        {
                           if(cacheService != null)
                           {
                              cacheService.delete(audioItem.uri);
                           }
                           else
                           {
                              Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", audioItem.uri);
                              startService(intent);
                           }
                        }
                     }
                     break;
                  }

                  case PLAY_CURRENT_MENU_GROUP:
                  case PLAY_MENU_GROUP:
                     playTrack(songIndex);
                     getEventKey();
                     getActivityTitleForAnalytics();
                     break;

                  // Pause and stop act only on the row that is the current track of the playing
                  // playlist. startPosition and the resume flag are reset before the intent is
                  // sent.
                  case PAUSE_MENU_GROUP:
                  {
                     if(audioService != null)
                     {
                        boolean canPause = false;
                        if(playlist != null)
                        {
                           boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                           boolean selectedTrackIsCurrent = playlist.isCurrentIndex(songIndex);
                           canPause = playingThisPlaylist && selectedTrackIsCurrent;
                        }
                        if(canPause)
                        {
                           audioService.startPosition = 0;
                           audioService.setResumePlayback(false);
                           Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                           startService(intent);
                        }
                     }
                     break;
                  }

                  case STOP_MENU_GROUP:
                  {
                     if(audioService != null)
                     {
                        boolean canStop = false;
                        if(playlist != null)
                        {
                           boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                           boolean selectedTrackIsCurrent = playlist.isCurrentIndex(songIndex);
                           canStop = playingThisPlaylist && selectedTrackIsCurrent;
                        }
                        if(canStop)
                        {
                           audioService.startPosition = 0;
                           audioService.setResumePlayback(false);
                           Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                           startService(intent);
                        }
                     }
                     break;
                  }

                  // Seeks to the start when the row is the current playing track and resets its
                  // stored cache progress to 0. The rows are redrawn if either of these happened.
                  case CACHE_RESET_MENU_GROUP:
                  {
                     if(audioService != null && playlist != null)
                     {
                        boolean eventHandled = false;
                        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean selectedTrackIsCurrent = playlist.isCurrentIndex(songIndex);
                        boolean canResetTimes = playingThisPlaylist && selectedTrackIsCurrent;

                        if(canResetTimes)
                        {
                           audioService.startPosition = 0;
                           audioService.setResumePlayback(false);
                           audioService.seekTo(0);
                           eventHandled = true;
                        }

                        if(cacheService != null)
                        {
                           cacheService.updateProgress(playlist.getUri(songIndex), 0);
                           eventHandled = true;
                        }

                        if(eventHandled)
                        {
                           RecyclerView.Adapter adapter = playlistView.getAdapter();
                           if(adapter != null)
                           {
                              adapter.notifyDataSetChanged();
                           }
                        }
                     }
                     break;
                  }

                  // The set-as-sound actions need write-settings permission first, then storage
                  // permission. Each missing grant holds the request in the pending fields.
                  case RINGTONE_MENU_GROUP:
                  {
                     if(ringtoneMenuEnabled)
                     {
                        if(canWriteSettings())
                        {
                           setAudioWithPermission(REQUEST_SET_AS_RINGTONE, songIndex);
                        }
                        else
                        {
                           requestSettingsPermission(REQUEST_SET_AS_RINGTONE, songIndex);
                        }
                     }
                     break;
                  }

                  case NOTIFICATION_SOUND_MENU_GROUP:
                  {
                     if(notificationMenuEnabled)
                     {
                        if(canWriteSettings())
                        {
                           setAudioWithPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, songIndex);
                        }
                        else
                        {
                           requestSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, songIndex);
                        }
                     }
                     break;
                  }

                  case ALARM_SOUND_MENU_GROUP:
                  {
                     if(alarmMenuEnabled)
                     {
                        if(canWriteSettings())
                        {
                           setAudioWithPermission(REQUEST_SET_AS_ALARM_SOUND, songIndex);
                        }
                        else
                        {
                           requestSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, songIndex);
                        }
                     }
                     break;
                  }

                  case SHARE_MENU_GROUP:
                  {
                     if(shareMenuEnabled)
                     {
                        Intent shareIntent = null;
                        if(this.playlist != null)
                        {
                           // Shares the row's formatted text. An empty result falls back to the
                           // listening_to line naming the default accent.
                           AudioItem selectedItem = this.playlist.getItem(songIndex);
                           if(selectedItem != null)
                           {
                              String shareText = formatNowPlaying(selectedItem);
                              if(shareText.length() == 0)
                              {
                                 shareText = getString(R.string.listening_to, AccentUtils.getAccentName(this, defaultAccent));
                              }

                              shareIntent = new Intent(Intent.ACTION_SEND);
                              shareIntent.setType("text/plain");
                              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        if(shareIntent != null)
                        {
                           startActivity(shareIntent);
                        }
                     }
                     break;
                  }

                  default:
                  {
                     return super.onContextItemSelected(item);
                  }
               }
               break;
            }

            case TRACK_INFO_MENU_GROUP:
               if(playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(songIndex);
                  if(selectedItem != null)
                  {
                     selectedItem.trackType.isLiveStream();
                     // pendingItem is set before showDialog because onPrepareDialog reads it to
                     // choose and start the metadata loader.
                     pendingItem = selectedItem;
                     showDialog(AUDIO_LOAD_METADATA_DIALOG);
                  }
               }
               break;

         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Builds a row's menu, using the row position as every item id. The ringtone entry is offered
    * only on devices with telephony. Invalid positions or a missing playlist give no menu items.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if(playlist == null)
      {
         return;
      }

      if(!playlist.isValidIndex(position))
      {
         return;
      }

      AudioItem item = playlist.getItem(position);
      if(item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(ringtoneMenuEnabled && hasTelephony())
      {
         menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(notificationMenuEnabled)
      {
         menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(alarmMenuEnabled)
      {
         menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(shareMenuEnabled)
      {
         menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
      }

      addPlaybackMenuItems(menu, position, playlist.isCurrentIndex(position));
      addCacheMenuItems(menu, position, item);
   }

   @Override
   public final void onItemClick(int position)
   {
      // A tap plays the row. Negative positions, such as a tap while a row is being removed, are
      // ignored.
      if(position < 0)
      {
         return;
      }

      playTrack(position);

      getEventKey();
      getActivityTitleForAnalytics();
   }

   // Takes over the service's current track position when the loaded playlist matches the one it plays.
   private void syncWithServicePlaylist(Playlist loadedPlaylist)
   {
      if(audioService != null && loadedPlaylist != null)
      {
         Playlist nowPlaying = audioService.getPlaylist();
         if(nowPlaying != null)
         {
            Playlist.initialize();
            if(!nowPlaying.isEqualTo(playlist))
            {
               // A service playing a different playlist is left alone and does not receive the
               // loaded one.
               if(!nowPlaying.isSameAs(loadedPlaylist))
               {
                  return;
               }

               int hotIndex = nowPlaying.getCurrentIndex();
               if(hotIndex == -1 || !AudioItem.areSame(nowPlaying.getItem(hotIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null)
                  {
                     hotIndex = loadedPlaylist.indexOf(currentItem);
                     if(hotIndex == -1)
                     {
                        hotIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     hotIndex = -1;
                  }
               }

               if(loadedPlaylist.isValidIndex(hotIndex))
               {
                  loadedPlaylist.setCurrentIndex(hotIndex);
               }
            }

            loadedPlaylist.state = audioService.getState();
         }

         // The service now holds the loaded copy, so its index and the rows stay in step.
         audioService.setPlaylist(loadedPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Handles the playlist manager's replies. A loaded or expanded playlist becomes this screen's
    * playlist, with the stored modes applied and the service kept in sync. A missing saved file
    * triggers expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         boolean playingThisList = false;
         String action = intent.getAction();

         if("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Checked before the playlist is replaced, against the old playlist. It is also true
            // when the service has no playlist.
            playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio360945_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               // The stored modes are reapplied because the loaded file may carry other modes.
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;

               syncWithServicePlaylist(playlist);

               refreshPlaylistView();

               updateModeIndicators();

               // The playlist is saved again once the service's track index has been merged in.
               savePlaylist();

               if(playingThisList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updateSeekBar();

               boolean isPlaying = audioService != null && isPlayingThisPlaylist();
               if(isPlaying)
               {
                  // A paused service needs blinking started here, since no STATE_CHANGED broadcast
                  // will come for a pause that has already happened.
                  if(audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     startBlinking();
                  }
               }
            }
         }
         else if("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Without a saved playlist, the list is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio360945_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;

               syncWithServicePlaylist(playlist);

               refreshPlaylistView();

               updateModeIndicators();

               if(playingThisList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            stopRefreshSpinner();
         }
         else if("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS");

            if(error != null)
            {
               // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws.
               PlaylistStatus status = PlaylistStatus.valueOf(error);

               if(status == PlaylistStatus.ERROR_EXPANDING)
               {
                  stopRefreshSpinner();
               }
            }
         }
      }
   }

   private PlaylistManagerReceiver playlistReceiver;

   /**
    * With -1, colorPrimary comes from the toolbar theme, and stays unchanged when no theme is set.
    * Any other value is used directly. colorActive is derived from the theme's secondary color
    * relative to colorPrimary, or else equals colorPrimary. Transport buttons and time texts get
    * colorPrimary, and both indicators get colorActive until their update methods re-tint them.
    */
   private void applyTheme(int toolbarColor)
   {
      if(toolbarColor == -1)
      {
         int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(toolbarThemeId != 0)
         {
            colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
         }
      }
      else
      {
         colorPrimary = toolbarColor;
      }

      colorActive = colorPrimary;

      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0)
      {
         colorActive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), colorPrimary);
      }

      ImageView imageView = (ImageView)findViewById(R.id.play);
      if(imageView != null)
      {
         imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if(imageView != null)
      {
         imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if(textView != null)
      {
         textView.setTextColor(colorPrimary);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if(textView != null)
      {
         textView.setTextColor(colorPrimary);
      }
      imageView = (ImageView)findViewById(R.id.prev);
      if(imageView != null)
      {
         imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if(imageView != null)
      {
         imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if(imageView != null)
      {
         imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if(imageView != null)
      {
         imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if(textView != null)
      {
         textView.setTextColor(colorPrimary);
      }
   }

   /**
    * Set from the display rotation in onCreate.
    */
   private int lastRotation = -1;

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // -1 means no swatch, and the controls keep their background. The text color is used as the
      // primary tint either way.
      if(swatchColor != -1)
      {
         this.swatchColor = swatchColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(controls != null)
         {
            controls.setBackgroundColor(this.swatchColor);
         }
      }
      applyTheme(textColor);
   }

   private static String getEventKey()
   {
      // Always gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected Dialog onCreateDialog(final int id)
   {
      Dialog dialog = null;
      LayoutInflater inflater;

      switch(id)
      {
         // The track info view is inflated each time the dialog is created. OK or cancel clears
         // showingTrackInfo so the dialog is not restored after recreation.
         case AUDIO_TRACK_INFO_DIALOG:
         {
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }

         case AUDIO_LOAD_METADATA_DIALOG:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running loader and removes the dialog, so
            // the next request builds it fresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if(loadTask != null)
                  {
                     loadTask.cancel(true);
                     loadTask = null;

                     pendingItem = null;

                     removeDialog(AUDIO_LOAD_METADATA_DIALOG);
                  }
               }
            });
            dialog = progressDialog;
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(final int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch(id)
      {
         // Each optional section, artist, album, year, station info and description, shows its
         // heading, divider and text only when its field is non-empty, and is hidden with GONE
         // otherwise.
         case AUDIO_TRACK_INFO_DIALOG:
         {
            if(showingTrackInfo)
            {
               if(trackInfoView != null)
               {
                  TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if(titleTextView != null)
                  {
                     titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                  }

                  View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                  View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                  TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if(artistHeadingTextView != null)
                     {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                     }
                     if(artistLineTextView != null)
                     {
                        artistLineTextView.setVisibility(View.VISIBLE);
                     }
                     if(artistTextView != null)
                     {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if(artistHeadingTextView != null)
                     {
                        artistHeadingTextView.setVisibility(View.GONE);
                     }
                     if(artistLineTextView != null)
                     {
                        artistLineTextView.setVisibility(View.GONE);
                     }
                     if(artistTextView != null)
                     {
                        artistTextView.setVisibility(View.GONE);
                     }
                  }

                  View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                  View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                  TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if(albumHeadingTextView != null)
                     {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                     }
                     if(albumLineTextView != null)
                     {
                        albumLineTextView.setVisibility(View.VISIBLE);
                     }
                     if(albumTextView != null)
                     {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if(albumHeadingTextView != null)
                     {
                        albumHeadingTextView.setVisibility(View.GONE);
                     }
                     if(albumLineTextView != null)
                     {
                        albumLineTextView.setVisibility(View.GONE);
                     }
                     if(albumTextView != null)
                     {
                        albumTextView.setVisibility(View.GONE);
                     }
                  }

                  View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                  View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                  TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if(trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if(yearHeadingTextView != null)
                     {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                     }
                     if(yearLineTextView != null)
                     {
                        yearLineTextView.setVisibility(View.VISIBLE);
                     }
                     if(yearTextView != null)
                     {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if(yearHeadingTextView != null)
                     {
                        yearHeadingTextView.setVisibility(View.GONE);
                     }
                     if(yearLineTextView != null)
                     {
                        yearLineTextView.setVisibility(View.GONE);
                     }
                     if(yearTextView != null)
                     {
                        yearTextView.setVisibility(View.GONE);
                     }
                  }

                  View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                  TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if(shoutcastHeadingTextView != null)
                     {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                     }
                     if(shoutcastLineTextView != null)
                     {
                        shoutcastLineTextView.setVisibility(View.VISIBLE);
                     }
                     if(shoutcastTextView != null)
                     {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if(shoutcastHeadingTextView != null)
                     {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                     }
                     if(shoutcastLineTextView != null)
                     {
                        shoutcastLineTextView.setVisibility(View.GONE);
                     }
                     if(shoutcastTextView != null)
                     {
                        shoutcastTextView.setVisibility(View.GONE);
                     }
                  }

                  View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                  View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                  TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if(descriptionHeadingTextView != null)
                     {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                     }
                     if(descriptionLineTextView != null)
                     {
                        descriptionLineTextView.setVisibility(View.VISIBLE);
                     }
                     if(descriptionTextView != null)
                     {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                           // The saved scroll offset is applied after layout, since scrolling
                           // before the text is measured would have no room to move.
                           scrollView.post(new Runnable()
                           {
                              @Override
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
                     if(descriptionHeadingTextView != null)
                     {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                     }
                     if(descriptionLineTextView != null)
                     {
                        descriptionLineTextView.setVisibility(View.GONE);
                     }
                     if(descriptionTextView != null)
                     {
                        descriptionTextView.setVisibility(View.GONE);
                     }
                  }
               }
            }
            break;
         }

         case AUDIO_LOAD_METADATA_DIALOG:
         {
            // Starts the loader for the pending row. Live streams fetch station info, asset tracks
            // read the asset file descriptor and other tracks read the file at their uri. Each
            // loader's callback fills the info fields and swaps the progress dialog for the track
            // info dialog.
            final AudioItem item = pendingItem;

            if(item != null)
            {
               if(item.trackType.isLiveStream())
               {
                  // Station info is fetched only when isNewHtml reports the uri as different from
                  // lastBadHtml. Otherwise the dialog opens without station info.
                  boolean needTrackInfo = isNewHtml(item.uri);
                  if(needTrackInfo)
                  {
                     pendingItem = item;
                     StreamInfoTask.DialogCallback streamListener = new StreamInfoTask.DialogCallback()
                     {
                        @Override
                        public void onInfoLoaded(ShoutcastInfo info)
                        {
                           showTrackInfo(item, info);
                        }
                     };
                     StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                     loadTask = streamTask;
                     streamTask.execute(item.uri);
                  }
                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingItem = item;
                  TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(String title, String album, String artist, String year)
                     {
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(AUDIO_LOAD_METADATA_DIALOG);

                        // A blank title from the file falls back to the row's own title.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(AUDIO_TRACK_INFO_DIALOG);
                     }
                  };

                  if(item.isAsset())
                  {
                     AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                     loadTask = assetTask;
                     try
                     {
                        String name = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if(path != null && !"".equals(path))
                        {
                           // A row in a playlist folder is opened under it, so folder "f" and uri
                           // "t.mp3" open "f/t.mp3".
                           name = path + "/" + name;
                        }
                        assetTask.execute(getAssets().openFd(name));
                     }
                     catch(IOException e)
                     {
                        // If the asset cannot be opened, the dialog still shows the row's own
                        // title and description through a posted showTrackInfo.
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if(handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 showTrackInfo(item, ShoutcastInfo.empty());
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     FileInfoTask fileTask = new FileInfoTask(trackListener);
                     loadTask = fileTask;
                     fileTask.execute(item.uri);
                  }
               }
            }
            else
            {
               if(handler != null)
               {
                  // With no pending item, for example after a cancel, the progress dialog is
                  // removed on a later main-thread turn instead of staying open.
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(AUDIO_LOAD_METADATA_DIALOG);
                     }
                  });
               }
            }
            break;
         }
      }
   }
}
