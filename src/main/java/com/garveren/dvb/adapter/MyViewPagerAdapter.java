/*
 * Pages a fixed list of ready-made views into a ViewPager: each page is the view at its index,
 * attached to the container when shown, and one page can be swapped for a new view in place. Every
 * page uses the same indicator icon.
 */
package com.garveren.dvb.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garveren.dvb.R;
import com.garveren.dvb.views.Myviewpager;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * The set-up pager's pages; the page indicator shows one icon a page.
 */
public class MyViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {

    private final List<View> viewList;

    /**
     * pager is the pager these pages are shown in; it rebuilds them on notifyDataSetChanged.
     */
    public MyViewPagerAdapter(List<View> viewList, Myviewpager pager) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewList.get(position);
        // A View can have only one parent and addView throws otherwise, so a view still attached
        // elsewhere is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE for a view no longer in the list makes the pager destroy it and call
        // instantiateItem for its replacement; views still present keep their index.
        int index = viewList.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.page_indicator;
    }

    /**
     * Puts view in place of the page at position; the pager rebuilds that page at once.
     */
    public void updateViewPagerItem(View view, int position) {
        viewList.set(position, view);
        notifyDataSetChanged();
    }
}
