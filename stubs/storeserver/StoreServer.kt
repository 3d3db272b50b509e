/*
 * Stand-in for the store's server (store.example and shop.example), which can't be had here. It
 * listens where the setting store.server says (host:port on this machine), serves
 * GET /member/notifications?after=N from the JSON array in the file it is given (the entries after
 * the first N) and takes POST /member/push-token, keeping and printing each body with its
 * X-AHM-Account header. storeserver.https.Handler routes the store's https URLs here.
 */
package storeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class StoreServer(private val notifications: File) {
    /** Each push-token POST as (X-AHM-Account header, body), in the order received. */
    val pushTokens = CopyOnWriteArrayList<Pair<String?, String>>()
    private val server = HttpServer.create(address(), 0)

    init {
        server.createContext("/member/notifications") { ex ->
            val after = Regex("after=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 0
            val all = JSONArray(notifications.readText())
            val out = JSONArray()
            for (i in after until all.length()) out.put(all.get(i))
            reply(ex, out.toString())
        }
        server.createContext("/member/push-token") { ex ->
            val body = ex.requestBody.bufferedReader().readText()
            val account = ex.requestHeaders.getFirst("X-AHM-Account")
            pushTokens.add(account to body)
            println("store server: push-token X-AHM-Account=$account $body")
            reply(ex, "{\"ok\":true}")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun address(): InetSocketAddress {
            val (host, port) = System.getProperty("store.server", "127.0.0.1:18765").split(':')
            return InetSocketAddress(host, port.toInt())
        }
    }
}
