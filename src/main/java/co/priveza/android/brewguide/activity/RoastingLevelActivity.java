package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.RoastingLevelAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a roasting level. Levels are grouped under Light, Medium and Dark headers and numbered
 * from light to dark. A level is stored as "<number>.<name>", for example "3.Medium", and the
 * screens that show it keep only the part after the dot. The "lvl" extra brings the current level
 * in, and the picked one goes back in "lvl" on back.
 */
public class RoastingLevelActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener {

    private List<RoastingLvl> datas;
    private RoastingLevelAdapter adapter;
    private String lvl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roasting_level);

        lvl = getIntent().getStringExtra("lvl");

        iniData();
        setTitle();
        iniView();
    }

    private void iniData() {
        datas = new ArrayList<>();
        datas.add(new RoastingLvl(0, "Light", RoastingLevelAdapter.TYPE_SECTION));
        datas.add(new RoastingLvl(1, "Light", RoastingLevelAdapter.TYPE_ITEM));
        datas.add(new RoastingLvl(2, "Medium Light", RoastingLevelAdapter.TYPE_ITEM));
        datas.add(new RoastingLvl(0, "Medium", RoastingLevelAdapter.TYPE_SECTION));
        datas.add(new RoastingLvl(3, "Medium", RoastingLevelAdapter.TYPE_ITEM));
        datas.add(new RoastingLvl(0, "Dark", RoastingLevelAdapter.TYPE_SECTION));
        datas.add(new RoastingLvl(4, "Medium Dark", RoastingLevelAdapter.TYPE_ITEM));
        datas.add(new RoastingLvl(5, "Dark", RoastingLevelAdapter.TYPE_ITEM));

        // The current level is checked. A level stored without its number still matches by name.
        for (RoastingLvl item : datas) {
            if (item.getItemType() == RoastingLevelAdapter.TYPE_ITEM) {
                item.setSelected(item.getLevel().equals(lvl) || item.getName().equals(lvl));
            }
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
        RecyclerView recyclerView = findViewById(R.id.recyclerView_roasting_level);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RoastingLevelAdapter(datas);
        adapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only item rows report clicks. The clicked level becomes the only checked one.
     */
    @Override
    public void onContentClicked(int code, Object content, int index) {
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).setSelected(i == index);
        }
        lvl = datas.get(index).getLevel();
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
        intent.putExtra("lvl", lvl);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also returns the level, matching the toolbar back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One row of the list: a header (TYPE_SECTION) or a level (TYPE_ITEM) with its number.
     */
    public static class RoastingLvl {
        private int number;
        private String name;
        private int itemType;
        private boolean selected;

        public RoastingLvl(int number, String name, int itemType) {
            this.number = number;
            this.name = name;
            this.itemType = itemType;
        }

        public String getName() {
            return name;
        }

        public int getItemType() {
            return itemType;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * The stored form of the level, for example "3.Medium".
         */
        public String getLevel() {
            return number + "." + name;
        }
    }
}
