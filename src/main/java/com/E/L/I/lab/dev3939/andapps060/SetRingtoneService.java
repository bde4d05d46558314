package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * its file (an asset under the playlist folder, or the file its URL names) into the shared folder
 * the system keeps that kind of sound in, registers the copy with the media store, sets it as the
 * default and answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.E.L.I.lab.dev3939.andapps060.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // The type falls back to ringtone when the intent carries no type.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // It starts as ERROR, so any exception still sends exactly one broadcast, the failure one.
        String result = ERROR;
        try {
            Uri uri = copyToMediaStore(audioItem, folder, type);
            // This is only reached once the copy is fully written, so the default never points at
            // a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            // A missing file, no shared storage, or no permission to write the system settings
            e.printStackTrace();
        }
        // Only receivers inside this app hear this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private Uri copyToMediaStore(AudioItem audioItem, String folder, int type) throws IOException {
        InputStream in;
        if (audioItem.isAsset()) {
            // Example: folder "a" and URI "b.mp3" open the asset "a/b.mp3"
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri);
        } else {
            in = new URL(audioItem.uri).openStream();
        }
        try {
            // The URI's last segment becomes both the display name and the file name in the
            // folder.
            String name = Uri.parse(audioItem.uri).getLastPathSegment();
            // Any type other than notification or alarm goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The MIME type is guessed from the extension, and the guess is null for an unknown
            // one.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // This keeps the copy out of the music library.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the folder it is given
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored, because an already existing folder also returns false.
                directoryFile.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(directoryFile, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A rejected insert becomes an IOException so that it takes the ERROR path.
            if (uri == null) {
                throw new FileNotFoundException("The media store took no entry for " + name);
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            // The source is closed even when the insert or the copy fails.
            in.close();
        }
    }
}
