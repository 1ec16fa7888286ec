/*
 * Replacement for the circular view pager library (see BaseCircularViewPagerAdapter): when a
 * swipe settles on a fake end page it jumps, without animation, to the real page showing the same
 * item, so the pages go round; a pager that already has its pages starts on the first real one.
 * A wrapped listener hears of each page as its item's index in the list, page p being item p - 1
 * (the fake first page the last item).
 */
package com.tobishiba.circularviewpager.library;

import android.support.v4.view.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public CircularViewPagerHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager.getAdapter() != null && realCount() > 1 && viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1, false);
        }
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
        if (listener != null) {
            listener.onPageSelected((position - 1 + realCount()) % realCount());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = realCount();
        int currentPosition = viewPager.getCurrentItem();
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
