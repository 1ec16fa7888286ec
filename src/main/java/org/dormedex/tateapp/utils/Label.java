package org.dormedex.tateapp.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.dormedex.tateapp.R;

/**
 * A piece of text shown as a small TextView styled as prominent or normal, plus a helper that adds
 * a list of labels to a container. getView inflates the view once and caches it. For that reason
 * prominent() or notProminent() only has an effect when called before the first getView, and later
 * calls return the same TextView.
 */
public class Label {

	private String text;
	private boolean prominent = false;
	private TextView view;

	public Label(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	public void prominent() {
		this.prominent = true;
	}

	public void notProminent() {
		this.prominent = false;
	}

	public TextView getView(Context context) {
		if (this.view != null) {
			return this.view;
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView view;
		if (this.prominent) view = (TextView)inflater.inflate(R.layout.partial_label_prominent, null, false);
		else view = (TextView)inflater.inflate(R.layout.partial_label, null, false);

		view.setText(this.text);
		this.view = view;

		return view;
	}

	/**
	 * Each view gets wrap-content LinearLayout params and is added in list order. The returned
	 * list holds the same views in the same order, and an empty input adds nothing.
	 */
	public static ArrayList<TextView> addToContainer(ViewGroup parent, ArrayList<Label> labels) {
		ArrayList<TextView> result = new ArrayList<TextView>();

		if (labels.size() < 1) {
			return result;
		}

		for (int i = 0; i < labels.size(); i++) {
			TextView view = labels.get(i).getView(parent.getContext());

			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			parent.addView(view, params);

			result.add(view);
		}

		return result;
	}
}
