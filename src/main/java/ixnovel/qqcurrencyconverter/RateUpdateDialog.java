/*
 * A dialog fragment that downloads either the rates for a set of currency codes or the full
 * currency info list, parses the JSON reply, and hands the result to the hosting CurrencyActivity.
 * onCreateDialog reads the "type" and "ids" arguments, builds url and expectedSize, creates the
 * ProgressDialog and starts a worker thread that runs downloadAndApply. The worker posts progress
 * through showProgress: about 1–5 while connecting, 5–50 while receiving and 50–95 while parsing.
 * Cancelling sets workerThread to null; the receive and parse loops check it and throw
 * InterruptedException, which ends the worker with a "Cancelled" message and dismisses the dialog.
 */
package ixnovel.qqcurrencyconverter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateUpdateDialog extends DialogFragment {
    private final String logTag = "QQCuUpdate";
    // The rates server's address is a setting; runs and tests point it at the stand-in in stubs/.
    private final String server = System.getProperty("qqcurrencyconverter.server", "http://3.rates-server.example");
    private final String infoUrl = server + "/cu/i?v=a";
    private final String ratesUrl = server + "/cu/l?";
    private String url;
    /**
     * Estimated number of bytes to receive.
     */
    private double expectedSize;
    private final double infoSize = 20100;
    private final double perRateSize = 80;
    private int updateType;
    public ProgressDialog progressDialog;
    /**
     * Written by the UI thread in onCancel and read by the worker inside its loops; volatile makes
     * the null visible to the worker.
     */
    private volatile Thread workerThread = null;

    /**
     * Does download and parse and then applies changes to activity.
     */
    private void downloadAndApply() throws InterruptedException {
        Log.v(logTag, "Parse URL=" + url);
        // -1 changes only the message, because showProgress moves the bar only for positive
        // values.
        showProgress("Connecting to server.", -1);
        String jsonData;
        try {
            jsonData = downloadText(url);
        } catch (ClientProtocolException cpe) {
            Log.e(logTag, "Unable to connect to server: " + cpe.getMessage());
            showProgress("Network error: server is not responding. Please try again later.", 0);
            return;
        } catch (IOException ioe) {
            Log.e(logTag, "Error on connect to server: " + ioe.getMessage());
            showProgress("Network error: check that you have working inet connection.", 0);
            return;
        }
        try {
            // A dialog detached from its activity (left or rotated) ends as if cancelled.
            CurrencyActivity activity = (CurrencyActivity) getActivity();
            // Throwing InterruptedException routes a detached dialog into the worker's cancel
            // handling.
            if (activity == null)
                throw new InterruptedException("Dialog was detached.");
            if (updateType == R.id.action_update_rates) {
                // parse rates and update
                CurrencyPair[] rates = parseRates(jsonData);
                activity.applyRates(rates, this);
            } else {
                // update information about items
                CurrencyQuote[] infos = parseCurrencies(jsonData);
                activity.applyCurrencies(infos, this);
            }
        } catch (JSONException jex) {
            Log.e(logTag, "Unable to get rates/infos. JSON parse error: " + jex.getMessage());
            showProgress("Server data error. Possibly too much traffic. Please try again later.", 0);
        }
    }

    private CurrencyQuote[] parseCurrencies(String jsonData) throws JSONException, InterruptedException {
        ArrayList<CurrencyQuote> infos = new ArrayList<CurrencyQuote>(150);
        JSONArray jArray = new JSONArray(jsonData);
        double counter = 0;
        // Parsing maps to 50–95: progress = round(counter / max × 45) + 50, so element 10 of 40
        // gives 61.
        double max = jArray.length();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                CurrencyQuote info = parseCurrency(jArray.getJSONObject(i));
                Log.d(logTag, String.format("CU %s", info.getCode()));
                infos.add(info);
                // The cancel check runs after each parsed element and escapes the loop, because
                // the inner catch takes only JSONException.
                if (workerThread != null) {
                    counter += 1;
                    showProgress("Parsing data...", (int) Math.round((counter / max) * 45) + 50);
                } else {
                    throw new InterruptedException("Thread was cancelled.");
                }
            } catch (JSONException jex) {
                Log.w(logTag, "Unable to parse CurrencyInfo at index " + i);
            }
        }
        return infos.toArray(new CurrencyQuote[infos.size()]);
    }

    private CurrencyPair[] parseRates(String jsonData) throws JSONException, InterruptedException {
        ArrayList<CurrencyPair> rates = new ArrayList<CurrencyPair>(15);
        JSONArray jArray = new JSONArray(jsonData);
        double counter = 0;
        double max = jArray.length();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                CurrencyPair rate = parseRate(jArray.getJSONObject(i));
                Log.d(logTag,
                        String.format("CU %f %s = 1 %s (%s)", rate.getRate(),
                                rate.getFromCode(), rate.getToCode(),
                                rate.getTimestamp().toString()));
                rates.add(rate);
                if (workerThread != null) {
                    counter += 1;
                    showProgress("Parsing data...", (int) Math.round((counter / max) * 45) + 50);
                } else {
                    throw new InterruptedException("Thread was cancelled.");
                }
            } catch (JSONException jex) {
                Log.w(logTag, "Unable to parse CurrencyInfo at index " + i);
            }
        }
        return rates.toArray(new CurrencyPair[rates.size()]);
    }

    public CurrencyQuote parseCurrency(JSONObject object) throws JSONException {
        String code;
        String name;
        String symbol;
        Date date;
        CurrencyPair pair;
        code = object.getString("currencyIdIso4217");
        name = object.getString("name");
        symbol = object.getString("symbol");
        // This date is read as a string and parsed; a non-numeric value falls back to the epoch,
        // while a missing key throws JSONException and the element is skipped.
        try {
            date = new Date(Long.parseLong(object.getString("date")));
        } catch (NumberFormatException nfe) {
            date = new Date(0);
        }
        // Any missing field in the nested "rate" object also throws, which skips the whole
        // element.
        JSONObject rateObj = object.getJSONObject("rate");
        pair = parseRate(rateObj);
        return new CurrencyQuote(code, name, symbol, date, pair);
    }

    public void showProgress(final String message, final int progress) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // The dialog is updated on the UI thread. With no attached activity the update is simply
        // dropped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                    // A progress of zero or less updates only the message.
                    if (progress > 0) {
                        progressDialog.setProgress(progress);
                    }
                }
            }
        });
    }

    public String downloadText(String url) throws ClientProtocolException, IOException, InterruptedException {
        // Both timeouts are in milliseconds: one for connecting and one for waiting between reads.
        final int CONNECT_TIMEOUT = 19541;
        final int SOCKET_TIMEOUT = 29431;
        StringBuilder jsonData;
        BasicHttpParams parameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(parameters, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(parameters, SOCKET_TIMEOUT);
        // do get
        DefaultHttpClient httpClient = new DefaultHttpClient(parameters);
        HttpResponse response = httpClient.execute(new HttpGet(url));
        showProgress("Getting data.", 1);
        Log.i(logTag, response.getStatusLine().toString());
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            showProgress("Getting data.", 5);
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 64);
            // getContentLength is negative when the server sends no length; the estimate from
            // onCreateDialog is used instead.
            double expSz = entity.getContentLength();
            if (expSz <= 0 || Double.isInfinite(expSz) || Double.isNaN(expSz)) {
                expSz = this.expectedSize;
            }
            double counter = 0;
            // The buffer is presized only for estimates below 201000 characters.
            if (expSz > 0 && expSz < 201000) {
                jsonData = new StringBuilder((int) expSz);
            } else {
                jsonData = new StringBuilder();
            }
            String line;
            while ((line = reader.readLine()) != null) {
                counter += line.length();
                // Receiving maps to 5–50. For example, 400 of 800 expected characters gives
                // round(22.5) + 5 = 28. The value passes 50 if more arrives than expected.
                showProgress("Receiving data.", (int) Math.round((counter / expSz) * 45) + 5);
                // readLine strips line endings, so "\n" is added back; counter counts characters
                // without those endings.
                jsonData.append(line + "\n");
                if (workerThread == null) {
                    throw new InterruptedException("Thread was cancelled.");
                }
            }
            // A body of at most one character, such as a single empty line, counts as no data.
            if (jsonData.length() <= 1) {
                throw new IOException("No data received.");
            }
        } else {
            throw new IOException("Empty entity.");
        }
        return jsonData.toString();
    }

    public CurrencyPair parseRate(JSONObject object) throws JSONException {
        String currency;
        String referenceCurrency;
        Double rate;
        Date date;
        currency = object.getString("currency");
        referenceCurrency = object.getString("referenceCurrency");
        rate = object.getDouble("rate");
        // Here the date is taken as epoch milliseconds.
        date = new Date(object.getLong("date"));
        return new CurrencyPair(currency, referenceCurrency, rate, date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // read update type and table keys array from arguments
        updateType = getArguments().getInt("type");
        if (updateType == R.id.action_update_rates) {
            // For ids {"EUR","USD"} the url ends "c=EUR&c=USD" once substring removes the trailing
            // "&", and expectedSize is 160. With an empty array the substring removes the last
            // character of ratesUrl instead.
            String[] currencyKeys = getArguments().getStringArray("ids");
            // build url
            url = ratesUrl;
            expectedSize = 0;
            for (String s : currencyKeys) {
                url += "c=" + s + "&";
                expectedSize += perRateSize;
            }
            url = url.substring(0, url.length() - 1);
        } else if (updateType == R.id.action_update_currency) {
            url = infoUrl;
            expectedSize = infoSize;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.dialog_update_rates);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // start thread
        workerThread = new Thread() {
            public void run() {
                try {
                    downloadAndApply();
                } catch (InterruptedException iex) {
                    showProgress("Cancelled: " + iex.getMessage(), 0);
                    // cancel dialog from this thread
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
                Log.d(logTag, "Thread ended.");
            }
        };
        workerThread.start();
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Nulling the field is the only cancel signal. The thread is not interrupted, so a connect
        // or read that is blocking runs until its timeout before the worker notices.
        workerThread = null;
        Log.d(logTag, "Thread cancelled!");
        // reset progress
        progressDialog.setProgress(0);
        super.onCancel(dialog);
    }
}
