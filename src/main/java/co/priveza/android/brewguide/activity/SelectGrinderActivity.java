/*
 * Builds one checkable row per name in the grinders array, checks the incoming name, and shows the
 * list through GrinderAdapter in a vertical RecyclerView. A row click moves the check to that row
 * and keeps its name. Either back control, or the hardware back key, returns that name with
 * RESULT_OK. The list and the adapter share the same row objects, so the checks redraw by changing
 * their selected flags and notifying the adapter.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.GrinderAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a grinder from R.array.grinders, the names GrinderOptionProvider knows the settings of.
 * The "grinder" extra brings the current grinder in, and the picked one goes back in "grinder" on
 * back.
 */
public class SelectGrinderActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener {

    private List<Grinder> datas;
    private GrinderAdapter adapter;
    private String grinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_grinder);

        // May be null when the caller sends no grinder; then no row starts checked, and null goes
        // back unless a row is clicked.
        grinder = getIntent().getStringExtra("grinder");

        // iniData must run before iniView, which hands datas to the adapter.
        iniData();
        setTitle();
        iniView();
    }

    private void iniData() {
        datas = new ArrayList<>();
        for (String name : getResources().getStringArray(R.array.grinders)) {
            Grinder item = new Grinder(name);
            // An exact, case-sensitive match; a name not in the array leaves every row unchecked,
            // yet it still goes back unchanged if nothing is clicked.
            item.setSelected(name.equals(grinder));
            datas.add(item);
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        findViewById(R.id.tv_left).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView_grinder);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GrinderAdapter(datas);
        adapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The clicked grinder becomes the only checked one.
     */
    @Override
    public void onContentClicked(int code, Object content, int index) {
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setSelected(i == index);
        }
        // Relies on the adapter passing the row's name as content and its position as index; for
        // example, index 2 checks only the third row.
        grinder = (String) content;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
            case R.id.btn_back:
                goBack();
                break;
        }
    }

    private void goBack() {
        Intent intent = new Intent();
        intent.putExtra("grinder", grinder);
        // RESULT_OK is set even when nothing changed, so the caller always receives the current
        // pick.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also returns the grinder, matching the toolbar back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One grinder of the list and whether it is checked.
     */
    public static class Grinder {
        private String name;
        private boolean selected;

        public Grinder(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
