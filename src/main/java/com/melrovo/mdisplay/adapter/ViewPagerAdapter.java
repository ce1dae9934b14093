package com.melrovo.mdisplay.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pages of the large image viewer, one ImageView a page, in list order.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private List<ImageView> list;

    public ViewPagerAdapter(Context context, List<ImageView> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Takes the list as it now stands (an image has loaded) and redraws the pager.
     */
    public void getNewList(List<ImageView> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = list.get(position);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
