/*
 * Lets the signed-in user change their display name and profile picture, starting from the email,
 * name and stored icon read through AccountPreference and PictureHelper. Tapping the edit-photo
 * text opens a camera-or-album chooser, and the choice is kept in c_todo so that the permission
 * callback can resume the same action once access is granted. A camera shot is written to a temp
 * file whose path is kept in current_path and decoded in onActivityResult, while an album pick is
 * resolved to a path and decoded by displayImage; either way current_bitmap ends up holding the
 * new picture. Saving needs a network and a non-empty name, shows the loading dialog and calls
 * AUser.saveProfileAccount, whose ApiListener callbacks close the dialog and then either finish or
 * show an error.
 */
package co.priveza.android.brewguide.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.DisplayUtil;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.PictureHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditProfileActivity extends BasicActivity
        implements View.OnClickListener, AUser.ApiListener {

    /**
     * REQ_ALBUM and REQ_CAMERA tag the startActivityForResult calls and are matched in
     * onActivityResult; REQ_PERMISSION tags both runtime permission requests, so the permission
     * callback relies on c_todo rather than the request code.
     */
    private final int
            REQ_PERMISSION = 12,
            REQ_ALBUM = 10,
            REQ_CAMERA = 11;

    /**
     * Absolute path of the latest image, set by createImageFile before the camera starts or by
     * displayImage after an album pick; the camera branch of onActivityResult reads the photo back
     * from this path.
     */
    private String current_path;
    private TextView tv_mail;
    private ImageView imageView_photo;
    private EditText editText_name;

    /**
     * Stays null until a new picture is taken or picked; updateProfile uses this to decide whether
     * the picture must be saved and sent as well.
     */
    private Bitmap current_bitmap;
    /**
     * Last source the user chose in showDialog, read in onRequestPermissionsResult to start that
     * same action after the grant.
     */
    private TODO c_todo;

    private LoadingDialog loadingDialog;

    /**
     * getImage checks index 0 for the album and index 1 for the camera, so reordering this array
     * swaps the permission each path asks for.
     */
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    private AccountPreference accountPreference;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves both the preview and current_bitmap unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_ALBUM:
                    // The returned URI is turned into a file path by Util.handleImageOnKitKat;
                    // displayImage then decodes it and handles a null path.
                    displayImage(Util.handleImageOnKitKat(this, data.getData()));
                    break;
                case REQ_CAMERA:
                    try {
                        // The camera wrote its photo into the file made by createImageFile, so the
                        // image is read back from current_path rather than from data.
                        File file = new File(current_path);
                        current_bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(file));

                        if (current_bitmap != null) {
                            // The bitmap is rotated by the angle BitmapUtil.getBitmapDegree reads
                            // for the file before it is kept, so the stored bitmap and the preview
                            // share one orientation.
                            current_bitmap = BitmapUtil.rotateBitmapByDegree(current_bitmap, BitmapUtil.getBitmapDegree(current_path));
                            // Only the preview gets rounded corners; current_bitmap keeps the
                            // unrounded image that will be saved.
                            imageView_photo.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(current_bitmap, DisplayUtil.dip2px(this, 10)));
                        }
                    } catch (IOException e) {
                        // If reading fails, the assignment above never completes, so
                        // current_bitmap keeps its earlier value and only a stack trace is
                        // printed.
                        e.printStackTrace();
                    }
                    break;
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Created before setTitle and iniView, because iniView reads the email, name and user id
        // from it.
        accountPreference = new AccountPreference(this);
        setTitle();
        iniView();
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is blanked; tv_title shows the screen name, and tv_right serves
        // as the Save action.
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.edit_profile));
        TextView tv_right = findViewById(R.id.tv_right);
        tv_right.setText(getResources().getText(R.string.save));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {

        tv_mail = findViewById(R.id.tv_mail);
        imageView_photo = findViewById(R.id.imageView_photo);
        editText_name = findViewById(R.id.editText_name);

        findViewById(R.id.tv_edit_photo).setOnClickListener(this);

        tv_mail.setText(accountPreference.getEmail());

        // If an icon is stored for this user it is shown, but current_bitmap stays null, so saving
        // without choosing a new picture passes false to saveProfileAccount.
        if (PictureHelper.getProfileIconImage(accountPreference.getUserId()) != null)
            imageView_photo.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(PictureHelper.getProfileIconImage(accountPreference.getUserId()), DisplayUtil.dip2px(this, 10)));

        editText_name.setText(accountPreference.getName());

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_right:
                // The network check runs before validation, so when offline only a toast appears
                // and no dialog or request starts.
                if (!NetWorkUtil.isNetworkAvailable(this)) {
                    Toast.makeText(this, getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
                    return;
                }

                updateProfile();
                break;
            case R.id.tv_edit_photo:
                showDialog();
                break;
        }
    }

    private void updateProfile() {
        // An empty or null name stops the save with a toast and never shows the loading dialog.
        if (editText_name.getText() != null && !StringUtil.isNullOrEmpty(editText_name.getText().toString())) {

            // The dialog stays up until onSuccess or onFailed dismisses it.
            loadingDialog.show();
            //check current bitmap is null or not
            if (current_bitmap == null) {

                // The boolean is false here and true in the branch below, telling
                // saveProfileAccount whether current_bitmap holds a new picture.
                AUser.currentUser(getBaseContext()).saveProfileAccount(editText_name.getText().toString(), false, imageView_photo, this);
            } else {
                //save current bitmap to phone and upload image to server
                PictureHelper.saveProfileIcon(current_bitmap, accountPreference.getUserId());

                // saveProfileIcon has already run by this point and onFailed does not undo it, so
                // the locally stored icon changes even if this request fails.
                AUser.currentUser(getBaseContext()).saveProfileAccount(editText_name.getText().toString(), true, imageView_photo, this);
            }

        } else {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
        }
    }


    private void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The negative button opens the camera and the positive one the album; each records its
        // choice in c_todo before calling getImage, because a permission prompt returns through
        // onRequestPermissionsResult.
        builder.setTitle("Pick a picture")
                .setNegativeButton(getResources().getString(R.string.open_camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        c_todo = TODO.CAMERA;
                        getImage(c_todo);
                    }
                })
                .setPositiveButton(getResources().getString(R.string.open_album), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        c_todo = TODO.ALBUM;
                        getImage(c_todo);
                    }
                });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String denied_per_msg = getResources().getString(R.string.permission_denied_msg);
        // An empty grantResults array, which happens when the request is interrupted, is treated
        // the same as a denial.
        if (grantResults.length > 0) {
            if (PermissionUtil.allPermissionsGranted(grantResults)) {
                // c_todo was set in showDialog before the request, so it names the action waiting
                // on this grant.
                switch (c_todo) {
                    case ALBUM:
                        openAlbum();
                        break;
                    case CAMERA:
                        openCamera();
                        break;
                }
            } else {
                // The permissions used here is the method parameter, meaning only the permissions
                // just requested, not the two-entry field.
                if (PermissionUtil.somePermissionForeverDenied(this, permissions)) {
                    DialogHelper.showGoSettingDialog(this,
                            getResources().getString(R.string.permission_request_title),
                            getResources().getString(R.string.permission_request_msg));
                } else {
                    Toast.makeText(this, denied_per_msg, Toast.LENGTH_SHORT).show();
                }
            }

        } else
            Toast.makeText(this, denied_per_msg, Toast.LENGTH_SHORT).show();

    }

    private void getImage(TODO todo) {
        switch (todo) {
            case ALBUM:
                // The album path asks only for the storage permission and the camera path only for
                // the camera permission.
                if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{permissions[0]}, REQ_PERMISSION);  //request permission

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

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no app can handle the capture intent, the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photofile = null;

            try {
                // If the temp file cannot be created, the error is logged, photofile stays null
                // and the camera is not started.
                photofile = createImageFile();
            } catch (IOException e) {
                Log.e("", e.toString());
            }

            if (photofile != null) {
                // The authority is the package name plus ".fileprovider"; it must match the
                // FileProvider the app declares, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photofile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQ_CAMERA);
            }


        }
    }

    private File createImageFile() throws IOException {
        // createTempFile appends its own unique part after this prefix, so two shots in the same
        // second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "JPEG_" + timeStamp + "_";
        // If this returns null, File.createTempFile falls back to the system temp directory.
        File storageLocation = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageName, ".jpg", storageLocation);

        // Recorded before the camera starts; the REQ_CAMERA branch reads this path when the result
        // arrives.
        current_path = image.getAbsolutePath();

        return image;
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any image MIME type.
        intent.setType("image/*");
        startActivityForResult(intent, REQ_ALBUM);
    }

    /**
     * A null path or a file that does not decode shows a toast and leaves the current picture as
     * it is. A decoded file becomes current_bitmap, so it will be uploaded on save.
     */
    private void displayImage(String path) {
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap != null) {
            current_bitmap = bitmap;
            this.current_path = path;
            Bitmap rounded = BitmapUtil.getRoundedCornerBitmap(bitmap, DisplayUtil.dip2px(this, 10));
            imageView_photo.setImageBitmap(rounded);

        } else {
            Toast.makeText(this, "failed to get image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The only button is Close, which simply dismisses the alert.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.close), null);
        builder.show();
    }


    private enum TODO {CAMERA, ALBUM}

    @Override
    public void onSuccess() {
        // On success the screen closes without setting a result.
        loadingDialog.dismiss();
        finish();
    }

    @Override
    public void onFailed(String code, String message) {
        // The screen stays open with the typed name and the chosen picture kept, so the user can
        // press Save again.
        loadingDialog.dismiss();
        showAlert("Error", message);
    }
}
