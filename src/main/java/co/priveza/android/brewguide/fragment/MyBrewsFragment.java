/*
 * List of the current user's brews, loaded from Realm through BrewDao and kept in sync by EventBus
 * events. The view lifecycle bounds everything: onViewCreated opens Realm, fills datas, builds the
 * adapter and registers for events, and onDestroyView unregisters and closes Realm, so every
 * handler runs with an open Realm and a built adapter. Handlers edit datas in place and notify the
 * adapter by position; search mode swaps the contents for a query result until a cancel reloads
 * the full list. Taps open BrewDetailActivity and the button opens AddBrewActivity in add mode.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.AddBrewActivity;
import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.adapter.BrewsAdapter;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.DeleteBrewEvent;
import co.priveza.android.brewguide.event.ReIniDataEvent;
import co.priveza.android.brewguide.event.SearchMyBrewEvent;
import co.priveza.android.brewguide.event.SetHistoryBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncDeleteBrewEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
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

public class MyBrewsFragment extends BasicFragment implements OnContentClickedListener {
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Rows shown by brewsAdapter, which is built from this list; every change here is followed by
     * an adapter notify call for the same positions.
     */
    private List<Brew> datas = new ArrayList<>();
    private BrewsAdapter brewsAdapter;
    private AccountPreference accountPreference;
    private Realm realm;
    /**
     * Set by SearchMyBrewEvent; while true, a sync re-runs the search with query instead of
     * reloading all brews.
     */
    private boolean isSearchMode = false;
    private String query = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_brews, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Created here because onCreateView runs before onViewCreated, where iniData needs the
        // user id.
        accountPreference = new AccountPreference(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opened here and closed in onDestroyView; every DAO query in this class uses this
        // instance. Registration lasts as long as the view and Realm, from here to onDestroyView.
        realm = RealmUtil.getRealm();
        // A recreated view reuses this fragment's list, so it is emptied before the reload to
        // avoid duplicate rows.
        datas.clear();
        iniData();
        iniView();
        // Registered after the adapter exists so no handler sees a null brewsAdapter.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        RealmUtil.closeRealm(realm);
    }

    private void iniData() {
        BrewDao brewDao = new BrewDao(realm);
        // Returns only the brews of the stored user id, in the order BrewDao gives; the loop
        // copies them into datas.
        List<Brew> myBrewList = brewDao.getMyBrews(accountPreference.getUserId());
        for (int i = 0; i < myBrewList.size(); i++) {
            Brew brew = myBrewList.get(i);
            datas.add(brew);
        }
    }

    private void iniView() {
        brewsAdapter = new BrewsAdapter(datas);
        brewsAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(brewsAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new RecyclerViewColorDivider(getContext(), getResources(), R.color.bg, 2, 0, 0, 0, 0, LinearLayoutManager.VERTICAL));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddBrewActivity.class);
                intent.putExtra("mode", AddBrewActivity.Mode.ADD.toString());
                startActivity(intent);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent updateBrewEvent) {
        Brew newBrew = updateBrewEvent.getBrew();
        int brewIndex = -1;
        for (int i = 0; i < datas.size(); i++) {
            Brew currentBrew = datas.get(i);
            // Section rows are skipped, so only a real brew with the same uuid is replaced; an
            // unknown uuid changes nothing.
            if (!currentBrew.isSection() && currentBrew.getUuid().equals(newBrew.getUuid())) {
                brewIndex = i;
                break;
            }
        }
        if (brewIndex != -1) {
            datas.remove(brewIndex);
            // Remove then add at the same index swaps the row in place; for a match at index 3,
            // row 3 gets newBrew and only position 3 is rebound.
            datas.add(brewIndex, newBrew);
            brewsAdapter.notifyItemChanged(brewIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncBrewEvent(SyncBrewEvent syncBrewEvent) {
        if (!isSearchMode) {
            // Outside search the whole list is reloaded from Realm; in search mode search()
            // re-runs with the stored query, so the sync keeps the filter.
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyDataSetChanged();
        } else {
            search();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBrewEvent(SyncDeleteBrewEvent deleteBrewEvent) {
        Brew deleteBrew = deleteBrewEvent.getBrew();
        int index = -1;
        for (int i = 0; i < datas.size(); i++) {
            Brew currentBrew = datas.get(i);
            if (currentBrew.getUuid().equals(deleteBrew.getUuid())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            datas.remove(index);
            // For example, deleting index 2 of 5 removes row 2, then rebinds positions 0 to 3 of
            // the 4 left so each row's position is current.
            brewsAdapter.notifyItemRemoved(index);
            brewsAdapter.notifyItemRangeChanged(0, datas.size());
        }
        // Posted whether or not the brew was in this list.
        DeleteBrewEvent deleteBrewEv = new DeleteBrewEvent(deleteBrew, 2);
        EventBus.getDefault().post(deleteBrewEv);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReIniBrewEvent(ReIniDataEvent reIniDataEvent) {
        // Reloads only when the list is empty; a non-empty list, including a search result, is
        // left as is.
        if (datas.size() == 0) {
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchBrewEvent(SearchMyBrewEvent searchBrewEvent) {
        // A cancel ends search mode and reloads all brews; any other event keeps search mode on
        // and searches with the new query.
        isSearchMode = !searchBrewEvent.isSearchCanceled();
        query = searchBrewEvent.getQuery();
        if (searchBrewEvent.isSearchCanceled()) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            iniData();
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        } else {
            search();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBrewEvent(AddBrewEvent addBrewEvent) {
        Brew brew = addBrewEvent.getBrew();
        // New brews go to the top; the range change after the insert rebinds every row because all
        // positions shift by one.
        datas.add(0, brew);
        brewsAdapter.notifyItemInserted(0);
        brewsAdapter.notifyItemRangeChanged(0, datas.size());
    }

    private void search() {
        // A null or empty query does nothing, so the rows already shown stay as they are.
        if (!StringUtil.isNullOrEmpty(query)) {
            brewsAdapter.notifyItemRangeRemoved(0, datas.size());
            datas.clear();
            BrewDao brewDao = new BrewDao(realm);
            // The list is replaced wholesale: removal of all old rows is notified before clearing,
            // insertion of all new ones after filling.
            List<Brew> ownerPublicBrews = brewDao.searchMyBrews(accountPreference.getUserId(), query);
            for (int i = 0; i < ownerPublicBrews.size(); i++) {
                Brew brew = ownerPublicBrews.get(i);
                datas.add(brew);
            }
            brewsAdapter.notifyItemRangeInserted(0, datas.size());
        }
    }

    @Override
    public void onContentClicked(int tag, Object brew, int position) {
        // position indexes datas, so it must match the tapped adapter row; the row is marked as
        // history locally and through the event before the detail screen opens with the brew's
        // uuid.
        Brew tempBrew = (Brew) brew;
        SetHistoryBrewEvent setHistoryBrewEvent = new SetHistoryBrewEvent(tempBrew);
        EventBus.getDefault().post(setHistoryBrewEvent);
        datas.get(position).setHistory(true);
        brewsAdapter.notifyItemChanged(position);
        Intent intent = new Intent(getActivity(), BrewDetailActivity.class);
        intent.putExtra("uuid", tempBrew.getUuid());
        startActivity(intent);
    }
}
