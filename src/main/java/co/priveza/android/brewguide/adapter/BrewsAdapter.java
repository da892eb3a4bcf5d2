/*
 * Binds a list of Brew entries in which some are section headers and the rest are brews.
 * getItemViewType picks the layout from isSection, and onBindViewHolder fills either the title or
 * the cover photo, roastery, coffee name and brewer. A tapped brew row is passed to the registered
 * OnContentClickedListener with type 0. The list is kept by reference, so the caller changes it
 * and then notifies the adapter.
 */
package co.priveza.android.brewguide.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.object.CircleCornerForm;
import co.priveza.android.brewguide.util.BitmapUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class BrewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Brew> datas;
    private Context context;
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;
    private OnContentClickedListener onContentClickedListener;

    public BrewsAdapter(List<Brew> datas){
        this.datas = datas;
    }

    public void setOnContentClickedListener(OnContentClickedListener onContentClickedListener) {
        this.onContentClickedListener = onContentClickedListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only two types are produced, so the null branch in onCreateViewHolder is never reached
        // through this adapter.
        if(datas.get(position).isSection()){
            return TYPE_SECTION;
        }else{
            return TYPE_ITEM;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Taken from the parent on every create call, so it holds the context of the last
        // RecyclerView that created a holder.
        context = parent.getContext();

        if(viewType == TYPE_SECTION) {
            View section = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.brew_section, parent, false);
            return new SectionHolder(section);
        }else if(viewType == TYPE_ITEM){
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.brew_item, parent, false);
            return new ItemHolder(item);
        }else{
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The holder type decides the binding, so it always agrees with getItemViewType for the
        // same position.
        if(holder instanceof SectionHolder){
            SectionHolder sectionHolder = (SectionHolder)holder;
            sectionHolder.tv_title.setText(datas.get(position).getTitle());
        }else if(holder instanceof ItemHolder){
            if(datas.get(position) != null){
                // The cover is resized to a MAX_WIDTH square, center-cropped and passed through
                // CircleCornerForm; the app icon appears while loading and when the load fails.
                RequestCreator creator = Picasso.get().load(datas.get(position).getCoverPhoto()).resize(BitmapUtil.MAX_WIDTH, BitmapUtil.MAX_WIDTH).transform(new CircleCornerForm()).placeholder(R.mipmap.app_icon).error(R.mipmap.app_icon).centerCrop();
                creator.into(((ItemHolder)holder).imageView);
                ((ItemHolder)holder).tv_roastery.setText(datas.get(position).getRoastery());
                ((ItemHolder)holder).tv_coffee_name.setText(datas.get(position).getCoffeeName());
                ((ItemHolder)holder).tv_brewer.setText(datas.get(position).getBrewer());

                ((ItemHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is the one captured at bind time, and the listener must be
                        // set before any row is tapped.
                        onContentClickedListener.onContentClicked(0, datas.get(position), position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tv_roastery ,tv_coffee_name, tv_brewer;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            tv_roastery = (TextView)itemView.findViewById(R.id.tv_roastery);
            tv_coffee_name = (TextView)itemView.findViewById(R.id.tv_coffee_name);
            tv_brewer = (TextView)itemView.findViewById(R.id.tv_brewer);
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
