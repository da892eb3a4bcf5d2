/*
 * Holds one brew recipe as a Realm record and converts it to and from a Parse row of class
 * Brewguide. The ParseObject constructor copies columns into fields and starts background
 * downloads of up to three photos and a QR code. Each finished download writes its bytes into this
 * instance and, if BrewDao already has a brew with the same uuid, copies that record's history and
 * bookmark flags before updating it. createParse goes the other way, turning photo bytes into
 * uploaded files and removing optional columns that are empty. Brew steps live in the
 * brewStepsJson string, which getStepItems parses on each call into the in-memory steps list.
 */
package co.priveza.android.brewguide.model;

import android.content.Context;
import android.graphics.Bitmap;

import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Brew extends RealmObject implements Serializable{

    @Ignore
    private boolean isSection = false;
    @Ignore
    private String title; // section title
    @Ignore
    private List<Step> steps;

    /**
     * The ParseObject constructor takes this from the uuid column, and the download callbacks look
     * up the stored brew by it.
     */
    @PrimaryKey
    private String uuid;

    /**
     * Remote file URLs set by setPhoto; coverPhoto receives the first of them set during
     * construction.
     */
    public String photo1_url;
    public String photo2_url;
    public String photo3_url;
    public String coverPhoto;

    /**
     * Raw image bytes, filled later by the photo downloads or at once by setImgs as JPEG.
     */
    private byte[] photo1;
    private byte[] photo2;
    private byte[] photo3;

    private String coffee_name;
    private String roastery;
    private String website;
    private String grind_settings;
    private String grinder1; // grinder 1
    private String grinder2; // grinder 2
    private float coffee_amount;
    private float water_amount;
    /**
     * Both serving fields start at -9999 and keep that value when the Parse row lacks the matching
     * column, since the constructor sets them only when present; createParse sends them as they
     * are.
     */
    private int serving_people = -9999;
    private float serving_weight_g = -9999;

    private float temperature;
    private int recommended;

    private String origin;
    private String roast_level;
    private String brewer;
    private String brewStepsJson;
    private String wordsFromRoastery;

    /**
     * Local flags that createParse does not send; the download callbacks copy them from the stored
     * record so a refresh from Parse keeps them.
     */
    private boolean isHistory;
    private boolean isBookMark;
    private boolean isTest = false;

    // parse column name.
    private boolean isPublic;
    /**
     * The Parse row id; when non-empty, createParse assigns it to the outgoing object.
     */
    private String objectId;
    private String userID;
    private Date updatedAt;
    private boolean isDeleted;

    /**
     * Filled only by the background QR download started in the ParseObject constructor.
     */
    private byte[] qrCode;

    public Brew(){
        // The list starts empty so getStepItems can return it even when there is no JSON.
        steps = new ArrayList<>();
    }

    /**
     * Each Float.parseFloat(String.valueOf(...)) accepts any numeric column type: an Integer 18
     * becomes "18" and then 18.0f. coffeeWeightGram, waterWeightGram and temperature must be
     * present, because a missing value turns into the text "null", which parseFloat rejects with
     * NumberFormatException.
     */
    public Brew(ParseObject o) {
        steps = new ArrayList<>();
        setUuid((String) o.get("uuid"));
        // Photos are checked in order 1 to 3, so the cover photo becomes the first one present.
        if (o.getParseFile("photo1") != null)
            setPhoto(o, "photo1");
        if (o.getParseFile("photo2") != null)
            setPhoto(o, "photo2");
        if (o.getParseFile("photo3") != null)
            setPhoto(o, "photo3");
        setCoffeeName((String) o.get("coffeeName"));
        setRoastery((String) o.get("roastery"));
        setOrigin((String) o.get("origin"));
        setRoastLevel((String) o.get("roastLevel"));
        setWebsite((String) o.get("roastWebsite"));
        setBrewer((String) o.get("brewer"));
        setCoffeeAmount(Float.parseFloat(String.valueOf(o.get("coffeeWeightGram"))));
        setWaterAmount(Float.parseFloat(String.valueOf(o.get("waterWeightGram"))));
        // The int cast needs the column to hold an Integer; an absent column leaves the -9999
        // default.
        if (o.get("servingsPeople") != null)
            setServingPeople((int)o.get("servingsPeople"));
        if (o.get("servingsWeightGram") != null)
            setServingWeightGram(Float.parseFloat(String.valueOf(o.get("servingsWeightGram"))));
        setGrindSettings((String) o.get("grinder"));
        setGrinder1((String) o.get("grinder1"));
        setGrinder2((String) o.get("grinder2"));
        setTemperature(Float.parseFloat(String.valueOf(o.get("temperature"))));
        setObjectId(o.getObjectId());
        setUserID((String) o.get("userID"));
        setBrewStepsJson((String) o.get("brewStepsJson"));
        // Without the column, recommended stays at 0.
        if (o.get("recommended") != null)
            setRecommended((int) o.get("recommended"));
        if (o.get("wordsFromRoastery") != null)
            setWordsFromRoastery((String) o.get("wordsFromRoastery"));
        // The QR download completes after the constructor returns, so qrCode stays null until the
        // callback runs.
        if (o.getParseFile("qrCode") != null)
            o.getParseFile("qrCode").getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // A failed download returns before the write below, so its null bytes do not
                    // go over the stored QR code.
                    if (e != null)
                        return;
                    setQrCode(data);
                    // keep the local history/bookmark flags when refreshing a stored brew
                    Realm realm = RealmUtil.getRealm();
                    // Only a brew already stored is written back; otherwise the downloaded bytes
                    // remain on this instance alone.
                    if (new BrewDao(realm).isExsist(uuid)) {
                        Brew b = new BrewDao(realm).getBrew(uuid);
                        setHistory(b.isHistory());
                        setBookMark(b.isBookMark());
                        new BrewDao(realm).updateBrew(Brew.this);
                    }
                    // The realm is closed whether or not an update ran.
                    RealmUtil.closeRealm(realm);
                }
            });
        if (o.get("isPublic") != null)
            setPublic((boolean) o.get("isPublic"));
        setUpdatedAt(o.getUpdatedAt());
        // A row without isDeleted is a brew that is not deleted.
        if (o.get("isDeleted") != null)
            setDeleted((Boolean)o.get("isDeleted"));
    }

    /**
     * Builds an entry that carries only the isSection flag and title; every stored field keeps its
     * default.
     */
    public Brew(boolean isSection, String title) {
        steps = new ArrayList<>();
        this.isSection = isSection;
        this.title = title;
    }

    public boolean isSection() {
        return isSection;
    }

    public void setIsSection(boolean isSection) {
        this.isSection = isSection;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Always returns three entries in photo order, each the result of decoding the matching byte
     * array.
     */
    public List<Bitmap> getImgs() {
        List<Bitmap> bitmaps = new ArrayList<>();
        bitmaps.add(BitmapUtil.bytesToBimap(photo1));
        bitmaps.add(BitmapUtil.bytesToBimap(photo2));
        bitmaps.add(BitmapUtil.bytesToBimap(photo3));
        return bitmaps;
    }

    /**
     * The list must hold at least three bitmaps, since get(0), get(1) and get(2) throw
     * IndexOutOfBoundsException otherwise.
     */
    public void setImgs(List<Bitmap> imgs) {
        this.photo1 = BitmapUtil.bitmapToByte(imgs.get(0), "JPEG");
        this.photo2 = BitmapUtil.bitmapToByte(imgs.get(1), "JPEG");
        this.photo3 = BitmapUtil.bitmapToByte(imgs.get(2), "JPEG");
    }

    public byte[] getPhoto1() {
        return photo1;
    }

    public void setPhoto1(byte[] photo1) {
        this.photo1 = photo1;
    }

    public byte[] getPhoto2() {
        return photo2;
    }

    public void setPhoto2(byte[] photo2) {
        this.photo2 = photo2;
    }

    public byte[] getPhoto3() {
        return photo3;
    }

    public void setPhoto3(byte[] photo3) {
        this.photo3 = photo3;
    }

    public String getPhoto1Url() {
        return photo1_url;
    }

    public void setPhoto1Url(String photo1_url) {
        this.photo1_url = photo1_url;
    }

    public String getPhoto2Url() {
        return photo2_url;
    }

    public void setPhoto2Url(String photo2_url) {
        this.photo2_url = photo2_url;
    }

    public String getPhoto3Url() {
        return photo3_url;
    }

    public void setPhoto3Url(String photo3_url) {
        this.photo3_url = photo3_url;
    }

     /**
     * @return The roastery
     */
    public String getRoastery() {
        return roastery;
    }

    /**
     * @param roastery The roastery
     */
    public void setRoastery(String roastery) {
        this.roastery = roastery;
    }

    /**
     * @return The coffeeName
     */
    public String getCoffeeName() {
        return coffee_name;
    }

    /**
     * @param coffeeName The coffeeName
     */
    public void setCoffeeName(String coffeeName) {
        this.coffee_name = coffeeName;
    }

    /**
     * @return The brewer
     */
    public String getBrewer() {
        return brewer;
    }

    /**
     * @param brewer The brewer
     */
    public void setBrewer(String brewer) {
        this.brewer = brewer;
    }

    /**
     * @return The origin
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * @param origin The origin
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * @return The roastLevel
     */
    public String getRoastLevel() {
        return roast_level;
    }

    /**
     * @param roastLevel The roastLevel
     */
    public void setRoastLevel(String roastLevel) {
        this.roast_level = roastLevel;
    }

    /**
     * @return The website
     */
    public String getWebsite() {
        return website;
    }

    /**
     * @param website The website
     */
    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }


    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    /**
     * @return The coffeeAmount
     */
    public float getCoffeeAmount() {
        return coffee_amount;
    }

    /**
     * @param coffeeAmount The coffeeAmount
     */
    public void setCoffeeAmount(float coffeeAmount) {
        this.coffee_amount = coffeeAmount;
    }

    /**
     * @return The waterAmount
     */
    public float getWaterAmount() {
        return water_amount;
    }

    /**
     * @param waterAmount The waterAmount
     */
    public void setWaterAmount(float waterAmount) {
        this.water_amount = waterAmount;
    }

    /**
     * @return The servings
     */
    public int getServingPeople() {
        return serving_people;
    }

    /**
     * @param servings The servings
     */
    public void setServingPeople(int servings) {
        this.serving_people = servings;
    }

    public float getServingWeightGram() {
        return serving_weight_g;
    }

    public void setServingWeightGram(float serving_weight_g) {
        this.serving_weight_g = serving_weight_g;
    }

    /**
     * @return The grindSetting
     */
    public String getGrindSettings() {
        return grind_settings;
    }

    /**
     * @param grindSettings The grindSettings
     */
    public void setGrindSettings(String grindSettings) {
        this.grind_settings = grindSettings;
    }

    public String getGrinder1() {
        return grinder1;
    }

    public void setGrinder1(String grinder1) {
        this.grinder1 = grinder1;
    }

    public String getGrinder2() {
        return grinder2;
    }

    public void setGrinder2(String grinder2) {
        this.grinder2 = grinder2;
    }

    /**
     * @return The temperature
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * @param temperature The temperature
     */
    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * @return The stepItems
     */
    public List<Step> getStepItems() {
        // Re-parses brewStepsJson on every call and refills the same steps list, so any reference
        // returned earlier sees the new contents. With null or empty JSON the list is returned as
        // it stands, and it starts empty in every constructor.
        if (!StringUtil.isNullOrEmpty(brewStepsJson)) {
            steps.clear();
            // The TypeToken subclass keeps the generic type List<Step>, so Gson builds Step
            // objects rather than maps.
            Type listType = new TypeToken<List<Step>>() {
            }.getType();

            List<Step> tmpSteps = new Gson().fromJson(brewStepsJson, listType);

            // Gson returns null for a JSON text of null, which leaves the list empty.
            if (tmpSteps != null)
                steps.addAll(tmpSteps);
        }
        return steps;
    }

    /**
     * @param stepItems The stepsItem
     */
    public void setStepItems(List<Step> stepItems) {
        // Only the JSON changes here; the steps list picks up the new value at the next
        // getStepItems call.
        this.brewStepsJson = new Gson().toJson(stepItems);
    }

    public String getBrewStepsJson() {
        return brewStepsJson;
    }

    public void setBrewStepsJson(String brewStepsJson) {
        this.brewStepsJson = brewStepsJson;
    }

    public boolean isBookMark() {
        return isBookMark;
    }

    public void setBookMark(boolean bookMark) {
        this.isBookMark = bookMark;
    }

    public byte[] getQrCode() {
        return qrCode;
    }

    public void setQrCode(byte[] qrCode) {
        this.qrCode = qrCode;
    }

    public int getRecommended() {
        return recommended;
    }

    public void setRecommended(int recommended) {
        this.recommended = recommended;
    }

    public String getWordsFromRoastery() {
        return wordsFromRoastery;
    }

    public void setWordsFromRoastery(String wordsFromRoastery) {
        this.wordsFromRoastery = wordsFromRoastery;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setHistory(boolean history) {
        isHistory = history;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean test) {
        isTest = test;
    }


    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Always builds a new Brewguide object; setting objectId at the end makes a later save address
     * that existing row instead of creating one. isHistory, isBookMark, qrCode, coverPhoto and the
     * photo URLs are not sent.
     */
    public ParseObject createParse(Context context) {

        ParseObject o = new ParseObject("Brewguide");
        // A photo is decoded first and uploaded as a file only if decoding gives a bitmap;
        // otherwise the column is set to JSONObject.NULL.
        if (BitmapUtil.bytesToBimap(photo1) != null)
            o.put("photo1", new ParseFile(BitmapUtil.bitmapToFile(context, BitmapUtil.bytesToBimap(photo1), "photo1")));
        else
            o.put("photo1", JSONObject.NULL);

        if (BitmapUtil.bytesToBimap(photo2) != null)
            o.put("photo2", new ParseFile(BitmapUtil.bitmapToFile(context, BitmapUtil.bytesToBimap(photo2), "photo2")));
        else
            o.put("photo2", JSONObject.NULL);

        if (BitmapUtil.bytesToBimap(photo3) != null)
            o.put("photo3", new ParseFile(BitmapUtil.bitmapToFile(context, BitmapUtil.bytesToBimap(photo3), "photo3")));
        else
            o.put("photo3", JSONObject.NULL);

        // Optional strings that are null or empty are removed from the object rather than sent as
        // empty values.
        if (!StringUtil.isNullOrEmpty(grind_settings))
            o.put("grinder", grind_settings);
        else
            o.remove("grinder");
        if (!StringUtil.isNullOrEmpty(grinder1))
            o.put("grinder1", grinder1);
        else
            o.remove("grinder1");
        if (!StringUtil.isNullOrEmpty(grinder2))
            o.put("grinder2", grinder2);
        else
            o.remove("grinder2");
        o.put("userID", userID);
        o.put("origin", origin);
        o.put("roastery", roastery);
        if (!StringUtil.isNullOrEmpty(brewStepsJson))
            o.put("brewStepsJson", brewStepsJson);
        else
            o.remove("brewStepsJson");
        o.put("brewer", brewer);
        o.put("temperature", temperature);
        o.put("roastWebsite", website);
        // The servings key is removed while the counts go out as servingsPeople and
        // servingsWeightGram.
        o.remove("servings");
        o.put("servingsPeople", serving_people);
        o.put("servingsWeightGram", serving_weight_g);
        o.put("coffeeName", coffee_name);

        if (!StringUtil.isNullOrEmpty(wordsFromRoastery))
            o.put("wordsFromRoastery", wordsFromRoastery);
        else
            o.remove("wordsFromRoastery");
        o.put("waterWeightGram", water_amount);
        o.put("coffeeWeightGram", coffee_amount);
        o.put("recommended", recommended);
        o.put("uuid", uuid);
        o.put("isTest", isTest);
        o.put("roastLevel", roast_level);
        o.put("isPublic", isPublic);

        // An empty objectId leaves the object without one.
        if (!StringUtil.isNullOrEmpty(objectId))
            o.setObjectId(objectId);

        o.put("isDeleted", isDeleted);

        return o;
    }

    /**
     * Records the URL at once and makes it the cover if none is set yet: with only photo2 and
     * photo3 present, the cover is photo2's URL. The bytes then arrive through a background
     * download.
     */
    private void setPhoto(final ParseObject o, final String key) {
        switch (key) {
            case "photo1":
                setPhoto1Url(o.getParseFile(key).getUrl());
                break;
            case "photo2":
                setPhoto2Url(o.getParseFile(key).getUrl());
                break;
            case "photo3":
                setPhoto3Url(o.getParseFile(key).getUrl());
                break;
        }
        if (StringUtil.isNullOrEmpty(getCoverPhoto()))
            setCoverPhoto(o.getParseFile(key).getUrl());

        // Each photo download finishes on its own, in no order fixed here, and may complete after
        // the constructor returns.
        o.getParseFile(key).getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                // A failed download returns before the write below, so its null bytes do not go
                // over the stored photo.
                if (e != null)
                    return;
                switch (key) {
                    case "photo1":
                        setPhoto1(data);
                        break;
                    case "photo2":
                        setPhoto2(data);
                        break;
                    case "photo3":
                        setPhoto3(data);
                        break;
                }
                // keep the local history/bookmark flags when refreshing a stored brew
                Realm realm = RealmUtil.getRealm();
                // Each completed photo writes the whole instance, including bytes from any
                // downloads that finished earlier.
                if (new BrewDao(realm).isExsist(uuid)) {
                    Brew b = new BrewDao(realm).getBrew(uuid);
                    setHistory(b.isHistory());
                    setBookMark(b.isBookMark());
                    new BrewDao(realm).updateBrew(Brew.this);
                }
                RealmUtil.closeRealm(realm);
            }
        });
    }
}
