/*
 * Shows one list that mixes section headers and videos, using each entry's isSection flag to
 * choose between the section and item layouts. Section rows get only a title. Item rows get a
 * Picasso-loaded thumbnail, a title, an optional subtitle and, for the "video_youtube" content
 * type, a minutes-and-seconds duration parsed from the entry's duration string. Taps on item rows
 * go to the OnContentClickedListener with code 0, the Video and its position, so the listener has
 * to be set before the user can tap.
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
import co.priveza.android.brewguide.model.Video;
import co.priveza.android.brewguide.object.CircleCornerForm;
import co.priveza.android.brewguide.util.StringUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Constants
     */

    public static final int TYPE_SECTION        = 0;
    /**
     * Both view types come from getItemViewType and pick the holder class in onCreateViewHolder.
     */
    public static final int TYPE_ITEM           = 1;


    /**
     * Variables
     */

    private Context context;
    /**
     * Kept by reference and indexed directly by adapter position in every method, so headers and
     * videos share one position space.
     */
    private List<Video> datas;
    private OnContentClickedListener onContentClickedListener;

    /**
     * Constructor
     *
     * @param datas videos and section headers to show
     */
    public VideoAdapter(List<Video> datas)
    {
        this.datas = datas;
    }

    /**
     * Sets the listener notified when a video item is clicked.
     *
     * @param onContentClickedListener onContentClickedListener
     */
    public void setOnContentClickedListener(OnContentClickedListener onContentClickedListener)
    {
        this.onContentClickedListener = onContentClickedListener;
    }

    @Override
    public int getItemViewType(int position)
    {
        Video video = datas.get(position);
        // Entries flagged as sections become headers, and all others become video items.
        if (video.isSection())
            return TYPE_SECTION;
        else
            return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        context = viewGroup.getContext();
        if (viewType == TYPE_SECTION)
            return new SectionHolder(LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.tutorial_video_section, viewGroup, false));
        else if (viewType == TYPE_ITEM)
            return new ItemHolder(LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.tutorial_video_item, viewGroup, false));

        // getItemViewType only yields the two types above, so this return is not reached for this
        // adapter's own entries.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position)
    {
        // The holder's class, not the view type, picks the binding branch; the two agree because
        // each type creates its own holder class.
        if (viewHolder instanceof SectionHolder)
        {
            ((SectionHolder) viewHolder).tv_title.setText(datas.get(position).getTitle());
        }
        else if (viewHolder instanceof ItemHolder)
        {
            if (datas.get(position) != null)
            {
                // Each thumbnail is resized to 640 by 640, passed through CircleCornerForm and
                // center-cropped, with the app icon shown while loading and if loading fails.
                RequestCreator creator = Picasso
                        .get()
                        .load(datas.get(position).getThumbnail())
                        .resize(640, 640)
                        .transform(new CircleCornerForm())
                        .placeholder(R.mipmap.app_icon)
                        .error(R.mipmap.app_icon)
                        .centerCrop();
                // into() starts the load for this holder's image view, and Picasso replaces any
                // earlier request for the same view when the row is rebound.
                creator.into(((ItemHolder)viewHolder).imageView_thumbnail);

                ((ItemHolder)viewHolder).tv_title.setText(datas.get(position).getTitle());
                // An empty subtitle is written as "" so a recycled row does not keep the previous
                // video's text.
                if (!StringUtil.isNullOrEmpty(datas.get(position).getSubtitle()))
                    ((ItemHolder)viewHolder).tv_subtitle.setText(datas.get(position).getSubtitle());
                else
                    ((ItemHolder)viewHolder).tv_subtitle.setText("");

                // Only "video_youtube" entries show a duration; the view is hidden otherwise, so a
                // recycled row does not show a stale one.
                if (datas.get(position).getContentType().equals("video_youtube"))
                {
                    ((ItemHolder)viewHolder).tv_duration.setVisibility(View.VISIBLE);
                    ((ItemHolder)viewHolder).tv_duration.setText(getYoutubeVideoDuration(datas.get(position)));
                }
                else
                    ((ItemHolder)viewHolder).tv_duration.setVisibility(View.GONE);

                ((ItemHolder)viewHolder).itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Code 0 is sent for every tap, and the position is the one captured at
                        // bind time; each bind sets a new listener, so the pair stays in step with
                        // the row's current entry.
                        onContentClickedListener.onContentClicked(0, datas.get(position), position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts headers and videos together.
        return datas.size();
    }

    /**
     * Turns a duration such as "PT4M5S" into "4:05", "PT4M" into "4:00" and "PT45S" into "0:45".
     * Minutes are not padded, and a null or empty duration gives the defaults below.
     */
    private String getYoutubeVideoDuration(Video video)
    {
        String min = "0", sec = "00";

        if (!StringUtil.isNullOrEmpty(video.getDuration()))
        {
            // Only the "PT" prefix is stripped, which leaves for example "4M5S" for the minute and
            // second split below.
            String duration = video.getDuration().replace("PT", "");
            if (duration.contains("M"))
            {
                min = duration.split("M")[0];
                // The limit of -1 keeps the trailing empty piece, so "4M" splits into "4" and ""
                // rather than into a single element, and the empty seconds are then padded to
                // "00".
                sec = duration.split("M", -1)[1].replace("S", "");
                // Seconds are padded to two digits, so "5" becomes "05" and none "00".
                while (sec.length() < 2)
                    sec = "0" + sec;
            }
            else
            {
                // With no M the whole remainder is seconds: "45S" gives "45", and "7S" gives "7",
                // which is padded to "07".
                sec = duration.replace("S", "");
                if (sec.length() == 1)
                    sec = "0" + sec;
            }
        }

        return min + ":" + sec;   //預設是0:00
    }

    private class SectionHolder extends RecyclerView.ViewHolder
    {
        TextView tv_title;

        public SectionHolder(@NonNull View itemView)
        {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Holds the views filled for each video row; the click listener goes on itemView at bind time,
     * not here.
     */
    private class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView tv_title, tv_subtitle, tv_duration;
        ImageView imageView_thumbnail;

        public ItemHolder(@NonNull View itemView)
        {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            tv_subtitle = itemView.findViewById(R.id.tv_subtitle);
            tv_duration = itemView.findViewById(R.id.tv_duration);
            imageView_thumbnail = itemView.findViewById(R.id.imageView_thumbnail);
        }
    }
}
