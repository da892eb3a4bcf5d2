/*
 * Shows the user's bookmarked brews in a vertical list and keeps that list in step with app-wide
 * EventBus events. The fragment owns one list, datas, which it hands to BrewsAdapter. Every
 * handler edits that list and then sends the matching adapter notify call. Rows are read from
 * BrewDao through a Realm opened in onViewCreated. Search mode swaps the bookmark list for query
 * results until a cancel event restores it. Subscriptions last only from onViewCreated to
 * onDestroyView, so events arrive only while the view and the Realm are live.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.adapter.BrewsAdapter;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.DeleteBrewEvent;
import co.priveza.android.brewguide.event.MarkBrewEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchBookMarkBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncDeleteBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SavedBrewFragment extends BasicFragment implements
        OnContentClickedListener {

    private RecyclerView recyclerView;
    /**
     * Rows the adapter shows. The list is created once per fragment instance, so it outlives each
     * view and must be cleared before every reload.
     */
    private List<Brew> datas;
    private BrewsAdapter brewsAdapter;
    private Realm realm;

    /**
     * True while a search is active; onSyncBrewEvent reads it to choose between a full reload and
     * rerunning the search.
     */
    private boolean isSearchMode = false;
    /**
     * Query from the last search event, kept so that a sync can repeat the same search.
     */
    private String query = "";

    public SavedBrewFragment() {
        datas = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_saved,
                container,
                false);

        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The realm has to be open before initData, because BrewDao reads through it. It is closed
        // again in onDestroyView, where the events that read it stop too.
        realm = RealmUtil.getRealm();
        // The fragment instance and datas survive when only the view is destroyed, so without this
        // clear a recreated view would list every bookmark twice.
        datas.clear();
        initData();

        initView();
        // Registered last, after the adapter exists, because every handler calls brewsAdapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
        RealmUtil.closeRealm(realm);
    }

    /**
     * Appends bookmarked brews in the order BrewDao returns them. It never clears datas, so every
     * caller clears first.
     */
    private void initData() {
        BrewDao brewDao = new BrewDao(realm);
        List<Brew> bookMarkBrews = brewDao.getBookMarkBrews();

        // add to list
        for (int i = 0; i < bookMarkBrews.size(); i++) {
            Brew brew = bookMarkBrews.get(i);
            datas.add(brew);
        }
    }

    private void initView() {
        // The adapter is given datas itself; the handlers below rely on editing this list and
        // notifying positions in it.
        brewsAdapter = new BrewsAdapter(datas);
        brewsAdapter.setOnContentClickedListener(this);

        recyclerView.setAdapter(brewsAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new RecyclerViewColorDivider(
                getContext(),
                getResources(),
                R.color.bg,
                2,
                0,
                0,
                0,
                0,
                LinearLayoutManager.VERTICAL));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {

        // Finds the first row whose uuid matches the updated brew and puts the new object at the
        // same position, so only that row rebinds. With no match the list is left as it is.
        Brew targetBrew = event.getBrew();
        int position = -1;
        for (int i = 0; i < datas.size(); i++) {

            Brew brew = datas.get(i);

            // Section rows are never matched by uuid here.
            if (brew.isSection()) continue;

            if (brew.getUuid().equals(targetBrew.getUuid())) {

                position = i;
                break;
            }
        }

        if (position != -1) {
            datas.remove(position);
            datas.add(position, targetBrew);
            brewsAdapter.notifyItemChanged(position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewEvent(SyncBrewEvent event) {

        // Outside search mode all bookmarks are reloaded. In search mode the stored query runs
        // again, so the list keeps showing search results.
        if(!isSearchMode){
            // The removed range uses the size from before the clear, e.g. 5 rows gives positions 0
            // to 4. The later notifyDataSetChanged then covers the reloaded rows.
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();

            initData();
            brewsAdapter.notifyDataSetChanged();
        }else {
            search();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBrewEvent(SyncDeleteBrewEvent event) {

        // Handles SyncDeleteBrewEvent by removing the first row with the same uuid, if there is
        // one. The DeleteBrewEvent after it is posted even when no row matched.
        Brew targetBrew = event.getBrew();
        int position = -1;
        for(int i = 0; i < datas.size(); i++){

            Brew brew = datas.get(i);

            if(brew.getUuid().equals(targetBrew.getUuid())){
                position = i;
                break;
            }
        }

        if (position != -1) {
            datas.remove(position);
            brewsAdapter.notifyItemRemoved(position);
            // Rebinds every remaining row, since each row after the removed one has moved up one
            // position.
            brewsAdapter.notifyItemRangeChanged(0, datas.size());
        }

        // notify deleting the brew
        EventBus.getDefault().post(new DeleteBrewEvent(targetBrew, 1));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReIniBrewEvent(ReIniDataEvent event) {

        // With 0 rows it reloads the bookmarks and reports them as inserted from position 0; with
        // any rows present the event does nothing.
        if(datas.size() == 0){

            datas.clear();
            initData();

            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkBrewEvent(MarkBrewEvent event) {

        Brew targetBrew = event.getBrew();

        // An unmark removes the first row with the brew's uuid. A mark sets the brew's history
        // flag and appends it at the end, not at a sorted position.
        if(!event.isMark()){

            // Remove the brew from the lists
            int positionToRemove = -1;
            for(int i = 0; i < datas.size(); i++){

                Brew brew = datas.get(i);

                if(brew.getUuid().equals(targetBrew.getUuid())){
                    positionToRemove = i;
                    break;
                }
            }

            if(positionToRemove != -1) {
                datas.remove(positionToRemove);
                brewsAdapter.notifyItemRemoved(positionToRemove);
            }

        }else {

            targetBrew.setHistory(true);
            datas.add(targetBrew);
            brewsAdapter.notifyItemInserted(datas.size() - 1);
        }

        // Runs after both branches and rebinds all rows, because positions shift after an insert
        // or a removal.
        brewsAdapter.notifyItemRangeChanged(0, datas.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBrewEvent(SearchBookMarkBrewEvent event){
        // A cancel leaves search mode. Any other search event enters it and stores its query for
        // later syncs.
        isSearchMode = !event.isSearchCanceled();
        query = event.getQuery();

        // Cancelling restores the full bookmark list, reported as a full removal and then a full
        // insertion.
        if(event.isSearchCanceled()){
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            initData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }else {
            search();
        }
    }

    private void search(){

        // A null or empty query does nothing, so the rows already shown stay on screen while
        // search mode stays set.
        if(!StringUtil.isNullOrEmpty(query)){
            // As in a sync, the removal uses the size before the clear, and the results are then
            // reported as inserted from position 0.
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();

            // do search
            List<Brew> results = new BrewDao(realm).searchBookMarkBrews(query);

            // add to list
            for (int i = 0; i < results.size(); i++) {
                Brew brew = results.get(i);
                datas.add(brew);
            }

            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }
    }

    /**
     * Opens the detail screen for the tapped brew and passes only its uuid under the "uuid" extra.
     * The content must be a Brew; code and position are not used.
     */
    @Override
    public void onContentClicked(int code, Object content, int position) {

        Intent intent = new Intent(getActivity(), BrewDetailActivity.class);
        intent.putExtra("uuid", ((Brew)content).getUuid());
        startActivity(intent);
    }
}
