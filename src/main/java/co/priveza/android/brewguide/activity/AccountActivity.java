package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.priveza.android.brewguide.MainActivity;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.model.AccountPreference;

/**
 * The signed-in account: its name and email, a way to edit the profile, and logging out.
 */
public class AccountActivity extends BasicActivity implements View.OnClickListener {

    private TextView tv_name, tv_email;
    private AccountPreference accountPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        accountPreference = new AccountPreference(this);
        setTitle();
        tv_name = findViewById(R.id.tv_name);
        tv_email = findViewById(R.id.tv_email);
        findViewById(R.id.btn_edit_profile).setOnClickListener(this);
        findViewById(R.id.btn_log_out).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a name changed on the edit screen shows when coming back.
        tv_name.setText(accountPreference.getName());
        tv_email.setText(accountPreference.getEmail());
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("Account");

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_edit_profile:
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case R.id.btn_log_out:
                accountPreference.clear();
                // A new task, so back from the log-in screen does not return to the signed-in
                // screens.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }
}
