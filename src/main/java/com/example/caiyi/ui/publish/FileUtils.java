/*
 * Reads a content Uri's display name and size through the ContentResolver, and formats byte counts
 * for display. Failed queries are swallowed and replaced with fallback values.
 */
package com.example.caiyi.ui.publish;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.Locale;

/**
 * 文件工具类
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Any exception, empty cursor or missing DISPLAY_NAME column falls through to the Uri's last
     * path segment, and then to "video.mp4" if there is none.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) return "";

        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                }
            }
        } catch (Exception ignored) {
        }

        String path = uri.getLastPathSegment();
        return path == null ? "video.mp4" : path;
    }

    /**
     * Returns 0 for a null Uri, a failed query or a missing SIZE column, so callers cannot tell
     * these cases from an empty file.
     */
    public static long getFileSize(Context context, Uri uri) {
        long size = 0;
        if (uri == null) return size;

        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception ignored) {
        }

        return size;
    }

    /**
     * Uses 1024 steps and one decimal place, e.g. 1536 gives "1.5KB" and 5,242,880 gives "5.0MB";
     * the default locale sets the decimal separator, so some locales show "1,5KB". Zero and
     * negative sizes return "0B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) return "0B";
        final long KB = 1024;
        final long MB = KB * 1024;
        final long GB = MB * 1024;

        if (size < KB) {
            return size + "B";
        } else if (size < MB) {
            return String.format(Locale.getDefault(), "%.1fKB", (float) size / KB);
        } else if (size < GB) {
            return String.format(Locale.getDefault(), "%.1fMB", (float) size / MB);
        } else {
            return String.format(Locale.getDefault(), "%.1fGB", (float) size / GB);
        }
    }
}
