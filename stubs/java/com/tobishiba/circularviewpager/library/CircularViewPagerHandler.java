/*
 * Replacement for the circular view pager library (see BaseCircularViewPagerAdapter): when a
 * swipe settles on a fake end page it jumps, without animation, to the real page showing the same
 * item, so the pages go round. A wrapped listener hears of each page as its item's index in the
 * list, page p being item p - 1 (the fake first page the last item).
 */
package com.tobishiba.circularviewpager.library;

import android.support.v4.view.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPosition;

    public CircularViewPagerHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int realCount() {
        return ((BaseCircularViewPagerAdapter<?>) viewPager.getAdapter()).getCountWithoutFakePages();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        if (listener != null) {
            listener.onPageSelected((position - 1 + realCount()) % realCount());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = realCount();
        if (state == ViewPager.SCROLL_STATE_IDLE && count > 1) {
            if (currentPosition == 0) {
                viewPager.setCurrentItem(count, false);
            } else if (currentPosition == count + 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
