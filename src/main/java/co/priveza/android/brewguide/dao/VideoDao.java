package co.priveza.android.brewguide.dao;

import co.priveza.android.brewguide.model.Video;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:
 * Communication interface between Realm and app for Video related data.
 **/
public class VideoDao {

    private Realm realm;

    /**
     * The Realm is supplied and closed by the caller.
     */
    public VideoDao(Realm realm) {
        this.realm = realm;
    }

    /** insert a video **/
    public void insert(Video video) {
        realm.beginTransaction();
        Video newVideo = realm.copyToRealm(video);
        realm.commitTransaction();
    }

    /** get all videos **/
    public List<Video> getAll() {
        // Detached copies, safe to read after the Realm closes.
        List<Video> videos = new ArrayList<>();

        videos.addAll(
                realm.copyFromRealm(realm.where(Video.class).findAll()));

        return videos;
    }

    /** get one video by objectId **/
    public Video getByObjectId(String objectId) {
        Video video;

        video = realm.where(Video.class)
                .equalTo("objectId", objectId)
                .findFirst();
        if (video != null)
            video = realm.copyFromRealm(video);

        return video;
    }

    /** get the latest video order by updatedAt descending **/
    public Video getLatest() {
        // Sorted newest updatedAt first; only the first row is copied, and none gives null.
        Video video;

        video = realm.where(Video.class)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst();
        if (video != null)
            video = realm.copyFromRealm(video);

        return video;
    }

    /** check if the video exsist by objectId **/
    public boolean isExsist(String objectId){
        Video video = realm.where(Video.class)
                .equalTo("objectId", objectId)
                .findFirst();

        if (video!=null){
            return true;
        }else{
            return false;
        }
    }

    /** update one video **/
    public Video update(Video video) {

        // Inserts, or replaces by primary key. The returned object is managed.
        realm.beginTransaction();
        Video updatedVideo = realm.copyToRealmOrUpdate(video);
        realm.commitTransaction();

        return updatedVideo;
    }

    /** delete one video **/
    public void delete(String objectId) {

        Video video = realm.where(Video.class)
                .equalTo("objectId", objectId)
                .findFirst();
        if (video == null)
            return;

        realm.beginTransaction();
        video.deleteFromRealm();
        realm.commitTransaction();
    }

}
