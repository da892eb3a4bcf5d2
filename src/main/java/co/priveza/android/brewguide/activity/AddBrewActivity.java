/*
 * Lets the user create a brew recipe or edit a saved one: coffee details, up to three photos and
 * an ordered list of brewing steps. onCreate reads the "mode" extra; in EDIT it loads the Brew
 * from Realm by uuid and fills the form through setView, and in ADD it starts from a new Brew.
 * Roast level, serving, grind setting and each step type are edited on separate screens started
 * with startActivityForResult, and their answers come back through onActivityResult, routed by the
 * REQ_* codes. On save, checkDatas validates, setStepsIndex renumbers the steps, setBrew copies
 * the form into brew, and updateBrew or uploadBrew sends it to Parse, reads it back by uuid,
 * stores that copy in Realm and posts a sticky EventBus event. The steps list is shared by the
 * adapter, the drag helper and the save path, and imgs keeps three photo slots that mirror the
 * three image views.
 */
package co.priveza.android.brewguide.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.StepAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.DisplayUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;
import co.priveza.android.brewguide.util.Util;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the click listener for the toolbar buttons and form rows, and as the StepAdapter's
 * content listener for taps on a step and on its delete button.
 */
public class AddBrewActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener {
    /**
     * Remembers which image source the user picked, so onRequestPermissionsResult can resume that
     * action once the permission prompt returns.
     */
    private enum TODO {CAMERA, ALBUM}
    /**
     * One request code serves both the storage and the camera permission requests; c_todo tells
     * the two apart when the result arrives.
     */
    private final int REQ_PERMISSION = 11;
    /**
     * onActivityResult switches on these codes, so each must stay distinct; together they use
     * every value from 1 to 12.
     */
    private final int REQ_ALBUM = 10;
    private final int REQ_CAMERA = 12;
    private final int REQ_ROAST_LEVEL = 1;
    private final int REQ_SERVING = 2;
    private final int REQ_GRIND_SETTING = 3;
    private final int REQ_STEP_AMOUNT = 4;
    private final int REQ_STEP_DURATION = 5;
    private final int REQ_STEP_TEXT = 6;
    private final int REQ_STEP_AMOUNT_DURATION = 7;
    private final int REQ_STEP_FLOWRATE = 8;
    /**
     * Unlike the five new-step codes, this result replaces the step at its stored index instead of
     * appending a new one.
     */
    private final int REQ_EDIT_STEP = 9;

    /**
     * Shown while a save is running and dismissed when it ends, fails, or the screen is destroyed.
     */
    private LoadingDialog loadingDialog;
    /**
     * The model behind the form: loaded from Realm in EDIT mode, new in ADD mode; setBrew
     * overwrites its fields on every save attempt.
     */
    private Brew brew;
    /**
     * Set by the picker dialog's buttons before getImage runs, and read again only if a permission
     * request has to finish first.
     */
    private TODO c_todo;
    /**
     * Frame alpha also acts as state: choosePicListener only acts on a frame whose alpha equals
     * ALPHA100, and dimmed ALPHA30 frames ignore taps.
     */
    private final float ALPHA100 = 1.0f;
    private final float ALPHA30 = 0.3f;
    private Context context;
    /**
     * Opened in onCreate and closed in onDestroy; the save callbacks open their own Realm because
     * they can run after this one is closed.
     */
    private Realm realm;

    /**
     * Passed between screens as its name string in the "mode" extra and parsed back with valueOf.
     */
    public enum Mode{
        ADD,EDIT
    }

