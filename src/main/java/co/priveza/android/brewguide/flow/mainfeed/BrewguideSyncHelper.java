/*
 * Pulls Brewguide rows from Parse into the local Realm store. syncDB merges the full set visible
 * to the user, their own rows plus every public one, into the local brews, then deletes any local
 * brew the server did not return; syncOneData refreshes one brew by uuid. Both open a Realm, run
 * the query in the background and close that Realm inside the callback, or at once when a full
 * sync has no local brews. Listeners learn of results through sticky EventBus posts: SyncBrewEvent
 * when the local data was merged and, for a full sync, SyncFinishEvent at the end of the merge
 * callback.
 */
package co.priveza.android.brewguide.flow.mainfeed;

import android.content.Context;
import android.util.Log;

import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BrewguideSyncHelper {
    /**
     * The Realm opened here is handed on, and the query callback closes it; with no local brews,
     * syncData closes it at once.
     */
    public static void syncDB(final Context context){
        Realm realm = RealmUtil.getRealm();
        syncData(context, realm);
    }

    private static void syncData(final Context context, final Realm realm){
        // Local brews are read here only to decide whether to query at all; the merge below reads
        // the store again.
        BrewDao brewDao = new BrewDao(realm);
        List<Brew> brews = brewDao.getAllBrews();

        // A full sync runs only when the local store already holds at least one brew; an empty
        // store stays empty and no SyncFinishEvent is posted.
        if(brews.size() > 0) {
            final AccountPreference actPref = new AccountPreference(context);
            // Two queries on the same class are joined with or: rows whose userID is the current
            // account's, plus every row flagged public.
            ParseQuery<ParseObject> ownQuery = ParseQuery.getQuery("Brewguide");
            ownQuery.whereEqualTo("userID", actPref.getUserId());
            ParseQuery<ParseObject> publicQuery = ParseQuery.getQuery("Brewguide");
            publicQuery.whereEqualTo("isPublic", true);
            List<ParseQuery<ParseObject>> queries = new ArrayList<>();
            queries.add(ownQuery);
            queries.add(publicQuery);
            ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
            // Newest first, so results.get(0) below is the most recently updated remote brew, the
            // one the freshness check compares against.
            mainQuery.orderByDescending("updatedAt");
            mainQuery.findInBackground(new FindCallback(){
                // This overload only logs the outcome and releases the realm; the merge and both
                // events come from the Object overload below.
                @Override
                public void done(List list, ParseException e) {
                    if(e == null){
                        Log.i("測試","query success, list size:"+list.size());
                    }else{
                        Log.i("測試","query failed:"+e.toString());
                    }

                    RealmUtil.closeRealm(realm);
                }

                // Merge callback: on success it checks freshness and merges, on failure it only
                // logs, and either way it closes the realm and posts SyncFinishEvent.
                @Override
                public void done(Object o, Throwable e) {
                    if(e == null) {
                        // Read before any write, so the check below compares against the store as
                        // it was before this merge.
                        Brew lastBrew = new BrewDao(realm).getLatestBrew();
                        @SuppressWarnings("unchecked")
                        ArrayList<ParseObject> results = (ArrayList<ParseObject>) o;

                        // Merges only when the newest remote brew is newer than the latest local
                        // one, or when the counts differ; otherwise local data stays as it is.
                        // When no local brew has a timestamp yet (none came from the server), or
                        // none is stored any more, it always merges; so does an empty remote
                        // list, which removes every local brew.
                        if(lastBrew == null || lastBrew.getUpdatedAt() == null || results.isEmpty() ||
                                new Brew(results.get(0)).getUpdatedAt().compareTo(lastBrew.getUpdatedAt()) == 1 ||
                                results.size() != new BrewDao(realm).getAllBrews().size()) {
                            // Collects the uuid of every remote brew that is not deleted; any
                            // local brew missing from this list is removed in the pass below.
                            List<String> uuidList = new ArrayList<>();

                            for (ParseObject bo : results) {
                                Brew brew = new Brew(bo);

                                // A remote brew flagged deleted is neither stored nor added to
                                // uuidList, so its local copy, if any, is removed by the pass
                                // below.
                                if(brew.isDeleted()){
                                    continue;
                                }

                                uuidList.add(brew.getUuid());

                                // For a known uuid, the remote copy replaces the local one only
                                // when its updatedAt is strictly later: local 10:00 with remote
                                // 10:05 updates, while equal timestamps leave the row untouched.
                                if (new BrewDao(realm).isExsist(brew.getUuid())) {
                                    Brew brewDb = new BrewDao(realm).getBrew(brew.getUuid());
                                    if(brew.getUuid().equals(brewDb.getUuid())
                                            && brewDb.getUpdatedAt() != null
                                            && brew.getUpdatedAt().compareTo(brewDb.getUpdatedAt())==1) {
                                        // Bookmark and history are local-only flags, so they are
                                        // copied from the stored row before it is overwritten.
                                        brew.setBookMark(brewDb.isBookMark());
                                        brew.setHistory(brewDb.isHistory());
                                        new BrewDao(realm).updateBrew(brew);
                                    }else{
                                        // A local row with no timestamp only takes the remote
                                        // updatedAt; its other fields stay as stored.
                                        if(brew.getUuid().equals(brewDb.getUuid()) && brewDb.getUpdatedAt() == null){
                                            brewDb.setUpdatedAt(brew.getUpdatedAt());
                                            new BrewDao(realm).updateBrew(brewDb);
                                        }
                                        continue;
                                    }
                                } else {
                                    // For an unknown uuid, the remote brew is stored as a new row.
                                    new BrewDao(realm).insert(brew);
                                }
                            }

                            //核對正確性
                            List<Brew> brewsList = new BrewDao(realm).getAllBrews();
                            // Removal pass: with local uuids A, B and C and a remote list of A and
                            // C (B deleted or absent), only A and C remain; a local brew the
                            // server did not return is removed whatever its origin.
                            for(Brew brew : brewsList){
                                String uuid = brew.getUuid();
                                if(!uuidList.contains(uuid)){
                                    new BrewDao(realm).deleteBrew(uuid);
                                }
                            }

                            // Posted only when the merge branch ran, so list screens reload after
                            // a merge and not after a skipped one.
                            EventBus.getDefault().postSticky(new SyncBrewEvent());
                        }

                        Log.i("測試","sync data done");
                        RealmUtil.closeRealm(realm);
                    }else{
                        Log.i("測試","throwable:"+e.toString());
                        RealmUtil.closeRealm(realm);
                    }

                    // Posted after both success and failure, and posted sticky, so the latest one
                    // stays retrievable from EventBus after it is sent.
                    EventBus.getDefault().postSticky(new SyncFinishEvent());
                }
            });
        } else {
            // There is nothing to merge against, so the realm is closed here instead of in a
            // callback.
            RealmUtil.closeRealm(realm);
        }
    }

    /**
     * Fetches the Brewguide row with this uuid and applies the first result to the local store
     * according to its deleted flag, owner and public flag.
     */
    public static void syncOneData(final Context context, final String uuid){
        final Realm realm = RealmUtil.getRealm();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Brewguide");
        query.whereEqualTo("uuid", uuid);
        query.findInBackground(new FindCallback() {
            // This overload only releases the realm.
            @Override
            public void done(List list, ParseException e) {
                RealmUtil.closeRealm(realm);
            }

            @Override
            public void done(Object o, Throwable e) {
                if(e == null){
                    @SuppressWarnings("unchecked")
                    ArrayList<ParseObject> results = (ArrayList<ParseObject>) o;

                    // When the server has no row for the uuid, the local store is left as it is
                    // and no event is posted.
                    if(results.size() > 0){
                        // brewDb is built from the server row, not read from Realm.
                        Brew brewDb = new Brew(results.get(0));
                        // Bookmark and history exist only locally, so the stored copy's are kept.
                        if (new BrewDao(realm).isExsist(uuid)) {
                            Brew stored = new BrewDao(realm).getBrew(uuid);
                            brewDb.setBookMark(stored.isBookMark());
                            brewDb.setHistory(stored.isHistory());
                        }
                        // A deleted row removes the local copy; a row owned by the current account
                        // is inserted or updated whatever its public flag; another user's public
                        // row is inserted or updated; another user's private row removes the local
                        // copy.
                        if(!brewDb.isDeleted()) {
                            if (new AccountPreference(context).getUserId().equals(brewDb.getUserID())) {
                                if (new BrewDao(realm).isExsist(uuid)) {
                                    new BrewDao(realm).updateBrew(brewDb);
                                } else {
                                    new BrewDao(realm).insert(brewDb);
                                }
                            } else {
                                if (brewDb.isPublic()) {
                                    if (new BrewDao(realm).isExsist(uuid)) {
                                        new BrewDao(realm).updateBrew(brewDb);
                                    } else {
                                        new BrewDao(realm).insert(brewDb);
                                    }
                                } else {
                                    if (new BrewDao(realm).isExsist(uuid)) {
                                        new BrewDao(realm).deleteBrew(uuid);
                                    }
                                }
                            }
                        } else {
                            if(new BrewDao(realm).isExsist(uuid)){
                                new BrewDao(realm).deleteBrew(uuid);
                            }
                        }
                        // Posted whenever a server row was found, whether the local store gained,
                        // changed or lost the brew.
                        EventBus.getDefault().postSticky(new SyncBrewEvent());
                    }
                }

                // Runs on success and on failure alike, releasing the realm opened above.
                RealmUtil.closeRealm(realm);
            }
        });
    }
}
