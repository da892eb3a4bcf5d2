/*
 * Keeps the signed-in account's profile as string values in the app's default SharedPreferences
 * and saves the profile images to files. save writes the whole profile from a JSON response and
 * sets the login type that isLoggedIn checks; updateProfile merges only a few non-empty fields;
 * clear empties the profile keys and deletes the icon file. updateImages downloads the icon and
 * photo with Picasso into ImageTarget instances, which write PNG files on a background thread and
 * then post ProfileImageUpdatedEvent on EventBus. Tribes and bought features are stored as
 * comma-separated lists, and clear leaves the features list in place.
 */
package co.priveza.android.brewguide.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import co.priveza.android.brewguide.util.PictureHelper;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AccountPreference {
    private static final String TAG = "AccountPreference";
    /**
     * Prepended to the stored icon and photo values in updateImages to build the download URLs.
     */
    private final static String protocol = "http://";

    private static final String USR_TOKEN = "usrtoken";
    private static final String TYPE = "type";
    private static final String USERID = "userid";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String PHOTO = "photo";
    private static final String ICON = "icon";
    private static final String COVER = "cover";
    private static final String LOCATION = "location";
    private static final String WEBSITE = "website";
    private static final String JOB = "job";
    private static final String ADVENTURER = "adventurer";
    private static final String EXPERIENCE = "experience";
    private static final String CERTIFICATION = "certification";
    private static final String MASTER = "master";
    private static final String TRIBES = "tribes";
    private static final String AWARD = "award";
    private static final String BREWGUIDECREATOR = "brewguidecreator";

    public static final String TYPE_EMAIL = "type_email";

    /**
     * Filled again by each getTribes call, so every caller gets this same list instance and an
     * earlier result changes on the next call.
     */
    ArrayList<Integer> tribeArray;

    private SharedPreferences settings;

    public static final String FEATURES = "features";
    private static final String REPLICATION_CODE = "replication_code";

    /**
     * A non-null context is required: otherwise settings and tribeArray stay null and any later
     * method that uses them would throw NullPointerException.
     */
    public AccountPreference(Context context) {
        if (context == null) {
            Log.e(TAG, "ctx null");
        } else if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()) == null) {
            Log.e(TAG, "Preference get default share null");
        } else {
            settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            tribeArray = new ArrayList<>();
        }
    }

    /**
     * TYPE is set by save and emptied by clear, so it acts as the login flag.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(get(TYPE));
    }

    public String getName() {
        return get(NAME);
    }

    public String getUserId() {
        return get(USERID);
    }

    public String getToken() {
        return get(USR_TOKEN);
    }

    public void setLocation(String location) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LOCATION, location);
        editor.commit();
    }

    public String getLoginType() {
        return get(TYPE);
    }

    public String getLocation() {
        return settings.getString(LOCATION, "");
    }

    /**
     * Parses the stored list and drops 17, so "3,17,5" gives [3, 5] and an empty value gives an
     * empty list. Integer.parseInt throws NumberFormatException if any element is not a number.
     */
    public ArrayList<Integer> getTribes() {
        tribeArray.clear();
        String tribesStr = get(TRIBES);
        if (!tribesStr.isEmpty()) {
            String[] arr = tribesStr.split(",");
            for (String s: arr) {
                int tribe = Integer.parseInt(s);
                Log.e(TAG, "tribeNum: " + tribe);
                // tribe 17 is never returned
                if (tribe != 17) {
                    tribeArray.add(tribe);
                }
            }
        }
        return tribeArray;
    }

    /**
     * Missing keys read as "", so callers can test isEmpty without a null check.
     */
    public String get(String path) {
        return settings.getString(path, "");
    }

    /**
     * With apply false the value is only queued on the editor, and the caller must apply it later;
     * several fields can then be written in one batch.
     */
    private void set(SharedPreferences.Editor editor, String path, String item, boolean apply) {
        editor.putString(path, item);
        if (apply) {
            editor.apply();
        }
    }

    /**
     * Changes the caller's list in place, then stores it joined with commas using a synchronous
     * commit.
     */
    public void setTribes(ArrayList<Integer> tribes) {
        // tribe 17 is never stored
        for (Integer val : tribes) {
            // val is an Integer, so remove takes the object overload and not an index. The break
            // leaves the for-each loop before its iterator sees the change, and only the first 17
            // is removed.
            if (val == 17) {
                tribes.remove(val);
                break;
            }
        }
        // Joins with a comma before every element but the first, so [4, 9] becomes "4,9" and an
        // empty list becomes "".
        String dbTribes = "";
        for (int i = 0; i < tribes.size(); i++) {
            if (i != 0)
                dbTribes = dbTribes.concat(",");
            dbTribes = dbTribes.concat(tribes.get(i).toString());
        }
        Log.d("TAG", "setTribes: " + dbTribes);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TRIBES, dbTribes);
        editor.commit();
    }

    public void setName(String name) {
        SharedPreferences.Editor editor = settings.edit();
        set(editor, NAME, name, false);
        editor.apply();
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = settings.edit();
        set(editor, EMAIL, email, false);
        editor.apply();
    }

    public void setBrewGuideCreator(String isCreator) {
        SharedPreferences.Editor editor = settings.edit();
        set(editor, BREWGUIDECREATOR, isCreator, false);
        editor.apply();
    }

    /**
     * optString gives "" for any key missing from the JSON, so absent fields overwrite older
     * values with "". Tribes are always reset to "" and the creator flag to "0", whatever the
     * response holds. Everything is written in one asynchronous apply.
     */
    public void save(JSONObject token, String type) {
        SharedPreferences.Editor editor = settings.edit();
        set(editor, TYPE, type, false);
        set(editor, USERID, token.optString(USERID), false);
        set(editor, NAME, token.optString(NAME), false);
        set(editor, EMAIL, token.optString(EMAIL), false);
        set(editor, PHOTO, token.optString(PHOTO), false);
        set(editor, ICON, token.optString(ICON), false);
        set(editor, COVER, token.optString(COVER), false);
        set(editor, LOCATION, token.optString(LOCATION), false);
        set(editor, WEBSITE, token.optString(WEBSITE), false);
        set(editor, JOB, token.optString(JOB), false);
        set(editor, ADVENTURER, token.optString(ADVENTURER), false);
        set(editor, AWARD, token.optString(AWARD), false);
        set(editor, EXPERIENCE, token.optString(EXPERIENCE), false);
        set(editor, CERTIFICATION, token.optString(CERTIFICATION), false);
        set(editor, USR_TOKEN, token.optString(USR_TOKEN), false);
        set(editor, MASTER, token.optString(MASTER), false);
        set(editor, TRIBES, "", false);
        set(editor, BREWGUIDECREATOR, "0", false);
        editor.apply();
    }

    public void updateProfile(JSONObject token) {
        SharedPreferences.Editor editor = settings.edit();
        // Only non-empty values overwrite, so a partial response keeps the stored photo, icon and
        // location. A new location is applied before it is announced, so subscribers read it.
        if(!token.optString(PHOTO, "").isEmpty()) {
            set(editor, PHOTO, token.optString(PHOTO), false);
        }
        if(!token.optString(ICON, "").isEmpty()) {
            set(editor, ICON, token.optString(ICON), false);
        }
        if (!token.optString(LOCATION, "").isEmpty()) {
            set(editor, LOCATION, token.optString(LOCATION), true);
            EventBus.getDefault().post(new ProfileCountryUpdateEvent());
        }
        // Needed when no location was given, since only the location branch applies the editor
        // early; the PHOTO and ICON values are written by whichever apply runs first.
        editor.apply();
    }

    /**
     * Logs the account out by emptying every profile key, the replication code included; the
     * bought features list is not touched.
     */
    public void clear() {
        // The icon path is built from the user ID before it is cleared, so this step must stay
        // ahead of the editor writes.
        String profileFilePath = PictureHelper.getProfileIconPath(getUserId());
        File f = new File(profileFilePath);
        if(f.isFile()) {
            if(!f.delete()) {
                Log.e(TAG, "failed to delete remote scale background image");
            }
        }
        SharedPreferences.Editor editor = settings.edit();
        set(editor, TYPE, "", false);
        set(editor, USERID, "", false);
        set(editor, NAME, "", false);
        set(editor, EMAIL, "", false);
        set(editor, PHOTO, "", false);
        set(editor, ICON, "", false);
        set(editor, COVER, "", false);
        set(editor, LOCATION, "", false);
        set(editor, WEBSITE, "", false);
        set(editor, JOB, "", false);
        set(editor, ADVENTURER, "", false);
        set(editor, AWARD, "", false);
        set(editor, EXPERIENCE, "", false);
        set(editor, CERTIFICATION, "", false);
        set(editor, USR_TOKEN, "", false);
        set(editor, TRIBES, "", false);
        set(editor, MASTER, "", false);
        set(editor, REPLICATION_CODE, "", false);
        set(editor, BREWGUIDECREATOR, "", false);
        editor.apply();
    }

    /**
     * Logs the stored profile; the token is shown only as "***" when one is present.
     */
    public void printData() {
        Log.e(TAG, "===AccountPreference Data info ===");
        Log.e(TAG, TYPE + " " + get(TYPE));
        Log.e(TAG, USERID + " " + get(USERID));
        Log.e(TAG, NAME + " " + get(NAME));
        Log.e(TAG, EMAIL + " " + get(EMAIL));
        Log.e(TAG, PHOTO + " " + get(PHOTO));
        Log.e(TAG, ICON + " " + get(ICON));
        Log.e(TAG, COVER + " " + get(COVER));
        Log.e(TAG, LOCATION + " " + get(LOCATION));
        Log.e(TAG, WEBSITE + " " + get(WEBSITE));
        Log.e(TAG, JOB + " " + get(JOB));
        Log.e(TAG, ADVENTURER + " " + get(ADVENTURER));
        Log.e(TAG, EXPERIENCE + " " + get(EXPERIENCE));
        Log.e(TAG, CERTIFICATION + " " + get(CERTIFICATION));
        Log.e(TAG, USR_TOKEN + " " + (get(USR_TOKEN).isEmpty() ? "" : "***"));
        Log.e(TAG, TRIBES + " " + get(TRIBES));
        Log.e(TAG, MASTER + " " + get(MASTER));
        Log.e(TAG, AWARD + " " + get(AWARD));
        Log.e(TAG, "==================================");
    }

    /**
     * Kept in fields because Picasso holds its targets only weakly, and a target held nowhere else
     * could be collected before the download finishes.
     */
    ImageTarget mIconTarget;
    ImageTarget mPhotoTarget;

    /**
     * Returns without downloading when storage write permission is missing. Both downloads are
     * skipped when no user ID is stored.
     */
    public void updateImages(Context ctx) {
        // check for write external storage permission
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "沒有權限");
            return;
        }

        Log.d(TAG, "updateImage :" + this.get(ICON));
        if(!getUserId().isEmpty()) {
            mIconTarget = new ImageTarget(ImageTarget.TYPE_ICON);
            String url = protocol + this.get(ICON);
            // NO_CACHE on both memory and network makes Picasso fetch the image again, so a
            // changed icon at the same address is picked up.
            Picasso.get().load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(mIconTarget);
        }
        Log.d(TAG, "updateImage :" + this.get(PHOTO));
        if(!getUserId().isEmpty()) {
            mPhotoTarget = new ImageTarget(ImageTarget.TYPE_PHOTO);
            String url = protocol + this.get(PHOTO);
            Picasso.get().load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(mPhotoTarget);
        }
    }

    /**
     * Receives one downloaded bitmap and writes it to the icon or photo file chosen by its type.
     */
    private class ImageTarget implements Target {
        private String mImageFile;
        private final static int TYPE_ICON = 0;
        private final static int TYPE_PHOTO = 1;

        private int mType;

        /**
         * The file path is fixed here from the user ID stored when the target is built, not when
         * the bitmap arrives.
         */
        ImageTarget(int type) {
            mType = type;
            if(mType == TYPE_ICON) {
                PictureHelper.checkExternalStorageExsist();
                this.mImageFile = PictureHelper.getProfileIconPath(get(USERID));
                Log.e(TAG, mImageFile);
            } else if(mType == TYPE_PHOTO) {
                PictureHelper.checkExternalStorageExsist();
                this.mImageFile = PictureHelper.getProfilePhotoPath(get(USERID));
                Log.e(TAG, mImageFile);
            }
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(mImageFile);
                    PictureHelper.checkFileExsistAndCreate(file);

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch(IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if(fos == null)
                                Log.e(TAG, "fos is null!!!");
                            else
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "post: " + mType);
                        // Posted in finally, so subscribers are told even when writing the file
                        // failed; the event comes from the background thread.
                        EventBus.getDefault().post(new ProfileImageUpdatedEvent(mType));
                    }
                }
            }).start();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Written with a synchronous commit and emptied again by clear.
     */
    public void setReplicationCode(String code) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(REPLICATION_CODE, code);
        editor.commit();
    }

    public String getReplicationCode() { return get(REPLICATION_CODE); }

    /**
     * Appends to the comma-separated list with an immediate apply, so "" becomes "pro" and "pro"
     * becomes "pro,ads". No duplicate check is made.
     */
    public void addBoughtProduct(String type) {
        String items = settings.getString(FEATURES, "");
        SharedPreferences.Editor editor = settings.edit();
        if(items.isEmpty()) {
            set(editor, FEATURES, type, true);
        } else {
            set(editor, FEATURES, items + "," + type, true);
        }
    }

    /**
     * Matches whole comma-separated entries, so "pro" does not match a stored "pro_plus".
     */
    public boolean hasBoughtProduct(String type) {
        String items = settings.getString(FEATURES, "");
        List<String> itemsList = Arrays.asList(items.split(","));
        return itemsList.contains(type);
    }

    public String getEmail() {
        return get(EMAIL);
    }

    /**
     * Only the exact string "1" counts as a creator; save stores "0" and clear stores "".
     */
    public boolean isBrewGuideCreator() {
        if ("1".equals(get(BREWGUIDECREATOR))) {
            return true;
        }
        return false;
    }
}
