/*
 * Serializable record of a source and target currency code, a rate and the time it applies, so
 * saveData can write it inside amounts and quotes. The fields are set once in the constructor and
 * have no setters.
 */
package ixnovel.qqcurrencyconverter;

import java.io.Serializable;
import java.util.Date;

public class CurrencyPair implements Serializable
{
	private CurrencyPair2 fromCode;
	private CurrencyPair2 toCode;
	private Double rateValue;
	private Date timestamp;
	
	public CurrencyPair(String fromCurrency, String toCurrency, 
			            Double rate, Date time) {
		fromCode = new CurrencyPair2(fromCurrency);
		toCode = new CurrencyPair2(toCurrency);
		rateValue = rate;
		timestamp = time;
	}
	
	public CurrencyPair2 getFromCode() { return fromCode; }
	public CurrencyPair2 getToCode() { return toCode; }
	
	public Double getRate() { return rateValue; }
	
	public Date getTimestamp() { return timestamp; }
	
}
