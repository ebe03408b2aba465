/*
 * Copies a bundled asset into the shared alarms folder on external storage under a fixed file
 * name, asks the media scanner to index that file, and then sets a preference flag under
 * COPIED_KEY. The flag is written only after the copy and the scan request finish without an
 * IOException, and the public key lets other code read it.
 */
package com.sellario.resQ.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.sellario.resQ.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's alert tone into the device's alarm sounds once, so it can be chosen as a ringtone.
 */
public class RingtoneImporter {

    public static final String COPIED_KEY = "pref_key_ringtones_copied";
    private static final String TONE_ASSET = "beep.mp3";
    private static final String TONE_FILE = "ResQ alert.mp3";

    public static void installToStorage(Context context) {
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        File tone = new File(alarms, TONE_FILE);
        try {
            // mkdirs returns false when the folder already exists, and that result is ignored; a
            // real failure shows up as an IOException from FileOutputStream.
            alarms.mkdirs();
            InputStream in = context.getAssets().open(TONE_ASSET);
            // FileOutputStream replaces any earlier file with the same name.
            OutputStream out = new FileOutputStream(tone);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, so the loop stops on any count not above zero.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            // With null MIME types and a null callback, the scanner infers the type from the file
            // extension and nothing waits for it to finish.
            MediaScannerConnection.scanFile(context, new String[]{tone.getAbsolutePath()}, null, null);
            // This is reached only when no IOException was thrown, so a failed copy leaves the
            // flag unset.
            App.getPref().put(COPIED_KEY, true);
        } catch (IOException e) {
            Log.e("RingtoneImporter", "Could not copy the alert tone: " + e.getMessage());
        }
    }
}
