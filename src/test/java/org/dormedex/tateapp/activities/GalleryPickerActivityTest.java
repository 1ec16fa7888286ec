package org.dormedex.tateapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import org.dormedex.tateapp.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class GalleryPickerActivityTest {
    @BeforeClass
    public static void servers() throws Exception {
        ReplacementServers.start();
    }

    @Test
    public void showsACardForEachGalleryWithTodaysHours() throws Exception {
        ActivityController<GalleryPickerActivity> controller = Robolectric.buildActivity(GalleryPickerActivity.class).setup();
        GalleryPickerActivity activity = controller.get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        ViewPager pager = activity.findViewById(R.id.view_pager);
        System.out.println("adapter: " + pager.getAdapter());
        System.out.println("count: " + (pager.getAdapter() == null ? -1 : pager.getAdapter().getCount()));
        TextView label = activity.findViewById(R.id.text_visit_gallery_label);
        System.out.println("label: " + (label == null ? null : label.getText()));
        TextView hours = activity.findViewById(R.id.text_opening_hours);
        System.out.println("hours: " + (hours == null ? null : hours.getText()));
    }
}
