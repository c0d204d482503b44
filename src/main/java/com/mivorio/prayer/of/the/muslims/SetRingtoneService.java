/*
 * Handles requests one at a time on the IntentService worker thread. It opens the track from the
 * app's assets, the local cache or the network, copies it into the public folder for the requested
 * sound type, registers the copy in the media store and makes it the system default for that type.
 * Any IOException or RuntimeException along the way undoes what was made so far (the media store
 * row, then the file) and ends in one ERROR broadcast. Both outcomes go out through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared folder for its sound type, adds it to the media store and makes
 * it the default ringtone, notification sound or alarm sound. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.prayer.of.the.muslims.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone. getDirectory and the IS_* flags read the same
        // value, so an unknown type such as 99 is still copied to Ringtones but sets none of the
        // three flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File file = null;
        Uri uri = null;
        try {
            InputStream in;
            // A null item throws here; as a RuntimeException it ends in the ERROR broadcast like
            // any other failure.
            if (item.isAsset()) {
                // Assets sit under the playlist folder when one is set, as the screens open them.
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                // A remote track from the screens' cache, or else from its uri, as a download reads it.
                String cached = AudioService.getCachedPath(item);
                in = cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
            }
            // mkdirs returns false when the folder already exists, so its result is ignored; a
            // folder that cannot be made makes the copy below throw.
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            dir.mkdirs();
            // The copy takes the last path segment of the item's uri as its name, so setting the
            // same track again writes over the earlier copy.
            file = new File(dir, new File(item.uri).getName());
            copy(in, file);

            String path = file.getAbsolutePath();
            // Takes the text after the last dot, lowercased for the MIME lookup: a name ending in
            // .MP3 gives mp3.
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A track set before has a row already: replace it.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Matches on the DATA column, so only the row for this exact path is removed; deleting
            // nothing is fine for a track set for the first time.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = getContentResolver().insert(contentUri, values);
            // A null uri means the provider refused the row; raising an IOException sends it
            // through the same cleanup as the other failures.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + path);
            }

            // Comes last, so a failure here still has a row and a file to undo; writing a system
            // default needs the settings permission and otherwise throws a SecurityException,
            // which the catch handles.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // uri is set only after a successful insert, so only a row this run made is removed;
            // the file is deleted once its name was chosen, even if the copy failed partway.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
            broadcast(BROADCAST_ERROR);
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // try-with-resources closes both streams, also on failure; a partly written file is left
        // for the caller's catch to delete.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // An IntentFilter matches only intents whose categories it all lists, so receivers must
        // add DEFAULT to hear these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
