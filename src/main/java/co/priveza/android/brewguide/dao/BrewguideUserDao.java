/*
 * Stores and reads BrewguideUser records through a caller-supplied Realm. The pattern matches the
 * brew access code: writes are wrapped in begin and commit, and reads return detached copies made
 * with copyFromRealm. Lookups match on objectId, and one existence check matches on userId
 * instead. A missing record yields null from the getters and false from the checks.
 */
package co.priveza.android.brewguide.dao;

import co.priveza.android.brewguide.model.BrewguideUser;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:
 * Communication interface between Realm and app for BrewguideUser related data.
 **/
public class BrewguideUserDao {

    /**
     * Owned by the caller; every query and transaction here runs on it.
     */
    private Realm realm;

    public BrewguideUserDao(Realm realm) {
        this.realm = realm;
    }

    /** insert a brewguideUser **/
    public void insert(BrewguideUser brewguideUser) {
        realm.beginTransaction();
        // The managed copy returned inside the transaction is not kept.
        BrewguideUser newBrewguideUser = realm.copyToRealm(brewguideUser);
        realm.commitTransaction();
    }

    /** get all brewguideUsers **/
    public List<BrewguideUser> getAll() {
        List<BrewguideUser> brewguideUsers = new ArrayList<>();

        brewguideUsers.addAll(
                realm.copyFromRealm(realm.where(BrewguideUser.class).findAll()));

        return brewguideUsers;
    }

    /** get one brewguideUser by objectId **/
    public BrewguideUser getByObjectId(String objectId) {
        BrewguideUser brewguideUser;

        brewguideUser = realm.where(BrewguideUser.class)
                .equalTo("objectId", objectId)
                .findFirst();
        // A null from findFirst passes straight through, so callers must check the result.
        if (brewguideUser != null)
            brewguideUser = realm.copyFromRealm(brewguideUser);

        return brewguideUser;
    }

    /** get the latest brewguideUser **/
    public BrewguideUser getLatest() {
        BrewguideUser brewguideUser;

        // Sorting on updatedAt descending puts the most recently updated user first.
        brewguideUser = realm.where(BrewguideUser.class)
                .sort("updatedAt", Sort.DESCENDING)
                .findFirst();

        if (brewguideUser == null){
            return null;
        }else{
            brewguideUser = realm.copyFromRealm(brewguideUser);
            return brewguideUser;
        }

    }

    /** check if the brewguideUser exsist **/
    public boolean isExsist(String objectId){
        BrewguideUser brewguideUser = realm.where(BrewguideUser.class)
                .equalTo("objectId", objectId)
                .findFirst();

        if (brewguideUser!=null){
            return true;
        }else{
            return false;
        }
    }

    /** check if the brewguideUser exsist by userId **/
    public boolean isExsistByUserId(String userId){
        // This check matches the userId field, not objectId as isExsist does.
        BrewguideUser brewguideUser = realm.where(BrewguideUser.class)
                .equalTo("userId", userId)
                .findFirst();

        if (brewguideUser!=null){
            return true;
        }else{
            return false;
        }
    }

    /** update one brewguideUser **/
    public BrewguideUser update(BrewguideUser brewguideUser) {

        realm.beginTransaction();
        // Inserts the user or replaces the stored row with the same primary key, and returns the
        // managed object.
        BrewguideUser updatedBrewguideUser = realm.copyToRealmOrUpdate(brewguideUser);
        realm.commitTransaction();

        return updatedBrewguideUser;
    }

    /** delete one brewguideUser **/
    public void delete(String objectId) {

        BrewguideUser brewguideUser = realm.where(BrewguideUser.class)
                .equalTo("objectId", objectId)
                .findFirst();
        // An unknown objectId is a no-op, and no transaction is opened.
        if (brewguideUser == null)
            return;

        realm.beginTransaction();
        brewguideUser.deleteFromRealm();
        realm.commitTransaction();
    }
}
