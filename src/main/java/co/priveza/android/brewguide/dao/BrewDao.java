/*
 * Stores and reads Brew records through a Realm handed in by the caller. Every write begins a
 * transaction, copies or deletes the object, and commits. Every read that returns data copies the
 * managed results out with copyFromRealm, so callers hold detached objects whose later changes
 * reach storage only when passed back through updateBrew. The three search methods first call the
 * matching list getter and then filter those detached copies in memory with one shared
 * case-insensitive substring test.
 */
package co.priveza.android.brewguide.dao;

import co.priveza.android.brewguide.model.Brew;
import co.priveza.communications.scaleService.gatt.Log;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description:
 * Communication interface between Realm and app for Brew related data.
 **/
public class BrewDao {
    /**
     * Supplied by the caller and used for every query and transaction; this class never opens or
     * closes it.
     */
    private Realm realm;

    public BrewDao(Realm realm) {
        this.realm = realm;
    }

    /** insert a brew **/
    public void insert(Brew brew) {
        Log.v("Brewdao","insert brew " +brew.getCoffeeName());
        realm.beginTransaction();
        // copyToRealm has to run between beginTransaction and commitTransaction; the managed
        // object it returns is dropped, so the caller keeps only its own unmanaged instance.
        Brew newBrew = realm.copyToRealm(brew);
        realm.commitTransaction();
    }

    /** get all brews **/
    public List<Brew> getAllBrews() {
        List<Brew> brews = new ArrayList<>();

        // copyFromRealm turns the managed RealmResults into plain objects, so the returned list
        // can be read after this Realm changes or closes.
        brews.addAll(realm.copyFromRealm(realm.where(Brew.class).findAll()));

        return brews;
    }

    /** get recommended brews
     * the first 3 brews of the ascending recommended list,
     * in the order of 3rd, 2nd, 1st
     **/
    public List<Brew> getRecommendedBrews() {
        List<Brew> brews = new ArrayList<>();
        List<Brew> brewsList = new ArrayList<>();

        // Brews whose recommended value is 0 are left out, and the rest are ordered with the
        // smallest value first.
        brewsList.addAll(realm.copyFromRealm(realm.where(Brew.class)
                .notEqualTo("recommended", 0)
                .sort("recommended", Sort.ASCENDING)
                .findAll()));

        // Only the three smallest ranks are kept, in reverse. For example, ranks 1, 2, 4, 7 return
        // the brews ranked 4, 2, 1.
        if (brewsList.size()>=3){
            brews.add(brewsList.get(2));
            brews.add(brewsList.get(1));
            brews.add(brewsList.get(0));
        }else{
            // With fewer than three, all are reversed: ranks 1 and 2 give 2 then 1. No match gives
            // an empty list.
            brews.addAll(brewsList);
            Collections.reverse(brews);
        }

        return brews;
    }

    /** get history brews **/
    public List<Brew> getHistoryBrews() {
        List<Brew> brews = new ArrayList<>();

        brews.addAll(realm.copyFromRealm(realm.where(Brew.class).equalTo("isHistory", true).findAll()));

        return brews;
    }

    /** get bookmarked brews **/
    public List<Brew> getBookMarkBrews() {
        List<Brew> brews = new ArrayList<>();

        brews.addAll(realm.copyFromRealm(realm.where(Brew.class).equalTo("isBookMark", true).findAll()));

        return brews;
    }

    /** get my brews **/
    public List<Brew> getMyBrews(String userId) {
        List<Brew> brews = new ArrayList<>();

        brews.addAll(realm.copyFromRealm(realm.where(Brew.class).equalTo("userID", userId).findAll()));

        return brews;
    }

    /** get one brew by uuid **/
    public Brew getBrew(String uuid) {
        Brew brew;

        brew = realm.where(Brew.class).equalTo("uuid", uuid).findFirst();
        // findFirst gives null when no brew has this uuid; only a found brew is copied, so callers
        // must handle a null result.
        if (brew != null)
            brew = realm.copyFromRealm(brew);

        return brew;
    }

    /** get one brew by objectId **/
    public Brew getBrewByObjectId(String objectId) {
        Brew brew;

        brew = realm.where(Brew.class).equalTo("objectId", objectId).findFirst();
        if (brew != null)
            brew = realm.copyFromRealm(brew);

        return brew;
    }

    /** get the latest brew order by updatedAt time**/
    public Brew getLatestBrew() {
        Brew brew;

        // Newest updatedAt first; only the single latest row is copied, and none gives null.
        brew = realm.where(Brew.class)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst();
        if (brew != null)
            brew = realm.copyFromRealm(brew);

        return brew;
    }

