/*
 * Shows the list of currency rates, lets the user enter an amount for a rate, and keeps the rates,
 * the current amount and the update details in one private file. loadData and saveData read and
 * write those three objects in a fixed order, while the list adapter holds the working rate map;
 * getRates falls back to the file when the adapter is missing or empty. AmountDialog calls
 * applyAmount, and applyCurrencies and applyRates take new quotes plus a progress dialog, save,
 * then give the map to the adapter on the UI thread. A daily timer and onStop persist changes
 * flagged by dirty.
 */
package ixnovel.qqcurrencyconverter;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class CurrencyActivity extends android.support.v4.app.FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Runs on the Timer's own thread, so the list rebuild is posted to the UI thread through
	 * refreshListOnUi.
	 */
	class UpdateTask extends TimerTask {
		@Override
		public void run() {
			// Saves first, because the refresh rebuilds the list from the file and would otherwise
			// drop pending changes.
			persistIfChanged(false);
			refreshListOnUi();
		}
	}
	private ListView rateList;
	private final String fileName;
	/**
	 * Set by amount changes, toggles and long clicks; persistIfChanged writes the rates only while
	 * it is set and then clears it.
	 */
	private boolean dirty;
	private static com.google.android.gms.a.c gmsClient;
	private final String logTag;
	private final byte updateInterval;
	/**
	 * Template for every reset of amount: EUR to EUR at rate 1.0 with value 1.0. The code here
	 * only copies it and never changes it.
	 */
	private final CurrencyAmount defaultAmount;
	private CurrencyAmount amount;
	private UpdateDetails details;
	private Timer timer;
	private AdView adView;
	private boolean firstRun;
	private boolean updateInProgress;
	/**
	 * True once a rate update was started from the menu; it keeps canUpdateRates false until a
	 * toggle or long click clears it and rebuilds the menu.
	 */
	private boolean ratesUpdateRequested;
	
	public CurrencyActivity() {
		rateList = null;
		fileName = "qqcurrencyconverter.dat";
		dirty = false;
		logTag = "QQCuView";
		updateInterval = 30;
		defaultAmount = new CurrencyAmount("EUR", "EUR", 1.0, 1.0, new Date());
		amount = null;
		details = null;
		timer = null;
		adView = null;
		firstRun = true;
		updateInProgress = false;
		ratesUpdateRequested = false;
	}
	/**
	 * The adapter is changed on the UI thread, and only when both the adapter and the dialog
	 * exist. Exceptions from st.dismiss() are ignored.
	 */
	private void saveDataAsync(final Map<CurrencyPair2, CurrencyRate> allrates, final RateUpdateDialog st) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CurrencyAdapter adta = getRateAdapter();
				if(adta != null && st != null){
					st.showProgress("Saving data", 95);
					adta.setRates(allrates);
					st.showProgress("Done.", 100);
	
					try {
						st.dismiss();
					} catch(Exception eatme) {
					}
				}
			}
		});
	}
	
	/**
	 * A null map means the rates are read from disk. A new adapter replaces the old one on every
	 * call. supportInvalidateOptionsMenu() runs only while firstRun is set.
	 */
	private void setupList(Map<CurrencyPair2, CurrencyRate> allrates) {
		// Reading from disk also replaces amount and details with the saved or default values.
		if(allrates == null)
			allrates = this.loadData();
		
		if(rateList == null)
			rateList = (ListView) findViewById(R.id.currencyRateList);
		
		rateList.setAdapter(new CurrencyAdapter(this, allrates));
		rateList.setOnItemClickListener(this);
		
		if(firstRun)
			supportInvalidateOptionsMenu();
		
		rateList.setOnItemLongClickListener(this);
	}
	/**
	 * Flips the adapter between display-index and name order, saves pending changes and rebuilds
	 * the menu, whose titles and visibility depend on that order.
	 */
	private void reloadData(boolean allowUpdate) {
		getRateAdapter().toggleSortOrder();
		persistIfChanged(allowUpdate);
		supportInvalidateOptionsMenu();
	}
	/**
	 * Writes getRates() and clears dirty only when dirty is set; a clean call touches no file.
	 */
	private void persistIfChanged(boolean updateUi) {
		if(dirty){
			saveData(getRates());
			dirty = false;
		}
	}
	/**
	 * The 'firstbaby' tag lets onCreate find a dialog restored after rotation, and 'type' carries
	 * the same id as the update-currency menu item.
	 */
	private void showUpdateCurrencyDialog() {
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bundle data = new Bundle();
				data.putInt("type", R.id.action_update_currency);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				RateUpdateDialog ud = new RateUpdateDialog();

				ud.setArguments(data);
				ud.show(transaction, "firstbaby");
			}
		});
	}
	/**
	 * Throws NullPointerException when the list or its adapter is missing, as after releaseList;
	 * getRates, onBackPressed and onPrepareOptionsMenu catch it.
	 */
	private CurrencyAdapter getRateAdapter() {
		if(rateList == null || rateList.getAdapter() == null)
			throw new NullPointerException("Adapter in funny state.");

		return (CurrencyAdapter) rateList.getAdapter();
	}
	// Loads rates, amount and update details from disk, falling back to defaults
	private Map<CurrencyPair2, CurrencyRate> loadData() {
		ObjectInputStream structureInput;
		FileInputStream t = null;
		
		Log.d(logTag, "Loading currency data (disk): " + fileName);
		
		try{
			t = openFileInput(fileName);
			structureInput = new ObjectInputStream(t);
			
			Log.i(logTag, "Created stream succesfully");
		} catch(Exception e) {
			// With no stream, each readObject below throws NullPointerException and is caught, so
			// all three values fall back to their defaults; t may be null here too, which the
			// inner catch absorbs.
			structureInput = null;
			try{
				t.close();
			} catch(Exception eatme) { 
			}
		}
		
		Map<CurrencyPair2, CurrencyRate> ratemap;
		
		try {
			// The read order must match saveData: rate map, then amount, then details.
			ratemap = (Map<CurrencyPair2, CurrencyRate>) structureInput.readObject();
			Log.i(logTag, String.format("Loaded currency datas succesfully %s %d", fileName, ratemap.keySet().size()));
		} catch(Exception e){
			ratemap = new TreeMap<CurrencyPair2, CurrencyRate>();
			Log.i(logTag, "Created currency data succesfully: " + fileName);
		}
		
		try {
			amount = (CurrencyAmount) structureInput.readObject();
			Log.i(logTag, "Set amount to saved: " + amount);
		} catch(Exception e){
			setAmount(new CurrencyAmount(defaultAmount));
			Log.i(logTag, "Set amount to default: " + amount);
		}
		
		try {
			details = (UpdateDetails) structureInput.readObject();
			Log.i(logTag, "Set details to saved: " + details);
		} catch(Exception panicLoad){
			details = new UpdateDetails();
			Log.i(logTag, "Set details to default: " + details);
		}
		
		try{
			structureInput.close();
		} catch(Exception eatme) { 
		}
		
		return ratemap;
	}
	private void refreshListOnUi() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupList(null);
			}
		});
	}
	/**
	 * Returns -1 when no rate is displayed or the map is empty, so the next index handed out is 0;
	 * indices -1, 0 and 3 give 3.
	 */
	private short maxDisplayIndex() {
		short r = -1;
		
		for(CurrencyRate rate : getRates().values()) {
			r = (short) Math.max(rate.getDisplayIndex(), r);
		}
		
		return r;
	}
	/**
	 * False while a rate update request is pending; otherwise it is whatever the adapter reports
	 * about old rates.
	 */
	private boolean canUpdateRates() {
		return !ratesUpdateRequested ? getRateAdapter().hasOldRates() : false;
	}
	/**
	 * Needs setContentView to have run first, because the AdView is looked up in the layout.
	 */
	private void setupAds() {		
		com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	/**
	 * amount is the converted value and total is what the user typed; e.g. 100 at rate 4 stores 25
	 * and titles the bar with 100. The adapter is notified to redraw, and the new amount reaches
	 * disk only on the next persistIfChanged.
	 */
	public void applyAmount(Double amount, Double total, String dstcode) {
		Log.d(logTag, String.format("AMT %f and DEF %f", this.amount.getValue(), defaultAmount.getValue()));
		this.amount = new CurrencyAmount(defaultAmount);
		this.amount.setValue(amount);
		updateActionBar(total, dstcode);
		this.getRateAdapter().notifyDataSetChanged();
		dirty = true;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void updateActionBar(Double total, String dstcode) {
		Drawable d = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionbar = getActionBar();
			if(actionbar != null){
				// %5.2f gives two decimals padded to five characters, so 7.5 and USD give ' 7.50
				// USD'.
				actionbar.setTitle(String.format("%5.2f %s", total, dstcode));
				try{
					// The icon is read from assets as flagimages/<code>.png; a missing file leaves
					// d null, and null is passed to setIcon.
					InputStream flag = getAssets().open("flagimages/" + dstcode + ".png");
					d = Drawable.createFromStream(flag, null);
					flag.close();
				} catch(IOException e) { 
				}
				
				actionbar.setIcon(d);
			}
		}
	}	
	public void setAmount(CurrencyAmount amt) {
		amount = amt;
	}
	/**
	 * Merges new quotes into the current map: an existing entry keeps its display index, and a new
	 * one starts hidden at -1. On the first update the listed codes are displayed in the order
	 * they arrive, numbered after the current maximum; with maximum -1, EUR then USD get 0 and 1.
	 */
	public void applyCurrencies(CurrencyQuote[] cupairs, RateUpdateDialog st) {
		Map<CurrencyPair2, CurrencyRate> allrates = getRates();
		CurrencyRate rate;
		short index = maxDisplayIndex();
		boolean firstUpdate = details.isFirstUpdate();

		for(CurrencyQuote pair : cupairs) {
			// Removing and then putting replaces the entry under the same key; codes absent from
			// cupairs stay as they were.
			CurrencyRate orig = allrates.remove(pair.getCode());
			
			if(orig == null)
				rate = new CurrencyRate(pair);
			else
				rate = new CurrencyRate(pair, orig.getDisplayIndex());
			
			if(firstUpdate && 
				(rate.getCode().getCode().equalsIgnoreCase("EUR") ||
				rate.getCode().getCode().equalsIgnoreCase("USD") ||
				rate.getCode().getCode().equalsIgnoreCase("GBP") ||
				rate.getCode().getCode().equalsIgnoreCase("INR") ||
				rate.getCode().getCode().equalsIgnoreCase("NGN") ||
				rate.getCode().getCode().equalsIgnoreCase("SDR") ||
				rate.getCode().getCode().equalsIgnoreCase("JPY"))){
					rate.setDisplayIndex(++index);
			}
			
			allrates.put(rate.getCode(), rate);
		}
		
		// The sorted copy is what gets saved and given to the adapter, and the adapter update only
		// runs after a successful save.
		Map<CurrencyPair2, CurrencyRate> allratessorted = new TreeMap<CurrencyPair2, CurrencyRate>(allrates); 
		details.recordUpdate();
		if(saveData(allratessorted))
		   saveDataAsync(allratessorted, st);
	}
	/**
	 * Updates the rate on existing entries keyed by each pair's source code; unknown codes are
	 * logged and skipped, and no entries are added.
	 */
	public void applyRates(CurrencyPair[] cupairs, RateUpdateDialog st) {
		Map<CurrencyPair2, CurrencyRate> allrates = getRates();

		for(CurrencyPair pair : cupairs) {
			CurrencyRate rate = allrates.get(pair.getFromCode());
			if(rate == null) {
				Log.e(logTag, "Currency not found in datas " + pair.getFromCode());
			}else {
				rate.setRate(pair);
			}
		}

		if(saveData(allrates))
		   saveDataAsync(allrates, st);
	}
	/**
	 * Writes the map, amount and details in the order loadData reads them, in MODE_PRIVATE,
	 * which replaces the file. Any exception returns false.
	 */
	public boolean saveData(Map<CurrencyPair2, CurrencyRate> structureToWrite) {
		ObjectOutputStream structureOutput;
		FileOutputStream t = null;
		
		try{
			t = openFileOutput(fileName, MODE_PRIVATE);
			structureOutput = new ObjectOutputStream(t);
			structureOutput.writeObject(structureToWrite);
			structureOutput.writeObject(amount);
			structureOutput.writeObject(details);
			structureOutput.close();
		} catch(Exception e) {
			Log.e(logTag, "Currency data save error: " + e.getMessage());
			try{
				t.close();
			} catch(Exception eatme) { 
			}
			return false;
		}
		
		Log.i(logTag, "Saved currency data succesfully: " + fileName);
		return true;
	}
	/**
	 * With cancel set, stops the timer and drops it; otherwise any running timer is replaced by a
	 * new one.
	 */
	public void scheduleUpdates(boolean cancel) {
		if(cancel) {
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
		}else{
			Calendar c;
			
			// First run tomorrow at hour 0 of the current half-day, then every 24 hours
			c = Calendar.getInstance();
			c.add(Calendar.DATE, 1);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 1);
			// Calendar.HOUR is the 12-hour field, so at 15:20 the first run is 12:00:01 the next
			// day, and at 09:20 it is 00:00:01 the next day.
			c.set(Calendar.HOUR, 0);
		
			if(timer != null)
				timer.cancel();
			
			timer = new Timer("UpdateTimer");
			timer.scheduleAtFixedRate(new UpdateTask(), c.getTime(), 86400000L);
		}
	}
	/**
	 * Returns the adapter's map when it has entries, otherwise what loadData reads, which also
	 * resets amount and details from the file.
	 */
	public Map<CurrencyPair2, CurrencyRate> getRates() {
		Map<CurrencyPair2, CurrencyRate> allrates = null;		

		try{
			allrates = getRateAdapter().getRates();
		} catch(NullPointerException other){
			// allrates may end up null
		}
		
		if(allrates == null || allrates.isEmpty()) {
			allrates = this.loadData();
		}
		
		return allrates;
	}
	/**
	 * Drops the adapter and the ListView reference; getRateAdapter throws until setupList runs
	 * again, e.g. from the timer's refresh.
	 */
	public void releaseList() {
		getRateAdapter().setRates(null);
		rateList.setAdapter(null);
		rateList = null;
	}
	public CurrencyAmount getAmount()  {
		return amount;
	}
	/**
	 * Guards against opening a second amount dialog. AmountDialog.onDestroyView() releases it.
	 */
	public boolean tryAcquireUpdate() {
		// Assigning true yields true, so the first caller gets true and later callers get false
		// until releaseUpdate.
		if(updateInProgress)
			return false;
		else
			return updateInProgress = true;
	}
	public void releaseUpdate() {
		updateInProgress = false;
	}
	/**
	 * When the list is sorted by name, back switches the sort order instead of leaving.
	 */
	public void onBackPressed() {
		boolean sortedByName;

		try {
			sortedByName = !getRateAdapter().isSortedByDisplayIndex();
		} catch(NullPointerException e) {
			// does not matter
			sortedByName = false;
		}
		
		if(sortedByName)
			reloadData(false);
		else
			super.onBackPressed();
	}

	/**
	 * setupList must run before the details check, since loading from disk is what fills details.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.currencyrateview);
		setupList(null);
		scheduleUpdates(false);
		super.onCreate(savedInstanceState);
		
		// A first-update dialog restored after a rotation starts its download again itself.
		if(details.isFirstUpdate() && getSupportFragmentManager().findFragmentByTag("firstbaby") == null)
			showUpdateCurrencyDialog();
		
		// Later setupList calls skip supportInvalidateOptionsMenu().
		firstRun = false;
	
		setupAds();
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
   	}
	public void onDestroy() {
		scheduleUpdates(true);
		if(adView != null)
			adView.destroy();
		
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View currentView, int position, long posID) {
		Log.i(logTag, "Clicked index " + position);
		
		// Nothing opens while another amount dialog holds the flag; AmountDialog reads the 'rate'
		// and 'currencycode' arguments set here.
		if(tryAcquireUpdate()){
			Bundle data = new Bundle();
			CurrencyRate ru = (CurrencyRate) getRateAdapter().getItem(position);

			data.putDouble("rate", ru.getRate().getRate());
			data.putString("currencycode", ru.getRate().getFromCode().getCode());
		
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			AmountDialog am = new AmountDialog();

			am.setArguments(data);
			am.show(transaction, "gimme");
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View currentView, int position, long id) {
		// Only acts in the display-index list; otherwise it returns false and the click is not consumed.
		if(getRateAdapter().isSortedByDisplayIndex()) {
			CurrencyRate hit = (CurrencyRate) getRateAdapter().getItem(position);
			boolean indexed = hit.getDisplayIndex() > -1;
			
			if(indexed){
				CurrencyRate actual = getRateAdapter().getRates().get(hit.getCode());
				
				// The entry is looked up by code in the adapter's map, and -1 hides it.
				actual.setDisplayIndex((short) -1);
				Log.d(logTag, "Disabled display for " + hit.getCode());
			}
			
			// Clearing a pending rate request lets the update-rates item be enabled on the next
			// menu build.
			if(ratesUpdateRequested){
				supportInvalidateOptionsMenu();
				ratesUpdateRequested = false;
			}
			
			// The save comes before the refresh because refreshListOnUi rebuilds the list from the
			// file.
			dirty = true;
			persistIfChanged(true);
			refreshListOnUi();
			return true;
		}
		
		return false;
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees the list and adapter under memory pressure.
		releaseList();
	}
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentTransaction transaction;
		Bundle data = new Bundle();
		switch(item.getItemId()) {
			// Sends the current currency names and marks a request pending, so canUpdateRates
			// stays false; the item is disabled and retitled at once.
			case R.id.action_update_rates:
				data.putStringArray("ids", getRateAdapter().getCurrencyNames());
				ratesUpdateRequested = true;
				item.setEnabled(!ratesUpdateRequested);
				item.setTitle(R.string.dataok);
				// fall through 
			case R.id.action_update_currency:
				// Both update paths share this dialog; 'type' carries the menu id that started it.
				data.putInt("type", item.getItemId());
				transaction = getSupportFragmentManager().beginTransaction();
				RateUpdateDialog ud = new RateUpdateDialog();
				ud.setArguments(data);
				ud.show(transaction, "yeah");
				return true;
			case R.id.action_select_currency:
				reloadData(true);
				return true;
			// Resets amount and details, writes an empty map and clears the adapter, then falls
			// through so super handles the item.
			case R.id.action_delete_currency:
				amount = new CurrencyAmount(defaultAmount);
				details = new UpdateDetails();
				saveData(new TreeMap<CurrencyPair2, CurrencyRate>());
				getRateAdapter().setRates(null);
				// fall through
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Called every time the options menu is displayed e.g. by pressing the soft-key menu button
		byte listcount;
		try{
			// Without an adapter, returning false keeps the menu from showing.
			listcount = (byte) getRateAdapter().getCount();
		} catch(NullPointerException e) {
			return false;
		}

		// The update-rates item needs between 1 and 29 rows.
		boolean listHasReasonableSize = listcount > 0 && listcount < 30;
		boolean allowRateUpdate = details.canUpdate();
		boolean doIhaveAnyTimeToUpdateRates = canUpdateRates();
		boolean isSortedByDisplayIndex = getRateAdapter().isSortedByDisplayIndex();
		boolean neverUpdatedCurrencyRates = details.isFirstUpdate();

		MenuItem updc = menu.findItem(R.id.action_update_currency);
		MenuItem selc = menu.findItem(R.id.action_select_currency);
		// Update rates shows only in display-index order after the first currency update; its
		// title tells whether another rate update is allowed now.
		menu.findItem(R.id.action_update_rates)
			.setEnabled(listHasReasonableSize && doIhaveAnyTimeToUpdateRates)
			.setVisible(isSortedByDisplayIndex && !neverUpdatedCurrencyRates)
			.setTitle(doIhaveAnyTimeToUpdateRates ? 
					R.string.action_update_rates :
					R.string.dataok
			);
		
		// Currency update stays enabled before the first update or whenever details allow another
		// one.
		if(allowRateUpdate || neverUpdatedCurrencyRates)
		{
			updc.setEnabled(true);
			updc.setTitle(R.string.action_update_currency);
		}else{
			updc.setEnabled(false);
			updc.setTitle(R.string.dataok);
		}
		
		// Visible in name order, or in any order before the first update.
		updc.setVisible(!isSortedByDisplayIndex || neverUpdatedCurrencyRates);
		
		// Delete is offered only in debuggable builds.
		boolean isDev = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		menu.findItem(R.id.action_delete_currency)
			.setEnabled(isDev)
			.setVisible(isDev);
		selc.setEnabled(true);
		selc.setTitle(isSortedByDisplayIndex ? 
				R.string.action_select_currency :
				R.string.action_show_rates					
		);
		
		return true;
	}
	public void onStart() {
	    super.onStart();
	    gmsClient = com.google.android.gms.a.c.a(this);
	}

	/**
	 * Persists pending changes and stops the daily timer, which onCreate starts.
	 */
	protected void onStop() {
		super.onStop();
		persistIfChanged(false);
		scheduleUpdates(true);
	}

	/**
	 * The button's tag is the rate's map key. Turning it on places the rate after the highest
	 * displayed index, so a maximum of 4 gives 5; turning it off hides the rate with -1. The
	 * change is only marked dirty here and saved later by persistIfChanged.
	 */
	public void onToggleClicked(View view) {
		boolean on;

		on = ((ToggleButton) view).isChecked();

		Object code = ((ToggleButton) view).getTag();	
		dirty = true;

		if(on) {
			short maxindex = maxDisplayIndex();
			CurrencyRate rate = getRateAdapter().getRates().get(code);
			rate.setDisplayIndex((short) (maxindex+1));
			Log.d(logTag, "Set display to " + (maxindex+1));
		}else{
			CurrencyRate rate = getRateAdapter().getRates().get(code);
			rate.setDisplayIndex((short) -1);
			Log.d(logTag, "Disabled display for " + code);
		}
		
		if(ratesUpdateRequested){
			supportInvalidateOptionsMenu();
			ratesUpdateRequested = false;
		}
	}
}
