/*
 * Tests the app's rules directly on its classes. ratesAged builds quotes of chosen ages, keyed X0,
 * X1 and so on, with the index as display index, for a CurrencyAdapter. The other tests call
 * UpdateDetails, CurrencyAmount and CurrencyPair2 with no download at all.
 */
package ixnovel.qqcurrencyconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: a row's date by age, update timing, conversion, and a code outside ISO 4217. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
	private static final long DAY = 24 * 3600 * 1000L;

	private static Map<CurrencyPair2, CurrencyRate> ratesAged(long... days) {
		Map<CurrencyPair2, CurrencyRate> rates = new TreeMap<CurrencyPair2, CurrencyRate>();
		for (int i = 0; i < days.length; i++) {
			// An extra minute puts each quote just past its whole days, for example 5 days and 1
			// minute, away from a day boundary.
			Date date = new Date(System.currentTimeMillis() - days[i] * DAY - 60000);
			CurrencyQuote quote = new CurrencyQuote("X" + i, "Name", "x", date, new CurrencyPair("X" + i, "EUR", 1.0, date));
			rates.put(quote.getCode(), new CurrencyRate(quote, (short) i));
		}
		return rates;
	}

	@Test
	public void rowDateTextAndColourFollowTheRateAge() throws Exception {
		CurrencyActivity activity = launch().get();
		CurrencyAdapter adapter = new CurrencyAdapter(activity, ratesAged(1, 5, 10, 20, 70));
		// Ages of 1, 5, 10, 20 and 70 days map in order onto these texts and colours, red from 20
		// days on.
		String[] texts = {"closing day rate", "(5 days ago)", "(>10 days ago)", "(>20 days ago)", "(>2 months ago)"};
		int[] colours = {Color.parseColor("#3DB921"), Color.parseColor("#5be5e2"), Color.parseColor("#E9AB17"), Color.RED, Color.RED};
		for (int i = 0; i < texts.length; i++) {
			TextView date = (TextView) adapter.getView(i, null, null).findViewById(R.id.rateDate);
			assertTrue(date.getText().toString().endsWith(texts[i]));
			assertEquals(colours[i], date.getCurrentTextColor());
		}
		// The set holding older rates counts as having old rates; a single one-day rate does not.
		assertTrue(adapter.hasOldRates());
		assertFalse(new CurrencyAdapter(activity, ratesAged(1)).hasOldRates());
	}

	@Test
	public void updateDetailsRecordTheFirstUpdateAndWaitTwoDays() {
		UpdateDetails details = new UpdateDetails();
		assertTrue(details.isFirstUpdate() && details.canUpdate());
		assertTrue(details.recordUpdate());
		assertFalse(details.isFirstUpdate() || details.canUpdate());
		// One minute short of two days still blocks an update while exactly two days allows it,
		// and a second recordUpdate must return false because it is no longer the first.
		details.setLastUpdated(new Date(System.currentTimeMillis() - 2 * DAY + 60000));
		assertFalse(details.canUpdate());
		details.setLastUpdated(new Date(System.currentTimeMillis() - 2 * DAY));
		assertTrue(details.canUpdate());
		assertFalse(details.recordUpdate());
	}

	@Test
	public void amountsAreStoredDividedByTheRate() {
		// convert divides, 10 / 4.0 = 2.5; likewise 10.0 at rate 2.0 is kept as 5.0, and the copy
		// constructor keeps that value.
		assertEquals(2.5, CurrencyAmount.convert(10, 4.0), 0);
		CurrencyAmount atTwo = new CurrencyAmount("USD", "EUR", 2.0, 10.0, new Date());
		assertEquals(5.0, atTwo.getValue(), 0);
		assertEquals(5.0, new CurrencyAmount(atTwo).getValue(), 0);
	}

	@Test
	public void aCodeOutsideIso4217KeepsItsName() {
		CurrencyPair2 sdr = new CurrencyPair2("SDR");
		// SDR is not an ISO 4217 code, so no Currency is found but the code is kept; codes compare
		// ignoring case.
		assertNull(sdr.getCurrency());
		assertEquals("SDR", sdr.getCode());
		assertEquals(sdr, new CurrencyPair2("sdr"));
		assertEquals("USD", new CurrencyPair2("USD").getCurrency().getCurrencyCode());
	}
}
