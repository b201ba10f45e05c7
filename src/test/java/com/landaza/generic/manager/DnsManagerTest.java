/*
 * Drives DnsManager through DnsExample.find and compares the ordered list that each call produces.
 * An answer before "(refresh)" came at once, from the cache or a default. An answer after it
 * arrived only once the background refresh had run. Error entries read "error", then the code,
 * then the message.
 */
package com.landaza.generic.manager;

import static com.landaza.generic.example.DnsExample.find;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DnsManager as an app calls it, against the stand-in of stubs/dnsmasq.conf. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String DEFAULT_API_URL = "https://www.client-portal.example/gestion/api/v1";

    @Test
    public void defaultKeyIsAnsweredAtOnce() throws Exception {
        // The API key is expected to get its default URL at once, without waiting for DNS.
        assertEquals(asList(DEFAULT_API_URL, "(refresh)"), find(DnsManager.SERVER_API_URL));
    }

    // The cache is static and outlives each test: this is the only test whose key the DNS holds.
    @Test
    public void dnsKeyArrivesAfterTheLookupWhichRefreshesTheCache() throws Exception {
        // The first lookup of paymentUrl must wait for the refresh, and the later keys then read
        // what it cached, so these assertions depend on their order.
        assertEquals(asList("(refresh)", "https://pay.client-portal.example/"), find("paymentUrl"));
        assertEquals(asList("https://dns.client-portal.example/", "(refresh)"), find(DnsManager.SERVER_URL));
        assertEquals(asList(DEFAULT_API_URL, "(refresh)"), find(DnsManager.SERVER_API_URL));
        // Only the second entry is checked, whatever the first one holds.
        assertEquals("error -2: No URL for emptyUrl in the DNS records of urls.dns-records.example", find("emptyUrl").get(1));
    }

    @Test
    public void missingKeyOrEmptyValueIsAnError() throws Exception {
        assertEquals(asList("(refresh)", "error -2: No URL for noSuchUrl in the DNS records of urls.dns-records.example"),
                find("noSuchUrl"));
        assertEquals(asList("(refresh)", "error -2: No URL for emptyUrl in the DNS records of urls.dns-records.example"),
                find("emptyUrl"));
    }

    @Test
    public void missingKeyWithoutNetworkIsANoInternetError() throws Exception {
        // Null active network info makes NetworkUtils.isConnected report false.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(asList("(refresh)", "error -1: No internet connection"), find("noSuchUrl"));
    }
}
