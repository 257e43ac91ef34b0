/*
 * Quote with a display position: -1 marks a rate as not displayed, and CurrencyActivity hands out
 * increasing indices from 0 to displayed ones. compareTo sorts by symbol, ignoring case, in
 * descending order because it compares the other symbol with this one, so 'a' sorts after 'B'.
 */
package ixnovel.qqcurrencyconverter;

public class CurrencyRate extends CurrencyQuote implements Comparable {
	private short displayIndex;
	
	public CurrencyRate(CurrencyQuote quote) {
		super(quote.getCode().getCode(), quote.getName(), quote.getSymbol(), quote.getTimestamp(), quote.getRate());
		displayIndex = -1;
	}	
	public CurrencyRate(CurrencyQuote quote, short preset) {
		super(quote.getCode().getCode(), quote.getName(), quote.getSymbol(), quote.getTimestamp(), quote.getRate());
		displayIndex = preset;
	}	
	public int compareBySymbol(CurrencyRate other) {
		return other.getSymbol().compareToIgnoreCase(getSymbol());
	}
	
	public short getDisplayIndex() {
		return displayIndex;
	}
	public void setDisplayIndex(short displayIndex) {
		this.displayIndex = displayIndex;
	}

	public String getCurrencyCode() {
		return this.getCode().getCode();
	}
	
	public int compareTo(Object o) {
		return compareBySymbol((CurrencyRate) o);
	}
}
