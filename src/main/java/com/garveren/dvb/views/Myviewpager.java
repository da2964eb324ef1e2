package com.garveren.dvb.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The set-up pager. While swiping is locked a swipe is refused and the callback tells the user why.
 */
public class Myviewpager extends ViewPager {

    public interface toastCallBack {
        void makeToast(int type);
    }

    private boolean noScroll = false;
    private toastCallBack mToastCallBack;

    public Myviewpager(Context context) {
        super(context);
    }

    public Myviewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    public void setToastCallBack(toastCallBack callBack) {
        mToastCallBack = callBack;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !noScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            if (ev.getAction() == MotionEvent.ACTION_UP && mToastCallBack != null) {
                mToastCallBack.makeToast(0);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
