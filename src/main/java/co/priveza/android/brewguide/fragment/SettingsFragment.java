/*
 * Settings screen with a profile header, unit choices, links to other screens and a service-mode
 * switch. Views are bound once in setView, and one onClick dispatches every row tap by view id.
 * The two unit pickers are bottom sheets built on first use and then kept. They share one listener
 * that writes the chosen label text to preferences through SPHelper and copies it into the row.
 * The profile header is refilled in onResume from AccountPreference, and service mode turns on
 * only when the code typed into a dialog matches SERVICE_CODE.
 */
package co.priveza.android.brewguide.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AboutActivity;
import co.priveza.android.brewguide.activity.AccountActivity;
import co.priveza.android.brewguide.activity.FeedbackActivity;
import co.priveza.android.brewguide.activity.TutorialVideoActivity;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.flow.PersonalizationActivity;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.DisplayUtil;
import co.priveza.android.brewguide.util.PictureHelper;
import co.priveza.android.brewguide.util.SPHelper;

public class SettingsFragment extends BasicFragment implements View.OnClickListener{

    private TextView tv_name, tv_email, tv_temp_unit, tv_weight_unit, tv_service_mode;
    private LinearLayout layout_service_mode;
    private ImageView imageView_user_photo;
    private AlertDialog dialog;
    private EditText editTextServiceCode;
    /**
     * Created in onCreateView, ahead of onResume, which reads it in updateProfileUI.
     */
    private AccountPreference accountPreference;

    // Service code
    private final String SERVICE_CODE = "PEARLS-FM";

    public SettingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Built here, before the view exists, so it is ready by the time onResume calls
        // updateProfileUI.
        accountPreference = new AccountPreference(getActivity());
        return inflater.inflate(R.layout.fragment_settings,
                container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on every resume, so name, email or photo changes made while another activity
        // was in front show when the user comes back.
        updateProfileUI();
    }

