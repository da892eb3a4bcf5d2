/*
 * Shows the tutorial video list: stored videos are read from Realm, and when none are stored they
 * are first fetched from the Parse "Tutorial" class and saved. prepareData and createSections fill
 * the shared datas list with category header entries, each followed by its videos.
 * setYoutubeVideosInfo then asks the YouTube Data API for each YouTube video's duration and
 * thumbnail, refreshes that row and saves the result back to Realm. A SyncVideoEvent repeats the
 * load and the info requests, and a tapped row opens PlayVideoActivity with the video's ID.
 */
package co.priveza.android.brewguide.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.VideoAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.VideoDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.SyncVideoEvent;
import co.priveza.android.brewguide.model.Video;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.VedioSyncHelper;
import co.priveza.communications.scaleService.gatt.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialVideoActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener{
    /**
     * The same list object is handed to VideoAdapter in iniView, so any change here only shows
     * after a notify call; it holds both videos and header entries, in display order.
     */
    private List<Video> datas = new ArrayList<>();
    private VideoAdapter videoAdapter;
    private RecyclerView recyclerView;
    private Realm realm;
    private LoadingDialog loadingDialog;
    /**
     * Created on the first info request and null until then, which is why onDestroy checks it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);

        // Registered first so onSyncVideoEvent receives SyncVideoEvent posts for as long as the
        // activity lives.
        EventBus.getDefault().register(this);
        realm = RealmUtil.getRealm();
        iniLodingDialog();
        // This runs before iniView creates videoAdapter. The offline path with stored data runs
        // right away but only fills datas, which the new adapter then shows; the Parse callback
        // that uses videoAdapter arrives asynchronously.
        requestVideos();
        setTitle();
        iniView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncVideoEvent(SyncVideoEvent syncEvent){
        prepareData();
        videoAdapter.notifyItemRangeChanged(0, datas.size());
        setYoutubeVideosInfo();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the realm closes keeps a late event from reading a closed realm;
        // cancelling the video info requests does the same for their late responses.
        EventBus.getDefault().unregister(this);
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
        super.onDestroy();

        // Closed last, after the event and request cancellations above, so no callback from this
        // activity reads a closed realm.
        RealmUtil.closeRealm(realm);
    }

    private void iniLodingDialog() {
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * The positive button reruns requestVideos, which checks stored data and the network again
     * rather than only retrying the query.
     */
    private void tryRequestAgainDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.network_state_err));
        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               requestVideos();
            }
        });
        builder.show();
    }

    /**
     * Four cases: stored data and offline shows the stored data; stored data and online starts a
     * DB sync; nothing stored and offline shows the retry dialog; nothing stored and online
     * queries Parse.
     */
    private void requestVideos(){
        VideoDao videoDao = new VideoDao(realm);
        if(videoDao.getAll().size() > 0){
            // When the data is already stored in DB
            if(!NetWorkUtil.isNetworkAvailable(this)){
                prepareData();
            }else{
                // The network is available, so sync the DB
                VedioSyncHelper.syncDB(this);
            }
        }else {
            // When no video is stored yet
            if(!NetWorkUtil.isNetworkAvailable(this)){
                tryRequestAgainDialog();
            }else{
                loadingDialog.show();

                // Rows come sorted by their "order" field, so they are inserted into Realm in that
                // order.
                ParseQuery query = ParseQuery.getQuery("Tutorial");
                query.orderByAscending("order");
                query.findInBackground(new FindCallback() {
                    @Override
                    public void done(List list, ParseException e) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void done(Object o, Throwable throwable) {
                        // On success each ParseObject becomes a stored Video before datas is
                        // rebuilt from Realm; on error nothing is stored and the dialog is only
                        // dismissed.
                        if (throwable == null) {
                            ArrayList<ParseObject> objects = (ArrayList<ParseObject>) o;

                            for (ParseObject object : objects) {
                                Video video = new Video(object);
                                new VideoDao(realm).insert(video);
                            }

                            prepareData();
                            // The inserted range covers both header entries and videos.
                            videoAdapter.notifyItemRangeInserted(0, datas.size());
                            setYoutubeVideosInfo();
                        }

                        loadingDialog.dismiss();
                    }
                });
            }
        }
    }

    private void prepareData(){
        // Stored videos are appended, so entries already in datas are kept; createSections then
        // regroups the list.
        datas.addAll(new VideoDao(realm).getAll());
        createSections();
    }

    /**
     * Example: [A(X), B(Y), C(X), D(none)] gets headers X and Y, so the list grows to
     * [A,B,C,D,X,A,C,Y,B]; then indices 0, 2 and 1 are removed, giving [D,X,A,C,Y,B].
     * Uncategorized videos stay at the top, and headers follow in first-seen order.
     */
    private void createSections(){
        List<Video> videoSections = new ArrayList<>();
        List<String> categories = new ArrayList<>();

        //create sections
        for(Video video: datas){
            if(StringUtil.isNullOrEmpty(video.getCategory())){
                // Videos without a category get no section
            }else{
                if(!categories.contains(video.getCategory())){
                    categories.add(video.getCategory());

                    Video videoSection = new Video();
                    videoSection.setSection(true);
                    videoSection.setTitle(video.getCategory());

                    videoSections.add(videoSection);
                }
            }
        }
        if(videoSections.size() > 0){
            List<Integer> toRemoveIndex = new ArrayList<>();

            for(Video videoSection: videoSections){
                // Each header is appended at the end, and its matching videos are copied right
                // after it.
                datas.add(datas.size(), videoSection);

                // Only the original videos before the first section are scanned
                for(int a=0; a<datas.size(); a++){
                    Video videoContent = datas.get(a);
                    if(videoContent.isSection()){
                        break;
                    }else{
                        if(videoSection.getTitle().equals(videoContent.getCategory())){
                            toRemoveIndex.add(a);

                            datas.add(datas.size(), videoContent);
                        }
                    }
                }
            }

            // Remove the video contents which have already been put in sections at last.
            Collections.sort(toRemoveIndex);
            Collections.reverse(toRemoveIndex);
            // Removing from the highest index down keeps the lower indices valid; because index is
            // an int, remove(int) drops by position, not by value.
            for(int c=0; c<toRemoveIndex.size(); c++){
                int index = toRemoveIndex.get(c);
                datas.remove(index);
            }
        }
    }

    /**
     * Sends one GET per YouTube video and does nothing when offline or when datas is empty; each
     * response updates that row and its stored record.
     */
    private void setYoutubeVideosInfo(){
        if(datas.size() > 0){
            //Request the info of youtube video
            if(NetWorkUtil.isNetworkAvailable(this)){
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(this);
                }

                for(int i=0; i<datas.size();i++){
                    Video video = datas.get(i);
                    if(!video.isSection()){
                        if(video.getContentType().equals(CONTENT_TYPE.video_youtube.name())){
                            String videoID = getYoutubeVideoId(video.getUrl());

                            String url = "https://www.googleapis.com/youtube/v3/videos?id="+videoID+"&key=YOUR_YOUTUBE_API_KEY&part=snippet,contentDetails,statistics,status";

                            // The position is taken when the request is sent and is the row
                            // refreshed when the answer arrives.
                            final int finalI = i;
                            StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String string) {
                                    Log.i("Youtube getVideosInfo()", "response:" + string);

                                    try {
                                        // An empty "items" array makes get(0) throw a
                                        // JSONException, which is caught below, so the video keeps
                                        // its old duration and thumbnail.
                                        JSONObject jsonObject = new JSONObject(string);
                                        JSONArray items = jsonObject.getJSONArray("items");

                                        //Duration
                                        JSONObject contentDetails = ((JSONObject)items.get(0)).getJSONObject("contentDetails");
                                        String duration = contentDetails.getString("duration");
                                        video.setDuration(duration);

                                        //Thumbnail
                                        JSONObject snippet = ((JSONObject)items.get(0)).getJSONObject("snippet");
                                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                        JSONObject standard = thumbnails.getJSONObject("standard");
                                        String url = standard.getString("url");
                                        video.setThumbnail(url);

                                        // The row is redrawn first, then the same Video object is
                                        // saved through VideoDao.
                                        videoAdapter.notifyItemChanged(finalI);

                                        //update Video
                                        VideoDao videoDao = new VideoDao(realm);
                                        videoDao.update(video);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    Log.e("Youtube getVideosInfo()", "error:" + volleyError.getMessage());
                                }
                            });

                            // Tagged with the activity so that onDestroy's cancelAll(this) drops
                            // requests that are still pending.
                            jsonRequest.setTag(this);
                            requestQueue.add(jsonRequest);
                        }
                    }
                }
            }
        }
    }

    /**
     * The toolbar's own title is blanked, and the layout's tv_title and back button take its
     * place.
     */
    private void setTitle(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.tutorial));

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * The adapter renders datas directly, and the activity receives row taps through
     * onContentClicked.
     */
    private void iniView(){
        // Find RecyclerView ID
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // Set adapter to RecyclerView
        videoAdapter = new VideoAdapter(datas);
        videoAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(videoAdapter);
        // Set up Layout Manager, vertical layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        //setup divider
        recyclerView.addItemDecoration(new RecyclerViewColorDivider(this, getResources(), R.color.bg_section, 1, 0, 0, 0, 0, LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
        }
    }

    private String getYoutubeVideoId(String url){
        if(url != null && !TextUtils.isEmpty(url)){
            String[] tempArray = url.split("/");
            if(tempArray[tempArray.length -1] != null && !TextUtils.isEmpty(tempArray[tempArray.length -1])){
                return tempArray[tempArray.length -1];
            }
        }
        return "";
    }


    @Override
    public void onContentClicked(int type, Object content, int position) {
        Intent intent = new Intent(this, PlayVideoActivity.class);

        Video videoItem = (Video)content;
        CONTENT_TYPE contentType = CONTENT_TYPE.valueOf(videoItem.getContentType());
        switch (contentType){
            case video_youtube:
                intent.putExtra("type", PlayVideoActivity.Type.YOUTUBE.name());

                String videoID = getYoutubeVideoId(videoItem.getUrl());
                intent.putExtra("video_id", videoID);
                break;
        }

        startActivity(intent);
    }

    /**
     * Constant names are compared with the stored content type strings through name() and valueOf.
     */
    enum CONTENT_TYPE{
        video_youtube,
    }
}
