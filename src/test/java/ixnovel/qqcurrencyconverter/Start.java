/*
 * Hosts the app in Robolectric and holds the helpers the tests share. launch builds the activity
 * through setup and polls until the list has rows, waitFor polls a condition while running the
 * main looper, and row reads one row's texts.
 */
package ixnovel.qqcurrencyconverter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, with Robolectric as its host: CurrencyActivity is created, started and resumed
 * as Android would; once the first download is applied, what the screen shows is printed.
 * Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		CurrencyActivity activity = launch().get();
		ListView list = AppTestBase.list(activity);
		System.out.println(activity.getActionBar().getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println(String.join(" | ", row(list, i)));
	}

	/** Creates, starts and resumes the activity, and waits until the first download is applied. */
	static ActivityController<CurrencyActivity> launch() throws InterruptedException {
		ActivityController<CurrencyActivity> controller = Robolectric.buildActivity(CurrencyActivity.class).setup();
		ListView list = AppTestBase.list(controller.get());
		// Polling lets the download thread finish, and the final idle runs whatever was still
		// posted after the list filled.
		waitFor(() -> list.getAdapter().getCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Runs the main looper until done, for 20 seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 seconds; the condition is checked before each sleep, and
		// on timeout the method returns quietly, leaving the caller's assertion to fail.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A row's code, symbol, name, date text and amount, as shown. */
	static String[] row(ListView list, int position) {
		// A new row view on each call, with no view to reuse, so the texts come straight from the
		// adapter's current data; each text is trimmed.
		View view = list.getAdapter().getView(position, null, list);
		int[] ids = {R.id.name, R.id.symbol, R.id.longName, R.id.rateDate, R.id.amount};
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = ((TextView) view.findViewById(ids[i])).getText().toString().trim();
		return texts;
	}
}
