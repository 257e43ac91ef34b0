/*
 * Feeds a list view with one row per currency rate, taken from a map of pair keys to rates.
 * setRates stores the map and builds the ordered key array sortedPairs. In display-index mode it
 * keeps only rates with a non-negative index and orders them by that index; in name mode it keeps
 * every rate and orders by name. getCount, getItem and getView all read rows through that array.
 * getView fills a row with a flag bitmap, the rate date coloured by age, and the activity's
 * reference amount converted at this rate. toggleSortOrder flips the mode and rebuilds the order
 * from the same map.
 */
package ixnovel.qqcurrencyconverter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The adapter is its own Comparator, so in name mode Arrays.sort orders the pair keys through
 * compareByName.
 */
class CurrencyAdapter extends BaseAdapter implements Comparator {

    private final String logTag = "QQCuAdapter";
    /**
     * Static, and replaced by every constructor call, so all instances share the inflater from the
     * most recently supplied context.
     */
    private static LayoutInflater inflater = null;
    /**
     * Starts in display-index mode, so a new adapter lists only rates whose display index is zero
     * or more.
     */
    private boolean sortByDisplayIndex = true;
    private Map<CurrencyPair2, CurrencyRate> rates;
    /**
     * Row i of the list is sortedPairs[i]; the array is null while there are no rates.
     */
    private CurrencyPair2[] sortedPairs;
    private Context context;

