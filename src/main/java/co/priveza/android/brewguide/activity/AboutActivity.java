/*
 * Sets up a toolbar titled About with a visible back button that closes the screen, and fills in
 * the installed package's version name from the PackageManager.
 */
package co.priveza.android.brewguide.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;

/**
 * What the app is, and its version.
 */
public class AboutActivity extends BasicActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is blanked so only tv_title, set next, shows a heading.
        getSupportActionBar().setTitle("");
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("About");
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // If the package lookup fails, the version line stays empty.
        try {
            // Flags 0 asks for the basic package data only; versionName is the one field read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView tv_version = findViewById(R.id.tv_version);
            tv_version.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
