/*
 * Acts as a key for one currency, built from a code string. name always keeps the raw string;
 * currency is filled only when java.util.Currency accepts the string as an ISO 4217 code. Ordering
 * and equality compare names without regard to case. toString prefers the ISO code, then the raw
 * name, then Object's default text.
 */
package ixnovel.qqcurrencyconverter;

import android.util.Log;

import java.io.Serializable;
import java.util.Currency;

public class CurrencyPair2 implements Serializable, Comparable<Object> {
    private final String logTag = "QQCuPair";
    private Currency currency = null;
    private String name = "";

    public CurrencyPair2(String iCode) {
        // always set raw name
        setName(iCode);
        try {
            // and set currency if found, iso-4217 normative
            Currency cur = Currency.getInstance(iCode);
            setCurrency(cur);
        } catch (IllegalArgumentException ill) {
            Log.w(logTag, "Illegal currency (using string): " + getName());
        }
    }

    public String getCode() {
        return toString();
    }

    protected void setName(String aKey) {
        this.name = aKey;
    }

    protected void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object another) {
        if (another instanceof CurrencyPair2) {
            CurrencyPair2 anotherCurrency = (CurrencyPair2) another;
            return this.getName().compareToIgnoreCase(anotherCurrency.getName());
        } else {
            // A non-pair argument is compared against its toString text.
            return this.name.compareToIgnoreCase(another.toString());
        }
    }

    @Override
    public boolean equals(Object cmp) {
        if (cmp instanceof CurrencyPair2) {
            // Equality is case-insensitive on name, so pairs built from "eur" and "EUR" are equal.
            return compareTo((CurrencyPair2) cmp) == 0;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        if (getCurrency() != null) {
            return getCurrency().getCurrencyCode();
        } else if (!getName().equalsIgnoreCase("")) {
            return getName();
        } else {
            return super.toString();
        }
    }
}
