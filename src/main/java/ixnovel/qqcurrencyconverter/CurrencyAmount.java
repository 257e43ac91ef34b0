/*
 * Amount of money stored as a value already converted with its pair's rate. convert divides the
 * amount by the rate, e.g. 50 at rate 2.0 gives 25.0, and the copy constructor carries that value
 * over unchanged.
 */
package ixnovel.qqcurrencyconverter;

import java.util.Date;

public class CurrencyAmount extends CurrencyPair implements Cloneable{
	private double value;
	
	public CurrencyAmount(String fromCode, String toCode,
						   Double rate, Double amount, Date time) {
		super(fromCode, toCode, rate, time);
		this.setValueFromRate(amount.doubleValue()); // build the value from rate and amount
	}
	
	public CurrencyAmount(CurrencyAmount other) {
		super(	
			other.getFromCode().toString(),
			other.getToCode().toString(),
			other.getRate(),
			other.getTimestamp()
		);
		// The other value is already divided by the rate, so it is copied as it is.
		this.setValue(other.getValue());
	}

	/**
	 * Double division, so a zero rate gives infinity, or NaN for a zero amount.
	 */
	public static Double convert(double amount, double rate) {
		return (1.0 / rate) * amount;
	}
	
	public double getValue() {
		return value;
	}
	
	public void setValueFromRate(double amount) {
		this.value = convert(amount, this.getRate());
	}
	
	protected CurrencyAmount copy() {
		return new CurrencyAmount(this);
	}
	
	public void setValue(double value) {
		this.value = value;
	}
	
	/**
	 * Builds the new object through the copy constructor instead of Object.clone.
	 */
	protected Object clone() {
		return copy();
	}

	public String toString() {
		return String.format("%f %s @ %f %s", this.getValue(), this.getFromCode().toString(),
											  this.getRate(), this.getToCode().toString());
	}
}
