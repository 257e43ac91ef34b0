/*
 * Base of the app's Robolectric tests, run as one fixed sequence per test: bindServer prepares a
 * private data file and an HTTP server bound to it, launch starts answering and then the app, and
 * stopServer shuts the server after the test. The static helpers read the rates list, its codes, a
 * row's toggle and a freshly prepared options menu.
 */
package ixnovel.qqcurrencyconverter;

import static ixnovel.qqcurrencyconverter.Start.row;

import android.view.Menu;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import ratesserver.RatesServer;

/** Each test's rates server stand-in, bound to a copy of its data file, and the app's first start. */
abstract class AppTestBase {
	Path data;
	HttpServer server;

	@Before
	public void bindServer() throws IOException {
		// A per-test copy lets tests rewrite the data without touching the checked-in file;
		// REPLACE_EXISTING is needed because createTempFile has already made the file.
		data = Files.createTempFile("rates", ".txt");
		Files.copy(Paths.get("stubs/ratesserver/rates.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = RatesServer.create(0, data);
		System.setProperty("qqcurrencyconverter.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the server, then the app, and waits until the first download is applied. */
	ActivityController<CurrencyActivity> launch() throws InterruptedException {
		// The server answers only from here on, so a test that never calls launch can leave the
		// app's requests waiting.
		server.start();
		return Start.launch();
	}

	static ListView list(CurrencyActivity activity) {
		return (ListView) activity.findViewById(R.id.currencyRateList);
	}

	static List<String> codes(ListView list) {
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			codes.add(row(list, i)[0]);
		return codes;
	}

	static ToggleButton toggle(ListView list, String code) {
		return (ToggleButton) list.getAdapter().getView(codes(list).indexOf(code), null, list).findViewById(R.id.isDisplayed);
	}

	/** The options menu as the activity creates and prepares it. */
	static Menu menu(CurrencyActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