    /**
     * Absolute path of the temp file handed to the camera app; the REQ_CAMERA result reads the
     * photo back from this path, not from the result intent.
     */
    private String current_path;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hideKeyboard();
        // Results other than RESULT_OK are ignored, so cancelling a sub-screen leaves the form as
        // it was. Every branch except REQ_CAMERA reads its answer from data.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_ALBUM:
                    // The album returns a content URI; Util.handleImageOnKitKat turns it into a
                    // file path, which displayImage decodes into the current slot.
                    displayImage(Util.handleImageOnKitKat(this, data.getData()));
                    break;
                case REQ_CAMERA:
                    try {
                        File file = new File(current_path);
                        // The camera app wrote the full photo into the file made by
                        // createImageFile, so it is decoded from that path.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));
                        if (bitmap != null) {
                            // The bitmap is rotated by the degree BitmapUtil.getBitmapDegree
                            // reports for the file, then given rounded corners sized by
                            // DisplayUtil.dip2px(this, 10).
                            bitmap = BitmapUtil.rotateBitmapByDegree(bitmap, BitmapUtil.getBitmapDegree(current_path));
                            current_imageView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap, DisplayUtil.dip2px(this, 10)));
                        }

                        // Runs even when decoding gave null, so the slots are still compacted and
                        // the frame alphas refreshed.
                        addSelectedImages();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQ_ROAST_LEVEL:
                    // roast_level keeps the full returned value, while the label shows only the
                    // text after the first dot; for example "3.Light" is stored whole and
                    // displayed as "Light".
                    if (!StringUtil.isNullOrEmpty(data.getStringExtra("lvl"))) {
                        roast_level = data.getStringExtra("lvl");
                        String level = roast_level;
                        if (level.contains(".")) {
                            level = level.split("\\.")[1];
                        }
                        tv_roast_level.setText(level);
                    }
                    break;
                case REQ_SERVING:
                    // The serving text is kept only in tv_serving; setBrew later parses it back
                    // into people and weight.
                    if (!TextUtils.isEmpty(data.getStringExtra("serving"))) {
                        tv_serving.setText(data.getStringExtra("serving"));
                    }
                    break;
                case REQ_GRIND_SETTING:
                    // An empty or missing value keeps the previous grinder setting, so returning
                    // one part does not erase the other.
                    if (!StringUtil.isNullOrEmpty(data.getStringExtra("grinder1"))) {
                        grinder1 = data.getStringExtra("grinder1");
                    }
                    if (!StringUtil.isNullOrEmpty(data.getStringExtra("grinder2"))) {
                        grinder2 = data.getStringExtra("grinder2");
                    }
                    // Commas in the second part are shown as slashes but stored unchanged;
                    // grinder1 "Hand" and grinder2 "12,3" display as "Hand 12/3".
                    if (grinder2.contains(",")) {
                        tv_grind_setting.setText(grinder1 + " " + grinder2.replace(",", "/"));
                    }else{
                        tv_grind_setting.setText(grinder1 + " " + grinder2);
                    }
                    break;
                // The five new-step results all go through saveStep with edit false, so each
                // returned step is appended to the end of the list.
                case REQ_STEP_AMOUNT:
                    saveStep(data, false);
                    break;
                case REQ_STEP_DURATION:
                    saveStep(data, false);
                    break;
                case REQ_STEP_TEXT:
                    saveStep(data, false);
                    break;
                case REQ_STEP_AMOUNT_DURATION:
                    saveStep(data, false);
                    break;
                case REQ_STEP_FLOWRATE:
                    saveStep(data, false);
                    break;
                // Edit results replace the step in place, at the index the step carries.
                case REQ_EDIT_STEP:
                    saveStep(data, true);
                    break;
            }
        }
    }

    /**
     * A result without a "step" extra is ignored and the list stays unchanged.
     */
    private void saveStep(Intent data, boolean edit) {
        if (data.getSerializableExtra("step") != null) {
            Step step;
            step = (Step) data.getSerializableExtra("step");
            showStep(step, edit);
        }
    }

    /**
     * In edit mode the step's own index is used as its list position, which holds only because
     * setStepsIndex renumbers the list after every change.
     */
    private void showStep(Step step, boolean edit) {
        if (edit) {
            // Removing and re-inserting at the same index swaps in the edited copy while the other
            // steps keep their positions.
            steps.remove(step.getIndex());
            this.steps.add(step.getIndex(), step);
            stepAdapter.notifyItemChanged(step.getIndex());
        } else {
            this.steps.add(step);
            // After an append every row is rebound, not just the new one.
            stepAdapter.notifyItemInserted(steps.size() - 1);
            stepAdapter.notifyItemRangeChanged(0, steps.size());
        }
        // Renumbers so each step's index matches its position again, which later edits and the
        // saved order rely on.
        setStepsIndex();
    }

    /**
     * Type 0 opens the step's editor with the step and mode EDIT, and the answer returns as
     * REQ_EDIT_STEP; type 1 deletes the step at the given adapter position.
     */
    @Override
    public void onContentClicked(final int type, Object object, final int position) {
        hideKeyboard();
        switch (type) {
            case 0: // step content clicked
                Step step = (Step) object;

                Intent intent = null;
                // Each step type has its own editor screen, and the returned step comes back
                // through the shared REQ_EDIT_STEP code.
                switch (step.getStepType()) {
                    case AMOUNT:
                        intent = new Intent(AddBrewActivity.this, StepAmountActivity.class);
                        break;
                    case DURATION:
                        intent = new Intent(AddBrewActivity.this, StepDurationActivity.class);
                        break;
                    case TEXT:
                        intent = new Intent(AddBrewActivity.this, StepTextActivity.class);
                        break;
                    case AMOUNT_DURATION:
                        intent = new Intent(AddBrewActivity.this, StepAmountDurationActivity.class);
                        break;
                    case FLOWRATE_INDICATOR:
                        intent = new Intent(AddBrewActivity.this, StepFlowrateActivity.class);
                        break;
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("step", step);
                intent.putExtras(bundle);
                // The editor receives "EDIT" as a plain string, the same form used for this
                // screen's own "mode" extra.
                intent.putExtra("mode", Mode.EDIT.toString());
                startActivityForResult(intent, REQ_EDIT_STEP);
                break;
            case 1: // step delete button clicked
                // Removal uses the adapter position, then renumbers so the remaining indexes match
                // the list again for later edits.
                this.steps.remove(position);
                stepAdapter.notifyItemRemoved(position);
                stepAdapter.notifyItemRangeChanged(0, steps.size());
                setStepsIndex();
                break;
        }
    }

    //find xml objcets
    private RelativeLayout layout_pic1;
    /**
     * The three frames hold the photo slots in order; their alpha marks which ones can be tapped.
     */
    private RelativeLayout layout_pic2;
    private RelativeLayout layout_pic3;
    private ImageView imageView_pic1;
    private ImageView imageView_pic2;
    private ImageView imageView_pic3;
    /**
     * The public switch is hidden for accounts that are not brew guide creators, so for them it
     * keeps whatever value it was given.
     */
    private SwitchCompat switch_public;
    private EditText editText_coffee;
    private LinearLayout layout_roast_lvl;
    private EditText editText_roastery;
    private EditText editText_origin;
    private TextView tv_roast_level;
    private EditText editText_website;
    private EditText editText_words_from_roastery;
    private TextView tv_brewer;
    private EditText editText_coffee_amount;
    private EditText editText_water_amount;
    private LinearLayout layout_serving;
    private TextView tv_serving;
    private LinearLayout layout_grind_setting;
    private TextView tv_grind_setting;
    private EditText editText_temperature;
    private RecyclerView recyclerView;

    private LinearLayout layout_about;
    private LinearLayout layout_set_public;
    /**
     * Stays -1 until the first expand click records the about section's full height; later clicks
     * animate between 0 and that height.
     */
    private int layout_about_h = -1;
    /**
     * Both bottom sheets are built on first use and then reused, so the brewer picker keeps its
     * last value between openings.
     */
    private BottomSheetDialog add_step_dialog;
    private BottomSheetDialog dialog;
    private NumberPicker bottomPicker;

    /**
     * Set by choosePicListener; album and camera results are drawn into this view.
     */
    private ImageView current_imageView; //current selected image
    /**
     * Raw values returned by the picker screens; the text views show formatted versions, and
     * setBrew saves these raw strings.
     */
    private String roast_level = "";
    private String grinder1 = "";
    private String grinder2 = "";

    /**
     * Unit labels, chosen once in onCreate from the saved unit preferences.
     */
    private String unit_temp;
    private String unit_weight;
    private String hint_serving;
    /**
     * Always three slots, null meaning empty; filled in onCreate before any set call, and kept
     * compacted so photos come first.
     */
    private List<Bitmap> imgs = new ArrayList<>();

    private StepAdapter stepAdapter;
    /**
     * Order matters here: the mode and brew must be known, the unit limits and serving hint set,
     * and imgs filled before iniView; setView needs the views, so it runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_brew);
        realm = RealmUtil.getRealm();
        context = this;
        iniLodingDialog();
        // The "mode" extra must be exactly "ADD" or "EDIT"; Enum.valueOf throws on a missing or
        // unknown name.
        currentMode = Mode.valueOf(getIntent().getStringExtra("mode"));
        if(currentMode == Mode.EDIT){
            String uuid = getIntent().getStringExtra("uuid");
            // EDIT mode loads the saved brew by the uuid extra through the screen's Realm.
            brew = new BrewDao(realm).getBrew(uuid);
        }else{
            brew = new Brew();
        }
        // Read in both modes, so a new brew starts with whatever roast level Brew holds by
        // default.
        roast_level = brew.getRoastLevel();

        // The preference is compared to the exact Celsius label; any other value gets Fahrenheit
        // units and limits.
        if (SPHelper.getUnitsTemperature(this).equals("Celsius (°C)")) {
            unit_temp = getResources().getString(R.string.unit_celsius);
            temp_min = getResources().getInteger(R.integer.temp_min_c);
            temp_max = getResources().getInteger(R.integer.temp_max_c);
        } else {
            unit_temp = getResources().getString(R.string.unit_fahrenheit);
            temp_min = getResources().getInteger(R.integer.temp_min_f);
            temp_max = getResources().getInteger(R.integer.temp_max_f);
        }

        // Likewise, only the exact gram label selects grams; any other value selects ounces.
        if (SPHelper.getUnitsWeighing(this).equals("Gram (g)")) {
            unit_weight = getResources().getString(R.string.unit_g);
            weight_min = getResources().getInteger(R.integer.weight_min_g);
            weight_max = getResources().getInteger(R.integer.weight_max_g);
            hint_serving = "1 Person - 170 g";
        } else {
            unit_weight = getResources().getString(R.string.unit_oz);
            weight_min = getResources().getInteger(R.integer.weight_min_oz);
            weight_max = getResources().getInteger(R.integer.weight_max_oz);
            hint_serving = "1 Person - 6 oz";
        }

        // Creates the three empty slots that addSelectedImages later overwrites with set.
        for (int i = 0; i < 3; i++) {
            imgs.add(null);
        }

        iniView();
        if(currentMode == Mode.EDIT){
            setView();
        }
    }

    /**
     * Closing the screen while a save is running dismisses the dialog and closes this Realm.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A save still running finishes without the screen: its dialog goes with the screen.
        loadingDialog.dismiss();
        // The save callbacks open their own Realm, so closing this one here does not stop them
        // from storing the result.
        RealmUtil.closeRealm(realm);
    }

    private void iniLodingDialog(){
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Uses the custom toolbar views: the left text cancels and the right text saves, and both
     * route to onClick.
     */
    private void setTitle(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The default action bar title is blanked so only the custom tv_title text shows.
        getSupportActionBar().setTitle("");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.app_name));
        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    /**
     * "w" clamps the field to the weight limits and "t" to the temperature limits; any other tag
     * only gets the sign clean-up.
     */
    private void setTextWatcher(final String which, final EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is captured once, so the sign fixes and the clamping below all work on
                // the text as typed.
                String m_Text = s.toString();

                // A leading plus is stripped, so "+90" becomes "90"; setText here runs this
                // watcher again with the new text.
                if (m_Text.startsWith("+")) {
                    editText.setText(m_Text.substring(1));
                }

                // A negative whole number starting "-00" loses its last character, so "-00"
                // becomes "-0" and further zeros cannot pile up.
                if (m_Text.startsWith("-") && m_Text.length() > 1 && !m_Text.substring(1).contains(".")) {
                    if (m_Text.substring(1).startsWith("00")) {
                        editText.setText(m_Text.substring(0, m_Text.length() - 1));
                    }
                }

                // Clamping sees the text as typed, before the corrections above.
                checkInput(which, editText, m_Text);

                // setText moves the caret to the start, so it is put back at the end to keep
                // typing natural.
                editText.setSelection(editText.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The text is parsed with StringUtil.getNumberString and replaced by the nearest limit when
     * out of range: with temp_max 100, typing "105" gives "100". Because it runs on each
     * keystroke, a first digit below the minimum is raised at once, so "9" with temp_min 80
     * becomes "80".
     */
    private void checkInput(String which, EditText editText, String s){
        float num_float;
        switch (which) {
            case "w":
                // coffee amount and water amount (weight)
                num_float = StringUtil.getNumberString(s);
                if (num_float > weight_max) {
                    editText.setText("" + weight_max);
                }

                if (num_float < weight_min) {
                    editText.setText("" + weight_min);
                }
                break;
            case "t":
                // temperature
                num_float = StringUtil.getNumberString(s);
                if (num_float > temp_max) {
                    editText.setText("" + temp_max);
                }

                if (num_float < temp_min) {
                    editText.setText("" + temp_min);
                }
                break;
        }
    }

    /**
     * Finds the views, wires the adapter, drag helper, divider, text watchers and click listeners,
     * and sets unit labels and a default brewer; setView overrides the values later in EDIT mode.
     */
    private void iniView() {
        setTitle();

        ImageView imageView_expand = (ImageView) findViewById(R.id.imageView_expand);

        layout_set_public = (LinearLayout) findViewById(R.id.layout_set_public);
        layout_about = (LinearLayout) findViewById(R.id.layout_about);

        layout_pic1 = (RelativeLayout) findViewById(R.id.layout_pic1);
        layout_pic2 = (RelativeLayout) findViewById(R.id.layout_pic2);
        layout_pic3 = (RelativeLayout) findViewById(R.id.layout_pic3);

        imageView_pic1 = (ImageView) findViewById(R.id.imageView_pic1);
        imageView_pic2 = (ImageView) findViewById(R.id.imageView_pic2);
        imageView_pic3 = (ImageView) findViewById(R.id.imageView_pic3);

        switch_public = (SwitchCompat) findViewById(R.id.switch_public);
        editText_coffee = (EditText) findViewById(R.id.editText_coffee);

        layout_roast_lvl = (LinearLayout) findViewById(R.id.layout_roast_lvl);
        editText_roastery = (EditText) findViewById(R.id.editText_roastery);
        editText_origin = (EditText) findViewById(R.id.editText_origin);
        tv_roast_level = (TextView) findViewById(R.id.tv_roast_level);
        editText_website = (EditText) findViewById(R.id.editText_website);
        editText_words_from_roastery = (EditText) findViewById(R.id.editText_words_from_roastery);
        tv_brewer = (TextView) findViewById(R.id.tv_brewer);

        editText_coffee_amount = (EditText) findViewById(R.id.editText_coffee_amount);
        final TextView tv_unit_coffee = (TextView) findViewById(R.id.tv_unit_coffee);
        editText_water_amount = (EditText) findViewById(R.id.editText_water_amount);
        final TextView tv_unit_water = (TextView) findViewById(R.id.tv_unit_water);

        layout_serving = (LinearLayout) findViewById(R.id.layout_serving);
        tv_serving = (TextView) findViewById(R.id.tv_serving);

        layout_grind_setting = (LinearLayout) findViewById(R.id.layout_grind_setting);
        tv_grind_setting = (TextView) findViewById(R.id.tv_grind_setting);

        editText_temperature = (EditText) findViewById(R.id.editText_temperature);
        final TextView tv_unit_temp = (TextView) findViewById(R.id.tv_unit_temp);

        final TextView tv_add_step = (TextView) findViewById(R.id.tv_add_step);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        if(!new AccountPreference(this).isBrewGuideCreator()){
            layout_set_public.setVisibility(View.GONE);
        }

        tv_serving.setHint(hint_serving);

        // The adapter holds the same steps list instance, so every change to steps in this class
        // is followed by a matching notify call.
        stepAdapter = new StepAdapter(this, steps, true,true);
        stepAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(stepAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Enables long-press dragging to reorder steps; swiping is disabled by the callback.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        RecyclerViewColorDivider recyclerViewColorDivider = new RecyclerViewColorDivider(this, getResources(), R.color.colorSeparateLine, 1, 10, 0, 0, 0, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(recyclerViewColorDivider);

        // Both weight fields share the weight limits; the temperature field uses the temperature
        // limits.
        setTextWatcher("w", editText_coffee_amount);
        setTextWatcher("w", editText_water_amount);
        setTextWatcher("t", editText_temperature);

        imageView_expand.setOnClickListener(this);

        // All three frames share one listener, which tells them apart by view id.
        layout_pic1.setOnClickListener(choosePicListener);
        layout_pic2.setOnClickListener(choosePicListener);
        layout_pic3.setOnClickListener(choosePicListener);

        tv_add_step.setOnClickListener(this);

        layout_roast_lvl.setOnClickListener(this);
        tv_brewer.setOnClickListener(this);
        layout_serving.setOnClickListener(this);
        layout_grind_setting.setOnClickListener(this);

        tv_unit_coffee.setText(unit_weight);
        tv_unit_water.setText(unit_weight);

        tv_unit_temp.setText(unit_temp);

        // A new brew starts with the first entry of the brewers array, and the picker later opens
        // on whatever brewer the label shows.
        tv_brewer.setText(getResources().getStringArray(R.array.brewers)[0]); // default brewer
    }

    /**
     * Fills the form from the loaded brew, converting stored grams and Celsius into the units the
     * user prefers.
     */
    private void setView(){
        //set view
        if(brew.getImgs().size()>0){
            if(brew.getImgs().get(0) != null){
                imageView_pic1.setImageBitmap(brew.getImgs().get(0));
                // A filled slot lights its own frame and the next one, the same rule
                // setImageViewsAlpha applies.
                layout_pic1.setAlpha(ALPHA100);
                layout_pic2.setAlpha(ALPHA100);
            }

            if(brew.getImgs().get(1) != null) {
                imageView_pic2.setImageBitmap(brew.getImgs().get(1));
                layout_pic2.setAlpha(ALPHA100);
                layout_pic3.setAlpha(ALPHA100);
            }

            if(brew.getImgs().get(2) != null) {
                imageView_pic3.setImageBitmap(brew.getImgs().get(2));
                layout_pic3.setAlpha(ALPHA100);
            }
        }

        switch_public.setChecked(brew.isPublic());
        editText_coffee.setText(brew.getCoffeeName());
        editText_roastery.setText(brew.getRoastery());
        editText_origin.setText(brew.getOrigin());

        // Same display rule as a returned roast level: only the text after the first dot is shown.
        String level = roast_level;
        if(level.contains(".")){
            level = level.split("\\.")[1];
        }
        tv_roast_level.setText(level);
        editText_website.setText(brew.getWebsite());
        editText_words_from_roastery.setText(brew.getWordsFromRoastery());
        tv_brewer.setText(brew.getBrewer());

        //set weight
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            editText_coffee_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getCoffeeAmount())));
            editText_water_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getWaterAmount())));
        } else {
            editText_coffee_amount.setText(String.valueOf(brew.getCoffeeAmount()));
            editText_water_amount.setText(String.valueOf(brew.getWaterAmount()));
        }

        // -9999 marks an unset serving; the text then stays empty so the hint shows.
        if(brew.getServingPeople() != -9999 && brew.getServingWeightGram() != -9999.0F){
            String servingPeople = "";
            String servingWeight = "";

            // A count of 0 or 1 takes the singular label. The text joins count, label, " - ",
            // weight and unit, and setBrew splits on that " - ".
            if (brew.getServingPeople() <= 1) {
                servingPeople = brew.getServingPeople() + " " + getResources().getString(R.string.person);
            } else {
                servingPeople = brew.getServingPeople() + " " + getResources().getString(R.string.people);
            }

            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                servingWeight = UnitTranslateUtil.gramToOunce(brew.getServingWeightGram()) + " " + unit_weight;
            } else {
                servingWeight = brew.getServingWeightGram() + " " + unit_weight;
            }

            tv_serving.setText(servingPeople + " - " + servingWeight);
        }

        // Null or empty parts become "", so the later string joins never add "null".
        grinder1 = StringUtil.isNullOrEmpty(brew.getGrinder1()) ? "" :brew.getGrinder1();
        grinder2 = StringUtil.isNullOrEmpty(brew.getGrinder2()) ? "" :brew.getGrinder2();

        // The grind label is filled only when both parts are present; otherwise it stays empty and
        // checkDatas will ask for it.
        if(!StringUtil.isNullOrEmpty(grinder1) && !StringUtil.isNullOrEmpty(grinder2)) {
            if (grinder2.contains(",")) {
                tv_grind_setting.setText(grinder1 + " " + grinder2.replace(",", "/"));
            } else {
                tv_grind_setting.setText(grinder1 + " " + grinder2);
            }
        }

        //temperature
        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (°F)")) {
            editText_temperature.setText(String.valueOf(UnitTranslateUtil.celsiusToFahrenheit(brew.getTemperature())));
        } else {
            editText_temperature.setText(String.valueOf(brew.getTemperature()));
        }

        //steps
        if(brew.getStepItems().size()>0){
            for (Step step : brew.getStepItems()) {
                showStep(step,false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();

        switch (v.getId()) {
            case R.id.imageView_expand:
                // The full height is taken on the first click, after layout has measured it, so
                // the section is expected to be open at that moment.
                if (layout_about_h == -1) {
                    layout_about_h = layout_about.getHeight();
                }

                // Shorter than the recorded height means collapsed: expand it and rotate the arrow
                // back to 0; otherwise collapse it and turn the arrow to -90.
                if (layout_about.getHeight() < layout_about_h) {
                    AnimationUtil.doValueRotate(this, v, -90, 0);
                    AnimationUtil.doValueScale(this, layout_about, 0, layout_about_h);
                } else {
                    AnimationUtil.doValueRotate(this, v, 0, -90);
                    AnimationUtil.doValueScale(this, layout_about, layout_about_h, 0);
                }
                break;
            case R.id.tv_left://cancel
                finish();
                break;
            case R.id.tv_right:
                // The network is checked before validation, so offline users are not asked to fix
                // fields first.
                if(!NetWorkUtil.isNetworkAvailable(this)){
                    Toast.makeText(this,getResources().getString(R.string.network_state_err),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!checkDatas()){
                    return;
                }
                // Steps are renumbered before setBrew hands the list to the brew, so the saved
                // indexes follow the visible order.
                setStepsIndex();
                setBrew();
                if(currentMode == Mode.EDIT){
                    updateBrew();
                }else{
                    uploadBrew();
                }
                break;
            case R.id.layout_roast_lvl:
                // The current raw value is sent along so the roast level screen can preselect it.
                Intent intent = new Intent(context, RoastingLevelActivity.class);
                intent.putExtra("lvl", roast_level);
                startActivityForResult(intent, REQ_ROAST_LEVEL);
                break;
            case R.id.layout_serving:
                Intent servingIntent = new Intent(context, ServingActivity.class);
                servingIntent.putExtra("serving", tv_serving.getText().toString());
                startActivityForResult(servingIntent, REQ_SERVING);
                break;
            case R.id.layout_grind_setting:
                Intent grinderIntent = new Intent(context, GrinderSettingActivity.class);
                grinderIntent.putExtra("grinder1", grinder1);
                grinderIntent.putExtra("grinder2", grinder2);
                startActivityForResult(grinderIntent, REQ_GRIND_SETTING);
                break;
            case R.id.tv_brewer:
                // Built on first click only; the picker starts on the current brewer text, or on
                // entry 0 when that text is not in the list.
                if (dialog == null) {
                    final String[] cupList = getResources().getStringArray(R.array.brewers);

                    bottomPicker = new NumberPicker(context);
                    //first setting minValue
                    bottomPicker.setMinValue(0);
                    //second setting maxValue
                    bottomPicker.setMaxValue(cupList.length - 1);
                    //third time setting displayValues
                    bottomPicker.setDisplayedValues(cupList);
                    //number to begin with
                    bottomPicker.setValue(getCurrentPosition(tv_brewer.getText().toString(), cupList));
                    //5. setting to not be able to loop up and down to press
                    bottomPicker.setWrapSelectorWheel(false);
                    //6. prohibit popping keyboard
                    bottomPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    //Listen for up and down or scroll
                    bottomPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                            tv_brewer.setText(cupList[newVal]);
                        }
                    });

                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(bottomPicker);
                }
                dialog.show();
                break;
            case R.id.tv_add_step:
                // Adding is refused once the list holds exactly 30 steps; the limit is checked
                // only here, before the add sheet opens.
                if (this.steps.size() == 30) {
                    Toast.makeText(AddBrewActivity.this, "Steps amount should not more than 30", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (add_step_dialog == null) {
                    View view = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_add_step, null);
                    view.findViewById(R.id.tv_amount).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_duration).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_text).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_amount_duration).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_flowrate_indicator).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_cancel).setOnClickListener(onBottomDialogClick);
                    add_step_dialog = new BottomSheetDialog(context);
                    add_step_dialog.setContentView(view);

                    // The sheet's container background is cleared so only the inflated layout's
                    // own background shows.
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.setBackgroundResource(android.R.color.transparent);
                }
                add_step_dialog.show();
                break;
        }
    }

    /**
     * Linear search by exact text; no match gives 0, the first brewer.
     */
    private int getCurrentPosition(String defaultValue, String[] cupList) {
        for (int i = 0; i < cupList.length; i++) {
            if (cupList[i].equals(defaultValue)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A photo counts only when the image view's alpha is exactly 1 and it has a drawable; the cast
     * expects the drawable set by setImageBitmap.
     */
    private Bitmap getBitmap(ImageView imageView) {
        if (imageView.getAlpha() == 1f) {
            if (imageView.getDrawable() != null) {
                return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    /**
     * Refreshes the slots from the views before returning, and returns the same list instance
     * setBrew then stores on the brew.
     */
    private List<Bitmap> getSelectedImages() {
        addSelectedImages();
        return imgs;
    }

    /**
     * The views are read first, then compacted, then alphas set; setImageViewsAlpha reads the
     * compacted slots, so this order is required.
     */
    private void addSelectedImages() {
        imgs.set(0, getBitmap(imageView_pic1));
        imgs.set(1, getBitmap(imageView_pic2));
        imgs.set(2, getBitmap(imageView_pic3));
        sortImgs();
        setImageViewsAlpha();
    }

    // sort photo orders
    private void sortImgs() {
        // All empty or all full: nothing moves and the views are left as they are.
        if (imgs.get(0) == null && imgs.get(1) == null && imgs.get(2) == null) {
            return;
        }

        if (imgs.get(0) != null && imgs.get(1) != null && imgs.get(2) != null) {
            return;
        }

        // Empty slots are closed from the left: [null, B, C] becomes [B, C, null], [A, null, C]
        // becomes [A, C, null], and [null, null, C] passes both steps to become [C, null, null].
        if (imgs.get(0) == null) {
            imgs.set(0, imgs.get(1));
            imgs.set(1, imgs.get(2));
            imgs.set(2, null);
        }

        if (imgs.get(1) == null) {
            imgs.set(1, imgs.get(2));
            imgs.set(2, null);
        }

        // The views are redrawn so the screen matches the compacted order, which the next
        // getBitmap read relies on.
        imageView_pic1.setImageBitmap(imgs.get(0));
        imageView_pic2.setImageBitmap(imgs.get(1));
        imageView_pic3.setImageBitmap(imgs.get(2));
    }

    //Set image frame transparency
    private void setImageViewsAlpha() {
        // The first frame is always enabled and each later frame only once the slot before it
        // holds a photo: one photo gives alphas 1, 1, 0.3 and none gives 1, 0.3, 0.3.
        if (imgs.get(0) != null) {
            layout_pic1.setAlpha(ALPHA100);
            layout_pic2.setAlpha(ALPHA100);
        } else {
            layout_pic1.setAlpha(ALPHA100);
            layout_pic2.setAlpha(ALPHA30);
        }

        if (imgs.get(1) != null) {
            layout_pic2.setAlpha(ALPHA100);
            layout_pic3.setAlpha(ALPHA100);
        } else {
            layout_pic3.setAlpha(ALPHA30);
        }

        if (imgs.get(2) != null) {
            layout_pic3.setAlpha(ALPHA100);
        }
    }

    /**
     * Fields are checked in a fixed order and the first empty one stops the check with a toast
     * naming it; website, roastery words, photos and steps are optional.
     */
    public boolean checkDatas() {
        String warning = getResources().getString(R.string.input_alert);
        if (StringUtil.isNullOrEmpty(editText_coffee.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Coffee"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(editText_roastery.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Roastery"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(editText_origin.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Origin"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(tv_roast_level.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Roast level"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(tv_brewer.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Brewer"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(editText_coffee_amount.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Coffee amount"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(editText_water_amount.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Water amount"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(tv_serving.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Serving"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(tv_grind_setting.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Grind setting"), Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtil.isNullOrEmpty(editText_temperature.getText().toString())) {
            Toast.makeText(context, String.format(warning, "Temperature"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // add step dialog
    private View.OnClickListener onBottomDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_amount:
                    startActivityForResult(new Intent(AddBrewActivity.this, StepAmountActivity.class), REQ_STEP_AMOUNT);
                    break;
                case R.id.tv_duration:
                    startActivityForResult(new Intent(AddBrewActivity.this, StepDurationActivity.class), REQ_STEP_DURATION);
                    break;
                case R.id.tv_text:
                    startActivityForResult(new Intent(AddBrewActivity.this, StepTextActivity.class), REQ_STEP_TEXT);
                    break;
                case R.id.tv_amount_duration:
                    startActivityForResult(new Intent(AddBrewActivity.this, StepAmountDurationActivity.class), REQ_STEP_AMOUNT_DURATION);
                    break;
                case R.id.tv_flowrate_indicator:
                    startActivityForResult(new Intent(AddBrewActivity.this, StepFlowrateActivity.class), REQ_STEP_FLOWRATE);
                    break;
            }

            add_step_dialog.dismiss();
        }
    };

    /**
     * Resumes the action in c_todo when everything was granted, offers the settings dialog when a
     * permission was denied for good, and otherwise shows a toast; an empty result is also treated
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String denied_message = getResources().getString(R.string.permission_denied_msg);

        if (grantResults.length > 0) {
            if (PermissionUtil.allPermissionsGranted(grantResults)) {
                switch (c_todo) {
                    case ALBUM:
                        openAlbum();
                        break;
                    case CAMERA:
                        openCamera();
                        break;
                }
            } else if(PermissionUtil.somePermissionForeverDenied(this, permissions)) {
                DialogHelper.showGoSettingDialog(this, getResources().getString(R.string.permission_request_title),
                        getResources().getString(R.string.permission_request_msg));
            }else{
                Toast.makeText(this, denied_message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, denied_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On an enabled frame, a tap clears an existing photo and compacts the rest forward, and a tap
     * on an empty frame opens the source picker; dimmed frames do nothing.
     */
    private View.OnClickListener choosePicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_pic1:
                    current_imageView = imageView_pic1;
                    break;
                case R.id.layout_pic2:
                    current_imageView = imageView_pic2;
                    break;
                case R.id.layout_pic3:
                    current_imageView = imageView_pic3;
                    break;
            }

            // Removing the drawable and then calling addSelectedImages shifts later photos into
            // the freed slot.
            if (v.getAlpha() == ALPHA100 && getBitmap(current_imageView) != null) {
                if (current_imageView.getDrawable() != null) {
                    current_imageView.setImageDrawable(null);
                }
                addSelectedImages();
            } else {
                if (v.getAlpha() == ALPHA100 && getBitmap(current_imageView) == null) {
                    showDialog();
                }
            }
        }
    };

    /**
     * Index 0 guards the album and index 1 the camera; getImage requests just the one it needs.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * The negative button opens the camera and the positive button the album; each records its
     * choice in c_todo before starting.
     */
    private void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Pick a picture");
        dialog.setNegativeButton(getResources().getString(R.string.open_camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c_todo = TODO.CAMERA;
                getImage(c_todo);
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.open_album), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c_todo = TODO.ALBUM;
                getImage(c_todo);
            }
        });
        dialog.show();
    }

    /**
     * Each source checks only its own permission; when it is missing, the action continues in
     * onRequestPermissionsResult instead.
     */
    private void getImage(TODO todo) {
        switch (todo) {
            case ALBUM:
                if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{permissions[0]}, REQ_PERMISSION);
                } else {
                    openAlbum();
                }

                break;
            case CAMERA:
                if (ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{permissions[1]}, REQ_PERMISSION);
                } else {
                    openCamera();
                }

                break;
        }
    }

    /**
     * Starts only if some app can handle image capture and the output file was created; otherwise
     * the tap does nothing.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                Log.e("", e.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes into the file through a FileProvider URI whose authority
                // is the package name plus ".fileprovider".
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQ_CAMERA);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Photos go in the app's own external pictures folder.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path to read the photo back in onActivityResult
        this.current_path = image.getAbsolutePath();
        return image;
    }

    /**
     * Accepts any image type from any app that can provide content.
     */
    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_ALBUM);
    }

    /**
     * A null path only shows a toast and leaves the slots alone; a file that cannot be decoded
     * empties the current slot before the compaction below.
     */
    private void displayImage(String imagePath) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            if (bitmap != null) {
                bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, DisplayUtil.dip2px(this, 10));
                current_imageView.setImageBitmap(bitmap);
            } else {
                current_imageView.setImageDrawable(null);
                Toast.makeText(this, "failed to get picture", Toast.LENGTH_SHORT).show();
            }

            addSelectedImages();
        } else {
            Toast.makeText(this, "failed to get image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unit-dependent limits set in onCreate and applied by checkInput on every edit.
     */
    protected int temp_min;
    protected int temp_max;
    protected int weight_max;
    protected int weight_min;
    private Mode currentMode;

    /**
     * The brew's steps in display order; after setStepsIndex each step's index equals its
     * position.
     */
    private List<Step> steps = new ArrayList<>();
    /**
     * Only up and down drags are allowed, and the swipe flags are 0, so onSwiped has nothing to
     * handle.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // onMove fires once for each row passed, so dragging row 0 to row 2 swaps 0 with 1 and
            // then 1 with 2.
            Collections.swap(steps, viewHolder.getAdapterPosition(), target.getAdapterPosition());

            stepAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            stepAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
            stepAdapter.notifyItemChanged(target.getAdapterPosition());
            setStepsIndex();
            // The move is already applied to the list and adapter above; returning false means
            // ItemTouchHelper does not call onMoved.
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }
    });

    /**
     * Sets each step's index to its position; it must run after every change because edits use
     * that index as the list position.
     */
    private void setStepsIndex(){
        for(int i = 0 ; i<steps.size();i++){
            steps.get(i).setIndex(i);
        }
    }

    /**
     * Copies the form into brew, converting weights to grams and temperature to Celsius whatever
     * units the user sees.
     */
    private void setBrew(){
        AccountPreference accountPreference = new AccountPreference(this);
        // The owner is taken from the saved account on every save.
        brew.setUserID(accountPreference.getUserId());
        // Edit mode keeps the existing uuid, which updateBrew uses to find the saved record. Add
        // mode creates a new one, once, so saving again after a failed upload replaces its record.
        if(currentMode == Mode.EDIT){
        }else if (brew.getUuid() == null){
            brew.setUuid(UUID.randomUUID().toString());
        }
        brew.setPublic(switch_public.isChecked());
        // Passes the refreshed three-slot image list, nulls at the end.
        brew.setImgs(getSelectedImages());
        brew.setCoffeeName(editText_coffee.getText().toString());
        brew.setRoastery(editText_roastery.getText().toString());
        brew.setOrigin(editText_origin.getText().toString());
        brew.setRoastLevel(roast_level);
        brew.setWebsite(editText_website.getText().toString());
        if (editText_words_from_roastery.getText() != null) {
            brew.setWordsFromRoastery(editText_words_from_roastery.getText().toString());
        }

        brew.setBrewer(tv_brewer.getText().toString());
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            // Ounce input is converted to grams and narrowed to float, so stored amounts stay in
            // grams.
            brew.setCoffeeAmount((float) UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_coffee_amount.getText().toString())));
            brew.setWaterAmount((float) UnitTranslateUtil.ounceToGram(StringUtil.getNumberString(editText_water_amount.getText().toString())));
        } else {
            brew.setCoffeeAmount(StringUtil.getNumberString(editText_coffee_amount.getText().toString()));
            brew.setWaterAmount(StringUtil.getNumberString(editText_water_amount.getText().toString()));
        }

        // The serving text splits on " - ": "2 People - 340 g" gives people 2, from the digits in
        // the first part, and the weight parsed from "340 g"; text without the separator leaves
        // the brew's previous serving values.
        String[] servings = tv_serving.getText().toString().split(" - ");
        if (servings != null) {
            if (servings.length > 1) {
                if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
                    brew.setServingWeightGram((float) UnitTranslateUtil.ounceToGram(ServingActivity.getServingWeight(servings[1], unit_weight)));
                } else {
                    brew.setServingWeightGram(ServingActivity.getServingWeight(servings[1], unit_weight));
                }
                brew.setServingPeople(Integer.parseInt(StringUtil.extractNumbersfromString(servings[0])));
            }
        }

        // The grind setting is saved both as one joined string and as its two raw parts, which
        // setView uses to rebuild the label.
        brew.setGrindSettings(grinder1 + " " + grinder2);
        brew.setGrinder1(grinder1);
        brew.setGrinder2(grinder2);

        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (°F)")) {
            // Fahrenheit input is converted back to Celsius before storing.
            brew.setTemperature((float) UnitTranslateUtil.fahrenheitToCelsius(StringUtil.getNumberString(editText_temperature.getText().toString())));
        } else {
            brew.setTemperature(StringUtil.getNumberString(editText_temperature.getText().toString()));
        }
        brew.setHistory(true);
        // The brew receives the same steps list instance, already renumbered by the caller.
        brew.setStepItems(steps);
    }

    /**
     * Saves the Parse object built from brew, then looks it up again by uuid, stores the server
     * copy in Realm, posts a sticky UpdateBrewEvent and closes; a failure at either stage
     * dismisses the dialog, shows a toast and keeps the form for another try.
     */
    private void updateBrew(){
        loadingDialog.show();
        ParseObject brewParse = brew.createParse(this);

        brewParse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("測試", "insert success");
                    // The lookup goes by uuid, which EDIT mode keeps from the loaded record.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Brewguide");
                    query.whereEqualTo("uuid", brew.getUuid());
                    // The work is done in the done(Object, Throwable) overload; the typed
                    // done(List, ParseException) overload is left empty.
                    query.findInBackground(new FindCallback() {
                        @Override
                        public void done(Object list, Throwable e) {
                            if (e == null) {
                                List objectList = (ArrayList) list;
                                // The first match is taken as the saved record and marked as
                                // history before it is stored locally.
                                Brew newBrew = new Brew((ParseObject)objectList.get(0));
                                newBrew.setHistory(true);


                                // The screen may be gone and its realm closed, so this opens one.
                                Realm saveRealm = RealmUtil.getRealm();
                                new BrewDao(saveRealm).updateBrew(newBrew);
                                RealmUtil.closeRealm(saveRealm);

                                // Posted sticky, so a screen that registers with EventBus later
                                // still receives the updated brew.
                                EventBus.getDefault().postSticky(new UpdateBrewEvent(newBrew));

                                loadingDialog.dismiss();
                                finish();
                            }else{
                                loadingDialog.dismiss();
                                Toast.makeText(AddBrewActivity.this,"Update failed",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void done(List list, ParseException e) {

                        }
                    });
                }else{
                    loadingDialog.dismiss();
                    Toast.makeText(AddBrewActivity.this,"Update failed",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The brew is inserted into Realm before the upload starts. After a successful save it is read
     * back by uuid and the Realm copy is replaced with the server version. When the upload fails,
     * the local insert stays in Realm, and a second save replaces it.
     */
    private void uploadBrew(){
        loadingDialog.show();
        brew.setHistory(true);
        // The object id from the built Parse object is copied onto the brew before the local
        // insert.
        final ParseObject brewParse = brew.createParse(this);
        brew.setObjectId(brewParse.getObjectId());

        // Runs while the screen is open, so the screen's own Realm is still valid here.
        new BrewDao(realm).updateBrew(brew);

        brewParse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    Log.i("測試","insert success");
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Brewguide");
                    query.whereEqualTo("uuid", brew.getUuid());
                    query.findInBackground(new FindCallback() {
                        @Override
                        public void done(Object list, Throwable e) {
                            if(e == null){
                                List objectList = (ArrayList) list;
                                Brew newBrew = new Brew((ParseObject)objectList.get(0));
                                newBrew.setHistory(true);
                                // The screen may be gone and its realm closed, so this opens one.
                                Realm saveRealm = RealmUtil.getRealm();
                                new BrewDao(saveRealm).updateBrew(newBrew);
                                RealmUtil.closeRealm(saveRealm);
                                // Posted sticky, so screens that register later still receive the
                                // new brew.
                                EventBus.getDefault().postSticky(new AddBrewEvent(newBrew));

                                loadingDialog.dismiss();
                                finish();
                            }else{
                                Log.i("測試","failed throwable:"+e.toString());
                                loadingDialog.dismiss();
                                Toast.makeText(AddBrewActivity.this,"Upload failed",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void done(List list, ParseException e) {

                        }
                    });
                }else{
                    Log.i("測試","insert failed:"+e.toString());
                    loadingDialog.dismiss();
                    Toast.makeText(AddBrewActivity.this,"Upload failed",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
