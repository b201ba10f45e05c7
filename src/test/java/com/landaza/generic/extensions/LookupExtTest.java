/*
 * Tests the Lookup.prepare extension under Robolectric by running a real TXT lookup and checking
 * its result code. When the active network lists no DNS server, the lookup keeps its default
 * resolver and is expected to succeed. When loopback is set as the only server, the lookup is
 * expected to fail, which shows that prepare switched resolvers.
 */
package com.landaza.generic.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class LookupExtTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private int prepareAndRun() throws Exception {
        Lookup lookup = new Lookup("urls.dns-records.example", Type.TXT);
        // A fresh cache keeps an answer cached by the other test from satisfying this lookup.
        lookup.setCache(new Cache());
        LookupExtKt.prepare(lookup, context);
        lookup.run();
        return lookup.getResult();
    }

    @Test
    public void keepsItsResolverWhereTheNetworkListsNoDnsServer() throws Exception {
        assertEquals(Lookup.SUCCESSFUL, prepareAndRun());
    }

    @Test
    public void asksTheDnsServersOfTheActiveNetwork() throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getLoopbackAddress()); // port 53, where no stand-in answers
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
        // Nothing answers on loopback, so any result other than SUCCESSFUL shows that the
        // network's server was asked.
        assertNotEquals(Lookup.SUCCESSFUL, prepareAndRun());
    }
}
