package org.dormedex.tateapp.utils;

/**
 * Prices are whole pounds.
 */
public class Currency {

    public static String formatPrice(int price) {
        return "£" + price;
    }
}
