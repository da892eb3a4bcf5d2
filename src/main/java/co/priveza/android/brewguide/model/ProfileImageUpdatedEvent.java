package co.priveza.android.brewguide.model;

/**
 * Posted by AccountPreference once a downloaded profile image was written: type 0 for the icon,
 * 1 for the photo. It is posted after a failed write too.
 */
public class ProfileImageUpdatedEvent {

    private final int type;

    public ProfileImageUpdatedEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
