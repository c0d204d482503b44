/*
 * Keeps one in-memory audio cache map for the current cache file and registers maps by file name
 * in a static registry. It drives separate loader, saver, downloader and updater services through
 * intents, and learns their results from local broadcasts handled by four inner receivers. Start
 * commands and bound callers ask it to switch file, load, save, prefetch, download, cancel or
 * delete. Status changes on the current map stamp mLastChanged, and a save is due when that stamp
 * is newer than the start of the last confirmed save. Queued downloads hold the service in the
 * foreground and are counted in mActiveDownloads; replies count them down, and at zero the service
 * saves pending changes and leaves the foreground.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in a ServiceBinder, so bound clients call the AudioCacheManager
 * methods directly on the service rather than through start intents.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Static and shared by every service instance in the process; putCacheMap creates it on first
     * use. ConcurrentHashMap rejects null keys and values, which is why putCacheMap ignores empty
     * or null names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> mCacheMaps = null;

    /**
     * An empty name means no file has been chosen yet; setCurrentFile treats that as the first
     * selection and merges the entries gathered so far instead of saving them.
     */
    private String mCurrentFile = "";

    /**
     * Name of the file whose save is in flight. startSaver refuses a second save for the same name
     * until a saver reply or onDestroy clears it to an empty string.
     */
    private String mSavingFile;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge; hasChanged compares it
     * with mLastSaved.
     */
    private long mLastChanged;
    /**
     * Stamped only when the saver confirms the file held in mSavingFile, with the time that save
     * started, so a change made while it was in flight is still due.
     */
    private long mLastSaved;
    /**
     * Time startSaver launched the in-flight save; the saver receiver copies it into mLastSaved
     * only on SAVED.
     */
    private long mSavingSince;
    /**
     * Name the loader is running for; startLoader skips a repeat for it, and the loader receiver
     * matches CANCELLED, FILE_NOT_FOUND and ERROR replies against it.
     */
    private String mLoadingFile;

    /**
     * Downloads started by download() and not yet answered. The foreground notification stays
     * while it is above zero, and every decrement clamps it back to zero.
     */
    private int mActiveDownloads;
    /**
     * URLs with a download underway. download() returns at once for these, and the set is nulled
     * when it empties, so every reader goes through null checks such as isPending.
     */
    private Set<String> mPendingUrls;

    /**
     * Both publishes this service's own broadcasts and receives the sibling services' replies; set
     * in onCreate, so the send methods need onCreate to have run.
     */
    LocalBroadcastManager mBroadcastManager;

    /**
     * Each receiver is registered in onCreate only while its field is null, and onDestroy
     * unregisters and nulls it, so a repeated onCreate never registers one twice.
     */
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;

    /**
     * Name of a file whose load waits for a save; the saver receiver starts the loader for it
     * after SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that name itself.
     */
    private String mPendingFile = "";
    /**
     * Turns the map's asynchronous delete results into DELETED broadcasts or ERROR broadcasts
     * naming the path; it is attached to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener mMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The map for mCurrentFile. It is replaced when files switch or a prefetch merges and set to
     * null in onDestroy, which is why the public methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mMapListener);
    private StatusListener mListener;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Attached as statusListener to whichever map is current. Each change stamps mLastChanged, so
     * the next hasChanged check sees it, then broadcasts STATUS_CHANGE and forwards to mListener
     * if one is set.
     */
    private AudioCacheManager.StatusListener mCacheListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState state) {
            mLastChanged = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver can rebuild it with
            // CacheState.valueOf.
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILE", file);
            mBroadcastManager.sendBroadcast(intent);

            if(mListener != null) {
                mListener.onStatusChanged(file, state);
            }
        }
    };

    // remember that this cache file does not exist so it is not loaded again
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null) {
                    // The prefix matches the key prefetch reads. apply writes to disk in the
                    // background but updates the in-memory preferences at once, so a prefetch
                    // right after already sees the flag.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. The map is
     * stored by reference, so later changes through cacheMap stay visible to anyone who looks it
     * up.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(mCacheMaps == null) {
                mCacheMaps = new ConcurrentHashMap<>();
            }

            if(mCacheMaps != null) {
                if(map != null) {
                    mCacheMaps.put(filename, map);
                } else {
                    mCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
            if(mCacheMaps != null) {
                return mCacheMaps.get(filename);
            }
        }


        return null;
    }

    // File Cache
    public void setCurrentFile(String filename) {
        // A null name throws here, and an empty name is ignored. Setting the name that is already
        // current does nothing. With a current map and no current file, the new file is chosen
        // with merge. Otherwise the old map is registered and saved under its old name, and the
        // switch happens without merge. A null cacheMap goes straight to a switch without merge.
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(!filename.equals(mCurrentFile)) {
                    if(mCurrentFile != null && mCurrentFile.length() > 0) {
                        // switch from current to new one
                        putCacheMap(mCurrentFile, cacheMap);
                        // The save has to come before the switch: saveCache passes whatever
                        // cacheMap holds, so saving after the switch would register the new file's
                        // map under the old name.
                        saveCache(mCurrentFile);
                    } else {
                        // With no earlier file, the entries collected before any file was set go
                        // into the new file's map rather than being dropped.
                        switchToFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }

            switchToFile(filename, false);
        }
    }

    private void saveIfChanged() {
        // Only the current file is written, and only when a status change is newer than the start
        // of the last confirmed save.
        if(hasChanged()) {
            startSaver(mCurrentFile, cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Skips a null or empty name, a null map and a name whose save is still running. A repeat
        // request for that name is dropped rather than queued, so changes made meanwhile wait for
        // a later save trigger.
        if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(mSavingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the name travels in the intent, so the map is registered under that name first,
            // where it can be looked up by name.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", filename);

            mSavingFile = filename;
            // Example: a save starts at 1000 ms, a change comes at 1100 ms and SAVED arrives at
            // 1300 ms. mLastSaved becomes 1000, so the change at 1100 is still due.
            mSavingSince = System.currentTimeMillis();

            // On Android 8.0 and later the platform expects a service started this way to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null-safe: false when no URL is pending or the argument is null.
     */
    final boolean isPending(String fromUri) {
        return mPendingUrls != null && fromUri != null && mPendingUrls.contains(fromUri);
    }

    /**
     * If no map is registered for the name, an empty map, or with merge set the current one, is
     * registered at once so lookups by name find it while the loader runs. If a map is registered,
     * it takes over both listeners. With merge set and a different current map, the current
     * entries are merged into the stored map, which then becomes current.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap storedMap = getCacheMap(filename);

        if(storedMap == null) {
            // file not loaded, default to empty; a merge keeps the current entries
            if(!merge || cacheMap == null) {
                // Without merge, or with no current map, a fresh empty map is made. With merge,
                // the current map object itself is registered under the new name.
                cacheMap = new AudioCacheMap(mMapListener);
            }
            cacheMap.statusListener = mCacheListener;

            // register the empty map under the file name
            putCacheMap(filename, cacheMap);

            // load in background and notify when complete
            startLoader(filename);
        } else {
            // change listeners
            storedMap.deleteListener = mMapListener;
            storedMap.statusListener = mCacheListener;

            // The merge is skipped when the stored map already is the current one, so a map is
            // never merged into itself. Otherwise the stored map takes in the current entries and
            // becomes current.
            if(!merge || cacheMap == null || storedMap == cacheMap) {
                cacheMap = storedMap;
            } else {
                storedMap.merge(cacheMap);

                cacheMap = storedMap;
            }
        }

        // Set last, once the map is settled. When the map was missing, the loader is already
        // running for this name, and its LOADED reply is applied only if it names mCurrentFile.
        mCurrentFile = filename;
    }

    /**
     * Example: a change at 5000 ms and a confirmed save that started at 4800 ms give 5000 > 4800,
     * so a save is due. With that save started at 5200 ms, nothing is due.
     */
    private boolean hasChanged() {
        // Both stamps start at 0, so a fresh service reports no change until the first status
        // change, load or merge stamps mLastChanged.
        return mLastChanged > mLastSaved;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so download() and the PROGRESS handler share one builder. Each
        // use sets its own text, and PROGRESS also sets the progress, before build;
        // setOnlyAlertOnce keeps repeated updates silent. The channel id must match the one
        // created in onCreate.
        if(mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker( "" )
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return mNotificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" is the one the builder uses. It is low importance, hidden
        // on the lock screen, and shows no badge, lights or vibration. Creating a channel that
        // already exists with the same id does not duplicate it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0 and up requires a notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            mNotificationManager.createNotificationChannel(channel);
        }

        // make sure there is a cache map
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // AudioCacheMap.EMPTY is a static instance, so it is replaced here to keep this
            // service's listener off it.
            cacheMap = new AudioCacheMap(mMapListener);
        }

        // From here on, status changes in the current map stamp mLastChanged and are broadcast.
        cacheMap.statusListener = mCacheListener;

        if (mDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.ERROR" );
            // The category lets broadcasts that carry CATEGORY_DEFAULT match. A filter without it
            // rejects them, while broadcasts with no category match either way.
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            mDownloaderReceiver = new FileDownloaderReceiver();

            if(mDownloaderReceiver != null) {
                mBroadcastManager.registerReceiver(mDownloaderReceiver, filter);
            }
        }

        if (mSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast.SAVED");
            filter.addAction( "com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            mSaverReceiver = new AudioCacheSaverReceiver();

            if(mSaverReceiver != null) {
                mBroadcastManager.registerReceiver(mSaverReceiver, filter);
                // Reset together with the new receiver, so the service starts with no save in
                // flight, and a stray reply naming a file fails the name check in the saver
                // receiver.
                mSavingFile = "";
            }
        }

        if (mLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction( "com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            mLoaderReceiver = new AudioCacheLoaderReceiver();

            if(mLoaderReceiver != null) {
                mBroadcastManager.registerReceiver(mLoaderReceiver, filter);

                // Likewise no load is in flight, so startLoader accepts any name and stray loader
                // replies do not match.
                mLoadingFile = "";
            }
        }

        if(mUpdaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction( "com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            mUpdaterReceiver = new AudioCacheUpdaterReceiver();

            if(mUpdaterReceiver != null) {
                mBroadcastManager.registerReceiver(mUpdaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because getAction and equals are used without
        // null checks. START_NOT_STICKY means the system does not restart the service after
        // killing it, so no null restart intent arrives.
        String action = intent.getAction();

        // START only brings the service up; onCreate has already done the setup.
        if( action.equals( "com.mivorio.prayer.of.the.muslims.AudioCache.action.START") ) {

        } else if( action.equals( "com.mivorio.prayer.of.the.muslims.AudioCache.action.SAVE_CACHE") ) {
            String fileName = intent.getStringExtra( "com.mivorio.prayer.of.the.muslims.extra.FILENAME" );

            // A missing or empty name falls back to the current file. If there is no current file
            // either, startSaver receives the null or empty name and ignores it.
            if ((fileName == null || fileName.length() == 0) && mCurrentFile != null && mCurrentFile.length() > 0) {
                fileName = mCurrentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra( "com.mivorio.prayer.of.the.muslims.extra.ONLY_IF_CHANGED", false );

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even with nothing
            // changed, provided that name is not already being saved.
            if(!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }

        } else if( action.equals( "com.mivorio.prayer.of.the.muslims.AudioCache.action.LOAD_CACHE") ) {
            String fileName = intent.getStringExtra( "com.mivorio.prayer.of.the.muslims.extra.FILENAME" );

            // Same fallback as for saving. startLoader then ignores an empty name and a file that
            // is already loading.
            if ((fileName == null || fileName.length() == 0) && mCurrentFile != null && mCurrentFile.length() > 0) {
                fileName = mCurrentFile;
            }

            startLoader(fileName);
        } else if (action.equals("com.mivorio.prayer.of.the.muslims.AudioCache.action.SET_ITEM")) {

        } else if( action.equals( "com.mivorio.prayer.of.the.muslims.AudioCache.action.DOWNLOAD") ) {
            // Missing boolean extras default to false and a missing autoplay intent to null.
            download( intent.getStringExtra( "com.mivorio.prayer.of.the.muslims.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.mivorio.prayer.of.the.muslims.extra.OVERWRITE", false),
                    intent.getBooleanExtra( "com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false),
                    intent.getParcelableExtra( "com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT" ) );

        } else if( action.equals( "com.mivorio.prayer.of.the.muslims.AudioCache.action.DELETE") ) {
            delete( intent.getStringExtra( "com.mivorio.prayer.of.the.muslims.extra.FROM_URI" ) );
        }

        // The system is not asked to recreate the service after it is killed; in-memory state such
        // as cacheMap and the counters is lost with it.
        return START_NOT_STICKY;
    }

    private void saveCache(String fileName) {
        // Always saves the current map, under whatever name is given, and registers it under that
        // name for the saver.
        startSaver(fileName, cacheMap);
    }

    public boolean enqueue(String fromUri) {
        // Downloads with no forced overwrite and no autoplay. It returns true when the URL was
        // already pending or cached, or has just been queued.
        return download(fromUri, false, false, null);
    }

    public void updateProgress(String fromUri, int progress) {
        // These pass-throughs do nothing once onDestroy has nulled cacheMap.
        if(cacheMap != null) {
            cacheMap.updateProgress(fromUri, progress);
        }
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    private void addPendingUrl(String fromUrl) {
        if(mPendingUrls == null) {
            // Created lazily, since the set is nulled whenever the last pending URL is removed.
            mPendingUrls = new ArraySet<>();
        }

        mPendingUrls.add(fromUrl);
    }

    void startLoader(String fileName) {
        // A second request for the name already loading is dropped, so repeated LOAD_CACHE
        // commands before the first reply start only one loader.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(mLoadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", fileName);

            // Set before starting, so replies that arrive for this name are matched by the loader
            // receiver.
            mLoadingFile = fileName;

            startService(intent);

            // A load that was waiting for a save is satisfied by this start, so the saver receiver
            // does not start it again.
            if(fileName.equals(mPendingFile)) {
                mPendingFile = "";
            }
        }
    }

    public boolean hasItem(String fromUri) {
        // These lookups answer false, CacheItem.empty() or an empty path once cacheMap is null.
        return cacheMap != null && cacheMap.hasItem(fromUri);

    }

    public CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    public void setDownloaded(String fromUri, boolean fileExists) {
        if(cacheMap != null) {
            cacheMap.markDownloaded(fromUri, fileExists);
        }
    }

    public String getLocalPath(String fromUri) {
        return cacheMap != null ? cacheMap.getLocalPath(fromUri) : "";
    }

    void sendDeleted(String fromUri, String toPath) {
        // The send methods all build local broadcasts with CATEGORY_DEFAULT, which match filters
        // that declare that category. They are delivered only inside this app's process.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH", toPath);
        mBroadcastManager.sendBroadcast(intent);
    }

    void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH", toPath);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        // A generic error with an empty FILE and no message, used when a reply carries no detail.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILE", "");
        mBroadcastManager.sendBroadcast(intent);
    }

    void sendErrorFor(String file, String error) {
        Intent intent = new Intent();
        // Carries a readable message along with the URL or file name it concerns.
        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILE", file);
        mBroadcastManager.sendBroadcast(intent);
    }

    void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    void sendCancelled(String filename) {
        Intent intent = new Intent();
        // Shared by saver and loader cancellations; only the file name tells them apart.
        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    public void cancel(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Only QUEUED or DOWNLOADING items get a cancel request. mActiveDownloads and
            // mPendingUrls change only when a CANCELLED reply reaches FileDownloaderReceiver, not
            // here.
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.prayer.of.the.muslims.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name lets the reply be matched against mCurrentFile when it
                // comes back.
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUDIO_CACHE_FILENAME", mCurrentFile);
                startService(intent);
            }
        }
    }

    public boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already underway returns true without a second request or a second count.
        if(isPending(fromUri)) {
            return true;
        }

        // Only a queued download goes to the foreground and is counted, using the notification id
        // that PROGRESS updates reuse: no other path gets a reply that counts it down.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Returns false for a null map or a null or empty URL.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if( !force ) {
                // Without force, a cached entry whose file still exists is marked READY and
                // reported as ALREADY_IN_CACHE without using the network. A cached entry whose
                // file is gone falls through to a fresh download.
                if (cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getLocalPath(fromUri);

                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH", toPath);
                        mBroadcastManager.sendBroadcast(intent);

                        return true;
                    }
                }
            }

            // With no network, it returns false and nothing is queued, counted or shown.
            if (NetworkPrefs.isAvailable()) {
                mActiveDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED now; the downloader's DOWNLOADING broadcast moves the entry to
                // DOWNLOADING later.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File dirs = new File(cacheMap.getCacheDir());
                // The result of mkdirs is not checked; an existing directory is fine.
                dirs.mkdirs();

                String toPath = cacheMap.getDownloadPath(fromUri);
                // The path is stored before the intent is built, so the intent reads back what the
                // map now holds.
                cacheMap.setLocalPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", autoplay);
                // The replies echo this name. A reply for a file that is no longer current is then
                // routed to AudioCacheUpdater.
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUDIO_CACHE_FILENAME", mCurrentFile);
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // force only bypasses the already-cached check above; the downloader receives
                // OVERWRITE false either way.
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra( "com.mivorio.prayer.of.the.muslims.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);

                // Marked pending after the start request, so a repeat call for the same URL
                // returns early.
                addPendingUrl(fromUri);

                return true;
            }
        }

        return false;
    }

    public boolean delete(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Deleting also requires NetworkPrefs.isAvailable; without it, or for an uncached URL,
            // the method returns false.
            if(NetworkPrefs.isAvailable()) {
                if(cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getLocalPath(fromUri);

                    if(path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The file is removed in FileDeleteTask. On success the entry is
                            // marked not downloaded and READY and DELETED is broadcast; on failure
                            // an ERROR naming the path is broadcast.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.markDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            task.execute(path);

                            return true;
                        } else {
                            // A cached entry whose file is already gone is reset at once, with no
                            // broadcast, and still returns true.
                            cacheMap.markDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    // A cached entry with an empty path also returns true with nothing changed.
                    return true;
                }
            }
        }

        return false;
    }

    public void prefetch(String filename) {
        // A null name throws here, and an empty name does nothing.
        if(filename.length() > 0) {
            boolean cannot_find = false;

            if(filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(sharedPrefs != null) {
                    // A name earlier recorded by markNotFound is skipped, so a missing file is not
                    // requested again.
                    cannot_find = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            if(!cannot_find && !filename.equals(mCurrentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", filename);
                // The prefetch does not touch mLoadingFile. The loader receiver reads
                // MERGE_AND_DELETE from the reply: when set, LOADED merges into the current map
                // and deletes the file, and FILE_NOT_FOUND records the name with markNotFound.
                intent.putExtra("com.mivorio.prayer.of.the.muslims.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if(mDownloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }

        if(mSaverReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFile = "";
        }

        if(mLoaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFile = "";
        }

        if(mUpdaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        // Runs after the receivers are unregistered, so the SAVED reply for this save is not
        // handled here. mSavingFile was just cleared, so even a file whose save is in flight is
        // saved again.
        saveIfChanged();

        if(cacheMap != null) {
            // The map may stay reachable through the static registry, so its listeners are cleared
            // to stop it calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.AUDIO_CACHE_FILENAME");

            // A reply for another file is still applied to the current map when that map holds the
            // URL; the updater path further down handles the other file itself.
            boolean for_current = filenameForIntent != null && filenameForIntent.equals(mCurrentFile);

            if("com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(for_current || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL pending, so a later download call for it returns early and
                        // the final reply finds it pending.
                        addPendingUrl(fromUri);

                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH", toPath);
                        mBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            if("com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if (for_current || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH");

                        cacheMap.markDownloaded(fromUri, true);
                        // The entry is marked downloaded before its state changes, so the status
                        // broadcast finds it already downloaded.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is sent only when AUTOPLAY is true and the intent is
                        // present. A PendingIntent that was cancelled meanwhile is ignored.
                        if(intent.getBooleanExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT");

                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // pending intent was cancelled
                                }
                            }
                        }

                        // Computed before the URL is removed below, because isPending would be
                        // false afterwards.
                        boolean have_pending = for_current || isPending(fromUri);

                        if(mPendingUrls != null) {
                            mPendingUrls.remove(fromUri);

                            if(mPendingUrls.isEmpty()) {
                                mPendingUrls = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);

                        // stop foreground if we're done downloading
                        if(have_pending) {
                            mActiveDownloads--;

                            // Example: two queued downloads make the count 2. The first reply
                            // brings it to 1, and the second brings it to 0, which saves changes
                            // and then removes the notification with stopForeground(true). The
                            // clamp keeps extra replies from driving it negative.
                            if (mActiveDownloads <= 0) {
                                mActiveDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    if(!for_current) {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH");
                        // The updater starts only when the file name, URL and path are all
                        // present, even if the current map was updated above. It receives every
                        // original extra plus KEY and PATH, the extras AudioCacheUpdaterReceiver
                        // reads from its replies.
                        if (filenameForIntent != null &&
                                !filenameForIntent.isEmpty() &&
                                fromUri != null &&
                                !fromUri.isEmpty() &&
                                toPath != null &&
                                !toPath.isEmpty()) {

                            Intent serviceIntent = new Intent("com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.AUDIO_CACHE_FILENAME", filenameForIntent);
                            serviceIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.PATH", toPath);

                            // When the current map lacked this URL, it is still pending and
                            // counted here; the updater's reply counts it down.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (for_current || cacheMap.hasItem(fromUri)) {
                        long current = intent.getLongExtra("com.mivorio.prayer.of.the.muslims.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.prayer.of.the.muslims.extra.TOTAL_BYTES", 0);

                        String filename = "";
                        String downloadPath = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.TO_PATH");
                        if (downloadPath != null) {
                            // The notification text is the part after the last '/' or, failing
                            // that, after the last '\\'. For example, /data/cache/a.mp3 shows
                            // a.mp3, and a path with no separator is shown whole.
                            int index = downloadPath.lastIndexOf('/');
                            if (index < 0) {
                                index = downloadPath.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                filename = downloadPath.substring(index + 1);
                            } else {
                                filename = downloadPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) current, false)
                                .build();

                        // Reuses the id that download() gave startForeground, so this updates the
                        // foreground notification instead of adding a second one.
                        mNotificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if (for_current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Like DOWNLOADED, a CANCELLED reply counts down only a reply for the
                        // current file or a URL still pending.
                        boolean have_pending = for_current || isPending(fromUri);

                        if(have_pending) {
                            if(mPendingUrls != null) {
                                mPendingUrls.remove(fromUri);

                                if(mPendingUrls.isEmpty()) {
                                    mPendingUrls = null;
                                }
                            }

                            mActiveDownloads--;

                            if (mActiveDownloads <= 0) {
                                mActiveDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if( "com.mivorio.prayer.of.the.muslims.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    // An ERROR reply for another file is applied only when the current map holds
                    // the URL; unlike DOWNLOADED, it is not passed on to the updater.
                    if (for_current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE");

                        // The reply's message is forwarded with the URL when present; otherwise a
                        // generic error goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILE", fromUri);
                            mBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }

                        boolean have_pending = for_current || isPending(fromUri);

                        if(have_pending) {
                            if(mPendingUrls != null) {
                                mPendingUrls.remove(fromUri);

                                if(mPendingUrls.isEmpty()) {
                                    mPendingUrls = null;
                                }
                            }

                            mActiveDownloads--;

                            if (mActiveDownloads <= 0) {
                                mActiveDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                // Replies are matched on the name being saved. A reply for another name, or one
                // arriving after mSavingFile was cleared, is ignored.
                boolean for_current = filenameForIntent != null && filenameForIntent.equals(mSavingFile);

                if(for_current) {
                    // hasChanged compares later changes against the time this save started.
                    mLastSaved = mSavingSince;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME", filenameForIntent);
                    mBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared so startSaver accepts this name again.
                    mSavingFile = "";

                    // A load that was held back for this save starts now; the same happens after a
                    // cancel or an error.
                    if(mPendingFile != null && mPendingFile.length() > 0) {
                        startLoader(mPendingFile);
                        mPendingFile = "";
                    }
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                boolean for_current = filenameForIntent != null && filenameForIntent.equals(mSavingFile);

                if(for_current) {
                    // mLastSaved is left alone, so the changes stay due for the next save.
                    sendCancelled(filenameForIntent);

                    mSavingFile = "";

                    if(mPendingFile != null && mPendingFile.length() > 0) {
                        startLoader(mPendingFile);
                        mPendingFile = "";
                    }
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                boolean for_current = filenameForIntent != null && filenameForIntent.equals(mSavingFile);

                if(for_current) {
                    sendError();

                    mSavingFile = "";

                    if(mPendingFile != null && mPendingFile.length() > 0) {
                        startLoader(mPendingFile);
                        mPendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                if(filenameForIntent != null && filenameForIntent.length() > 0) {
                    // MERGE_AND_DELETE marks a reply to a prefetch.
                    boolean for_precache = intent.getBooleanExtra("com.mivorio.prayer.of.the.muslims.extra.MERGE_AND_DELETE", false);

                    if(for_precache) {
                        boolean found = false;

                        // merge the prefetched map into the current one, then delete its file
                        if (filenameForIntent != null && filenameForIntent.length() > 0) {
                            // A prefetch of the current file is ignored. A merge happens only if a
                            // map is registered under the prefetched name.
                            if (!filenameForIntent.equals(mCurrentFile)) {
                                AudioCacheMap thisCacheMap = getCacheMap(filenameForIntent);

                                if (thisCacheMap != null) {
                                    // change listeners
                                    thisCacheMap.deleteListener = mMapListener;
                                    thisCacheMap.statusListener = mCacheListener;

                                    if (thisCacheMap == cacheMap || cacheMap == null) {
                                        cacheMap = thisCacheMap;
                                    } else {
                                        // The prefetched map takes in the current entries and then
                                        // replaces cacheMap. The current file keeps its name but
                                        // now holds the merged map.
                                        thisCacheMap.merge(cacheMap);

                                        cacheMap = thisCacheMap;
                                    }

                                    putCacheMap(mCurrentFile, cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The file is deleted in the background and
                                    // the result is ignored.
                                    final File file = getFileStreamPath(filenameForIntent);
                                    final String full_path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean deleted) {
                                            }
                                        });

                                        task.execute(full_path);
                                    }

                                    // Recorded as not found, so prefetch skips this name from now
                                    // on.
                                    markNotFound(AudioCacheService.this, filenameForIntent);

                                    if(filenameForIntent != null && filenameForIntent.length() > 0) {
                                        if(mCacheMaps != null) {
                                            // Unregistered under the prefetched name; the map
                                            // stays reachable under the current name.
                                            mCacheMaps.remove(filenameForIntent);
                                        }
                                    }

                                    found = true;
                                }
                            }
                        }

                        // Stamping mLastChanged makes the merged map due for the next save. No
                        // LOADED goes out when nothing was merged.
                        if(found) {
                            mLastChanged = System.currentTimeMillis();
                            sendLoaded(filenameForIntent);
                        }
                    } else {
                        // A LOADED reply that is not a prefetch is applied only when it names the
                        // current file; one for any other name is dropped.
                        if (filenameForIntent.equals(mCurrentFile)) {
                            // If a different map is now registered under this name, the entries
                            // gathered while loading are merged into it and it becomes current. If
                            // it is the same map, only the listeners are set again.
                            switchToFile(filenameForIntent, true);

                            if(filenameForIntent.equals(mPendingFile)) {
                                mPendingFile = "";
                            }

                            mLastChanged = System.currentTimeMillis();
                            sendLoaded(filenameForIntent);

                            mLoadingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                // Matched against mLoadingFile, which prefetch never sets, so cancellations of
                // prefetches are ignored.
                boolean for_current = filenameForIntent != null && filenameForIntent.equals(mLoadingFile);

                if(for_current) {
                    sendCancelled(filenameForIntent);

                    mLoadingFile = "";
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                boolean for_precache = intent.getBooleanExtra("com.mivorio.prayer.of.the.muslims.extra.MERGE_AND_DELETE", false);

                // A prefetch that finds no file records the name silently. A normal load that
                // finds no file sends a generic error but does not record the name.
                if(for_precache) {
                    markNotFound(AudioCacheService.this, filenameForIntent);
                } else {
                    boolean for_current = filenameForIntent != null && filenameForIntent.equals(mLoadingFile);

                    if (for_current) {
                        sendError();

                        mLoadingFile = "";
                    }
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filenameForIntent = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.FILENAME");

                boolean for_precache = intent.getBooleanExtra("com.mivorio.prayer.of.the.muslims.extra.MERGE_AND_DELETE", false);

                // Errors from prefetches are ignored; a normal load's error clears mLoadingFile so
                // the name can be loaded again.
                if(!for_precache) {
                    boolean for_current = filenameForIntent != null && filenameForIntent.equals(mLoadingFile);

                    if (for_current) {
                        sendError();

                        mLoadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.KEY");

                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.PATH");

                    if(intent.getBooleanExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.prayer.of.the.muslims.extra.AUTOPLAY_INTENT");

                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // pending intent was cancelled
                            }
                        }
                    }

                    // Only a URL that is still pending is counted down, which is the case when the
                    // downloader receiver skipped it because the current map lacked the URL.
                    // Otherwise only the DOWNLOADED broadcast goes out.
                    if(isPending(key)) {
                        if(mPendingUrls != null) {
                            mPendingUrls.remove(key);
                            if(mPendingUrls.isEmpty()) {
                                mPendingUrls = null;
                            }
                        }

                        sendDownloaded(key, path);

                        mActiveDownloads--;

                        // stop foreground if we're done downloading
                        if(mActiveDownloads <= 0) {
                            mActiveDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.KEY");

                if(key != null && key.length() > 0) {
                    // A cancelled or failed update counts down a pending URL without any broadcast
                    // of its own.
                    if(isPending(key)) {
                        if(mPendingUrls != null) {
                            mPendingUrls.remove(key);

                            if(mPendingUrls.isEmpty()) {
                                mPendingUrls = null;
                            }
                        }
                        mActiveDownloads--;

                        if(mActiveDownloads <= 0) {
                            mActiveDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.prayer.of.the.muslims.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.prayer.of.the.muslims.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Same countdown as for a cancellation: remove the URL, decrement, and at zero
                    // save changes and leave the foreground.
                    if(isPending(key)) {
                        if(mPendingUrls != null) {
                            mPendingUrls.remove(key);

                            if(mPendingUrls.isEmpty()) {
                                mPendingUrls = null;
                            }
                        }
                        mActiveDownloads--;

                        if(mActiveDownloads <= 0) {
                            mActiveDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
