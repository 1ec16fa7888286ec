package org.dormedex.tateapp.utils;

import android.text.style.QuoteSpan;

/**
 * A quote marked with a grey stripe in the app's style.
 */
public class TateHtmlQuote extends QuoteSpan {

    private static final int STRIPE_COLOUR = 0xFFCACACA;

    public TateHtmlQuote() {
        super(STRIPE_COLOUR);
    }
}
