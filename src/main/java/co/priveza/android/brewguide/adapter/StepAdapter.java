/*
 * Shows a list of brewing steps as swipeable rows, one row per Step inflated from layout_step.
 * Binding fills in the title, description, amount and duration. It picks grams or ounces from the
 * weighing unit stored in shared preferences, and shows the weight and duration sections that the
 * step's type calls for. When the adapter is built with itemClickable, a row can be swiped from
 * the right to reveal a delete button. Taps on the row or that button go to the
 * OnContentClickedListener with the ITEM or DELETE code and the row's position, so
 * setOnContentClickedListener has to be called before the user can tap.
 */
package co.priveza.android.brewguide.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

public class StepAdapter extends RecyclerView.Adapter<StepAdapter.ViewHolder>
{
    /**
     * Variables
     */

    public static final int ITEM                    = 0;
    /**
     * ITEM and DELETE are the action codes passed as the first argument to onContentClicked; ITEM
     * comes with the clicked Step, while DELETE comes with null for the step and only the
     * position.
     */
    public static final int  DELETE                 = 1;

    /**
     * Taken from the parent in onCreateViewHolder and used by onBindViewHolder for colors and
     * drawables, so it is set only once a holder has been created.
     */
    private Context context;
    /**
     * Kept by reference as given to the constructor and read on every bind and click, so a change
     * to the list needs a notify call before rows reflect it.
     */
    private List<Step> steps;
    /**
     * Used only to read the weighing unit from shared preferences on each bind.
     */
    private Activity activity;
    private OnContentClickedListener onContentClickedListener;

    /**
     * When false, rows keep whatever background the layout gives them, because the color is only
     * ever set and never cleared.
     */
    private boolean shouldSetBg = false;
    /**
     * Read in the ViewHolder constructor rather than at bind time, so it decides swipe and click
     * wiring once per holder.
     */
    private boolean itemClickable = false;

    /**
     * Constructor
     *
     * @param activity for getting value from shared preferences
     * @param steps steps
     * @param shouldSetBg true: set background color, false: don't change background color
     * @param itemClickable true: items can be clicked and swiped to reveal delete, false: swiping is disabled
     */
    public StepAdapter(Activity activity, List<Step> steps, boolean shouldSetBg, boolean itemClickable)
    {
        this.activity = activity;
        this.steps = steps;
        this.shouldSetBg = shouldSetBg;
        this.itemClickable = itemClickable;
    }

