/*
 * Starts SetRingtoneService with the extras the screens send and checks the result. It checks the
 * local broadcast, the copy written to the public directory for the sound type, the row inserted
 * in the media store, and the default sound set for that type. Handling runs on the test thread,
 * and the main looper is then idled so the broadcast arrives. The cases are an asset track set as
 * each type of sound, a remote track copied from the audio cache, and a missing asset that changes
 * nothing.
 */
package com.mivorio.prayer.of.the.muslims;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the broadcasts received, in order.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        // Robolectric's FakeMediaProvider (API 29 on) is scoped storage and refuses the _data column
        // that this app (target 28, legacy storage) registers a file with; without a provider the
        // resolver records each insert and answers with a row uri.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the intent the screens send. */
    private void setAsSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.prayer.of.the.muslims.SetRingtoneService.RINGTONE_TYPE", type);
        // Calls onHandleIntent directly, so the copy, insert and setting all finish before the
        // looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsEachSound() throws IOException {
        byte[] data;
        // The asset's bytes, to compare with the copy.
        try (InputStream in = app.getAssets().open("Audio360945/morning_1.ogg")) {
            data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
        }
        // Parallel arrays: index i gives the public directory, the media store flag and the
        // RingtoneManager type of one kind of sound.
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            setAsSound(new AudioItem("morning_1.ogg", "Morning 1", "", AudioItem.TrackType.ASSET), "Audio360945", types[i]);

            // The i-th pass produces the i-th broadcast.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, received.get(i));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // The latest insert belongs to this pass.
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound is the inserted row: the insert uri with the row id appended.
            assertEquals(ContentUris.withAppendedId(insert.getUri(), ContentUris.parseId(sound)), sound);
            ContentValues values = insert.getContentValues();
            // The DATA column gives the path of the copy, which keeps the track's file name.
            File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "morning_1.ogg"), copy);
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
            assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Only the flag of the type being set is true, for example for TYPE_NOTIFICATION only
            // IS_NOTIFICATION.
            for (int j = 0; j < flags.length; j++) {
                assertEquals(i == j, values.getAsBoolean(flags[j]));
            }
        }
    }

    @Test
    public void aRemoteTrackIsCopiedFromTheCache() throws IOException {
        String uri = "http://localhost:8765/files/remote.ogg";
        File cached = new File(app.getCacheDir(), "remote.ogg");
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // A cache map in which the remote URL has a local file and is marked downloaded.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setLocalPath(uri, cached.getPath());
        cache.markDownloaded(uri, true);
        // Registered under the name the service reads. The finally clears it so no later code
        // finds this map.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            setAsSound(new AudioItem(uri, "Remote", "", AudioItem.TrackType.REMOTE), null, RingtoneManager.TYPE_ALARM);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, received.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.ogg");
        // The copy holds the cached bytes {1, 2, 3}.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void anUnreadableTrackChangesNothing() {
        // An asset that does not exist. The service broadcasts an error, sets no default and
        // inserts no row.
        setAsSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), "audio",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, received.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
