package co.priveza.android.brewguide.object;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.priveza.android.brewguide.util.DisplayUtil;

/**
 * A line of one colour between the items of a list (none after the last one). Sizes are in dp:
 * the line's thickness, then its margins. For a VERTICAL list the line runs across below each
 * item, left and right margins shorten it and top and bottom margins add space above and below it;
 * for a HORIZONTAL list it runs down beside each item, with the roles of the margins turned.
 */
public class RecyclerViewColorDivider extends RecyclerView.ItemDecoration {

    private final Paint paint;
    private final int size;
    private final int marginLeft;
    private final int marginTop;
    private final int marginRight;
    private final int marginBottom;
    private final int orientation;

    /**
     * @param colorId     colour resource of the line
     * @param size        thickness of the line in dp
     * @param orientation LinearLayoutManager.VERTICAL or LinearLayoutManager.HORIZONTAL, as the
     *                    list's layout manager
     */
    public RecyclerViewColorDivider(Context context, Resources resources, int colorId, int size,
                                    int marginLeft, int marginTop, int marginRight, int marginBottom,
                                    int orientation) {
        this.paint = new Paint();
        this.paint.setColor(resources.getColor(colorId, context.getTheme()));
        this.paint.setStyle(Paint.Style.FILL);
        this.size = DisplayUtil.dip2px(context, size);
        this.marginLeft = DisplayUtil.dip2px(context, marginLeft);
        this.marginTop = DisplayUtil.dip2px(context, marginTop);
        this.marginRight = DisplayUtil.dip2px(context, marginRight);
        this.marginBottom = DisplayUtil.dip2px(context, marginBottom);
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, marginTop + size + marginBottom);
        } else {
            outRect.set(0, 0, marginLeft + size + marginRight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                int left = parent.getPaddingLeft() + marginLeft;
                int right = parent.getWidth() - parent.getPaddingRight() - marginRight;
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY()) + marginTop;
                c.drawRect(left, top, right, top + size, paint);
            } else {
                int top = parent.getPaddingTop() + marginTop;
                int bottom = parent.getHeight() - parent.getPaddingBottom() - marginBottom;
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX()) + marginLeft;
                c.drawRect(left, top, left + size, bottom, paint);
            }
        }
    }
}
