package co.priveza.android.brewguide.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's pictures on external storage: the profile icon and photo of each user under
 * priveza/profile/, saved QR codes under the folder the caller names (QrCodeDialog uses
 * priveza/image/).
 */
public class PictureHelper {
    private static final String TAG = "PictureHelper";

    private static final String APP_DIR = "/priveza";
    private static final String PROFILE_DIR = APP_DIR + "/profile";
    private static final String IMAGE_DIR = APP_DIR + "/image";

    private static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * True when external storage is mounted for writing; the app's profile and image folders are
     * created there if they are missing.
     */
    public static boolean checkExternalStorageExsist() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "external storage is not mounted");
            return false;
        }
        new File(getExternalStoragePath() + PROFILE_DIR).mkdirs();
        new File(getExternalStoragePath() + IMAGE_DIR).mkdirs();
        return true;
    }

    /**
     * Creates the file, and its folders, if it does not exist yet.
     */
    public static void checkFileExsistAndCreate(File file) {
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "failed to create " + file, e);
        }
    }

    public static String getProfileIconPath(String userId) {
        return getExternalStoragePath() + PROFILE_DIR + "/" + userId + "_icon.png";
    }

    public static String getProfilePhotoPath(String userId) {
        return getExternalStoragePath() + PROFILE_DIR + "/" + userId + "_photo.png";
    }

    /**
     * The stored icon of the user, or null when there is none.
     */
    public static Bitmap getProfileIconImage(String userId) {
        File file = new File(getProfileIconPath(userId));
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Stores the bitmap as the user's icon (PNG, as the downloaded icon is stored), replacing the
     * earlier one.
     */
    public static void saveProfileIcon(Bitmap bitmap, String userId) {
        checkExternalStorageExsist();
        File file = new File(getProfileIconPath(userId));
        try {
            writeBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
        } catch (IOException e) {
            Log.e(TAG, "failed to save profile icon", e);
        }
    }

    /**
     * Writes the bitmap as JPEG to "<stem>_qrcode.jpg", the stem being a path under external
     * storage that starts with "/", e.g. "/priveza/image/Kenya_Light" gives
     * /priveza/image/Kenya_Light_qrcode.jpg there.
     */
    public static void saveQrCodeImage(Bitmap bitmap, String stem) throws IOException {
        File file = new File(getExternalStoragePath() + stem + "_qrcode.jpg");
        writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
