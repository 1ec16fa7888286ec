/*
 * Sizes an ImageView to a given width, or to the full screen width, with the height the lead image
 * computes for that width. The type of layout params is chosen once in the constructor from the
 * view's parent, so the view should already be attached. Any parent that is not a LinearLayout
 * gets RelativeLayout params.
 */
package org.dormedex.tateapp.utils;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.dormedex.tateapp.models.LeadImage;

public class ResizeImageView {

	private ImageView imageView;
	private LeadImage image;
	private boolean parentIsLinear;

	public ResizeImageView(ImageView imageView, LeadImage image) {
		this.imageView = imageView;
		this.image = image;
		this.parentIsLinear = imageView.getParent() instanceof LinearLayout;
	}

	private ViewGroup.LayoutParams generateLayoutParams(Integer width, Integer height) {
		if (this.parentIsLinear) {
			return new LinearLayout.LayoutParams(width, height);
		}
		return new RelativeLayout.LayoutParams(width, height);
	}

	public void resize() {
		Integer width =  Resources.getSystem().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams params = this.generateLayoutParams(width, this.image.calculateHeight(width));
		this.imageView.setLayoutParams(params);
	}

	public void resize(Integer width) {
		ViewGroup.LayoutParams params = generateLayoutParams(width, this.image.calculateHeight(width));
		this.imageView.setLayoutParams(params);
	}
}
