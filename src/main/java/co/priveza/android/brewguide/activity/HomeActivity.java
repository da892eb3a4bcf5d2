/*
 * The home screen hosts four tabs (three brew lists and a settings page), together with a shared
 * search bar and a QR scan button. On creation it registers on the EventBus, starts a sync and
 * restores any tab fragments the fragment manager already holds. It then fills Realm from the
 * Parse server only when the local user or brew tables are empty, keeping a loading dialog up
 * until a six-second timer posts a sticky ReIniDataEvent. Search submissions become per-tab
 * EventBus events, tagged with the current tab. A "#" search, a QR scan, a deep link or a
 * ShowBrewGuideEvent each store an object id in scanedObjectID, and showBrewguide then opens that
 * brew from Realm or, failing that, from the server.
 */
package co.priveza.android.brewguide.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.DeleteBrewEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchBookMarkBrewEvent;
import co.priveza.android.brewguide.event.SearchBrewEvent;
import co.priveza.android.brewguide.event.SearchMyBrewEvent;
import co.priveza.android.brewguide.event.SetHistoryBrewEvent;
import co.priveza.android.brewguide.event.ShowBrewGuideEvent;
import co.priveza.android.brewguide.event.SwipeRefreshEvent;
import co.priveza.android.brewguide.event.SyncBrewsEvent;
import co.priveza.android.brewguide.event.SyncDeleteBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.flow.mainfeed.BrewguideSyncHelper;
import co.priveza.android.brewguide.fragment.BrewsFragment;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.fragment.SavedBrewFragment;
import co.priveza.android.brewguide.fragment.SettingsFragment;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.util.BrewguideUserSyncHelper;
import co.priveza.android.brewguide.util.DateUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;
import co.priveza.android.brewguide.widget.EmptySubmitSearchView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BasicActivity implements View.OnClickListener {

    private final int REQ_PERMISSION = 12;
    private final int REQ_ALBUM = 10;

    /**
     * Indexed by tab position 0 to 3 and tagged in the fragment manager with
     * String.valueOf(position). An entry stays null until its tab is first shown or is recovered
     * by tag in onCreate.
     */
    private Fragment[] fragments = new Fragment[4];

    /**
     * Position last passed to switchTab. It picks which stored query and which search event a
     * submitted search uses; 3 (settings) has no search case.
     */
    private int current_page = 0;

    private ImageView btn_scan;
    private EmptySubmitSearchView searchView;
    private TextView tv_title;

    /**
     * Last query submitted on each list tab, restored into the search view by switchTab. An empty
     * string means the tab shows its list unfiltered.
     */
    private String query_brew = "";
    private String query_Book_mark_brew = "";
    private String query_my_brew = "";

    private Realm realm;
    private AccountPreference accountPreference;

    private LoadingDialog loadingDialog;
    /**
     * Object id of the brew to open, shared by the QR result, the "#" search, the deep link and
     * ShowBrewGuideEvent. It is read by showBrewguide and again by the retry dialog when the user
     * taps yes.
     */
    private String scanedObjectID;

    /**
     * Set when a sync is started by a swipe refresh and cleared when SyncFinishEvent arrives.
     */
    private boolean isSwipeRefresh;

    /**
     * Runs 6000 ms in all with 1000 ms ticks that do nothing. It is started only after a first
     * download has been written to Realm, so onFinish fires six seconds later.
     */
    private CountDownTimer requestDataTimer = new CountDownTimer(6000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Posted sticky so that subscribers registering after this point, such as tab
            // fragments created later, still receive the latest ReIniDataEvent.
            EventBus.getDefault().postSticky(new ReIniDataEvent());
            loadingDialog.dismiss();
            // On the first-download path the rating prompt and the deep link wait for the timer;
            // when Realm already holds brews, requestData calls these two directly.
            askForRating();
            showBrewguideFromDeepLink();
        }
    };

    private void iniLodingDialog() {
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The Realm instance is opened before any DAO use below and is closed in onDestroy; every
        // BrewDao and BrewguideUserDao here is built on it.
        realm = RealmUtil.getRealm();
        accountPreference = new AccountPreference(this);
        // Registering before syncDB means the sync-finish and delete events from this sync can
        // reach the handlers below.
        EventBus.getDefault().register(this);
        BrewguideSyncHelper.syncDB(this);


        // The dialog must exist before requestData, which may show it, and before any event
        // handler calls isShowing on it.
        iniLodingDialog();

        // A recreated screen gets its tabs back from the fragment manager, each under its position.
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
        }

        // Users are requested before brews; each call hits the server only when its Realm table is
        // empty.
        requestBrewguideUsers();
        requestData();

        // Runs after the fragments are restored, so switchTab(0) shows the restored tab-0 fragment
        // instead of adding a second one.
        iniView();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before teardown keeps MAIN-thread handlers from firing into a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        RealmUtil.closeRealm(realm);
        // Cancelling stops a pending onFinish from touching the dialog or the closed Realm after
        // destroy.
        requestDataTimer.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeRefreshEvent(SwipeRefreshEvent event) {
        isSwipeRefresh = true;
        // Same sync as in onCreate; completion arrives as SyncFinishEvent.
        BrewguideSyncHelper.syncDB(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncFinishEvent(SyncFinishEvent event) {
        // Clears the swipe flag and dismisses a dialog left showing by onSyncBrewsEvent or
        // requestData.
        if (isSwipeRefresh) {
            isSwipeRefresh = false;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncDeleteBrewEvent(SyncDeleteBrewEvent event) {
        // BrewDetailActivity waits for a DeleteBrewEvent from each list tab (flag = tab position);
        // a tab never opened has no list to update, so its step is reported here.
        for (int i = 0; i < 3; i++) {
            if (fragments[i] == null) {
                EventBus.getDefault().post(new DeleteBrewEvent(event.getBrew(), i));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewsEvent(SyncBrewsEvent event) {
        // The dialog is shown only if it is not already up, so repeated sync requests do not stack
        // it; onSyncFinishEvent dismisses it.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        BrewguideSyncHelper.syncDB(this);
    }


    /**
     * Three choices: yes opens the store page for this package through a market URI, no only
     * dismisses so the prompt can return on a later check, and the neutral button stores the
     * never-ask flag.
     */
    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(
                R.string.rating_title));
        builder.setMessage(getResources().getString(
                R.string.rating_message));
        builder.setPositiveButton(getResources().getString(
                R.string.rating_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = getApplication().getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + appPackageName)));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(
                getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(getResources().getString(R.string.rating_not_show_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // askForRating reads this key and returns early once it is true.
                SPHelper.saveBoolean(HomeActivity.this, "never_ask_for_rating_again", true);
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * The prompt appears only when the never-ask flag is unset, more than 4 days have passed since
     * the first install, and three or more launches fall within 7 days. For example, day_away 4
     * returns without a prompt, while day_away 5 goes on to the launch check.
     */
    private void askForRating() {
        boolean never_ask_for_rating_again = SPHelper.getBoolean(this, "never_ask_for_rating_again");
        long day_away = DateUtil.getDaysAwayNow(DateUtil.getFirstInstallTime(this));

        if (never_ask_for_rating_again) {
            return;
        }
        if (day_away <= 4
                || !isAppLaunchThreeDaysInOneWeek()) {
            return;
        }

        showRatingDialog();
    }

    /**
     * Compares only the first and last entries of the stored launch list. Launch dates with 5 days
     * between those two entries give true, 7 or more give false, and fewer than 3 entries give
     * false whatever their spacing.
     */
    private boolean isAppLaunchThreeDaysInOneWeek() {
        List<Long> launchDates = Util.getLaunchDates(this);

        if (launchDates.size() >= 3) {
            long firstLaunchDateInOneWeek = launchDates.get(0);
            long lastLaunchDateInOneWeek = launchDates.get(launchDates.size() - 1);


            if (DateUtil.getDaysBetweenTwoDays(firstLaunchDateInOneWeek, lastLaunchDateInOneWeek) < 7) {
                return true;
            } else {
                return false;
            }
        } else {

            return false;
        }
    }


    /**
     * isUserData picks which request repeats: true reruns requestBrewguideUsers and false reruns
     * requestData. The dialog has no other button, so it is left by retrying or dismissing it.
     */
    private void tryRequestAgainDialog(final boolean isUserData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.network_state_err));

        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isUserData) {
                    requestBrewguideUsers();
                } else {
                    requestData();
                }
            }
        });

        builder.show();
    }

    /**
     * With any brew already in Realm, no network call is made and the flow goes straight to the
     * rating check and the deep link. Otherwise the server is queried for this user's brews OR
     * public brews, newest first, and the results are stored locally.
     */
    private void requestData() {
        List<Brew> localBrews = new BrewDao(realm).getAllBrews();

        if (localBrews.size() <= 0) {

            // Offline with an empty store, the method opens the retry dialog and returns before
            // showing the loading dialog.
            if (!NetWorkUtil.isNetworkAvailable(this)) {
                tryRequestAgainDialog(false);
                return;
            }
            loadingDialog.show();
            ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Brewguide");

            // Matches brews whose userID equals the id held in AccountPreference.
            query1.whereEqualTo("userID", accountPreference.getUserId());

            ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Brewguide");
            query2.whereEqualTo("isPublic", true);

            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
            queries.add(query1);
            queries.add(query2);

            ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
            mainQuery.orderByDescending("createdAt");

            // The callback overrides two done overloads. The List/ParseException one only logs and
            // dismisses the dialog, while the Object/Throwable one writes the results to Realm.
            mainQuery.findInBackground(new FindCallback() {

                @Override
                public void done(List list, ParseException e) {
                    if (e == null) {

                        Log.i("測試", "query success, list size:" + list.size());
                    } else {
                        Log.i("測試", "query failed:" + e.toString());
                    }
                    loadingDialog.dismiss();
                }

                @Override
                public void done(Object o, Throwable throwable) {
                    if (throwable == null) {
                        Log.i("測試", "throwable null");
                        // The cast assumes the result object is an ArrayList of ParseObject.
                        ArrayList<ParseObject> listResult = (ArrayList<ParseObject>) o;
                        for (ParseObject parseObject : listResult) {
                            Brew brew = new Brew(parseObject);
                            // Brews flagged deleted are skipped, so they never enter the local
                            // store.
                            if (brew.isDeleted()) {
                                continue;
                            }

                            // Each brew is inserted through its own BrewDao on the shared Realm
                            // instance.
                            new BrewDao(realm).insert(brew);
                        }

                        // On success the loading dialog is not dismissed here; it stays up until
                        // the timer's onFinish, six seconds later.
                        requestDataTimer.start();
                        Log.i("測試", "add data done");
                    } else {
                        Log.i("測試", "throwable:" + throwable.toString());
                        loadingDialog.dismiss();
                    }
                }
            });
        } else {
            askForRating();
            showBrewguideFromDeepLink();
        }
    }

    /**
     * With an empty user table it downloads every BrewguideUser, oldest update first, and inserts
     * each into Realm; a failed query is ignored without a retry. With users already stored it
     * hands off to BrewguideUserSyncHelper instead.
     */
    private void requestBrewguideUsers() {
        if (new BrewguideUserDao(realm).getAll().size() <= 0) {

            if (!NetWorkUtil.isNetworkAvailable(this)) {
                tryRequestAgainDialog(true);
                return;
            }
            ParseQuery query = ParseQuery.getQuery("BrewguideUser");
            query.orderByAscending("updatedAt");

            query.findInBackground(new FindCallback() {
                @Override
                public void done(List list, ParseException e) {
                }

                @Override
                public void done(Object o, Throwable throwable) {
                    if (throwable == null) {
                        ArrayList<ParseObject> listResult = (ArrayList<ParseObject>) o;
                        for (ParseObject parseObject : listResult) {
                            BrewguideUser brewguideUser = new BrewguideUser(parseObject);

                            new BrewguideUserDao(realm).insert(brewguideUser);
                        }
                    }
                }
            });
        } else {
            BrewguideUserSyncHelper.syncDB(this);
        }
    }


    /**
     * The title view is filled with the settings string once; switchTab shows it only on tab 3,
     * where the search view and scan button are hidden.
     */
    private void iniView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        searchView = (EmptySubmitSearchView) findViewById(R.id.searchView);
        btn_scan = (ImageView) findViewById(R.id.btn_scan);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.settings));


        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        btn_scan.setOnClickListener(this);
        iniTabs();
        switchTab(0);
        /*set the query text change listener*/
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // An empty submission clears the current tab's stored query and posts that tab's
                // event with true and an empty string, then drops focus. Tab 3 matches no case, so
                // nothing is posted for it.
                if (StringUtil.isNullOrEmpty(s)) {
                    switch (current_page) {
                        case 0:
                            query_brew = "";
                            EventBus.getDefault().post(new SearchBrewEvent(true, ""));
                            break;
                        case 1:
                            query_Book_mark_brew = "";
                            EventBus.getDefault().post(new SearchBookMarkBrewEvent(true, ""));
                            break;
                        case 2:
                            query_my_brew = "";
                            EventBus.getDefault().post(new SearchMyBrewEvent(true, ""));
                            break;
                    }
                    searchView.clearFocus();
                } else if (s.startsWith("#")) {
                    String objectID = s.replace("#", "");
                    scanedObjectID = objectID;
                    showBrewguide();
                } else {
                    // A plain query is saved for the current tab, so switching away and back
                    // restores it, and it is posted with false to that tab's list.
                    switch (current_page) {
                        case 0:
                            query_brew = s;
                            EventBus.getDefault().post(new SearchBrewEvent(false, query_brew));
                            break;
                        case 1:
                            query_Book_mark_brew = s;
                            EventBus.getDefault().post(new SearchBookMarkBrewEvent(false, query_Book_mark_brew));
                            break;
                        case 2:
                            query_my_brew = s;
                            EventBus.getDefault().post(new SearchMyBrewEvent(false, query_my_brew));
                            break;
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    /**
     * Each tab's custom view gets its text and icon by position. tab_icons has 4 entries and
     * tab_texts must have at least as many entries as the layout has tabs, or the index runs out
     * of range.
     */
    private void iniTabs() {
        TabLayout tab;

        tab = (TabLayout) findViewById(R.id.tabLayout);

        int[] tab_icons = {
                R.drawable.selector_icon_search,
                R.drawable.selector_icon_save,
                R.drawable.selector_icon_my_brew,
                R.drawable.selector_icon_setting
        };
        // icons of tabs
        String[] tab_texts = getResources().getStringArray(R.array.tab_texts);
        // get tabs' name
        for (int i = 0; i < tab.getTabCount(); i++) {

            TabLayout.Tab tabTmp = tab.getTabAt(i);
            // tab.getTabAt(position) means get the specificed position's(left to right) tab.
            tabTmp.setCustomView(R.layout.layout_tab);
            // load the tab.
            ((TextView) tabTmp.getCustomView()
                    .findViewById(R.id.textView))
                    .setText(tab_texts[i]);
            // set the name of tab
            ((ImageView) tabTmp.getCustomView()
                    .findViewById(R.id.imageView))
                    .setImageResource(tab_icons[i]);
            // set the icon of tab
        }

        // Only selection changes call switchTab; the starting tab is shown by the direct
        // switchTab(0) call in iniView.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // set the listener when tabs got selected or unselected.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * setQuery with false restores the tab's text without submitting it, so switching tabs posts
     * no search event. The fragment switch runs after the toolbar is set up for the position.
     */
    private void switchTab(int position) {
        current_page = position;
        switch (position) {
            case 0:
                tv_title.setVisibility(View.GONE);
                searchView.setQuery(query_brew, false);
                searchView.setVisibility(View.VISIBLE);
                btn_scan.setVisibility(View.VISIBLE);
                break;
            case 1:
                tv_title.setVisibility(View.GONE);
                searchView.setQuery(query_Book_mark_brew, false);
                searchView.setVisibility(View.VISIBLE);
                btn_scan.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_title.setVisibility(View.GONE);
                searchView.setQuery(query_my_brew, false);
                searchView.setVisibility(View.VISIBLE);
                btn_scan.setVisibility(View.VISIBLE);
                break;
            case 3:
                tv_title.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
                btn_scan.setVisibility(View.GONE);
                break;
        }
        switchFragment(position);
    }

    /**
     * Within one transaction, every existing fragment is hidden, then the target is either created
     * and added under its position tag or shown again. A fragment is created at most once per
     * activity instance, and a hidden fragment keeps its state.
     */
    private void switchFragment(int position) {
        FragmentManager fm = getSupportFragmentManager();
        // get a fragment manager.

        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        // set all of fragments invisable.

        if (fragments[position] == null) {// means if haven't been initialized.
            switch (position) {
                case 0:
                    fragments[position] = new BrewsFragment();
                    // create a new fragment.
                    transaction.add(R.id.container,
                            fragments[position], String.valueOf(position));
                    // add fragment into @R.id.container.
                    break;
                case 1:
                    fragments[position] = new SavedBrewFragment();
                    // create a new fragment.
                    transaction.add(R.id.container,
                            fragments[position], String.valueOf(position));
                    // add fragment into @R.id.container.
                    break;
                case 2:
                    fragments[position] = new MyBrewsFragment();
                    // create a new fragment.
                    transaction.add(R.id.container,
                            fragments[position], String.valueOf(position));
                    // add fragment into @R.id.container.
                    break;
                case 3:
                    fragments[position] = new SettingsFragment();
                    // create a new fragment.
                    transaction.add(R.id.container,
                            fragments[position], String.valueOf(position));
                    // add fragment into @R.id.container.
                    break;
            }
        } else {// if the fragment been initialized.
            transaction.show(fragments[position]);
            // visable specificed fragment.
        }

        transaction.commit();
    }


    /**
     * Null slots are skipped, since tabs not yet opened have no fragment to hide.
     */
    private void hideFragments(FragmentTransaction transaction) {
        for (Fragment item : fragments) {
            if (item != null) {
                transaction.hide(item);
            }
        }
    }

    //scan qr code, the next action is handled in onActivityResult
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan: {
                IntentIntegrator intentIntegrator = new IntentIntegrator(this);
                intentIntegrator.setCaptureActivity(ScanQRCodeActivity.class);
                intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                intentIntegrator.setPrompt("Scan...");
                intentIntegrator.setCameraId(0);
                intentIntegrator.setBeepEnabled(false);
                intentIntegrator.setBarcodeImageEnabled(false);
                intentIntegrator.initiateScan();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBrewguideEvent(ShowBrewGuideEvent event) {
        // Any component can open a brew by posting this event with an object id; it takes the same
        // path as a scan.
        scanedObjectID = event.objectId;
        showBrewguide();
    }

    /*the result of qrcode scaning*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled scan or a missing data intent goes to the superclass without touching
        // scanedObjectID.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case IntentIntegrator.REQUEST_CODE:
                    IntentResult qrCodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (qrCodeResult != null) {
                        String result = qrCodeResult.getContents();
                        // The scanned text is read as a URL and reduced to an object id by Util. A
                        // null or empty id ends in the toast in getBrewFromServerByObjectId.
                        scanedObjectID = Util.getQRCodeInUrl(result);
                        showBrewguide();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The id comes from the launching intent's "ObjectIdFromDeepLink" extra. It is checked only
     * after data is ready, on either branch of requestData.
     */
    private void showBrewguideFromDeepLink() {
        String objectIdFromDeepLink = getIntent().getStringExtra("ObjectIdFromDeepLink");
        if (!StringUtil.isNullOrEmpty(objectIdFromDeepLink)) {
            scanedObjectID = objectIdFromDeepLink;
            showBrewguide();
        }
    }


    /**
     * A brew found in Realm is posted as a history entry and opened by its uuid. An id not found
     * locally is fetched from the server instead, and that path sends the whole Brew to the detail
     * screen.
     */
    private void showBrewguide() {
        if (new BrewDao(realm).isExsistByObjectId(scanedObjectID)) {
            Brew brew = new BrewDao(realm).getBrewByObjectId(scanedObjectID);
            EventBus.getDefault().post(new SetHistoryBrewEvent(brew));

            Intent intent = new Intent(HomeActivity.this, BrewDetailActivity.class);
            intent.putExtra("uuid", brew.getUuid());


            startActivity(intent);
        } else {
            getBrewFromServerByObjectId(scanedObjectID);
        }
    }


    /**
     * get brew from server by object id
     *
     * @param objectId
     */
    private void getBrewFromServerByObjectId(String objectId) {
        // A null or empty id shows a toast and sends no request.
        if (!StringUtil.isNullOrEmpty(objectId)) {
            loadingDialog.show();
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Brewguide");

            // As with the find callbacks, two done overloads exist. The Object/Throwable one
            // builds the Brew, or shows the retry dialog on error.
            query.getInBackground(objectId, new GetCallback() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    loadingDialog.dismiss();
                }

                @Override
                public void done(Object o, Throwable e) {
                    if (e == null) {
                        ParseObject parseObject = (ParseObject) o;
                        Brew brew = new Brew(parseObject);

                        Intent intent = new Intent(HomeActivity.this, BrewDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The server brew is passed as a Serializable under "scaned_brew" rather
                        // than by uuid, because it has not been inserted into Realm here.
                        bundle.putSerializable("scaned_brew", brew);
                        intent.putExtras(bundle);

                        loadingDialog.dismiss();
                        startActivity(intent);
                    } else {
                        loadingDialog.dismiss();
                        showTryAgainDialog();
                    }
                }
            });
        } else {
            Toast.makeText(this, "scanedObjectID is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes retries with whatever scanedObjectID holds when it is tapped; cancel only closes the
     * dialog.
     */
    private void showTryAgainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.scan_qrcode_network_error_try_again_msg));

        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBrewFromServerByObjectId(scanedObjectID);
            }
        });

        builder.show();
    }

}
