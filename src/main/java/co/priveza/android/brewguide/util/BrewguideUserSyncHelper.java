/*
 * Brings the local Realm table of BrewguideUser records in line with the Parse BrewguideUser
 * class. syncDB opens a Realm and hands it to syncData, which queries the server in the background
 * only when local users already exist. The callback inserts new users, updates newer ones,
 * backfills missing local timestamps and deletes local users the server no longer lists. The Realm
 * is closed either directly when the table is empty or at the end of the callback, so it must stay
 * open until the query completes.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.model.BrewguideUser;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class BrewguideUserSyncHelper {
    public static void syncDB(Context context){
        Realm realm= RealmUtil.getRealm();
        syncData(context,realm);
    }

    private static void syncData(final Context context, final Realm realm){
        // With no local users nothing is fetched, and the else branch closes the Realm right away.
        if(new BrewguideUserDao(realm).getAll().size()>0){
            ParseQuery<ParseObject> query = ParseQuery.getQuery("BrewguideUser");
            query.orderByDescending("updatedAt");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> brewguideUserList, ParseException e) {
                    if (e == null) {

                        // If getLatest returns null, the callback skips all work and only closes
                        // the Realm.
                        BrewguideUser compare=new BrewguideUserDao(realm).getLatest();

                        if(compare!=null){
                            // The query is ordered by updatedAt descending, so index 0 is the
                            // newest server record; an empty server list has none.
                            BrewguideUser latest= brewguideUserList.isEmpty() ? null : new BrewguideUser(brewguideUserList.get(0));
                            // A full pass runs when the newest server record is newer than the
                            // newest local one, or when the counts differ. The count check catches
                            // server-side deletions that carry no newer timestamp. An empty server
                            // list removes every local user.
                            if(latest==null||latest.getUpdatedAt().compareTo(compare.getUpdatedAt())==1||brewguideUserList.size()!=new BrewguideUserDao(realm).getAll().size()){

                                // Collects every server objectId so the delete pass can tell which
                                // local users are gone.
                                List<String> objectIdList = new ArrayList<>();

                                for(ParseObject object:brewguideUserList){
                                    BrewguideUser user=new BrewguideUser(object);
                                    objectIdList.add(user.getObjectId());

                                    // Example: the server has 5 users, the local table has 6 with
                                    // the same newest timestamp; the counts differ, so this pass
                                    // runs and the delete loop removes the extra one.
                                    if (new BrewguideUserDao(realm)
                                            .isExsist(user.getObjectId())) {
                                        BrewguideUser dbUser = new BrewguideUserDao(realm).
                                                getByObjectId(user.getObjectId());

                                        if (user.getObjectId()
                                                .equals(dbUser.getObjectId()) && dbUser.getUpdatedAt()!=null&&user.getUpdatedAt()
                                                .compareTo(dbUser.getUpdatedAt()) == 1) {
                                            // Only a strictly newer server timestamp replaces the
                                            // stored user.
                                            new BrewguideUserDao(realm).update(user);
                                        }
                                        else{
                                            // A stored user without updatedAt gets only the server
                                            // timestamp copied in, keeping its other fields, so
                                            // the next sync can compare dates.
                                            if (user.getObjectId().equals(dbUser.getObjectId()) && dbUser.getUpdatedAt()==null){
                                                dbUser.setUpdatedAt(user.getUpdatedAt());
                                                new BrewguideUserDao(realm).update(dbUser);
                                            }
                                        }
                                    }
                                    else{
                                        // Users the server has but the local table lacks are
                                        // inserted.
                                        new BrewguideUserDao(realm).insert(user);
                                    }
                                }
                                 // remove local users that no longer exist on the server
                                 for(BrewguideUser record:new BrewguideUserDao(realm).getAll()){
                                String ObjectId=record.getObjectId();
                                // objectIdList holds every id from the server list, so any id
                                // missing from it is deleted locally.
                                if(!objectIdList.contains(ObjectId))
                                    new BrewguideUserDao(realm).delete(ObjectId);
                                 }

                            }
                        }
                    }
                    // Runs after a failed query as well, so the Realm opened in syncDB is
                    // released.
                    RealmUtil.closeRealm(realm);
                }
            });
        }
        else
            RealmUtil.closeRealm(realm);
    }
}
