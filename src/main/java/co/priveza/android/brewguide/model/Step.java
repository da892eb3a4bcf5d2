package co.priveza.android.brewguide.model;

import android.content.Context;

import co.priveza.android.brewguide.R;

import java.io.Serializable;

/**
 * One step of a brew. Steps travel between screens as a Serializable extra and are kept inside a
 * Brew as JSON (Gson, field by field), so the field names below are the JSON keys.
 *
 * Amounts are in grams and times in seconds, whatever units the screens show. For the auto pause
 * and the alert sound, slot 0 is the weight target and slot 1 the time target (only
 * AMOUNT_DURATION steps use slot 1); 0 means "off".
 */
public class Step implements Serializable {

    public enum Type {
        AMOUNT,
        DURATION,
        TEXT,
        AMOUNT_DURATION,
        FLOWRATE_INDICATOR
    }

    /** AMOUNT steps are COFFEE or WATER; DURATION steps are STIR, POUR, PRESS or WAIT. */
    public enum SubType {
        COFFEE,
        WATER,
        STIR,
        POUR,
        PRESS,
        WAIT
    }

    private int index;
    private Type type;
    private SubType subType;
    private String title;
    private String description;
    private float amount;       // g
    private int duration;       // sec
    private int autoPause0;     // sec
    private int autoPause1;     // sec
    /**
     * The chosen sound as its position in getOptionsResourceIdArr() plus one, 0 for no sound. The
     * position rather than the resource id is kept, because the JSON is stored on the server and
     * resource ids change from one build to the next.
     */
    private int alertSound0;
    private int alertSound1;

    /**
     * The string resources naming the alert sounds the scale can play, in picker order. The
     * screens preselect high_voice for a new step.
     */
    public static int[] getOptionsResourceIdArr() {
        return new int[]{R.string.low_voice, R.string.high_voice};
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Type getStepType() {
        return type;
    }

    public void setStepType(Type type) {
        this.type = type;
    }

    public SubType getStepSubType() {
        return subType;
    }

    public void setStepSubType(SubType subType) {
        this.subType = subType;
    }

    public String getStepTitle() {
        return title;
    }

    public void setStepTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the amount in grams
     */
    public float getAmount() {
        return amount;
    }

    /**
     * @param amount the amount in grams
     */
    public void setAmount(float amount) {
        this.amount = amount;
    }

    /**
     * @return the duration in seconds
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @param duration the duration in seconds
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getAutoPause0() {
        return autoPause0;
    }

    public void setAutoPause0(int autoPause0) {
        this.autoPause0 = autoPause0;
    }

    public int getAutoPause1() {
        return autoPause1;
    }

    public void setAutoPause1(int autoPause1) {
        this.autoPause1 = autoPause1;
    }

    /**
     * @return 0 when no sound is set, otherwise the sound's number (see alertSound0)
     */
    public int getAlertSound0() {
        return alertSound0;
    }

    /**
     * @param resourceId the string resource of the chosen sound, one of getOptionsResourceIdArr()
     */
    public void setAlertSound0(int resourceId) {
        this.alertSound0 = toSoundNumber(resourceId);
    }

    /**
     * @return the display name of the sound, or "" when no sound is set
     */
    public String getAlertSound0(Context context) {
        return toSoundName(context, alertSound0);
    }

    public int getAlertSound1() {
        return alertSound1;
    }

    public String getAlertSound1(Context context) {
        return toSoundName(context, alertSound1);
    }

    public void setAlertSound1(int resourceId) {
        this.alertSound1 = toSoundNumber(resourceId);
    }

    private static int toSoundNumber(int resourceId) {
        int[] options = getOptionsResourceIdArr();
        for (int i = 0; i < options.length; i++) {
            if (options[i] == resourceId) {
                return i + 1;
            }
        }
        return 0;
    }

    private static String toSoundName(Context context, int soundNumber) {
        int[] options = getOptionsResourceIdArr();
        if (soundNumber < 1 || soundNumber > options.length) {
            return "";
        }
        return context.getResources().getString(options[soundNumber - 1]);
    }
}
