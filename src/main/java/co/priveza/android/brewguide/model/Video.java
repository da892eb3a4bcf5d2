package co.priveza.android.brewguide.model;

import com.parse.ParseObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A tutorial from the server's "Tutorial" class, or a category header of the tutorial list. Only
 * the videos are stored; headers exist only in the list, with isSection and title set.
 */
public class Video extends RealmObject {

    @Ignore
    private boolean isSection = false;

    @PrimaryKey
    private String objectId;

    private String title;
    private String subtitle;
    private String category;
    private String url;
    /**
     * How the url is played, e.g. "video_youtube".
     */
    private String contentType;
    /**
     * An ISO 8601 duration such as "PT4M5S", as the YouTube Data API gives it.
     */
    private String duration;
    private String thumbnail; // image url
    private Date updatedAt;

    /**
     * Realm needs a public no-argument constructor; the tutorial list also builds headers with it.
     */
    public Video() {
    }

    /**
     * Builds a video from a "Tutorial" row. duration and thumbnail may be absent; for YouTube
     * videos the tutorial screen fills them in from YouTube.
     */
    public Video(ParseObject o) {
        objectId = o.getObjectId();
        title = o.getString("title");
        subtitle = o.getString("subtitle");
        category = o.getString("category");
        url = o.getString("url");
        contentType = o.getString("contentType");
        duration = o.getString("duration");
        thumbnail = o.getString("thumbnail");
        updatedAt = o.getUpdatedAt();
    }

    public boolean isSection() {
        return isSection;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * The video's title, or the category name of a header.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
