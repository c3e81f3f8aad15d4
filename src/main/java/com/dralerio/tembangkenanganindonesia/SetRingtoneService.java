/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, the asset folder and the sound type. setSound copies the audio into public storage,
 * replaces its media store row and makes it the system default for that type. The outcome goes
 * back as a local broadcast, and a null item, a live stream or any IOException or RuntimeException
 * yields ERROR.
 */
package com.dralerio.tembangkenanganindonesia;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a bundled or remote track into the shared folder of a sound type, registers it with the
 * media store and makes it that type's default sound; answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getParcelableExtra returns null when the extra is missing; the check below turns that
        // into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        boolean set = false;
        // A live stream has no file to copy.
        if (item != null && !item.type.isLiveStream()) {
            try {
                // A missing type extra falls back to TYPE_RINGTONE; the folder extra may be null,
                // which the asset lookup allows.
                set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Exactly one broadcast is sent per intent, success or failure, so a waiting receiver
        // always hears back.
        Intent broadcastIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A filter matches only if it lists every category the intent carries, so receivers must
        // add CATEGORY_DEFAULT to their IntentFilter, as CacheTest.record does.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        String column;
        // The sound type picks both the public folder and the media store flag column; any other
        // value, TYPE_ALL included, is handled as a ringtone.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored: an existing folder is fine, and a folder that cannot be
        // made surfaces as an IOException when the file is opened below.
        dir.mkdirs();
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name);

        // Assets live in the playlist's folder: "songs" and "a.mp3" give "songs/a.mp3".
        InputStream in;
        // Bundled tracks are read from the APK's assets; any other url is opened as a java.net.URL
        // stream.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            in = new URL(item.url).openStream();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag column of the chosen type is set, e.g. IS_ALARM for TYPE_ALARM.
        values.put(column, true);
        // A copy set before is registered again, not twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removes any row already holding this path, in whichever store, internal or external,
        // getContentUriForPath picked for it.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // A failed insert returns null; the default sound is then left unchanged and the caller
        // broadcasts ERROR.
        if (uri == null) return false;
        // Points the system default of this type at the newly inserted row.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        return true;
    }
}
