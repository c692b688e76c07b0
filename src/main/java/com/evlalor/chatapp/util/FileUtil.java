/*
 * Small file helpers for paths and content URIs. The KB methods divide bytes by 1024 and drop the
 * rest, so 1500 bytes gives 1; the Str methods pick B, KB or MB with one decimal. URI sizes come
 * from reading the whole stream.
 */
package com.evlalor.chatapp.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Sizes are in KB, or readable text with a unit.
 */
public class FileUtil {
    /** An empty file at path, with its parent folders made. */
    public static File createNewFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // Opening the stream creates the file or cuts an existing one to zero length; a
            // failure is only printed and the file is still returned.
            new FileOutputStream(file).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    /** The size in KB, 0 when there is no file. */
    public static long getSize(String path) {
        return new File(path).length() / 1024;
    }

    public static long getSize(Context context, Uri uri) throws IOException {
        return countBytes(context, uri) / 1024;
    }

    public static String getSizeStr(String path) {
        return sizeStr(new File(path).length());
    }

    public static String getSizeStr(Context context, Uri uri) throws IOException {
        return sizeStr(countBytes(context, uri));
    }

    private static long countBytes(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            long count = 0;
            byte[] buffer = new byte[8192];
            // Counts until read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) > 0; ) count += read;
            return count;
        }
    }

    private static String sizeStr(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Locale.US keeps a dot as the decimal mark: 1536 bytes gives 1.5 KB.
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
