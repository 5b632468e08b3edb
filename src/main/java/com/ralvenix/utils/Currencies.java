package com.ralvenix.utils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Currencies {

    /**
     * The cost with the currency's symbol and its number of decimals, in the default locale. An
     * unknown currency code is put before the number.
     */
    public static String formatCost(double cost, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            Currency currency = Currency.getInstance(currencyCode);
            format.setCurrency(currency);
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        } catch (IllegalArgumentException e) {
            return currencyCode + " " + String.format(Locale.getDefault(), "%.2f", cost);
        }
        return format.format(cost);
    }
}
