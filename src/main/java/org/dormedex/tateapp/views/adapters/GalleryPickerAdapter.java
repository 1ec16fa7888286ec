/*
 * Supplies the pager base class from the circularviewpager library with one GalleryPickerFragment
 * per Gallery, each built by GalleryPickerFragment.newInstance. The gallery list goes straight to
 * the base constructor.
 */
package org.dormedex.tateapp.views.adapters;

import android.support.v4.app.FragmentManager;

import com.tobishiba.circularviewpager.library.BaseCircularViewPagerAdapter;

import java.util.ArrayList;

import org.dormedex.tateapp.fragments.GalleryPickerFragment;
import org.dormedex.tateapp.models.Gallery;

public class GalleryPickerAdapter extends BaseCircularViewPagerAdapter<Gallery> {
    public GalleryPickerAdapter(FragmentManager manager, ArrayList<Gallery> galleries) {
        super(manager, galleries);
    }

    @Override
    protected GalleryPickerFragment getFragmentForItem(Gallery gallery) {
        return GalleryPickerFragment.newInstance(gallery);
    }
}
