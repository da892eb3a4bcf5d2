/*
 * Exercises the DAOs against the local Realm store the way screens and sync helpers call them. It
 * covers the order and filtering of the brew lists, lookups by uuid and by server objectId,
 * writing back detached copies, deleting keys that are absent, and steps surviving both the store
 * and a server row. open clears the store and opens one Realm that all the DAOs in a test share,
 * and close releases it after each test. The last tests cover day counting, a profile location
 * announced on the EventBus, and syncs that remove local rows the server does not have.
 */
package co.priveza.android.brewguide.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.flow.mainfeed.BrewguideSyncHelper;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.model.ProfileCountryUpdateEvent;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.model.Video;
import co.priveza.android.brewguide.util.BrewguideUserSyncHelper;
import co.priveza.android.brewguide.util.DateUtil;
import co.priveza.android.brewguide.util.RealmUtil;

import com.parse.ParseObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store through the DAOs, as the screens and sync helpers call them. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private Realm realm;
    /**
     * Wraps the Realm opened in open; DAOs built inside tests wrap that same instance.
     */
    private BrewDao brews;

    @Before
    public void open() {
        // Each test starts with no rows, so counts and order depend only on what the test inserts.
        TestSupport.clearStore();
        realm = RealmUtil.getRealm();
        brews = new BrewDao(realm);
    }

    @After
    public void close() {
        RealmUtil.closeRealm(realm);
    }

    /**
     * Sets only the four fields that search covers, plus a fresh uuid as the key.
     */
    private static Brew brew(String name, String brewer, String roastery, String roastLevel) {
        Brew brew = new Brew();
        brew.setUuid(UUID.randomUUID().toString());
        brew.setCoffeeName(name);
        brew.setBrewer(brewer);
        brew.setRoastery(roastery);
        brew.setRoastLevel(roastLevel);
        return brew;
    }

    private static List<String> names(List<Brew> list) {
        List<String> names = new ArrayList<>();
        for (Brew brew : list) {
            names.add(brew.getCoffeeName());
        }
        return names;
    }

    @Test
    public void recommendedBrewsAreTheFirstThreeInReverse() {
        // An empty store gives an empty list, not null.
        assertTrue(brews.getRecommendedBrews().isEmpty());
        List<String> uuids = new ArrayList<>();
        for (int recommended : new int[]{7, 0, 2, 5, 1}) {
            Brew brew = brew("r" + recommended, "V60", "Roastery", "3.Medium");
            brew.setRecommended(recommended);
            brews.insert(brew);
            uuids.add(brew.getUuid());
        }
        // Zero is skipped and the three lowest values come highest first: of 7, 0, 2, 5 and 1, the
        // lowest nonzero values are 1, 2 and 5, shown as r5, r2, r1.
        assertEquals(Arrays.asList("r5", "r2", "r1"), names(brews.getRecommendedBrews()));

        brews.deleteBrew(uuids.get(3)); // 5
        brews.deleteBrew(uuids.get(4)); // 1
        // With 5 and 1 gone, only 2 and 7 are left, giving r7, r2; r0 stays out even though a
        // third place is free.
        assertEquals(Arrays.asList("r7", "r2"), names(brews.getRecommendedBrews()));
    }

    @Test
    public void searchAndTheHistoryBookmarkAndOwnLists() {
        Brew yirga = brew("Ethiopia Yirgacheffe", "V60", "Blue Roasters", "1.Light");
        yirga.setHistory(true);
        yirga.setBookMark(true);
        yirga.setUserID("u1");
        Brew house = brew("House Blend", "Chemex", "Dark Horse", "5.Dark");
        house.setBookMark(true);
        house.setUserID("u2");
        Brew kenya = brew("Kenya AA", "AeroPress", "Nairobi Coffee", "3.Medium");
        kenya.setHistory(true);
        kenya.setUserID("u1");
        for (Brew brew : new Brew[]{yirga, house, kenya}) {
            brews.insert(brew);
        }

        // searchBrews ignores case and matches the name, brewer, roastery or roast level: "chemex"
        // hits a brewer, "Horse" a roastery and "medium" the level "3.Medium".
        assertEquals(Arrays.asList("Ethiopia Yirgacheffe"), names(brews.searchBrews("yIRga")));
        assertEquals(Arrays.asList("House Blend"), names(brews.searchBrews("chemex")));
        assertEquals(Arrays.asList("House Blend"), names(brews.searchBrews("Horse")));
        assertEquals(Arrays.asList("Kenya AA"), names(brews.searchBrews("medium")));
        assertTrue(brews.searchBrews("espresso").isEmpty());

        // The history, bookmark and per-user lists keep insertion order, as the expected lists
        // show.
        assertEquals(Arrays.asList("Ethiopia Yirgacheffe", "Kenya AA"), names(brews.getHistoryBrews()));
        assertEquals(Arrays.asList("Ethiopia Yirgacheffe", "House Blend"), names(brews.getBookMarkBrews()));
        assertEquals(Arrays.asList("Ethiopia Yirgacheffe", "Kenya AA"), names(brews.getMyBrews("u1")));
        // The bookmark and own-brew searches match the same way but only within their own list:
        // Kenya is not bookmarked, and the aero brew belongs to u1, not u2.
        assertEquals(Arrays.asList("House Blend"), names(brews.searchBookMarkBrews("dark")));
        assertTrue(brews.searchBookMarkBrews("kenya").isEmpty());
        assertEquals(Arrays.asList("Kenya AA"), names(brews.searchMyBrews("u1", "aero")));
        assertTrue(brews.searchMyBrews("u2", "aero").isEmpty());
    }

    @Test
    public void latestUpdateByKeyAndDelete() {
        Brew old = brew("Old", "V60", "R", "1.Light");
        old.setUpdatedAt(new Date(1000));
        Brew newest = brew("Newest", "V60", "R", "1.Light");
        newest.setUpdatedAt(new Date(3000));
        newest.setObjectId("obj-newest");
        Brew middle = brew("Middle", "V60", "R", "1.Light");
        middle.setUpdatedAt(new Date(2000));
        for (Brew brew : new Brew[]{old, newest, middle}) {
            brews.insert(brew);
        }
        // getLatestBrew takes the largest updatedAt, not the last row inserted: 3000 beats 2000
        // and 1000.
        assertEquals("Newest", brews.getLatestBrew().getCoffeeName());
        assertEquals("Newest", brews.getBrewByObjectId("obj-newest").getCoffeeName());

        // A detached copy changes nothing until it is written back; then it replaces by uuid.
        Brew copy = brews.getBrew(old.getUuid());
        copy.setCoffeeName("Old, renamed");
        copy.setBookMark(true);
        assertEquals("Old", brews.getBrew(old.getUuid()).getCoffeeName());
        brews.updateBrew(copy);
        // Three rows remain, so updateBrew replaced the row with that uuid rather than adding one,
        // and the bookmark flag was carried over with the new name.
        assertEquals(3, brews.getAllBrews().size());
        assertEquals("Old, renamed", brews.getBrew(old.getUuid()).getCoffeeName());
        assertTrue(brews.getBrew(old.getUuid()).isBookMark());

        // After the delete, neither the uuid lookup nor the objectId lookup finds the row, and the
        // latest brew falls back to Middle at 2000.
        brews.deleteBrew(newest.getUuid());
        assertFalse(brews.isExsist(newest.getUuid()));
        assertFalse(brews.isExsistByObjectId("obj-newest"));
        assertNull(brews.getBrew(newest.getUuid()));
        assertEquals("Middle", brews.getLatestBrew().getCoffeeName());

        // Tutorial videos and brew-guide creators, keyed by their server objectId.
        VideoDao videos = new VideoDao(realm);
        BrewguideUserDao users = new BrewguideUserDao(realm);
        assertNull(users.getLatest());
        for (int i = 1; i <= 2; i++) {
            ParseObject row = new ParseObject("Tutorial");
            row.setObjectId("v" + i);
            row.put("title", "Video " + i);
            Video video = new Video(row);
            // Videos and users are built from ParseObjects and given updatedAt values of 1000 and
            // 2000, so the second of each is the latest.
            video.setUpdatedAt(new Date(i * 1000L));
            videos.insert(video);
            ParseObject userRow = new ParseObject("BrewguideUser");
            userRow.setObjectId("bu" + i);
            userRow.put("userId", "creator" + i);
            BrewguideUser user = new BrewguideUser(userRow);
            user.setUpdatedAt(new Date(i * 1000L));
            users.insert(user);
        }
        assertEquals("v2", videos.getLatest().getObjectId());
        assertEquals("bu2", users.getLatest().getObjectId());
        // isExsistByUserId matches the userId column, so an objectId such as bu1 is not found
        // there.
        assertTrue(users.isExsistByUserId("creator1"));
        assertFalse(users.isExsistByUserId("bu1"));

        Video video = videos.getByObjectId("v1");
        video.setUpdatedAt(new Date(5000));
        video.setTitle("Video 1, updated");
        videos.update(video);
        // Moving v1 and bu1 to 5000 makes each the latest, and the count staying at 2 shows that
        // update replaces the row by objectId.
        assertEquals(2, videos.getAll().size());
        assertEquals("Video 1, updated", videos.getLatest().getTitle());
        BrewguideUser user = users.getByObjectId("bu1");
        user.setUpdatedAt(new Date(5000));
        users.update(user);
        assertEquals(2, users.getAll().size());
        assertEquals("bu1", users.getLatest().getObjectId());

        videos.delete("v1");
        users.delete("bu1");
        assertFalse(videos.isExsist("v1"));
        assertFalse(users.isExsist("bu1"));
        // After v1 and bu1 are deleted by objectId, the rows at 2000 are the latest again.
        assertEquals("v2", videos.getLatest().getObjectId());
        assertEquals("bu2", users.getLatest().getObjectId());
    }

    @Test
    public void stepsSurviveTheStoreAndTheServerRow() {
        Step coffee = new Step();
        coffee.setIndex(0);
        coffee.setStepType(Step.Type.AMOUNT);
        coffee.setStepSubType(Step.SubType.COFFEE);
        coffee.setStepTitle("Dose");
        coffee.setAmount(15.5f);
        coffee.setAutoPause0(3);
        // The alert sound is stored as a string resource id and read back as that resource's text.
        coffee.setAlertSound0(R.string.high_voice);
        Step pour = new Step();
        pour.setIndex(1);
        pour.setStepType(Step.Type.AMOUNT_DURATION);
        pour.setStepTitle("Bloom");
        pour.setDescription("Pour in circles");
        pour.setAmount(50);
        pour.setDuration(30);
        // Uses the second auto-pause slot, where the coffee step uses the first.
        pour.setAutoPause1(5);

        Brew brew = brew("Steps", "Kalita", "R", "3.Medium");
        brew.setCoffeeAmount(15.5f);
        brew.setWaterAmount(250);
        brew.setTemperature(93);
        brew.setUserID("u1");
        brew.setOrigin("Kenya");
        brew.setWebsite("");
        brew.setStepItems(Arrays.asList(coffee, pour));
        brews.insert(brew);

        // Stored, then sent as a server row (createParse) and read back (new Brew(ParseObject)).
        Brew stored = brews.getBrew(brew.getUuid());
        // Both copies get the same checks: the brew read from the store, and a brew rebuilt from
        // the ParseObject that createParse makes from it.
        ParseObject row = stored.createParse(RuntimeEnvironment.getApplication());
        Brew fromRow = new Brew(row);
        for (Brew trip : new Brew[]{stored, fromRow}) {
            List<Step> steps = trip.getStepItems();
            assertEquals(2, steps.size());
            Step first = steps.get(0);
            assertEquals(Step.Type.AMOUNT, first.getStepType());
            assertEquals(Step.SubType.COFFEE, first.getStepSubType());
            assertEquals("Dose", first.getStepTitle());
            assertEquals(15.5f, first.getAmount(), 0);
            assertEquals(3, first.getAutoPause0());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.high_voice),
                    first.getAlertSound0(RuntimeEnvironment.getApplication()));
            Step second = steps.get(1);
            assertEquals(1, second.getIndex());
            assertEquals(Step.Type.AMOUNT_DURATION, second.getStepType());
            assertEquals("Pour in circles", second.getDescription());
            assertEquals(30, second.getDuration());
            assertEquals(5, second.getAutoPause1());
            // A step with no alert sound set reads back as empty text.
            assertEquals("", second.getAlertSound0(RuntimeEnvironment.getApplication()));
        }
        // Top-level fields such as the uuid and temperature survive the server row as well.
        assertEquals(brew.getUuid(), fromRow.getUuid());
        assertEquals(93, fromRow.getTemperature(), 0);
    }

    @Test
    public void missingRowsAndPlainServerRows() {
        Brew kept = brew("Kept", "V60", "R", "1.Light");
        brews.insert(kept);
        // Deleting keys that are not stored throws nothing and leaves the stored brew in place.
        brews.deleteBrew("no-such-uuid");
        new VideoDao(realm).delete("no-such-video");
        new BrewguideUserDao(realm).delete("no-such-user");
        assertTrue(brews.isExsist(kept.getUuid()));

        // A server row without isDeleted is a brew that is not deleted.
        ParseObject row = new ParseObject("Brewguide");
        row.put("uuid", "no-flag");
        row.put("coffeeWeightGram", 15);
        row.put("waterWeightGram", 250);
        row.put("temperature", 93);
        // A row with no isDeleted value reads as not deleted.
        assertFalse(new Brew(row).isDeleted());
    }

    @Test
    public void dayCountsAcrossAYearsEnd() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 31, 23, 0);
        long newYearsEve = day.getTimeInMillis();
        day.set(2027, Calendar.JANUARY, 1, 1, 0);
        // Two hours apart, from 23:00 on a year's last day to 01:00 on the next, counts as 1 day,
        // so the count follows the date rather than whole 24-hour spans; the later time is passed
        // first.
        assertEquals(1, DateUtil.getDaysBetweenTwoDays(day.getTimeInMillis(), newYearsEve));
        day.set(2027, Calendar.DECEMBER, 31, 23, 0);
        // The same month and day a year later is a different date, so isSameDate compares the year
        // as well.
        assertFalse(DateUtil.isSameDate(newYearsEve, day.getTimeInMillis()));
    }

    /** Reads the stored location when a new one is announced. */
    public static class LocationReader {
        String location;

        @Subscribe
        public void onCountry(ProfileCountryUpdateEvent event) {
            // Reads the location back from AccountPreference when the event arrives, which shows
            // the value was stored before the event was posted.
            location = new AccountPreference(RuntimeEnvironment.getApplication()).getLocation();
        }
    }

    @Test
    public void aNewLocationIsStoredWhenItIsAnnounced() throws Exception {
        LocationReader reader = new LocationReader();
        // The reader is unregistered right after updateProfile, so the check relies on the event
        // being delivered during that call; EventBus's default thread mode delivers on the posting
        // thread.
        EventBus.getDefault().register(reader);
        new AccountPreference(RuntimeEnvironment.getApplication())
                .updateProfile(new JSONObject().put("location", "Kenya"));
        EventBus.getDefault().unregister(reader);
        assertEquals("Kenya", reader.location);
    }

    @Test
    public void syncWithNoServerRowsRemovesTheLocalOnes() throws Exception {
        TestSupport.signIn("ls-" + UUID.randomUUID());
        final Brew local = brew("Local only", "V60", "R", "1.Light");
        // The local brew and user row exist only in the store and were never written to the
        // server.
        local.setUpdatedAt(new Date(0));
        brews.insert(local);
        ParseObject row = new ParseObject("BrewguideUser");
        row.setObjectId("ls-gone");
        BrewguideUser user = new BrewguideUser(row);
        user.setUpdatedAt(new Date(0));
        final BrewguideUserDao users = new BrewguideUserDao(realm);
        users.insert(user);

        BrewguideSyncHelper.syncDB(RuntimeEnvironment.getApplication());
        BrewguideUserSyncHelper.syncDB(RuntimeEnvironment.getApplication());
        // The sync helpers finish later, so the test polls until both the brew and the user row
        // are gone from the local store.
        TestSupport.await(() -> !brews.isExsist(local.getUuid()) && !users.isExsist("ls-gone"));
    }
}
