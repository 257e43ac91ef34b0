/*
 * Tests the screen on a list launched from the local rates server. Each test taps rows, fills the
 * amount dialog tagged "gimme", picks options-menu items or drives lifecycle steps, and idles the
 * main looper after each action so posted work and fragment transactions run. It then reads rows
 * with Start.row. Amounts follow the rule RulesTest checks: a value is kept divided by its rate.
 */
package ixnovel.qqcurrencyconverter;

import static android.os.Looper.getMainLooper;
import static ixnovel.qqcurrencyconverter.Start.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The screen's jobs, from a list the app downloaded or saved. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppTestBase {
	/** Taps a row and returns the amount dialog that is up then. */
	private static AmountDialog tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// Idling commits the dialog fragment so its tag can find it; null comes back when no
		// dialog is up.
		shadowOf(getMainLooper()).idle();
		return (AmountDialog) ((CurrencyActivity) list.getContext()).getSupportFragmentManager().findFragmentByTag("gimme");
	}

	private static EditText field(AmountDialog dialog, String text) {
		EditText field = (EditText) dialog.getDialog().findViewById(R.id.amount);
		field.setText(text);
		return field;
	}

	private static void ok(AmountDialog dialog) {
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void laterStartReadsTheSavedFileAndDownloadsNothing() throws Exception {
		ActivityController<CurrencyActivity> first = launch();
		// 100 USD at rate 1.0842 is stored as 100 / 1.0842, about 92.23, and the later activity
		// must show it again as 100.00 from the saved file.
		first.get().applyAmount(CurrencyAmount.convert(100, 1.0842), 100.0, "USD");
		first.pause().stop();
		// With the server stopped, a download attempt at the later start could not succeed, and
		// the later activity shows no first-download dialog.
		server.stop(0);

		CurrencyActivity later = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
		assertNull(later.getSupportFragmentManager().findFragmentByTag("firstbaby"));
		assertEquals(Arrays.asList("EUR", "USD", "GBP", "INR", "NGN", "SDR", "JPY"), codes(list(later)));
		assertEquals("100.00", row(list(later), 1)[4]);
		assertTrue(menu(later).findItem(R.id.action_update_rates).isVisible());
	}

	@Test
	public void anAmountForOneRowConvertsEveryRow() throws Exception {
		CurrencyActivity activity = launch().get();
		ListView list = list(activity);

		AmountDialog usd = tap(list, 1);
		// A second tap while the dialog is up gives the same dialog, not another one.
		assertEquals(usd, tap(list, 2));
		field(usd, "100");
		ok(usd);
		assertEquals("100.00 USD", activity.getActionBar().getTitle());
		assertEquals("100.00", row(list, 1)[4]);
		// The EUR row shows 100 / 1.0842 = 92.23.
		assertEquals("92.23", row(list, 0)[4]);

		AmountDialog eur = tap(list, 0);
		assertNotSame(usd, eur);
		// Done on the keyboard applies the amount just as OK does.
		field(eur, "50").onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(getMainLooper()).idle();
		assertEquals("50.00 EUR", activity.getActionBar().getTitle());
		// 50 EUR at 1.0842 is 54.21 USD.
		assertEquals("54.21", row(list, 1)[4]);

		AmountDialog gbp = tap(list, 2);
		// An empty amount changes nothing: the title keeps 50.00 EUR and the dialog still closes.
		field(gbp, "");
		ok(gbp);
		assertEquals("50.00 EUR", activity.getActionBar().getTitle());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("gimme"));
	}

	@Test
	public void selectViewTogglesCurrenciesInAndOut() throws Exception {
		CurrencyActivity activity = launch().get();
		ListView list = list(activity);

		activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_select_currency));
		// The select view lists all ten currencies, shown or not.
		assertEquals(Arrays.asList("AUD", "GBP", "CAD", "EUR", "INR", "JPY", "NGN", "SDR", "CHF", "USD"), codes(list));
		toggle(list, "CHF").performClick();
		toggle(list, "USD").performClick();
		MenuItem showRates = menu(activity).findItem(R.id.action_select_currency);
		// In the select view the same item is titled Show rates and leads back to the rates.
		assertEquals("Show rates", showRates.getTitle());
		activity.onOptionsItemSelected(showRates);
		// USD is gone, and CHF, newly shown, is appended after the rest.
		assertEquals(Arrays.asList("EUR", "GBP", "INR", "NGN", "SDR", "JPY", "CHF"), codes(list));

		activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_select_currency));
		toggle(list, "GBP").performClick();
		// Back also leaves the select view and applies the GBP switch-off.
		activity.onBackPressed();
		assertEquals(Arrays.asList("EUR", "INR", "NGN", "SDR", "JPY", "CHF"), codes(list));
	}

	@Test
	public void longPressHidesACurrency() throws Exception {
		CurrencyActivity activity = launch().get();
		ListView list = list(activity);

		// A long press on row 1, USD, must return true and hide it; the row view may be null.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
		assertEquals(Arrays.asList("EUR", "GBP", "INR", "NGN", "SDR", "JPY"), codes(list));
	}

	@Test
	public void menuItemsFollowTheViewTheUpdatesAndTheBuild() throws Exception {
		CurrencyActivity activity = launch().get();
		Menu menu = menu(activity);
		MenuItem rates = menu.findItem(R.id.action_update_rates);
		MenuItem currencies = menu.findItem(R.id.action_update_currency);
		// In the rates view only the rates update is shown; the currency update and delete items
		// stay hidden.
		assertTrue(rates.isVisible() && rates.isEnabled());
		assertEquals("Update rates", rates.getTitle());
		assertFalse(currencies.isVisible() || currencies.isEnabled());
		assertEquals("Select currencies", menu.findItem(R.id.action_select_currency).getTitle());
		assertFalse(menu.findItem(R.id.action_delete_currency).isVisible());

		activity.onOptionsItemSelected(menu.findItem(R.id.action_select_currency));
		// The debuggable flag is set at run time, and only the menu prepared afresh afterwards
		// shows delete.
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		menu = menu(activity);
		currencies = menu.findItem(R.id.action_update_currency);
		assertFalse(menu.findItem(R.id.action_update_rates).isVisible());
		assertTrue(currencies.isVisible() && !currencies.isEnabled());
		// Right after the first download the currency update is shown but disabled, with this
		// title.
		assertEquals("Data is up to date", currencies.getTitle());
		assertTrue(menu.findItem(R.id.action_delete_currency).isVisible());
	}

	@Test
	public void deleteDataEmptiesTheListAndTheFile() throws Exception {
		CurrencyActivity activity = launch().get();
		// Delete is offered only on a debuggable build, hence the flag.
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

		activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_delete_currency));
		assertEquals(0, list(activity).getAdapter().getCount());
		assertTrue(activity.getRates().isEmpty());
		assertTrue(menu(activity).findItem(R.id.action_update_currency).isEnabled());
	}

	@Test
	public void dailyTaskStopDestroyAndLowMemory() throws Exception {
		ActivityController<CurrencyActivity> controller = launch();
		CurrencyActivity activity = controller.get();
		ListView list = list(activity);
		ListAdapter before = list.getAdapter();

		activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_select_currency));
		toggle(list, "CHF").performClick();
		// Runs the daily task at once instead of waiting for the timer; it replaces the adapter,
		// and the list then holds the rates view with CHF added.
		activity.new UpdateTask().run();
		assertNotSame(before, list.getAdapter());
		assertEquals(Arrays.asList("EUR", "USD", "GBP", "INR", "NGN", "SDR", "JPY", "CHF"), codes(list));

		// timer is read by name through reflection; it is set while the activity runs and is
		// cleared by stop and by destroy.
		assertNotNull(ReflectionHelpers.getField(activity, "timer"));
		controller.pause().stop();
		assertNull(ReflectionHelpers.getField(activity, "timer"));

		ActivityController<CurrencyActivity> other = Robolectric.buildActivity(CurrencyActivity.class).setup();
		// Low memory drops the list's adapter.
		other.get().onLowMemory();
		assertNull(list(other.get()).getAdapter());
		other.destroy();
		assertNull(ReflectionHelpers.getField(other.get(), "timer"));
	}
}
