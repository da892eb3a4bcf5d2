/*
 * Shows each SelectGrinderActivity.Grinder as one checkbox row whose text is the grinder's name
 * and whose checked state mirrors isSelected. A tap passes the grinder's name and position to the
 * listener, which must be set before a tap; redrawing the checkbox is left to the caller.
 */
package co.priveza.android.brewguide.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.SelectGrinderActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;

import java.util.List;

public class GrinderAdapter extends RecyclerView.Adapter<GrinderAdapter.ItemHolder> {
    private List<SelectGrinderActivity.Grinder> datas;
    private OnContentClickedListener onContentClickedListener;

    public GrinderAdapter(List<SelectGrinderActivity.Grinder> datas){
        this.datas = datas;
    }

    public void setOnContentClickedListener(OnContentClickedListener onContentClickedListener) {
        this.onContentClickedListener = onContentClickedListener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grinder_item, parent, false);
        return new ItemHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
        holder.checkBox.setText(datas.get(position).getName());
        // Set on every bind, so a recycled row never keeps the previous grinder's checked state.
        holder.checkBox.setChecked(datas.get(position).isSelected());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentClickedListener.onContentClicked(0, datas.get(position).getName(), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return datas == null ? 0 : datas.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
        }
    }
}
