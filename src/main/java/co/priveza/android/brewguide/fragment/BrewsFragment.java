/*
 * Shows local brews in a RecyclerView as one flat list, datas, in which header rows (Brew objects
 * flagged as sections) split recommended brews from history brews. The Realm opened in
 * onViewCreated backs every BrewDao read and write until onDestroyView closes it. EventBus
 * handlers registered in onStart rebuild, patch or replace datas when brews sync, change, are
 * added or deleted, or when a search starts or ends; in search mode datas holds only the matches,
 * with no headers. Tapping a brew marks it as history, inserts it under the history header and
 * opens its detail screen.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AddBrewActivity;
import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.adapter.BrewsAdapter;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.DeleteBrewEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchBrewEvent;
import co.priveza.android.brewguide.event.SetHistoryBrewEvent;
import co.priveza.android.brewguide.event.SwipeRefreshEvent;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncDeleteBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrewsFragment extends BasicFragment implements OnContentClickedListener {
    private Realm realm;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private BrewsAdapter brewsAdapter;
    /**
     * Rows given to BrewsAdapter, in order: recommended header, recommended brews, history header,
     * history brews; the handlers edit the list in place and then notify the adapter.
     */
    private List<Brew> datas = new ArrayList<>();
    private FloatingActionButton fab;
    private LoadingDialog loadingDialog;
    /**
     * True while a search that has not been canceled is active; handlers then keep headers out and
     * rerun the query instead of rebuilding the sections.
     */
    private boolean isSearchMode = false;
    /**
     * Last query text from SearchBrewEvent, which onSyncBrewEvent reruns while in search mode.
     */
    private String query = "";
    private AccountPreference accountPreference;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so registration is guarded against a
        // second register. onDestroyView unregisters, as it closes the realm the handlers read.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
        // Dismissed here so the dialog is not left showing over a view that no longer exists.
        loadingDialog.dismiss();
        RealmUtil.closeRealm(realm);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only views and helpers are set up here; the realm and the list data come in
        // onViewCreated.
        View view = inflater.inflate(R.layout.fragment_brews, container, false);
        loadingDialog = new LoadingDialog(getActivity());
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        accountPreference = new AccountPreference(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opened for each view and closed in onDestroyView; every BrewDao call in this fragment
        // uses it.
        realm = RealmUtil.getRealm();
        // The datas field outlives the view, so it is cleared first; without this, a recreated
        // view would repeat every row.
        datas.clear();
        iniData();
        iniView();
    }

    /**
     * Returns the index of the header row with this title, scanning from the top. With no such
     * header, as in a search-result list, it returns the last index, so callers that add one
     * append at the end; for an empty list that gives -1 + 1 = 0.
     */
    private int getSectionPosition(String sectionString) {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).isSection()) {
                if (datas.get(i).getTitle().equals(sectionString)) {
                    return i;
                }
            }
        }

        return datas.size() - 1;
    }

    /**
     * Appends the two headers, then fills each section by inserting every brew right below its
     * header, which reverses the DAO's order: recommended a, b, c become [Recommend, c, b, a,
     * History]. Callers clear datas first, or the headers would repeat.
     */
    private void iniData() {
        //section
        datas.add(new Brew(true, getResources().getString(R.string.brew_section_recommend)));
        datas.add(new Brew(true, getResources().getString(R.string.brew_section_history)));

        //recommended brews
        List<Brew> brewList = new BrewDao(realm).getRecommendedBrews();
        for (int i = 0; i < brewList.size(); i++) {
            Brew brew = brewList.get(i);
            datas.add(getSectionPosition(getResources().getString(R.string.brew_section_recommend)) + 1, brew);
        }

        //history brews
        List<Brew> historyBrewList = new BrewDao(realm).getHistoryBrews();
        for (int i = 0; i < historyBrewList.size(); i++) {
            Brew brew = historyBrewList.get(i);
            datas.add(getSectionPosition(getResources().getString(R.string.brew_section_history)) + 1, brew);
        }
    }

    /**
     * Resets to the two headers with no brews, which is the view shown for an empty search.
     */
    private void clearData(){
        datas.clear();
        //section
        datas.add(new Brew(true, getResources().getString(R.string.brew_section_recommend)));
        datas.add(new Brew(true, getResources().getString(R.string.brew_section_history)));
    }

    private void iniView() {
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once and the loading dialog is shown instead;
                // onSyncFinishEvent is what dismisses it.
                swipeRefreshLayout.setRefreshing(false);
                // When offline, only a toast is shown, with no dialog and no refresh event.
                if(!NetWorkUtil.isNetworkAvailable(getActivity())){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
                    return;
                }

                loadingDialog.show();
                EventBus.getDefault().post(new SwipeRefreshEvent());
            }
        });
        brewsAdapter = new BrewsAdapter(datas);
        brewsAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(brewsAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerViewColorDivider(getContext(), getResources(), R.color.bg, 2, 0, 0, 0, 0, LinearLayoutManager.VERTICAL));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AddBrewActivity.class);
                intent.putExtra("mode", AddBrewActivity.Mode.ADD.toString());
                startActivity(intent);
            }
        });

        // Only accounts flagged as brew guide creators keep the add button.
        if(!accountPreference.isBrewGuideCreator()){
            fab.hide();
        }
    }

    /**
     * Swaps in the updated brew at every row with its uuid; a brew can sit in both sections, so
     * more than one row may match. Replacing in place keeps the indexes, so the loop order does
     * not matter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {
        List<Integer> positionList = new ArrayList<>();
        Brew brew = event.getBrew();

        for (int i = 0; i < datas.size(); i++) {
            Brew data = datas.get(i);
            if(!data.isSection()) {
                if (data.getUuid().equals(brew.getUuid())) {
                    positionList.add(0, i);
                }
            }
        }

        if (positionList.size() > 0) {
            for (int i = 0; i < positionList.size(); i++) {
                datas.remove(positionList.get(i).intValue());
                datas.add(positionList.get(i).intValue(), brew);

                brewsAdapter.notifyItemChanged((int)positionList.get(i));
            }
        }
    }

    /**
     * Outside search mode the sectioned list is rebuilt from Realm; while searching, a non-empty
     * query is rerun and an empty one leaves the headers-only list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewEvent(SyncBrewEvent event){
        if(!isSearchMode) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());

            datas.clear();
            iniData();
            brewsAdapter.notifyDataSetChanged();
        } else {
            if(!StringUtil.isNullOrEmpty(query)){
                search();
            }
        }
    }

    /**
     * Closes the dialog shown by pull-to-refresh and, if the device is offline by then, explains
     * why with a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncFinishEvent(SyncFinishEvent event){
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }

        if(!NetWorkUtil.isNetworkAvailable(getActivity())){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes every row with the deleted brew's uuid, starting from the last match, so the indexes
     * still to be removed do not shift: matches at 3 and 7 remove 7 first, then 3. It then posts a
     * DeleteBrewEvent whether or not any row matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBrewEvent(SyncDeleteBrewEvent event){
        List<Integer> positionList = new ArrayList<>();
        Brew brew = event.getBrew();

        for(int i = 0; i < datas.size(); i++){
            if(!datas.get(i).isSection()) {
                if (datas.get(i).getUuid().equals(brew.getUuid())) {
                    positionList.add(i);
                }
            }
        }

        if(positionList.size() > 0){
            for(int i = positionList.size()-1; i >= 0; i--){
                datas.remove((int)positionList.get(i));
                brewsAdapter.notifyItemRemoved(positionList.get(i));
                brewsAdapter.notifyItemRangeChanged(0, datas.size());
            }
        }

        EventBus.getDefault().post(new DeleteBrewEvent(brew, 0));
    }

    /**
     * Rebuilds from Realm only when datas holds no brew rows, such as just the two headers; a list
     * with any brew is left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReIniBrewEvent(ReIniDataEvent event){
        int listSize = 0;
        for(Brew data : datas){
            if(!data.isSection()){
                listSize++;
            }
        }

        if(listSize == 0){
            datas.clear();
            iniData();
            brewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the new brew directly under the history header; inserting after the header leaves its
     * index unchanged, so the second lookup gives the same position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBrewEvent(AddBrewEvent event){
        Brew brew = event.getBrew();

        datas.add(getSectionPosition(getResources().getString(R.string.brew_section_history)) + 1, brew);
        brewsAdapter.notifyItemInserted(getSectionPosition(getResources().getString(R.string.brew_section_history)) + 1);
        brewsAdapter.notifyItemRangeChanged(0, datas.size());
    }

    /**
     * Canceling restores the sectioned list; a non-empty query replaces it with the results, and
     * an empty query shows the two headers only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBrewEvent(SearchBrewEvent event){
        isSearchMode = !event.isSearchCanceled();
        query = event.getQuery();
        if(event.isSearchCanceled()){
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        } else {
            if(!StringUtil.isNullOrEmpty(query)) {
                search();
            } else {
                clearData();
                brewsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetHistoryBrewEvent(SetHistoryBrewEvent event) {
        this.addHistoryBrew(event.getBrew());
    }

    /**
     * Replaces datas with the query's matches, without headers; when nothing matches, it falls
     * back to the two headers.
     */
    private void search() {
        List<Brew> brewResults = new BrewDao(realm).searchBrews(query);
        Log.v("BrewsFragment", "brewResults "+brewResults.size());
        if (brewResults.size() > 0) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            for (int i = 0; i < brewResults.size(); i++) {
                Brew brew = brewResults.get(i);

                datas.add(brew);
            }
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }

        if (brewResults.size() == 0) {
            clearData();
            brewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The clicked Brew is marked as history before its detail screen opens with the brew's uuid as
     * an extra.
     */
    @Override
    public void onContentClicked(int code, Object object, int position) {
        Brew brew = (Brew) object;

        this.addHistoryBrew(brew);

        Intent intent = new Intent(getActivity(), BrewDetailActivity.class);
        intent.putExtra("uuid", brew.getUuid());
        startActivity(intent);
    }

    /**
     * A brew already marked as history returns at once, which keeps a second copy out of the
     * history section. Otherwise the flag is saved through BrewDao, the first row with the uuid is
     * refreshed, and outside search mode the same brew is also inserted under the history header,
     * since search results have no headers.
     */
    private void addHistoryBrew(Brew brew) {
        if (brew.isHistory()) {
            return;
        }

        brew.setHistory(true);

        new BrewDao(realm).updateBrew(brew);
        for (int i = 0; i < datas.size(); i++) {
            if (!datas.get(i).isSection()) {
                if (datas.get(i).getUuid().equals(brew.getUuid())) {
                    datas.get(i).setHistory(true);
                    brewsAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }

        if (!isSearchMode) {
            datas.add(getSectionPosition(getResources().getString(R.string.brew_section_history)) + 1, brew);
            brewsAdapter.notifyItemInserted(getSectionPosition(getResources().getString(R.string.brew_section_history)) + 1);
            brewsAdapter.notifyItemRangeChanged(getSectionPosition(getResources().getString(R.string.brew_section_history)) + 1, datas.size());
        }
    }
}
