package co.priveza.android.brewguide.model;

import com.parse.ParseObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A brew guide creator: one row of the server's "BrewguideUser" class, naming the account (userId)
 * that may publish brew guides.
 */
public class BrewguideUser extends RealmObject {

    @PrimaryKey
    private String objectId;

    private String userId;
    private Date updatedAt;

    /**
     * Realm needs a public no-argument constructor.
     */
    public BrewguideUser() {
    }

    public BrewguideUser(ParseObject o) {
        objectId = o.getObjectId();
        userId = o.getString("userId");
        updatedAt = o.getUpdatedAt();
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
