/*
 * Tests the app's downloads against the local rates server. A test edits its own copy of the data
 * file, which the server rereads on each request, then triggers a download through the menu and
 * polls with waitFor until the list changes. Failure tests build the activity without waiting and
 * read the progress message of the dialog fragment tagged "firstbaby". Tests that leave the server
 * unstarted call answerWaitingWorkers to release the blocked worker threads and catch what they
 * throw.
 */
package ixnovel.qqcurrencyconverter;

import static android.os.Looper.getMainLooper;
import static ixnovel.qqcurrencyconverter.Start.row;
import static ixnovel.qqcurrencyconverter.Start.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The downloads from the rates server stand-in: first start, rates, currency list and failures. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {
	private void replaceInData(String from, String to) throws Exception {
		// Replaces every occurrence in the whole file; a from that is absent leaves the file
		// unchanged and raises nothing.
		Files.write(data, new String(Files.readAllBytes(data), UTF_8).replace(from, to).getBytes(UTF_8));
	}

	private static String message(CurrencyActivity activity) {
		RateUpdateDialog dialog = (RateUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("firstbaby");
		return shadowOf(dialog.progressDialog).getMessage().toString();
	}

	@Test
	public void firstStartShowsAndSavesTheListedCurrencies() throws Exception {
		CurrencyActivity activity = launch().get();
		ListView list = list(activity);

		assertEquals(Arrays.asList("EUR", "USD", "GBP", "INR", "NGN", "SDR", "JPY"), codes(list));
		String[] usd = row(list, 1);
		assertArrayEquals(new String[] {"USD", "$", "US Dollar"}, Arrays.copyOf(usd, 3));
		// The data's USD rate 1.0842 is shown rounded to two decimals, 1.08.
		assertEquals("1.08", usd[4]);
		assertEquals(10, activity.getRates().size());
		assertTrue(activity.getFileStreamPath("qqcurrencyconverter.dat").exists());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("firstbaby"));
	}

	@Test
	public void updateRatesAsksForTheShownCodesOnly() throws Exception {
		CurrencyActivity activity = launch().get();
		ListView list = list(activity);
		// USD is dated today in UTC, matching the server's midnight-UTC dates, so its row must
		// read closing day rate; CHF's new rate must not arrive because CHF is not shown, and #JPY
		// makes the server skip JPY, which keeps its earlier amount.
		String today = LocalDate.now(ZoneOffset.UTC).toString();
		replaceInData("$;1.0842;2026-12-11", "$;1.2;" + today);
		replaceInData("CHF;0.9412", "CHF;2.0");
		replaceInData("JPY;", "#JPY;");

		MenuItem update = menu(activity).findItem(R.id.action_update_rates);
		assertTrue(update.isEnabled());
		activity.onOptionsItemSelected(update);
		waitFor(() -> row(list, 1)[4].equals("1.20"));

		assertEquals("1.20", row(list, 1)[4]);
		assertTrue(row(list, 1)[3].endsWith("closing day rate"));
		assertEquals("162.47", row(list, 6)[4]);
		assertEquals(0.9412, activity.getRates().get(new CurrencyPair2("CHF")).getRate().getRate(), 0);
		// Right after an update the item is disabled; RulesTest shows that UpdateDetails waits two
		// days.
		assertFalse(menu(activity).findItem(R.id.action_update_rates).isEnabled());
	}

	@Test
	public void updateCurrenciesKeepsDisplayIndicesAndSkipsABadItem() throws Exception {
		CurrencyActivity activity = launch().get();
		ListView list = list(activity);
		replaceInData("US Dollar", "United States Dollar");
		// SEK is added, and XXX carries the rate none, which the server writes into its JSON as it
		// stands.
		Files.write(data, "SEK;Swedish Krona;kr;11.47;2026-12-11\nXXX;Broken;X;none;2026-12-11\n".getBytes(UTF_8),
				StandardOpenOption.APPEND);

		activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_select_currency));
		activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_update_currency));
		// Eleven is the ten known currencies plus SEK, with XXX left out.
		waitFor(() -> list.getAdapter().getCount() == 11);

		assertEquals(Arrays.asList("AUD", "GBP", "CAD", "EUR", "INR", "JPY", "NGN", "SDR", "SEK", "CHF", "USD"), codes(list));
		activity.onBackPressed();
		// Back in the rates view, the order of displayed rows survives the update, and SEK, never
		// switched on, is absent.
		assertEquals(Arrays.asList("EUR", "USD", "GBP", "INR", "NGN", "SDR", "JPY"), codes(list));
		assertEquals("United States Dollar", row(list, 1)[2]);
	}

	@Test
	public void serverDownShowsANetworkError() throws Exception {
		// Started and then stopped, the server has closed its port, so the first download cannot
		// connect.
		server.start();
		server.stop(0);
		CurrencyActivity activity = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
		waitFor(() -> message(activity).startsWith("Network error"));

		assertTrue(message(activity).startsWith("Network error: "));
		assertEquals(0, list(activity).getAdapter().getCount());
		MenuItem retry = menu(activity).findItem(R.id.action_update_currency);
		assertTrue(retry.isEnabled() && retry.isVisible());
	}

	@Test
	public void unreadableAnswerShowsAServerDataError() throws Exception {
		// The quote goes unescaped into the server's JSON, giving "name":"Eu"ro", which no longer
		// parses.
		replaceInData("Euro;", "Eu\"ro;");
		server.start();
		CurrencyActivity activity = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
		waitFor(() -> message(activity).startsWith("Server data error"));

		assertTrue(message(activity).startsWith("Server data error. "));
		assertEquals(0, list(activity).getAdapter().getCount());
	}

	@Test
	public void cancelStopsTheWorkerAndAppliesNothing() throws Exception {
		// The server is bound but not started yet: the request waits for its answer.
		CurrencyActivity activity = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
		((RateUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("firstbaby")).getDialog().cancel();
		// Idling runs the work the cancel posted; answerWaitingWorkers then releases the waiting
		// request and requires that the worker ended without throwing.
		shadowOf(getMainLooper()).idle();

		assertNull(answerWaitingWorkers());
		assertEquals(0, list(activity).getAdapter().getCount());
		assertFalse(activity.getFileStreamPath("qqcurrencyconverter.dat").exists());
	}

	@Test
	public void rotatingDuringTheFirstDownloadStartsItAgain() throws Exception {
		ActivityController<CurrencyActivity> controller = Robolectric.buildActivity(CurrencyActivity.class).setup();
		controller.recreate();
		// After recreate exactly one progress dialog is showing, counted across the old activity
		// and the new one.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());

		assertNull(answerWaitingWorkers());
		waitFor(() -> list(controller.get()).getAdapter().getCount() == 7);
		assertEquals(Arrays.asList("EUR", "USD", "GBP", "INR", "NGN", "SDR", "JPY"), codes(list(controller.get())));
	}

	/** Starts the waiting server, lets the update dialogs' workers end, and returns what one threw. */
	private Throwable answerWaitingWorkers() throws InterruptedException {
		// Workers are found as threads whose class is nested in RateUpdateDialog; a plain Thread
		// running a RateUpdateDialog Runnable would not be found.
		List<Thread> workers = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getEnclosingClass() == RateUpdateDialog.class).collect(Collectors.toList());
		// A one-element array lets the handler lambdas write back; if several workers throw, the
		// last error wins.
		Throwable[] crash = {null};
		workers.forEach(worker -> worker.setUncaughtExceptionHandler((thread, error) -> crash[0] = error));
		server.start();
		for (Thread worker : workers)
			worker.join(20000);
		shadowOf(getMainLooper()).idle();
		return crash[0];
	}
}
