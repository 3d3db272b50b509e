/*
 * Part of the store server stand-in: the JDK takes this class for https URLs through the setting
 * java.protocol.handler.pkgs=storeserver. It routes the store's hosts to the stand-in as plain
 * http at the store.server address; no other host can be reached from here.
 */
package storeserver.https

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import storeserver.StoreServer

class Handler : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection {
        if (u.host != "store.example" && u.host != "shop.example") throw UnknownHostException(u.host)
        val at = StoreServer.address()
        return URL("http", at.hostString, at.port, u.file).openConnection()
    }
}
