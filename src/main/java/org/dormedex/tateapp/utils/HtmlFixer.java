/*
 * Turns an HTML string into styled text for display. The text is parsed with a custom tag handler
 * for list items, then each quote span is swapped for the app's own quote style, then trailing
 * newlines are stripped. formatToHtml runs these steps in that order and returns an empty string
 * for null input.
 */
package org.dormedex.tateapp.utils;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.QuoteSpan;

public class HtmlFixer {

	private static CharSequence removeTrailingWhiteLines(CharSequence text)
	{
		if (text.length() > 0)
		{
			// One newline is removed per pass, so "Hi\n\n" becomes "Hi"; other trailing whitespace
			// is kept.
			while (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
			{
				text = text.subSequence(0, text.length() - 1);
			}
		}
		return text;
	}

	private static Spanned toHtml(String data) {
		Html.TagHandler tagHandler = new TateTagHandler();
		return Html.fromHtml(data, null, tagHandler);
	}

	private static Spannable replaceQuoteSpans(Spannable spannable) {
		QuoteSpan[] quoteSpans = spannable.getSpans(0, spannable.length(), QuoteSpan.class);

		for (QuoteSpan quoteSpan : quoteSpans) {
			int start = spannable.getSpanStart(quoteSpan);
			int end = spannable.getSpanEnd(quoteSpan);
			int flags = spannable.getSpanFlags(quoteSpan);
			spannable.removeSpan(quoteSpan);
			spannable.setSpan(new TateHtmlQuote(), start, end, flags);
		}
		return spannable;
	}

	public static CharSequence formatToHtml(String html) {
		if (html == null) {
			return new String("");
		}

		Spanned spanned = toHtml(html);
		CharSequence converted = replaceQuoteSpans(new SpannableString(spanned));
		converted = removeTrailingWhiteLines(converted);

		return converted;
	}
}
