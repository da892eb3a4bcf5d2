/*
 * Serves a fixed list of ImageViews as ViewPager pages, and each page's key object is the view
 * itself.
 */
package co.priveza.android.brewguide.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends PagerAdapter {
    private List<ImageView> imageViews;

    public ImageAdapter(Context context, List<Bitmap> bitmaps) {
        imageViews = new ArrayList<>();
        // Null bitmaps are skipped, so the page count can be smaller than the bitmap list.
        if(bitmaps != null && bitmaps.size() > 0){
            for(Bitmap bitmap: bitmaps) {
                if(bitmap == null){
                    continue;
                }else {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);

                    imageViews.add(imageView);
                }
            }
        }
    }

    public  ImageAdapter(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView =  imageViews.get(position);

        // The stored view is reused, so destroyItem must remove it from the container before it
        // can be added again.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View)view);
    }

    @Override
    public int getCount() {
        return imageViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Identity check works because instantiateItem returns the view itself as the key.
        return  view == o;
    }
}
