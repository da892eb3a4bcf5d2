/*
 * Collects a name, an email and a feedback message and sends them through AUser.feedbackWithEmail,
 * with the toolbar's right-hand text acting as Post. All three fields must be non-empty; otherwise
 * a toast asks the user to fill them in and nothing is sent. While the request runs the loading
 * dialog is shown, and both ApiListener callbacks dismiss it and show an alert, so the screen
 * stays open either way.
 */
package co.priveza.android.brewguide.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.controller.AUser;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.util.StringUtil;

public class FeedbackActivity extends BasicActivity implements View.OnClickListener, AUser.ApiListener {

    private EditText editText_name, editText_mail, editText_feedback;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setTitle();
        iniView();
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is blanked so that only the layout's tv_title text shows.
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.feedback));
        TextView tv_right = findViewById(R.id.tv_right);
        tv_right.setText(getResources().getText(R.string.post));
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }


    private void iniView() {
        editText_name = findViewById(R.id.editText_name);
        editText_mail = findViewById(R.id.editText_mail);
        editText_feedback = findViewById(R.id.editText_feedback);

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_right:
                postFeedback();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private void postFeedback() {
        // Each Editable is checked for null before toString is called on it; a null and an empty
        // field get the same toast.
        if (editText_mail.getText() != null && editText_name.getText() != null &&
                editText_feedback.getText() != null) {
            String mail = editText_mail.getText().toString();
            String name = editText_name.getText().toString();
            String feedback = editText_feedback.getText().toString();

            if (!StringUtil.isNullOrEmpty(mail) && !StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(feedback)){

                // The dialog stays up until onSuccess or onFailed dismisses it.
                loadingDialog.show();
                AUser.currentUser(this).feedbackWithEmail(mail, name, feedback, this);

            }else {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            }



        }else {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAlert(String title, String message){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.close), null);
        builder.show();
    }

    @Override
    public void onSuccess() {
        loadingDialog.dismiss();
        // The fields keep their text after success, so pressing Post again sends the same feedback
        // a second time.
        showAlert(getResources().getString(R.string.post), "Success!!!");
    }

    @Override
    public void onFailed(String code, String message) {
        loadingDialog.dismiss();
        // The server's message is shown as is, and the user can edit the fields and retry.
        showAlert("Error", message);
    }
}
