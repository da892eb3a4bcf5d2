/*
 * Lists RoastingLevelActivity.RoastingLvl entries as section headers or checkable rows, chosen by
 * each entry's item type. Header rows show only the name and take no taps. Checkbox rows mirror
 * isSelected and pass the entry's name and position to the listener, which must be set before a
 * tap. The list is kept by reference, so the caller changes it and notifies the adapter.
 */
package co.priveza.android.brewguide.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.RoastingLevelActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;

import java.util.List;

public class RoastingLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<RoastingLevelActivity.RoastingLvl> datas;
    private OnContentClickedListener onContentClickedListener;
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;

    public RoastingLevelAdapter(List<RoastingLevelActivity.RoastingLvl> datas){
        this.datas = datas;
    }


    public void setOnContentClickedListener(OnContentClickedListener onContentClickedListener) {
        this.onContentClickedListener = onContentClickedListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item type other than TYPE_SECTION is drawn as a checkbox row.
        if(datas.get(position).getItemType() == TYPE_SECTION){
            return TYPE_SECTION;
        }else{
            return TYPE_ITEM;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_SECTION) {
            View section = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.roasting_lvl_section, parent, false);
            return new SectionHolder(section);
        }else if(viewType == TYPE_ITEM){
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.roasting_lvl_item, parent, false);
            return new ItemHolder(item);
        }else{
            // Unreachable through getItemViewType, which returns only the two types above.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof SectionHolder){
            SectionHolder sectionHolder = (SectionHolder)holder;
            // Header rows get no click listener, so tapping them does nothing.
            sectionHolder.tv_title.setText(datas.get(position).getName());
        }else if(holder instanceof ItemHolder){
            ((ItemHolder)holder).checkBox.setText(datas.get(position).getName());
            ((ItemHolder)holder).checkBox.setChecked(datas.get(position).isSelected());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name, not the whole entry, is what the listener receives; position is
                    // the one captured at bind time.
                    onContentClickedListener.onContentClicked(0, datas.get(position).getName(), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
        }
    }

    private class SectionHolder  extends RecyclerView.ViewHolder {
        TextView tv_title;

        public SectionHolder(@NonNull View itemView) {
            super(itemView);

            tv_title = (TextView)itemView.findViewById(R.id.tv_title);
        }
    }
}
