/*
 * Shows one brew recipe and lets the user bookmark, share, edit, delete or upload it. onCreate
 * loads the brew either from Realm by the "uuid" extra or from a serialized "scaned_brew" extra,
 * and that choice later decides whether bookmarking, editing, deleting and the upload hand-off see
 * a local or a scanned brew. setView fills every field, the photo pager and the step list from the
 * brew field, and runs again when an UpdateBrewEvent replaces it. Deletion marks the brew deleted
 * on Parse, posts a sticky SyncDeleteBrewEvent, and removes the Realm copy only after three
 * DeleteBrewEvent flags have arrived. The Realm instance is opened in onCreate and closed in
 * onDestroy, and every DAO and transaction here uses it.
 */
package co.priveza.android.brewguide.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.ImageAdapter;
import co.priveza.android.brewguide.adapter.StepAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.dialog.QrCodeDialog;
import co.priveza.android.brewguide.event.DeleteBrewEvent;
import co.priveza.android.brewguide.event.MarkBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewsEvent;
import co.priveza.android.brewguide.event.SyncDeleteBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that acts as both the view click listener, for the back, search, expand and connect
 * controls, and the toolbar menu listener, for the settings sheet and the bookmark toggle.
 */
public class BrewDetailActivity extends BasicActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * Shared by the DAOs, the bookmark transaction and the final delete; it is valid from onCreate
     * until onDestroy closes it.
     */
    private Realm realm;
    private AccountPreference accountPreference;

    private TextView
            tv_id,
            tv_coffee_name,
            tv_roastery,
            tv_origin,
            tv_roast_level,
            tv_website,
            tv_words_from_roastery,
            tv_brewer,
            tv_coffee_amount,
            tv_water_amount,
            tv_serving,
            tv_grind_setting,
            tv_temperature;

    private LinearLayout
            layout_indicator,
            layout_about;
    private ViewPager viewPager;
    private RecyclerView recyclerView;
    private ImageView
            imageView_verified,
            imageView_private_on;

    /**
     * Localized unit labels chosen once in onCreate from the saved unit preferences; the cached
     * values are not re-read when setView runs again.
     */
    private String
            unit_temp,
            unit_weight;

    /**
     * The brew being shown; onUpdateBrewEvent replaces it, and the menu, dialogs and delete flow
     * all read whichever instance is current.
     */
    private Brew brew;

    private StepAdapter stepAdapter;
    /**
     * Backing list handed to every StepAdapter this activity creates; setView clears and refills
     * it, so the adapter and the activity always share one list instance.
     */
    private List<Step> steps = new ArrayList<>();

    /**
     * Settings bottom sheet, built on first use in onMenuItemClick and reused after that.
     */
    private BottomSheetDialog dialog;

    /**
     * Built lazily on the first QR tap and reused, so its URL and titles come from the brew as it
     * was at that moment.
     */
    private QrCodeDialog qrCodeDialog;

    /**
     * Created in onCreate before the null-brew check, so the delete flow and the delete event
     * handler can show and dismiss it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Handles every row of the settings bottom sheet; whichever row was tapped, including cancel
     * through the default branch, the sheet is dismissed at the end.
     */
    private View.OnClickListener onBottomDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_copy_link:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The copied link is built from the brew's Parse objectId, so it only points
                    // at a brew once that brew has been uploaded and has an objectId.
                    ClipData clip = ClipData.newPlainText("qrCode", String.format("https://recipes.example/%s", brew.getObjectId()));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(BrewDetailActivity.this, "Copied!", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.tv_qr_code:
                    // The QR dialog is created once and reused; later taps only show it again.
                    if (qrCodeDialog == null) {
                        String url = String.format("https://recipes.example/%s/qrcode", brew.getObjectId());
                        qrCodeDialog = new QrCodeDialog(BrewDetailActivity.this, url, brew.getCoffeeName(), brew.getRoastery());
                        qrCodeDialog.getWindow().setWindowAnimations(R.style.QrCodeDialog);
                    }
                    qrCodeDialog.show();
                    break;

                case R.id.tv_share:
                    String url = String.format("https://recipes.example/%s", brew.getObjectId());
                    shareReview(url);
                    break;

                case R.id.tv_edit:
                    Intent intent = new Intent(BrewDetailActivity.this, AddBrewActivity.class);
                    // AddBrewActivity receives the mode as the enum's string form plus the uuid,
                    // and loads the brew itself from that uuid.
                    intent.putExtra("mode", AddBrewActivity.Mode.EDIT.toString());
                    intent.putExtra("uuid", brew.getUuid());
                    startActivity(intent);
                    break;

                case R.id.tv_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(BrewDetailActivity.this);
                    builder.setMessage(getResources().getString(R.string.delete_brew_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a network the deletion stops here and nothing is changed
                            // locally or remotely.
                            if (!NetWorkUtil.isNetworkAvailable(BrewDetailActivity.this)) {
                                Toast.makeText(BrewDetailActivity.this, getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            loadingDialog.show();
                            // Looks up the remote Brewguide record whose uuid matches this brew
                            // before any delete is sent.
                            ParseQuery query = ParseQuery.getQuery("Brewguide");
                            query.whereEqualTo("uuid", brew.getUuid());
                            query.findInBackground(new FindCallback() {
                                public void done(List itemList, ParseException e) {
                                    loadingDialog.dismiss();
                                }

                                // With no error, the brew is flagged deleted and saved back to
                                // Parse rather than removed, so the server keeps a soft-deleted
                                // record; any error dismisses the loading dialog and reports
                                // failure.
                                public void done(Object o, Throwable throwable) {
                                    if (throwable == null) {
                                        brew.setDeleted(true);
                                        brew.createParse(BrewDetailActivity.this).saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // The event is posted sticky, so a subscriber that
                                                    // registers later still receives it; the loading
                                                    // dialog stays open until onDeleteBrewEvent has seen
                                                    // all three flags.
                                                    EventBus.getDefault().postSticky(new SyncDeleteBrewEvent(brew));
                                                } else {
                                                    loadingDialog.dismiss();
                                                    Toast.makeText(BrewDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        return;
                                    }

                                    loadingDialog.dismiss();
                                    Toast.makeText(BrewDetailActivity.this, "Delete failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    builder.show();
                    break;

                default:
                    break;
            }

            dialog.dismiss();
        }
    };


    // Each delete step reports through DeleteBrewEvent; the local brew is removed once all three are done.
    boolean[] flags = new boolean[]{false, false, false};

    /**
     * Each event sets one slot from its flag, which must be 0, 1 or 2, or the array index throws.
     * Receiving the same flag twice only sets it again, and the flags are never reset, so after
     * one completed deletion later events would pass the check at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBrewEvent(DeleteBrewEvent event) {
        flags[event.getFlag()] = true;

        if (flags[0] && flags[1] && flags[2]) {
            // Removes the Realm copy by uuid only after the remote steps are confirmed, then
            // closes the screen.
            new BrewDao(realm).deleteBrew(brew.getUuid());
            loadingDialog.dismiss();
            Toast.makeText(BrewDetailActivity.this, "Delete success", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Replaces the shown brew with the edited one and re-renders in update mode, which clears the
     * old dots and steps first so they are not shown twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {
        brew = event.getBrew();
        setView(true);
    }

    /**
     * Sends the link as plain text through the system chooser, which is given an empty title.
     */
    public void shareReview(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brew_detail);
        // Registering before the brew is loaded means update and delete events can arrive as soon
        // as the screen exists, and onDestroy unregisters even when the brew turns out to be null.
        EventBus.getDefault().register(this);

        accountPreference = new AccountPreference(this);
        realm = RealmUtil.getRealm();

        String brew_uuid = getIntent().getStringExtra("uuid");

        // An empty or missing uuid means the brew came from a scan and exists only as the
        // serialized extra, not in Realm.
        if (!StringUtil.isNullOrEmpty(brew_uuid)) {
            brew = new BrewDao(realm).getBrew(brew_uuid);
        } else {
            brew = (Brew) getIntent().getSerializableExtra("scaned_brew");
        }

        // The preference is matched against exact display strings; any value other than the
        // Celsius label falls back to Fahrenheit, and likewise any weight value other than the
        // gram label falls back to ounces.
        if (SPHelper.getUnitsTemperature(this).equals("Celsius (°C)")) {
            unit_temp = getResources().getString(R.string.unit_celsius);
        } else {
            unit_temp = getResources().getString(R.string.unit_fahrenheit);
        }

        if (SPHelper.getUnitsWeighing(this).equals("Gram (g)")) {
            unit_weight = getResources().getString(R.string.unit_g);
        } else {
            unit_weight = getResources().getString(R.string.unit_oz);
        }

        loadingDialog = new LoadingDialog(this);

        // With no brew, the user is told, a full sync is requested, and the activity finishes
        // before iniView, so none of the view fields are assigned.
        if (brew == null) {
            Toast.makeText(this, getResources().getString(R.string.brewguide_null_err_msg), Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new SyncBrewsEvent());
            finish();
            return;
        }

        iniView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown and closes Realm last, so no event handler
        // can reach a closed Realm.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        RealmUtil.closeRealm(realm);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_book_mark_menu, menu);

        // The menu's default icon stays in place unless the brew is already bookmarked.
        if (brew.isBookMark()) {
            menu.findItem(R.id.action_mark_brew).setIcon(R.mipmap.icon_bookmark);
        }

        // Scanned brews are not in Realm, so the bookmark item is hidden for them.
        if (StringUtil.isNullOrEmpty(getIntent().getStringExtra("uuid"))) {
            menu.findItem(R.id.action_mark_brew).setVisible(false);
        }

        return true;
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar title is blanked because the layout's own tv_title view shows the
        // app name instead.
        getSupportActionBar().setTitle("");
        toolbar.setOnMenuItemClickListener(this);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.app_name));
        TextView tv_left = findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.search));
        tv_left.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * Binds all views and then renders the brew; setView(false) must run after every lookup here
     * because it writes to these fields.
     */
    private void iniView() {
        setTitle();
        
        imageView_verified = findViewById(R.id.imageView_verified);
        imageView_private_on = findViewById(R.id.imageView_private_on);
        tv_coffee_name = findViewById(R.id.tv_coffee_name);
        tv_roastery = findViewById(R.id.tv_roastery);
        viewPager = findViewById(R.id.viewPager);
        layout_indicator = findViewById(R.id.layout_indicator);

        layout_about = findViewById(R.id.layout_about);
        tv_origin = findViewById(R.id.tv_origin);
        tv_roast_level = findViewById(R.id.tv_roast_level);
        tv_website = findViewById(R.id.tv_website);
        tv_words_from_roastery = findViewById(R.id.tv_words_from_roastery);

        tv_brewer = findViewById(R.id.tv_brewer);
        tv_coffee_amount = findViewById(R.id.tv_coffee_amount);
        tv_water_amount = findViewById(R.id.tv_water_amount);
        tv_serving = findViewById(R.id.tv_serving);
        tv_grind_setting = findViewById(R.id.tv_grind_setting);
        tv_temperature = findViewById(R.id.tv_temperature);

        findViewById(R.id.imageView_expand).setOnClickListener(this);
        findViewById(R.id.tv_connect).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        // First render: nothing to clear, and the pager height is adjusted once.
        setView(false);

        // Unit labels are only overwritten for ounces and Fahrenheit; otherwise they keep the text
        // the layout gives them.
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            ((TextView) findViewById(R.id.tv_unit_coffee)).setText(unit_weight);
            ((TextView) findViewById(R.id.tv_unit_water)).setText(unit_weight);
        }

        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (°F)")) {
            ((TextView) findViewById(R.id.tv_unit_temp)).setText(unit_temp);
        }
    }

    /**
     * Matches the brewer name against localized brewer strings; a name that matches none of them
     * leaves the image unchanged.
     */
    private void setBrewerIcon(ImageView imageView_brewer) {
        if (brew.getBrewer().equals(getResources().getString(R.string.brewer_aeropress))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_aeropress, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_bee_house))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_bee_house, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_blue_bottle))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_blue_bottle, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_bonmac))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_bonmac, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_c70))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_c70, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_chemex))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_chemex, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_french_press))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_frenchpress, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kalita))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kalita, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kalita_wave))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kalitawave, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kono))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kono, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_mellita))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_melita, null));

        } else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_v60))) {
            imageView_brewer.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_v60, null));

        }
    }

    /**
     * The verified badge shows only when the brew's author id exists in the local BrewguideUserDao
     * store.
     */
    private void showVerifiedIcon() {
        BrewguideUserDao userDao = new BrewguideUserDao(realm);
        boolean exist = userDao.isExsistByUserId(brew.getUserID());
        if (exist) {
            imageView_verified.setVisibility(View.VISIBLE);
            return;
        }
        imageView_verified.setVisibility(View.GONE);
    }

    private void showPrivateIcon() {
        // For accounts that are not brew-guide creators, the private icon's visibility is left as
        // the layout sets it.
        if (accountPreference.isBrewGuideCreator()) {
            if (brew.isPublic()) {
                imageView_private_on.setVisibility(View.GONE);
            } else {
                imageView_private_on.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With isUpdate true, the indicator dots and steps from the previous brew are removed first,
     * because both are appended to below rather than replaced.
     */
    private void setView(boolean isUpdate) {
        if (isUpdate) {
            layout_indicator.removeAllViews();
            stepAdapter.notifyItemRangeRemoved(0, steps.size());
            steps.clear();
        }
        showVerifiedIcon();
        showPrivateIcon();
        setBrewerIcon((ImageView) findViewById(R.id.imageView_brewer));
        tv_coffee_name.setText(brew.getCoffeeName());
        tv_roastery.setText(brew.getRoastery());
        tv_origin.setText(brew.getOrigin());
        String r_level = brew.getRoastLevel();
        // Roast levels stored as a prefix, a dot and a name show only the part after the first
        // dot; for example "3.Light" splits into "3" and "Light" and shows "Light".
        if (r_level.contains(".")) {
            r_level = r_level.split("\\.")[1];
        }
        tv_roast_level.setText(r_level);
        tv_website.setText(brew.getWebsite());
        tv_words_from_roastery.setText(brew.getWordsFromRoastery());

        tv_brewer.setText(brew.getBrewer());

        // Amounts are stored in grams and converted only for display; the stored brew is never
        // changed.
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            tv_coffee_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getCoffeeAmount())));
            tv_water_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getWaterAmount())));
        } else {
            tv_coffee_amount.setText(String.valueOf(brew.getCoffeeAmount()));
            tv_water_amount.setText(String.valueOf(brew.getWaterAmount()));
        }

        // -9999 marks an unset serving value; the line is filled only when both people and weight
        // are set, so otherwise it keeps its earlier text.
        if (brew.getServingPeople() != -9999 && brew.getServingWeightGram() != -9999) {
            String s_people;
            // One person or fewer uses the singular string; for example 2 people and 300 g give 2,
            // a space, the plural string, " - ", 300, a space, and the gram unit.
            if (brew.getServingPeople() <= 1) {
                s_people = brew.getServingPeople() + " " + getResources().getString(R.string.person);
            } else {
                s_people = brew.getServingPeople() + " " + getResources().getString(R.string.persons);
            }
            String s_weight;
            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                s_weight = UnitTranslateUtil.gramToOunce(brew.getServingWeightGram()) + " " + getResources().getString(R.string.unit_oz);
            } else {
                s_weight = brew.getServingWeightGram() + " " + getResources().getString(R.string.unit_g);
            }
            tv_serving.setText(s_people + " - " + s_weight);
        }

        String tmp_g1 = "";
        String tmp_g2 = "";

        if (!StringUtil.isNullOrEmpty(brew.getGrinder1())) {
            tmp_g1 = brew.getGrinder1();
        }

        if (!StringUtil.isNullOrEmpty(brew.getGrinder2())) {
            tmp_g2 = brew.getGrinder2();
            // Commas in the second grinder value become slashes, so "3,5" displays as "3/5".
            if (tmp_g2.contains(",")) {
                tmp_g2 = tmp_g2.replace(",", "/");
            }
        }

        // The grind setting is written only when both grinder values are present; if either is
        // missing the view is left untouched.
        if (!StringUtil.isNullOrEmpty(tmp_g1) && !StringUtil.isNullOrEmpty(tmp_g2)) {
            tv_grind_setting.setText(tmp_g1 + " " + tmp_g2);
        }

        // Temperature is stored in Celsius and converted only when the Fahrenheit preference is
        // set.
        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (°F)")) {
            tv_temperature.setText(String.valueOf(UnitTranslateUtil.celsiusToFahrenheit(brew.getTemperature())));
        } else {
            tv_temperature.setText(String.valueOf(brew.getTemperature()));
        }

        setViewPager(isUpdate);

        // A fresh adapter is created on each render over the same steps list, so it counts the
        // refilled list.
        stepAdapter = new StepAdapter(this, steps, false, false);
        recyclerView.setAdapter(stepAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // setView runs again on every update; the list keeps the divider it got the first time.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerViewColorDivider(this, getResources(), R.color.colorSeparateLine, 1, 10, 0, 0, 0, LinearLayoutManager.VERTICAL));
        }

        // Steps are copied from the brew into the shared list and the adapter is notified once
        // after all are added.
        if (brew.getStepItems() != null && brew.getStepItems().size() > 0) {
            for (Step step : brew.getStepItems()) {
                showStep(step);
            }

            stepAdapter.notifyDataSetChanged();
        }

        // A brew without a Parse objectId has not been uploaded, so the id label is hidden but
        // keeps its space in the layout.
        if (!StringUtil.isNullOrEmpty(brew.getObjectId())) {
            ((TextView) findViewById(R.id.tv_id)).setText("#" + brew.getObjectId());
        } else {
            findViewById(R.id.tv_id).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends one step to the shared list; the caller notifies the adapter after the loop.
     */
    private void showStep(Step step) {
        steps.add(step);
    }

    /**
     * When online, photos are loaded from the brew's three URL slots; when offline, the brew's
     * stored images are used instead. An indicator dot is added for each photo that is present.
     */
    private void setViewPager(boolean isUpdate) {
        if (NetWorkUtil.isNetworkAvailable(this)) {
            List<String> url = new ArrayList<>();
            url.add(brew.getPhoto1Url());
            url.add(brew.getPhoto2Url());
            url.add(brew.getPhoto3Url());
            List<ImageView> list = new ArrayList<>();

            // Empty URL slots are skipped, so the pager and dots only cover photos that exist;
            // with only the second and third URLs set, two pages are built and neither dot starts
            // in the active color.
            for (int i = 0; i < url.size(); i++) {
                if (StringUtil.isNullOrEmpty(url.get(i))) {
                    continue;
                }

                TextView dot = new TextView(this);
                dot.setTextSize(8);
                dot.setText(" ● ");

                if (i == 0) {
                    dot.setTextColor(getResources().getColor(R.color.dot_active, null));
                } else {
                    dot.setTextColor(getResources().getColor(R.color.dot_default, null));
                }

                layout_indicator.addView(dot);

                ImageView imageView = new ImageView(this);

                // Each photo is centre-cropped into a square of BitmapUtil.MAX_WIDTH on both
                // sides, with the app icon shown while it loads.
                Picasso.get()
                        .load(url.get(i))
                        .centerCrop()
                        .resize(BitmapUtil.MAX_WIDTH, BitmapUtil.MAX_WIDTH)
                        .placeholder(R.mipmap.app_icon)
                        .into(imageView);

                list.add(imageView);
            }
            viewPager.setAdapter(new ImageAdapter(list));
        } else if (brew.getImgs() != null && brew.getImgs().size() > 0) {
            for (int i = 0; i < brew.getImgs().size(); i++) {
                // Null image entries get no dot, but the full list, nulls included, is still
                // passed to the adapter.
                if (brew.getImgs().get(i) == null) {
                    continue;
                }

                TextView dot = new TextView(this);
                dot.setTextSize(8);
                dot.setText(" ● ");

                if (i == 0) {
                    dot.setTextColor(getResources().getColor(R.color.dot_active, null));
                } else {
                    dot.setTextColor(getResources().getColor(R.color.dot_default, null));
                }

                layout_indicator.addView(dot);
            }

            viewPager.setAdapter(new ImageAdapter(this, brew.getImgs()));
        }

        // A single photo or none needs no indicator, so the row is hidden unless there are at
        // least two dots.
        if (layout_indicator.getChildCount() <= 1) {
            layout_indicator.setVisibility(View.GONE);
        } else {
            layout_indicator.setVisibility(View.VISIBLE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset to the default color and the selected one is set active; this
                // relies on dot order matching page order.
                for (int i = 0; i < layout_indicator.getChildCount(); i++) {
                    ((TextView) layout_indicator.getChildAt(i)).setTextColor(getResources().getColor(R.color.dot_default, null));
                }

                ((TextView) layout_indicator.getChildAt(position)).setTextColor(getResources().getColor(R.color.dot_active, null));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The square height uses the inherited screen_w and is applied once, posted so it runs
        // after the view has been laid out.
        if (!isUpdate) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    params.height = screen_w;
                    viewPager.setLayoutParams(params);
                }
            });
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The sheet is built once; the decisions below about hiding edit and delete are
                // taken at first opening and reused later.
                if (dialog == null) {
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_settings, null);
                    view.findViewById(R.id.tv_copy_link).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_qr_code).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_share).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_edit).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_delete).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_cancel).setOnClickListener(onBottomDialogClick);

                    dialog = new BottomSheetDialog(this);
                    dialog.setContentView(view);
                    ((ViewGroup) view.getParent()).setBackgroundResource(android.R.color.transparent);//remove BottomSheetDialog white background

                    // Only the author of the brew may edit or delete it, so these rows are hidden
                    // for anyone else.
                    if (!brew.getUserID().equals(accountPreference.getUserId())) {
                        view.findViewById(R.id.tv_edit).setVisibility(View.GONE);
                        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
                    }

                    // Scanned brews are not stored locally, so edit and delete are hidden for them
                    // as well.
                    if (StringUtil.isNullOrEmpty(getIntent().getStringExtra("uuid"))) {
                        view.findViewById(R.id.tv_edit).setVisibility(View.GONE);
                        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
                    }
                }

                dialog.show();
                break;

            case R.id.action_mark_brew:
                // The icon is switched from the state before the toggle, so it shows the state the
                // transaction is about to set.
                if (brew.isBookMark()) {
                    item.setIcon(R.mipmap.icon_bookmark_default);
                } else {
                    item.setIcon(R.mipmap.icon_bookmark);
                }

                // The flag is flipped and written inside one Realm transaction; the posted event
                // carries the new bookmark state.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        brew.setBookMark(!brew.isBookMark());
                        realm.copyToRealmOrUpdate(brew);
                        EventBus.getDefault().post(new MarkBrewEvent(brew, brew.isBookMark()));
                    }
                });
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;

            case R.id.tv_left:
                goBack();
                break;

            // The first tap records the section's full height, with -1 meaning not yet measured.
            // If the current height is below that, the section expands; otherwise it collapses.
            // For example, with a full height of 400, the first tap sees 400 and collapses to 0,
            // and the next tap sees 0, which is below 400, and expands back.
            case R.id.imageView_expand:
                if (layout_about_h == -1) {
                    layout_about_h = layout_about.getHeight();
                }

                if (layout_about.getHeight() < layout_about_h) {
                    AnimationUtil.doValueRotate(this, v, -90, 0);
                    AnimationUtil.doValueScale(this, layout_about, 0, layout_about_h);
                } else {
                    AnimationUtil.doValueRotate(this, v, 0, -90);
                    AnimationUtil.doValueScale(this, layout_about, layout_about_h, 0);
                }

                break;

            case R.id.tv_connect:
                showConnectDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Asks for confirmation and then opens the upload screen, handing the brew over the same way
     * this activity received it: by uuid for a stored brew, or as the serialized brew for a
     * scanned one.
     */
    private void showConnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.upload_double_check_msg));
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BrewDetailActivity.this, BrewguideUploadActivity.class);

                if (!StringUtil.isNullOrEmpty(getIntent().getStringExtra("uuid"))) {
                    intent.putExtra("uuid", brew.getUuid());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("scaned_brew", brew);
                    intent.putExtras(bundle);
                }

                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Back first closes an open QR dialog; only when none is showing does it close the activity.
     */
    private void goBack() {
        if (qrCodeDialog != null && qrCodeDialog.isShowing()) {
            qrCodeDialog.dismiss();
        } else {
            finish();
        }
    }

    /**
     * Returns false for every key, including back, and never calls the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }

    /**
     * Full height of the about section, with -1 until the first expand or collapse tap measures
     * it.
     */
    private int layout_about_h = -1;
}
