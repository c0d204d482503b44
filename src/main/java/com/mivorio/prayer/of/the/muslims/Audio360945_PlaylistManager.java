/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. It reports each outcome as a local broadcast and also writes the status name to shared
 * preferences, so other components can poll it through the static getStatus helpers. LOAD reads a
 * file through a PlaylistLoader, rejects it when it is older than the max age, and stores the
 * result in the static currentPlaylist. EXPAND builds a new playlist from that current playlist
 * plus four resource string arrays and can save it afterwards, while SAVE writes the current
 * playlist. CANCEL is acted on in onStartCommand on the main thread, which flags the worker's
 * loader and builder; onHandleIntent checks those flags after each step.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360945_PlaylistManager extends IntentService
{
  /**
   * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the main
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written by the worker and read by onStartCommand and onDestroy on the main thread, which is
   * why both fields are volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by CANCEL and never reset, so for the rest of this service instance every LOAD and EXPAND
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static so it outlives this service instance and can be read or replaced through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public static String getPrefix()
  {
    return "com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.";
  }

  /**
   * A max age of 0 turns the staleness check off, unlike the 86400000 ms (24 hour) default that
   * onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.LOAD", null, context, Audio360945_PlaylistManager.class);
    intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public Audio360945_PlaylistManager()
  {
    super(Audio360945_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs before the intent is queued, so a CANCEL can reach a LOAD or EXPAND that is already
   * running on the worker thread. The CANCEL intent still goes to super and is queued, and
   * onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    // The builder is cancelled whatever the status, unlike the loader.
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.LOAD".equals(action))
    {
      // A null or empty filename reports ERROR_LOADING without creating a loader.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME");
      long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // Checked after loading, so a cancel that arrives mid-load discards whatever loadPlaylist
      // returned. The expander field keeps its builder from an earlier EXPAND, so a builder
      // cancelled then also makes this LOAD report as cancelled.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", filename);
        msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(msg);
        return;
      }
      // On a null playlist, the status that loadPlaylist left behind, such as NOT_FOUND or STALE,
      // tells receivers why.
      Intent msg = new Intent();
      msg.setAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS", this.status.name());
      msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(msg);
    }
    else if ("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // A local copy, so a concurrent setCurrentPlaylist cannot swap the source halfway through
      // expansion.
      Playlist currentPlaylistData = currentPlaylist;
      if (currentPlaylistData == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String origPlaylistId = currentPlaylistData.id;
      // These ids default to 0, which is never a valid resource id, so getStringArray throws
      // unless all four extras are supplied.
      int filesResId = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null filename passes this test, because "".equals(null) is false. savePlaylist then
      // reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistData.id);
        return;
      }
      else if (currentPlaylistData != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          // Stored in the field so onStartCommand can cancel it while addTracks and build run. The
          // metadata is copied over from the current playlist.
          this.expander = new Playlist.PlaylistBuilder(currentPlaylistData.id, currentPlaylistData.name);
          if (this.expander != null)
          {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            this.expander.author = currentPlaylistData.author;
            this.expander.artwork = currentPlaylistData.artwork;
            this.expander.album = currentPlaylistData.album;
            this.expander.genre = currentPlaylistData.genre;
            this.expander.ownerClassName = currentPlaylistData.ownerClassName;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, so a cancel during building discards the result. The broadcast
      // carries the id captured before the builder ran.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // Listeners receive EXPANDED before the optional save, so SAVED or ERROR follows as a
        // second broadcast.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent msg = new Intent();
        msg.setAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcaster.sendBroadcast(msg);
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, origPlaylistId);
      }
    }
    else if ("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever currentPlaylist holds now, and savePlaylist reports ERROR_SAVING when it is
      // null.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
    else if ("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.action.CANCEL".equals(action))
    {
      // Handled in onStartCommand
    }
  }

  /**
   * Returns null on every failure and leaves the reason in status. The time is taken before load,
   * so the time spent reading does not count toward the age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return playlist;
    try
    {
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (this.loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return playlist;
      // Example: with the 86400000 ms default and a timestamp 25 hours old, age is 90000000, which
      // is greater, so the playlist is STALE. A timestamp in the future gives a negative age and
      // is also treated as stale.
      long age = now - this.loader.timestamp;
      // A max age of zero or less disables the staleness check
      if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // Called here on the worker thread, before onHandleIntent checks for a cancel. AudioService
      // can therefore hear of a playlist that is then reported as cancelled.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      // Only reached for IOExceptions other than FileNotFoundException, which is the subclass
      // caught first.
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously on the worker thread, so the status is persisted by the time the
    // following broadcast goes out.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name is not a
    // PlaylistStatus constant.
    SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper ctxWrapper)
  {
    return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = getStatus(ctxWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
  {
    PlaylistStatus status = getStatus(ctxWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing the loader field while status is SAVING is what makes onDestroy leave this save
    // running.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent msg = new Intent();
      msg.setAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.PLAYLIST_SAVED");
      msg.addCategory(Intent.CATEGORY_DEFAULT);
      msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(msg);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    // The STATUS extra carries the current status name, so callers set the status first. The
    // filename and playlist id are added only when they are non-null.
    Intent msg = new Intent();
    msg.setAction("com.mivorio.prayer.of.the.muslims.Audio360945.PlaylistManager.broadcast.ERROR");
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      msg.putExtra("com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(msg);
  }
}
