/*
 * Turns list items into tab-indented bullets during HTML parsing. The flag alternates on each li
 * call, so the bullet goes with the first call of each pair, after a newline unless one already
 * ends the output.
 */
package org.dormedex.tateapp.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class TateTagHandler implements Html.TagHandler {

	private boolean first = true;

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equals("li")) {
			char lastChar = 0;
			if (output.length() > 0) {
				lastChar = output.charAt(output.length() - 1);
			}

			if (first) {
				if (lastChar == '\n') {
					output.append("\t\u2022 ");
				} else {
					output.append("\n\t\u2022 ");
				}
				first = false;
			} else {
				first = true;
			}
		}
	}
}