    /** check if the brew exsist by uuid **/
    public boolean isExsist(String uuid){
        // Checks presence on the managed result without copying it.
        Brew brew = realm.where(Brew.class).equalTo("uuid", uuid).findFirst();
        if (brew!=null){
            return true;
        }else{
            return false;
        }
    }

    /** check if the brew exsist by objectId **/
    public boolean isExsistByObjectId (String objectId){
        Brew brew = realm.where(Brew.class).equalTo("objectId", objectId).findFirst();
        if (brew!=null){
            return true;
        }else{
            return false;
        }
    }

    /** search brews
     * search by (1)coffee name (2)brewer (3)roastery (4)roast level
     * **/
    public List<Brew> searchBrews(String searchText) {
        List<Brew> brews = new ArrayList<>();
        List<Brew> resultBrews = new ArrayList<>();
        // The keyword is lowercased once, and each field is lowercased before the test, so "eth"
        // matches "Ethiopia". An empty search string matches every brew, because contains("") is
        // true.
        String keyWord = searchText.toLowerCase();

        // The search loads every brew through getAllBrews and filters in memory rather than in a
        // Realm query.
        brews.addAll(getAllBrews());

        for (int i = 0; i!=brews.size(); i++){
            Brew brew = brews.get(i);
            Log.v("Brewdao", "Checking for string: " + brew.getCoffeeName());
            // A brew is kept if any one of the four fields contains the keyword. All four are
            // dereferenced, so each must be non-null.
            if (brew.getCoffeeName().toLowerCase().contains(keyWord)
                    ||brew.getBrewer().toLowerCase().contains(keyWord)
                    ||brew.getRoastery().toLowerCase().contains(keyWord)
                    ||brew.getRoastLevel().toLowerCase().contains(keyWord)){
                resultBrews.add(brew);
            }
        }

        return resultBrews;
    }

    /** search book mark brews
     * search by (1)coffee name (2)brewer (3)roastery (4)roast level
     * **/
    public List<Brew> searchBookMarkBrews(String searchText) {
        List<Brew> brews = new ArrayList<>();
        List<Brew> resultBrews = new ArrayList<>();
        String keyWord = searchText.toLowerCase();

        // Same test as searchBrews, limited to brews with isBookMark set.
        brews.addAll(getBookMarkBrews());

        for (int i = 0; i!=brews.size(); i++){
            Brew brew = brews.get(i);
            Log.v("Brewdao", "Checking for string: " + brew.getCoffeeName());
            if (brew.getCoffeeName().toLowerCase().contains(keyWord)
                    ||brew.getBrewer().toLowerCase().contains(keyWord)
                    ||brew.getRoastery().toLowerCase().contains(keyWord)
                    ||brew.getRoastLevel().toLowerCase().contains(keyWord)){
                resultBrews.add(brew);
            }
        }

        return resultBrews;
    }

    /** search my brews
     * search by (1)coffee name (2)brewer (3)roastery (4)roast level
     * **/
    public List<Brew> searchMyBrews(String userId, String searchText) {
        List<Brew> brews = new ArrayList<>();
        List<Brew> resultBrews = new ArrayList<>();
        String keyWord = searchText.toLowerCase();

        // Same test as searchBrews, limited to brews whose userID equals userId.
        brews.addAll(getMyBrews(userId));

        for (int i = 0; i!=brews.size(); i++){
            Brew brew = brews.get(i);
            Log.v("Brewdao", "Checking for string: " + brew.getCoffeeName());
            if (brew.getCoffeeName().toLowerCase().contains(keyWord)
                    ||brew.getBrewer().toLowerCase().contains(keyWord)
                    ||brew.getRoastery().toLowerCase().contains(keyWord)
                    ||brew.getRoastLevel().toLowerCase().contains(keyWord)){
                resultBrews.add(brew);
            }
        }

        return resultBrews;
    }

    /** update one brew **/
    public Brew updateBrew(Brew brew) {
        realm.beginTransaction();
        // copyToRealmOrUpdate inserts the brew or overwrites the row with the same primary key.
        // Unlike the getters, it returns a managed object tied to this Realm.
        Brew updatedBrew = realm.copyToRealmOrUpdate(brew);
        realm.commitTransaction();
        return updatedBrew;
    }

    /** delete one brew **/
    public void deleteBrew(String uuid) {
        // The lookup runs outside the transaction. An unknown uuid returns early, so no empty
        // transaction is opened.
        Brew brew = realm.where(Brew.class).equalTo("uuid", uuid).findFirst();
        if (brew == null)
            return;
        realm.beginTransaction();
        brew.deleteFromRealm();
        realm.commitTransaction();
    }

}
