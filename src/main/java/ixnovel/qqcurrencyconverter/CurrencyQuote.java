/*
 * Serializable description of one currency: its name, code, symbol, timestamp and current rate
 * pair. Only the rate can change after construction, through setRate, which applyRates uses to
 * refresh an entry that is already stored.
 */
package ixnovel.qqcurrencyconverter;

import java.io.Serializable;
import java.util.Date;

public class CurrencyQuote implements Serializable
{
	private String currencyName;
	private CurrencyPair2 code;

	private String symbol;
	private Date timestamp;
	private CurrencyPair rate;
	
	public CurrencyQuote(String isocode, String name, String symbol, Date stamp, CurrencyPair rate) {
		currencyName = name;
		code = new CurrencyPair2(isocode);
		this.symbol = symbol;
		timestamp = stamp;
		this.rate = rate;
	}
	
	public void setRate(CurrencyPair rate) {
		this.rate = rate;
	}
	
	public CurrencyPair2 getCode() {
		return code;
	}
	
	public String getName() {
		return currencyName;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public CurrencyPair getRate() {
		return rate;
	}
}