    private void updateProfileUI(){
        Bitmap profileBitmap = PictureHelper.getProfileIconImage(accountPreference.getUserId());
        // When no profile picture is returned, the image view keeps what it already shows.
        // Otherwise the picture is drawn with corners rounded by 10 dp, converted to pixels for
        // this screen's density.
        if(profileBitmap != null){
            imageView_user_photo.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(profileBitmap,
                    DisplayUtil.dip2px(getActivity(), 10.0F)));
        }
        tv_name.setText(accountPreference.getName());
        tv_email.setText(accountPreference.getEmail());
    }

    private void setView(View view){
        imageView_user_photo = (ImageView) view.findViewById(R.id.imageView_user_photo);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_email = (TextView) view.findViewById(R.id.tv_email);
        tv_temp_unit = (TextView) view.findViewById(R.id.tv_temp_unit);
        tv_weight_unit = (TextView) view.findViewById(R.id.tv_weight_unit);
        tv_service_mode = (TextView) view.findViewById(R.id.tv_service_mode);
        layout_service_mode = (LinearLayout) view.findViewById(R.id.layout_service_mode);

        // All rows share this fragment as their listener, and onClick tells them apart by view id.
        view.findViewById(R.id.layout_account).setOnClickListener(this);
        view.findViewById(R.id.layout_personalization).setOnClickListener(this);
        view.findViewById(R.id.layout_temp_unit).setOnClickListener(this);
        view.findViewById(R.id.layout_weight_unit).setOnClickListener(this);
        view.findViewById(R.id.layout_tutorial).setOnClickListener(this);
        layout_service_mode.setOnClickListener(this);
        view.findViewById(R.id.tv_website).setOnClickListener(this);
        view.findViewById(R.id.tv_feedback).setOnClickListener(this);
        view.findViewById(R.id.layout_about).setOnClickListener(this);

        // The unit labels are read only here. After a choice, the bottom-sheet listener sets them
        // directly.
        tv_temp_unit.setText(SPHelper.getUnitsTemperature(getActivity()));
        tv_weight_unit.setText(SPHelper.getUnitsWeighing(getActivity()));

        // Labels the version as "Version", then the name, "build", then the code; e.g. name 1.2
        // and code 12 give "Version 1.2 build 12". If the package lookup fails, the stack trace is
        // printed and the layout's own text stays.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;

            TextView tv_app_ver= (TextView)view.findViewById(R.id.tv_app_ver);
            tv_app_ver.setText("Version " + versionName
                    + " build " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.layout_about:
                // The intent variable declared here is reused by the website case, because all
                // cases of a switch share one scope.
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_website:
                // ACTION_VIEW hands the address to whichever app the system picks to open it.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://brewguide.example"));
                startActivity(intent);
                break;
            case R.id.layout_account:
                startActivity(new Intent(getActivity(), AccountActivity.class));
                break;
            case R.id.layout_personalization:
                Intent personalizationIntent = new Intent(getActivity(), PersonalizationActivity.class);
                startActivity(personalizationIntent);
                break;
            case R.id.tv_feedback:
                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.layout_temp_unit:
                // The sheet is built on the first tap and reused; later taps only show it again.
                if(temp_dialog == null) {
                    View temp_view = LayoutInflater.from(getActivity())
                            .inflate(R.layout.dialog_bottom_select_temp_unit, null);

                    temp_view.findViewById(R.id.tv_celsius).setOnClickListener(onBottomDialogClick);
                    temp_view.findViewById(R.id.tv_fahrenheit).setOnClickListener(onBottomDialogClick);
                    temp_view.findViewById(R.id.tv_cancel).setOnClickListener(onBottomDialogClick);

                    temp_dialog = new BottomSheetDialog(getActivity());
                    // After setContentView, the content's parent is the sheet's own container.
                    // Clearing that container's background lets the inflated layout's background
                    // show through.
                    temp_dialog.setContentView(temp_view);
                    ((View) temp_view.getParent()).setBackgroundResource(android.R.color.transparent);
                }
                    temp_dialog.show();
                break;
            case R.id.layout_tutorial:
                startActivity(new Intent(getActivity(), TutorialVideoActivity.class));
                break;
            case R.id.layout_weight_unit:
                // Built once and reused, like the temperature sheet.
                if(weight_dialog == null) {
                    View weight_view = LayoutInflater.from(getActivity())
                            .inflate(R.layout.dilaog_bottom_select_weight_unit, null);

                    weight_view.findViewById(R.id.tv_gram).setOnClickListener(onBottomDialogClick);
                    weight_view.findViewById(R.id.tv_oz).setOnClickListener(onBottomDialogClick);
                    weight_view.findViewById(R.id.tv_cancel).setOnClickListener(onBottomDialogClick);

                    weight_dialog = new BottomSheetDialog(getActivity());
                    // Same parent background clearing as for the temperature sheet.
                    weight_dialog.setContentView(weight_view);

                    ((View) weight_view.getParent()).setBackgroundResource(android.R.color.transparent);
                }
                weight_dialog.show();

                break;
            case R.id.layout_service_mode:
                enableServiceMode();
                break;
            default:
                break;
        }
    }

    /**
     * Declared here but used by onClick above. Both stay null until their row is first tapped.
     */
    private BottomSheetDialog temp_dialog, weight_dialog;
    /**
     * One listener serves both sheets. The value stored under "temperature" or "weighing" is the
     * same text the row then shows.
     */
    private View.OnClickListener onBottomDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tv_celsius:
                    SPHelper.saveString(getActivity(),
                            "temperature",
                            "Celsius (\u00b0C)");
                    tv_temp_unit.setText("Celsius (\u00b0C)");
                    break;
                case R.id.tv_fahrenheit:
                    SPHelper.saveString(getActivity(),
                            "temperature",
                            "Fahrenheit (\u00b0F)");
                    tv_temp_unit.setText("Fahrenheit (\u00b0F)");
                    break;
                case R.id.tv_gram:
                    SPHelper.saveString(getActivity(),
                            "weighing",
                            "Gram (g)");
                    tv_weight_unit.setText("Gram (g)");
                    break;
                case R.id.tv_oz:
                    SPHelper.saveString(getActivity(),
                            "weighing",
                            "Ounce (oz)");
                    tv_weight_unit.setText("Ounce (oz)");
                    break;
            }

            // The cancel button and any other id save nothing but still close the sheet. Both
            // dialogs are checked because this listener cannot tell which sheet the tap came from.
            if(temp_dialog != null && temp_dialog.isShowing()) temp_dialog.dismiss();
            if(weight_dialog != null && weight_dialog.isShowing()) weight_dialog.dismiss();
        }
    };

    /**
     * Builds the code dialog only on the first call and reuses it afterwards.
     */
    private void enableServiceMode(){

            if (dialog == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.service_code));

                View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_service_mode, null);
                editTextServiceCode = (EditText) viewInflated.findViewById(R.id.editText);
                builder.setView(viewInflated);

                // Set up the buttons
                builder.setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code starts as an empty string, so a null editable is treated like a
                        // wrong code.
                        String code = "";
                        if (editTextServiceCode.getText() != null) {
                            code = editTextServiceCode.getText().toString();
                        }
                        // An exact, case-sensitive match is required. A wrong code just closes the
                        // dialog without any message.
                        if (code.equals(SERVICE_CODE)) {
                            // Turning off clicks on the row stops the dialog from opening again on
                            // this view. The flag is stored as true under "service_mode".
                            layout_service_mode.setClickable(false);
                            SPHelper.saveBoolean(getActivity(), "service_mode", true);
                            tv_service_mode.setText(getActivity().getResources().getString(R.string.service_mode_enabled));
                        }
                        // Here dialog is the callback's DialogInterface parameter, which hides the
                        // field of the same name.
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
            }

            // The isShowing check keeps a second tap from clearing the text while the dialog is
            // open. Clearing before each show drops the previous attempt.
            if (!dialog.isShowing()) {
                editTextServiceCode.setText("");
                dialog.show();
            }
        }
}