    public CurrencyAdapter(Context c, Map<CurrencyPair2, CurrencyRate> iRates) {
        setRates(iRates);
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The 1000L literal keeps these products in long arithmetic; thirty days is 2,592,000,000 ms,
     * which is above the int range.
     */
    final long thirtyDaysMillis = 1000L * 60 * 60 * 24 * 30;
    final long fourDaysMillis = 1000L * 60 * 60 * 24 * 4;
    final long eightDaysMillis = 1000L * 60 * 60 * 24 * 8;
    final long sixteenDaysMillis = 1000L * 60 * 60 * 24 * 16;

    /**
     * Recomputed by every setRates call, and only in display-index mode; true when any listed rate
     * is at least two days old.
     */
    private boolean hasOldEntries = false;

    /**
     * Looks up both names in rates, so both pairs must be keys of the current map; case is
     * ignored, so "euro" and "Euro" compare as equal.
     */
    public int compareByName(CurrencyPair2 pair1, CurrencyPair2 pair2) {
        // use ignorecase to sort a-z
        String name1 = rates.get(pair1).getName();
        String name2 = rates.get(pair2).getName();
        return name1.compareToIgnoreCase(name2);
    }

    public Map<CurrencyPair2, CurrencyRate> getRates() {
        return rates;
    }

    public void setRates(Map<CurrencyPair2, CurrencyRate> iRates) {
        hasOldEntries = false;
        // A null or empty map clears both fields, so getCount reports 0 and the list empties.
        if (iRates == null || iRates.isEmpty()) {
            // reset currencies to nothing
            rates = null;
            sortedPairs = null;
        } else {
            rates = iRates;
            // Name mode takes each rate's own getCode() key, not the map key, and includes rates
            // with negative display indexes.
            if (sortByDisplayIndex == false) {
                ArrayList<CurrencyPair2> pairs = new ArrayList<CurrencyPair2>(iRates.size());
                for (CurrencyRate c : iRates.values()) {
                    pairs.add(c.getCode());
                }
                sortedPairs = pairs.toArray(new CurrencyPair2[pairs.size()]);
                Arrays.sort(sortedPairs, this);
            } else {
                // display index based sorted pairs: (Shorts)
                // we sort rates by rates.getDisplayIndex() values
                Date now = new Date();
                long now_time = now.getTime();
                // The TreeMap yields pairs in ascending display index; a rate sharing an index
                // with an earlier one replaces it, so only one of them is listed.
                SortedMap<Short, CurrencyPair2> dispPairs = new TreeMap<Short, CurrencyPair2>();
                for (CurrencyRate c : iRates.values()) {
                    if (c.getDisplayIndex() >= 0) {
                        dispPairs.put(c.getDisplayIndex(), c.getCode());
                        Log.d(logTag, String.format("View id %s %d", c.getCurrencyCode(), c.getDisplayIndex()));
                        // Two days is 172,800,000 ms, which still fits in int; a timestamp 49
                        // hours old gives true.
                        boolean isOld = now_time - c.getRate().getTimestamp().getTime() >= 2*24*3600*1000;
                        Log.d(logTag, String.format("ISOLD? %s %B", c.getCurrencyCode(), isOld));
                        // OR-accumulation means one old listed rate is enough to set the flag.
                        hasOldEntries = hasOldEntries | isOld;
                    }
                }
                // create array from sorted items
                sortedPairs = dispPairs.values().toArray(
                        new CurrencyPair2[dispPairs.size()]);
            }
        }
        /** reload listview on new data */
        this.notifyDataSetChanged();
    }

    /**
     * Returns each key's toString in the current row order; it reads sortedPairs directly, so it
     * needs setRates to have received a non-empty map.
     */
    public String[] getCurrencyNames() {
        String[] arr = new String[sortedPairs.length];
        int ix = 0;
        for (CurrencyPair2 cp : sortedPairs) {
            arr[ix] = cp.toString();
            ix++;
        }
        return arr;
    }

    /**
     * Always false in name mode, because setRates resets the flag and only the display-index
     * branch sets it.
     */
    public boolean hasOldRates() {
        return hasOldEntries;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((CurrencyPair2) o1, (CurrencyPair2) o2);
    }

    /**
     * Re-running setRates with the same map recomputes sortedPairs and hasOldEntries and refreshes
     * the list. Returns the new mode.
     */
    public boolean toggleSortOrder() {
        sortByDisplayIndex = !sortByDisplayIndex;
        setRates(getRates());
        return sortByDisplayIndex;
    }

    public boolean isSortedByDisplayIndex() {
        return sortByDisplayIndex;
    }

    @Override
    public int getCount() {
        return (sortedPairs != null) ? sortedPairs.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null, and getView then returns a null view.
        return (position < getCount()) ? rates.get(sortedPairs[position]) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the currency code string, so it follows the currency rather than
        // its position when the order changes.
        return rates.get(sortedPairs[position]).getCurrencyCode().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;
        Log.d(logTag, "View get pos " + position);
        final CurrencyRate rate = (CurrencyRate) getItem(position);
        if (rate != null) {
            // Reuses a recycled row when one is offered; otherwise it inflates a fresh one.
            if (convertView == null)
                vi = inflater.inflate(R.layout.currencyitem, null);
            else
                vi = convertView;

            //--image
            // loads the image
            ImageView flagView = (ImageView) vi.findViewById(R.id.imageView1);
            try {
                // The asset path is built from the code, e.g. "flagimages/EUR.png". A missing
                // asset throws IOException, and the catch clears the image so a recycled row
                // doesn't keep an old flag.
                String flagFile = "flagimages/" + rate.getCurrencyCode() + ".png";
                AssetManager mngr = context.getAssets();
                InputStream in = mngr.open(flagFile);
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                // remove density to prevent auto-resizing of image
                image.setDensity(Bitmap.DENSITY_NONE);
                // insert image
                flagView.setImageBitmap(image);
            } catch (IOException ex) {
                Log.w(logTag, "No flag image for currency: " + rate.getCurrencyCode());
                flagView.setImageBitmap(null);
            }
            //--

            //-- rate date text
            Date currentDate = rate.getRate().getTimestamp();
            Date now = new Date();
            Log.d(logTag, String.format("%s: %s/%d", rate.getCurrencyCode(), rate.getRate().getTimestamp().toString(), rate.getRate().getTimestamp().getTime() ));
            // The absolute difference means a timestamp in the future is aged the same way as one
            // in the past.
            long time_diff_abs_millis = Math.abs(now.getTime() - currentDate.getTime());
            long time_diff_abs_days = time_diff_abs_millis / (1000L * 60 * 60 * 24);
            // Months are whole 30-day blocks by integer division; 45 days gives 1.
            long time_diff_abs_months = Math.abs(now.getTime() - currentDate.getTime()) / (1000L * 60 * 60 * 24 * 30);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
            // Formatting in UTC keeps the shown day from shifting with the device's time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateText = sdf.format(currentDate);
            // highlight older rates with different colors
            TextView rateDateText = (TextView) vi.findViewById(R.id.rateDate);
            // The first match wins. 70 days gives months 2, so red "(>2 months ago)". 45 days
            // gives months 1, which falls through to the 16-day branch, red "(>45 days ago)". 10
            // days takes the 8-day branch, 6 days the 4-day branch "(6 days ago)", and 3 days
            // shows "closing day rate".
            if (time_diff_abs_months > 1) {
                rateDateText.setTextColor(Color.RED);
                rateDateText.setText(String.format("%s (>%d months ago)", dateText, time_diff_abs_months));
            } else if (time_diff_abs_millis > sixteenDaysMillis) {
                rateDateText.setTextColor(Color.RED);
                rateDateText.setText(String.format("%s (>%d days ago)", dateText, time_diff_abs_days));
            } else if (time_diff_abs_millis > eightDaysMillis) {
                rateDateText.setTextColor(Color.parseColor("#E9AB17"));
                rateDateText.setText(String.format("%s (>%d days ago)", dateText, time_diff_abs_days));
            } else if (time_diff_abs_millis > fourDaysMillis) {
                rateDateText.setTextColor(Color.parseColor("#5be5e2"));
                String daysText = (time_diff_abs_days > 1) ? "s" : "";
                rateDateText.setText(String.format("%s (%d day%s ago)", dateText, time_diff_abs_days, daysText));
            } else {
                rateDateText.setTextColor(Color.parseColor("#3DB921"));
                rateDateText.setText(String.format("%s closing day rate", dateText));
            }
            // set amount, based on the activity's reference amount
            final TextView amountText = (TextView) vi.findViewById(R.id.amount);
            // context must be a CurrencyActivity. The amount is shown only when the reference
            // amount and this rate share the same target code, e.g. 10 × 1.1 prints "11.00";
            // otherwise the field is blanked.
            CurrencyAmount refc = ((CurrencyActivity) context).getAmount();
            if (refc.getToCode().equals(rate.getRate().getToCode())) {
                amountText.setText(String.format("%5.2f", refc.getValue() * rate.getRate().getRate()));
            } else {
                amountText.setText("");
                Log.e(logTag, String.format("Unable to calculate value for %s (reference currency pair %s/%s)", rate.getCurrencyCode(), rate.getRate().getToCode(), refc.getToCode()));
            }

            TextView longNameText = (TextView) vi.findViewById(R.id.longName);
            longNameText.setText(rate.getName());
            TextView nameText = (TextView) vi.findViewById(R.id.name);
            nameText.setText(rate.getCurrencyCode());
            TextView symText = (TextView) vi.findViewById(R.id.symbol);
            symText.setText(rate.getSymbol());
            // toggle button: live hide/display of currency
            ToggleButton vToggle = (ToggleButton) vi.findViewById(R.id.isDisplayed);
            // The show/hide toggle appears only in name mode. It is checked when the display index
            // is zero or more, and its tag holds the row's pair key, so the button identifies its
            // currency even after the row view is recycled.
            vToggle.setVisibility(isSortedByDisplayIndex() ? View.GONE : View.VISIBLE);
            vToggle.setChecked(rate.getDisplayIndex() >= 0);
            vToggle.setTag(rate.getCode());
        }
        return vi;
    }

}// CurrencyAdapter
