/*
 * Reads and writes bitmaps and text under the app's internal files directory. Each method builds
 * its path from the files directory plus the given name. Failures are logged, then either returned
 * as null or ignored, so a caller cannot tell a missing file from a read error. The writers create
 * the folder when it is missing and replace any existing file whole.
 */
package com.brivibex.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * All paths resolve under a "BriviBexGame" folder in the app's internal files directory.
 */
public class FileUtil {

    public static Bitmap loadBitmap(Context context, String filename) {
        BriviBexLog.logDebugTagged("FileUtil", "getBitmapInternal: " + filename);
        Bitmap bitmap = null;
        try {
            // The name is joined by plain string concatenation, so it may include subfolders.
            FileInputStream fis = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/BriviBexGame/" + filename);
            // decodeStream returns null when the data is not a decodable image, so callers get
            // null here as well as on exceptions.
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("FileUtil", "Exception: " + e.getMessage());
        }
        return bitmap;
    }

    public static String readFileText(Context context, String filename) {
        try {
            String dirPath = context.getFilesDir().getAbsolutePath() + "/BriviBexGame/";
            File f = new File(dirPath, filename);
            FileInputStream fin = new FileInputStream(f);
            // Reads in chunks of up to 1024 bytes until read returns -1; a 2500-byte file, for
            // example, might arrive as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            while (true) {
                int bytesRead = fin.read(buffer);
                if (bytesRead == -1) break;
                os.write(buffer, 0, bytesRead);
            }
            byte[] result = os.toByteArray();
            os.close();
            fin.close();
            // Decodes with the platform's default charset, the same one writeFileText encodes
            // with.
            return new String(result);
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("FileUtil", "Exception: " + e.getMessage());
            return null;
        }
    }

    public static boolean fileExists(Context context, String filename) {
        File file = new File(context.getFilesDir().getAbsolutePath() + "/BriviBexGame/", filename);
        return file.exists();
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String filename) {
        try {
            String dirPath = context.getFilesDir().getAbsolutePath() + "/BriviBexGame/";
            // A null bitmap throws here; the exception is caught and nothing is written.
            BriviBexLog.logDebugTagged("FileUtil", "getHeight: " + bitmap.getHeight());
            File dirParent = new File(dirPath);
            if (!dirParent.exists()) {
                // mkdirs also creates any missing parent folders.
                dirParent.mkdirs();
            }
            File f = new File(dirPath, filename);
            if (f.exists()) {
                // The old file is removed and a new empty one created, so no bytes from a larger
                // earlier file remain.
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            BriviBexLog.logDebugTagged("FileUtil", "getByteCount: " + bitmap.getByteCount());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("FileUtil", "IOException: " + e.getMessage());
        }
    }

    public static void writeFileText(Context context, String content, String filename) {
        try {
            String dirPath = context.getFilesDir().getAbsolutePath() + "/BriviBexGame/";
            File prefsFolder = new File(dirPath);
            if (!prefsFolder.exists()) {
                prefsFolder.mkdirs();
            }
            File f = new File(dirPath, filename);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            // Encodes with the platform's default charset, matching the decoding in readFileText.
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            BriviBexLog.logDebugTagged("FileUtil", "Exception: " + e.getMessage());
        }
    }
}
