/*
 * Shows a scrollable screen with a coloured question title above a GalleryOverviewFragment.
 * onCreate binds the views, builds the title, and adds the fragment only when the container holds
 * none yet, so a fragment restored after recreation is reused rather than added twice.
 * attachBaseContext wraps the context with CalligraphyContextWrapper so that library can apply its
 * fonts to the inflated views.
 */
package org.dormedex.tateapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dormedex.tateapp.R;
import org.dormedex.tateapp.fragments.GalleryOverviewFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GalleryOverviewActivity extends BaseActivity {

    public FrameLayout frameLayout;
    public ScrollView scrollView;
    public TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_overview);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        frameLayout = (FrameLayout) findViewById(R.id.fragment_gallery_overview_container);
        titleTextView = (TextView) findViewById(R.id.text_gallery_overview_title);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_gallery_overview_container);
        setTitleText();
        if (fragment == null) {
            fragment = new GalleryOverviewFragment();
            // The fragment gets an empty argument bundle, not a null one.
            fragment.setArguments(new Bundle());
            fm.beginTransaction().add(R.id.fragment_gallery_overview_container, fragment).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void setTitleText() {
        // This local variable shadows the field but finds the same view id.
        TextView titleTextView = (TextView) findViewById(R.id.text_gallery_overview_title);

        int colorDarkRed = ContextCompat.getColor(this, R.color.colorDarkRed);
        String titlePrefix = this.getString(R.string.gallery_overview_title);
        String titleHighlight = "<font color='" + colorDarkRed +"'> " + getString(R.string.gallery_overview_title_affix) + "</font>";

        // The title is built as prefix, then the affix in a dark-red font span, then a closing
        // question mark.
        String title = titlePrefix + titleHighlight + "?";

        titleTextView.setText(Html.fromHtml(title));
    }

}
