/*
 * Replacement for the circular view pager library that the app imports, which no registry serves;
 * written from the app's calls. A pager over n items gets a fake page at each end (n + 2 pages
 * in all when n > 1): page p shows item p - 1, the fake page 0 the last item like page n, and
 * the fake page n + 1 the first item like page 1. CircularViewPagerHandler jumps from a fake
 * page to its twin.
 */
package com.tobishiba.circularviewpager.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public abstract class BaseCircularViewPagerAdapter<T> extends FragmentStatePagerAdapter {
    private final List<T> items;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<T> items) {
        super(fragmentManager);
        this.items = items;
    }

    protected abstract Fragment getFragmentForItem(T item);

    @Override
    public Fragment getItem(int position) {
        return getFragmentForItem(items.get((position - 1 + items.size()) % items.size()));
    }

    @Override
    public int getCount() {
        return items.size() > 1 ? items.size() + 2 : items.size();
    }

    public int getCountWithoutFakePages() {
        return items.size();
    }
}
