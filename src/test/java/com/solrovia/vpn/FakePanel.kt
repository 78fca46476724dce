package com.solrovia.vpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.robolectric.Shadows.shadowOf

/**
 * The tests' own panel on 127.0.0.1: answers each path with the reply set for it (a working
 * panel by default) and records every request. The app is pointed at it by the two settings.
 */
class FakePanel : AutoCloseable {
    class Request(val path: String, val query: String?, val body: String, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()
    private val replies = ConcurrentHashMap<String, ArrayDeque<Triple<Int, String, Long>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        useAndroidUrlStack()
        on("api/app_config.php", 200, """{"brand_name":"Panel Brand","splash_subtitle":"From the panel","intro_enabled":true,"app_layout":"layout_cards"}""")
        on("api/login.php", 200, """{"token":"tok-1"}""")
        on("api/servers.php", 200, """{"servers":[
            {"id":1,"name":"Berlin","country":"DE","city":"Berlin","is_streaming":false,"flag":"D"},
            {"id":2,"name":"Zurich","country":"CH","city":"Zurich","is_streaming":true,"flag":"C"},
            {"id":3,"name":"Austin","country":"US","city":"Austin","is_streaming":false,"flag":"U","is_favorite":true},
            {"id":4,"name":"Bonn","country":"DE","is_streaming":false,"flag":"D"}]}""")
        on("api/wireguard.php", 200, """{"region_id":"de","region_name":"Germany","endpoint_ip":"192.0.2.7","peer_ip":"10.8.0.2","server_key":"$SERVER_KEY","server_port":1337}""")
        on("api/connect.php", 200, """{"connection_id":7}""")
        on("ip", 200, """{"ip":"198.51.100.9"}""")
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add(Request(path, exchange.requestURI.query, body, exchange.requestHeaders.mapValues { it.value.first() }))
            val queue = replies[path]
            val (status, text, delayMs) = synchronized(this) { queue?.let { if (it.size > 1) it.removeFirst() else it.firstOrNull() } } ?: Triple(200, """{"ok":true}""", 0L)
            Thread.sleep(delayMs)
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("panel.base.url", url)
        System.setProperty("public.ip.url", "$url/ip")
    }

    /** Sets the reply for a path, sent after delayMs; several calls for one path queue replies, the last one stays. */
    fun on(path: String, status: Int, body: String, queued: Boolean = false, delayMs: Long = 0) = synchronized(this) {
        val queue = replies.getOrPut(path) { ArrayDeque() }
        if (!queued) queue.clear()
        queue.addLast(Triple(status, body, delayMs))
    }

    fun bodies(path: String) = requests.filter { it.path == path }.map { it.body }

    override fun close() {
        server.stop(0)
        System.clearProperty("panel.base.url")
        System.clearProperty("public.ip.url")
    }

    companion object {
        /**
         * Android's HttpURLConnection is OkHttp's, while the JVM's own drops the body of a 401
         * answer to a streamed POST; the host gives the app OkHttp's, once a JVM.
         */
        fun useAndroidUrlStack() {
            runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient())) }
        }

        const val SERVER_KEY = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA="

        /** Runs the main looper until the condition holds, as background work posts back to it. */
        fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000L
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}

fun Activity.views(): List<View> {
    val all = ArrayList<View>()
    fun walk(v: View) { all.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window.decorView)
    return all
}

fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
fun Activity.click(text: String) = views().first { it is TextView && it.text.toString() == text }.performClick()
