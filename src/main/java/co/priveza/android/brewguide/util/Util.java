package co.priveza.android.brewguide.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import co.priveza.android.brewguide.model.AccountPreference;

import java.util.ArrayList;
import java.util.List;

public class Util {
    private static final String TAG = "Util";

    /**
     * Launch times in milliseconds, comma-separated, oldest first, at most one a day.
     */
    private static final String KEY_LAUNCH_DATES = "launch_dates";
    private static final long ONE_WEEK = 7 * DateUtil.MilliSecondDay;

    /**
     * Records that the app was started now. Only the first launch of each day is kept, so the
     * stored list counts the days the app was used; launches older than a week are dropped.
     * The Application class calls this once when the app starts.
     */
    public static void saveLaunchDate(Context context) {
        long now = System.currentTimeMillis();
        List<Long> launchDates = getLaunchDates(context);
        if (launchDates.isEmpty() || !DateUtil.isSameDate(launchDates.get(launchDates.size() - 1), now)) {
            launchDates.add(now);
        }

        StringBuilder builder = new StringBuilder();
        for (Long launchDate : launchDates) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(launchDate);
        }
        SPHelper.saveString(context, KEY_LAUNCH_DATES, builder.toString());
    }

    /**
     * The recorded launches of the last seven days (one a day, as saveLaunchDate keeps them),
     * oldest first.
     */
    public static List<Long> getLaunchDates(Context context) {
        List<Long> launchDates = new ArrayList<>();
        String stored = SPHelper.getString(context, KEY_LAUNCH_DATES, "");
        if (StringUtil.isNullOrEmpty(stored)) {
            return launchDates;
        }

        long now = System.currentTimeMillis();
        for (String item : stored.split(",")) {
            long launchDate = Long.parseLong(item);
            if (now - launchDate < ONE_WEEK) {
                launchDates.add(launchDate);
            }
        }
        return launchDates;
    }

    /**
     * The brew object id in a scanned brew link, the last path segment of the form the brew screen
     * shares ("https://<host>/<objectId>"); a text without "/" is taken as the id itself.
     */
    public static String getQRCodeInUrl(String text) {
        String url = text.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The file path of an image picked from the gallery or a file manager: media and download
     * documents, other content URIs with a data column, and file URIs. Null when no path can be
     * found.
     */
    public static String handleImageOnKitKat(Context context, Uri uri) {
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // The document id is "<type>:<row id>", e.g. "image:42".
                String id = docId.split(":")[1];
                imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{id});
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // Newer download providers give the file path itself.
                    imagePath = docId.substring("raw:".length());
                } else {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    imagePath = getImagePath(context, contentUri, null, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    private static String getImagePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0) {
                    path = cursor.getString(column);
                }
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Names the signed-in user for crash reports. No crash reporting service is used here, so the
     * user is written to the log.
     */
    public static void setFabricLog(Context context) {
        AccountPreference accountPreference = new AccountPreference(context);
        Log.i(TAG, "user id: " + accountPreference.getUserId() + ", name: " + accountPreference.getName());
    }
}
