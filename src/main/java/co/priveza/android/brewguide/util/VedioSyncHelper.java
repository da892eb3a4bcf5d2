package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.dao.VideoDao;
import co.priveza.android.brewguide.event.SyncVideoEvent;
import co.priveza.android.brewguide.model.Video;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Brings the stored tutorial videos in line with the server's "Tutorial" class, the way
 * BrewguideUserSyncHelper does for brew guide creators.
 */
public class VedioSyncHelper {
    /**
     * The Realm opened here is owned by syncData, which closes it on every path, including after
     * the background query returns.
     */
    public static void syncDB(Context context){
        Realm realm = RealmUtil.getRealm();
        syncData(context, realm);
    }

    private static void syncData(final Context context, final Realm realm){
        // Sync only runs when local videos already exist; the first download is the tutorial
        // screen's own.
        if(new VideoDao(realm).getAll().size() > 0){
            ParseQuery query = ParseQuery.getQuery("Tutorial");
            query.orderByDescending("updatedAt");
            query.findInBackground(new FindCallback() {
                @Override
                public void done(List list, ParseException e) {
                }

                @Override
                public void done(Object o, Throwable throwable) {
                    if (throwable == null) {
                        ArrayList<ParseObject> videoList = (ArrayList<ParseObject>) o;
                        Video compare = new VideoDao(realm).getLatest();

                        // The query is ordered by updatedAt descending, so index 0 is the newest
                        // server row. A full pass runs when it is newer than the newest local
                        // video, or when the counts differ (a row deleted on the server carries
                        // no newer timestamp). An empty server list removes every local video.
                        if (videoList.isEmpty()
                                || compare.getUpdatedAt() == null
                                || new Video(videoList.get(0)).getUpdatedAt().after(compare.getUpdatedAt())
                                || videoList.size() != new VideoDao(realm).getAll().size()) {

                            // Every server objectId, so the removal pass below keeps exactly these.
                            List<String> objectIdList = new ArrayList<>();

                            for (ParseObject object : videoList) {
                                Video video = new Video(object);
                                objectIdList.add(video.getObjectId());

                                if (new VideoDao(realm).isExsist(video.getObjectId())) {
                                    Video dbVideo = new VideoDao(realm).getByObjectId(video.getObjectId());

                                    if (dbVideo.getUpdatedAt() != null
                                            && video.getUpdatedAt().after(dbVideo.getUpdatedAt())) {
                                        new VideoDao(realm).update(video);
                                    } else if (dbVideo.getUpdatedAt() == null) {
                                        // A local video with no updatedAt only takes the server
                                        // timestamp. Its other fields are kept.
                                        dbVideo.setUpdatedAt(video.getUpdatedAt());
                                        new VideoDao(realm).update(dbVideo);
                                    }
                                } else {
                                    new VideoDao(realm).insert(video);
                                }
                            }

                            // remove local videos that no longer exist on the server
                            for (Video record : new VideoDao(realm).getAll()) {
                                if (!objectIdList.contains(record.getObjectId()))
                                    new VideoDao(realm).delete(record.getObjectId());
                            }
                        }
                    }
                    // Closed whether or not the query failed.
                    RealmUtil.closeRealm(realm);

                    // Posted after every answer, changed or not, and after a failure too: the
                    // tutorial screen fills its list from the stored videos only when this event
                    // comes, so without it a screen with stored videos would stay empty.
                    EventBus.getDefault().post(new SyncVideoEvent());
                }
            });
        }
        else
            RealmUtil.closeRealm(realm);
    }
}
