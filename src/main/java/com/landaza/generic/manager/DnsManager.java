/*
 * Resolves named URLs from one TXT record lookup and keeps them in a static key-to-URL map seeded
 * with built-in defaults. findUrlFromDns answers at once from that map when it holds a non-empty
 * value, then always starts a background lookup through DnsSpotifyAsyncTask. Each TXT string is
 * parsed into a key/value map, merged into the shared map, and either handed to the callback or
 * turned into an error if no answer was given yet. Empty lookups are repeated up to retryCount
 * more times.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

@SuppressWarnings("WeakerAccess")
public class DnsManager {

    public static final String SERVER_API_URL =  "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL  = "forgetPasswordUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Counts retries after the first attempt, so 10 allows up to 11 lookups in total.
     */
    private static final int retryCount = 10;
    private static DnsManager instance;
    /**
     * Shared by every caller and every task. It is filled only through updateCache, and its keys
     * are the constants above or any key found in a TXT record.
     */
    private static Map<String,String> cache = new HashMap<>();

    private DnsManager() { }

    /**
     * The private constructor makes this the only way to get an instance, so the defaults are in
     * the map before any instance method runs.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }


    /**
     * The callback fires at most once: from the map when a value is already there, otherwise from
     * the refresh result. The refresh still updates the map in both cases.
     */
    public void findUrlFromDns(final Context context, final String spotifyRecord, final GetUrlCallback callback) {
        final Boolean finalCompletionCalled;
        Boolean completionCalled = false;

        // Answer immediately from the cache; the DNS refresh below still runs to update it
        if (!TextUtils.isEmpty(cache.get(spotifyRecord))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(spotifyRecord));
        }

        // The anonymous callback can only capture an effectively final local, and completionCalled
        // is reassigned above, so its value is copied here.
        finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> result) {
                // The refreshed map is merged only when it has a non-empty value for the requested
                // key. Otherwise every key from that lookup is dropped.
                if (result.containsKey(spotifyRecord) && !TextUtils.isEmpty(result.get(spotifyRecord))) {
                    updateCache(result);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(result.get(spotifyRecord));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        if (NetworkUtils.isConnected(context)) {
                            // Code -2 means the device is online but the records lack this key.
                            // Code -1 below means there is no connection.
                            callback.onError(context.getString(R.string.dns_missing_url, spotifyRecord, "urls.dns-records.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };
        //noinspection unchecked
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<>(context, "urls.dns-records.example"));
    }

    /**
     * doInBackground runs off the main thread and onPostExecute on it, so onRefreshFinished and
     * the caller's callback run on the main thread.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;
        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }
        @SuppressWarnings("ConstantConditions")
        @SafeVarargs
        @Override
        protected final Map<String, String> doInBackground(Pair<Context, String>... params) {
            String dns = params[0].second;
            // An empty map is returned instead of null, so onRefreshFinished can call containsKey
            // safely, and the missing-key error path is taken.
            if (dns == null) return new HashMap<>();
            List<String> records = lookupForTXT(params[0].first, dns, DnsManager.retryCount);
            if (records == null) return new HashMap<>();
            Map<String, String> recordMap = new HashMap<>();
            // Each TXT record has the form "key|value"
            for (String record: records) {
                // Surrounding quotes are stripped before splitting on the pipe. For example
                // "\"a|b|c\"" gives a → b, and a record with no pipe, "a", gives a → "". When keys
                // repeat, the later record wins.
                String[] parts = record.replace("\"","").split("\\|");
                if (parts.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                } else if (parts.length < 2) {
                    recordMap.put(parts[0], "");
                } else {
                    recordMap.put(parts[0], parts[1]);
                }
            }
            return recordMap;
        }
        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            mRefreshDnsCallback.onRefreshFinished(result);
        }
        /**
         * Returns null only for names of 3 characters or fewer. Otherwise it returns a list that
         * may be empty once retries run out.
         */
        private List<String> lookupForTXT(Context context, String dns, int retries) {
            Log.i("DNS", "performLookup for "+dns);
            if (dns.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> result = new ArrayList<>();
            // A fresh cache is used for each attempt and cleared afterwards, so a retry sends a
            // new query instead of reusing the previous result.
            Cache cache = new Cache();

            Lookup lookup;
            SimpleResolver simpleResolver;
            try {
                lookup = new Lookup(dns, Type.TXT);
                simpleResolver = new SimpleResolver();
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);
                // A null result or any caught exception leaves result empty, which leads to the
                // retry below.
                Record[] records = lookup.run();
                if(records!=null){
                    Log.i("DNS", "Number of records found: " +records.length);
                    for(Record record:records) {
                        Log.i("DNS", record.rdataToString());
                        result.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            // Retry while nothing was found and attempts remain
            if (retries > 0 && result.isEmpty()) {
                // The recursion is bounded by retries. Each attempt blocks the background thread,
                // so with retryCount 10 a missing record costs 11 full lookups.
                return lookupForTXT(context, dns, retries - 1);
            }
            return result;
        }
    }

    /**
     * These defaults let findUrlFromDns answer before any lookup completes. A TXT record with the
     * same key replaces the default once it is merged.
     */
    private static void addDefaultUrlsToCache() {
        Map<String,String> urlList = new HashMap<>();

        if (!TextUtils.isEmpty("https://www.client-portal.example/login_site.php#creation?webViewMode=1")) {
            urlList.put(ACCOUNT_CREATION_URL, "https://www.client-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1")) {
            urlList.put(SERVER_API_URL, "https://www.client-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/")) {
            urlList.put(SERVER_URL, "https://www.client-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1.1")) {
            urlList.put(SERVER_API_URL_ANONYMOUS, "https://www.client-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/oublie_login.php?webViewMode=1")) {
            urlList.put(FORGET_PASSWORD_URL, "https://www.client-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/meyclub_autoconnect.php")) {
            urlList.put(MEY_CLUB_URL, "https://www.client-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/page.php?id=-200")) {
            urlList.put(MY_ACCOUNT_URL, "https://www.client-portal.example/page.php?id=-200");
        }

        updateCache(urlList);
    }
    /**
     * putAll overwrites values for existing keys and never removes a key, so earlier values
     * survive when later records omit them.
     */
    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }
}
