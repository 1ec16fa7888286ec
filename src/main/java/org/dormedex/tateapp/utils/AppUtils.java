package org.dormedex.tateapp.utils;

import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;

public class AppUtils {

    /**
     * Adds the fragment to the container under the tag, after removing any fragment that already
     * has the tag; other fragments in the container stay.
     */
    public static void addOrReplaceFragment(FragmentActivity activity, Fragment fragment, @IdRes int containerId,
                                            String tag, boolean addToBackStack) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment existing = manager.findFragmentByTag(tag);
        if (existing != null) {
            transaction.remove(existing);
        }
        transaction.add(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the fragment with the tag, if there is one.
     */
    public static void removeFragment(FragmentActivity activity, String tag) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(tag);
        if (existing != null) {
            manager.beginTransaction().remove(existing).commitAllowingStateLoss();
        }
    }

    public static int toPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