    /**
     * Sets the listener notified when an item or its delete button is clicked.
     *
     * @param onContentClickedListener onContentClickedListener
     */
    public void setOnContentClickedListener(OnContentClickedListener onContentClickedListener)
    {
        this.onContentClickedListener = onContentClickedListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        // Saved here because onBindViewHolder receives no parent to ask for a context.
        context = viewGroup.getContext();
        return new ViewHolder(
                LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.layout_step, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
    {
        // Binding is skipped for an empty list or a null entry, which leaves a recycled row
        // showing whatever it held before.
        if (steps != null && steps.size() > 0 && steps.get(i) != null)
        {
            if (shouldSetBg)
                viewHolder.layout_item.setBackgroundColor(context.getResources().getColor(R.color.bg_lighter_gray, null));
            viewHolder.tv_title.setText(steps.get(i).getStepTitle());
            viewHolder.tv_description.setText(steps.get(i).getDescription());

            // The preference is read on every bind, so a change of unit shows up as rows are
            // rebound.
            String unit = SPHelper.getUnitsWeighing(activity);

            // Only the exact string "Ounce (oz)" sends the amount through gramToOunce with an "oz"
            // suffix; any other value shows the stored amount with "g".
            if (unit.equals("Ounce (oz)"))
                viewHolder.tv_weight.setText(UnitTranslateUtil.gramToOunce(steps.get(i).getAmount()) + "oz");
            else
                viewHolder.tv_weight.setText(steps.get(i).getAmount() + "g");
            // The duration is always written in seconds with an "s" suffix, whether or not its
            // section ends up visible.
            viewHolder.tv_duration.setText(steps.get(i).getDuration() + "s");
            // The default weight icon is set before the switch, so a row reused from a coffee step
            // does not keep the coffee bean icon.
            viewHolder.imageView_weight.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_weight, null));
            // Both sections start hidden, so a recycled row shows only those of its new step.
            viewHolder.layout_weight.setVisibility(View.GONE);
            viewHolder.layout_duration.setVisibility(View.GONE);

            // Step types choose the sections: AMOUNT shows weight only, DURATION shows duration
            // only, AMOUNT_DURATION and FLOWRATE_INDICATOR show both, and any other type leaves
            // both hidden.
            switch (steps.get(i).getStepType())
            {
                case AMOUNT:
                    viewHolder.layout_weight.setVisibility(View.VISIBLE);
                    // Inside AMOUNT the icon follows the sub-type: COFFEE gets the coffee bean,
                    // WATER the weight icon, and any other sub-type keeps the weight icon set
                    // above.
                    if (steps.get(i).getStepSubType() == Step.SubType.COFFEE)
                        viewHolder.imageView_weight.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_coffeebean, null));
                    else if (steps.get(i).getStepSubType() == Step.SubType.WATER)
                        viewHolder.imageView_weight.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_weight, null));
                    break;

                case DURATION:
                    viewHolder.layout_duration.setVisibility(View.VISIBLE);
                    break;

                case AMOUNT_DURATION:
                    viewHolder.layout_weight.setVisibility(View.VISIBLE);
                    viewHolder.layout_duration.setVisibility(View.VISIBLE);
                    break;

                case FLOWRATE_INDICATOR:
                    viewHolder.layout_weight.setVisibility(View.VISIBLE);
                    viewHolder.layout_duration.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts every entry, including null ones that onBindViewHolder leaves unbound.
        return steps.size();
    }

    /**
     * Inner non-static class so its click handling can reach the adapter's steps, listener and
     * itemClickable flag.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        SwipeLayout swipeLayout;
        LinearLayout layout_weight, layout_duration, layout_delete, layout_item;
        TextView tv_title, tv_description, tv_weight, tv_duration;
        ImageView imageView_weight;

        ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipeLayout);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_description = itemView.findViewById(R.id.tv_description);
            tv_duration = itemView.findViewById(R.id.tv_duration);
            tv_weight = itemView.findViewById(R.id.tv_weight);
            layout_delete = itemView.findViewById(R.id.layout_delete);
            layout_item = itemView.findViewById(R.id.layout_item);
            layout_duration = itemView.findViewById(R.id.layout_duration);
            layout_weight = itemView.findViewById(R.id.layout_weight);
            imageView_weight = itemView.findViewById(R.id.imageView_weight);

            // Swipe and click wiring happens once here when the holder is created, not on each
            // bind.
            if (itemClickable)
            {
                layout_delete.setOnClickListener(this);

                // PullOut makes the delete button slide in from the right edge together with the
                // surface, rather than being uncovered beneath it.
                swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                swipeLayout.addDrag(SwipeLayout.DragEdge.Right, layout_delete);

                // Clicks on the surface view and on layout_delete both reach onClick, which then
                // dispatches by the clicked view's id.
                swipeLayout.getSurfaceView().setOnClickListener(this);
                // Item clicks are disabled while the delete button is revealed
                swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
                {
                    @Override
                    public void onStartOpen(SwipeLayout layout)
                    {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout)
                    {
                        layout.getSurfaceView().setOnClickListener(null);
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout)
                    {

                    }

                    @Override
                    public void onClose(SwipeLayout layout)
                    {
                        // ViewHolder.this is needed here because a plain this would be the
                        // anonymous SwipeListener, not the holder.
                        layout.getSurfaceView().setOnClickListener(ViewHolder.this);
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset)
                    {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel)
                    {

                    }
                });
            }
            else
            {
                // With itemClickable false no click listeners are set at all, so the row neither
                // swipes nor reports taps.
                swipeLayout.setRightSwipeEnabled(false);
            }
        }

        @Override
        public void onClick(View v)
        {
            // The layout position is used both to fetch the step and as the position reported to
            // the listener.
            int position = getLayoutPosition();

            switch (v.getId())
            {
                // Delete passes null as the content, so the listener has to act on the position
                // alone.
                case R.id.layout_delete:
                    onContentClickedListener.onContentClicked(DELETE, null, position);
                    break;

                // Only a view whose id is layout_item reports ITEM; a click on a view with any
                // other id falls through and does nothing.
                case R.id.layout_item:
                    onContentClickedListener.onContentClicked(ITEM, steps.get(position), position);
                    break;
            }
        }
    }
}
