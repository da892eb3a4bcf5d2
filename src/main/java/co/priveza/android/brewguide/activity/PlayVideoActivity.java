package co.priveza.android.brewguide.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;

/**
 * Plays a tutorial video. The "type" extra is the name of a Type and "video_id" the video's id on
 * that site. YouTube's player library is not available, so a YouTube video is played from its
 * embed page in a WebView.
 */
public class PlayVideoActivity extends BasicActivity implements View.OnClickListener {

    public enum Type {
        YOUTUBE
    }

    private static final String YOUTUBE_EMBED_URL = "https://www.youtube.com/embed/";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        setTitle();

        webView = findViewById(R.id.webView_video);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the player's own page loads inside this screen.
        webView.setWebViewClient(new WebViewClient());

        Type type = Type.valueOf(getIntent().getStringExtra("type"));
        String videoId = getIntent().getStringExtra("video_id");
        switch (type) {
            case YOUTUBE:
                webView.loadUrl(YOUTUBE_EMBED_URL + videoId);
                break;
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        findViewById(R.id.tv_left).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Pausing the WebView stops the video playing behind other screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
