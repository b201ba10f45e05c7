package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/** Points the lookup at the DNS servers of the active network, over TCP; keeps its resolver where the network lists none. */
fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network or no link properties yields an empty list, so the lookup keeps its own
    // resolver.
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
