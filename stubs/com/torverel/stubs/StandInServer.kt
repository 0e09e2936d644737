/*
 * Stand-in for the monitoring server, built on okhttp's MockWebServer. It upgrades /ws/device to a
 * WebSocket only with its token (else 401), prints and keeps every JSON message from the device,
 * keeps binary frames and counts them by their first byte (printing the first of each type, every
 * 100th and each H.264 key frame, with type and size), sends JSON or binary messages to the
 * device when asked, stores the parts of uploads to /api/device/upload-recording and
 * /api/device/upload-photo (200, or 401 on a wrong X-Device-Token) and serves files for update
 * downloads. Run by itself (main) it listens on 127.0.0.1 at the port given on its command line
 * and sends each line typed on its standard input: a JSON line as text, "hex <bytes>" as binary,
 * "close" closes the device's socket.
 */
package com.torverel.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class StandInServer(@Volatile var token: String) : Dispatcher() {
    /** One upload: its path, headers and form parts (name to filename and bytes). */
    class Upload(val path: String, val headers: Map<String, String>, val parts: Map<String, Pair<String?, ByteArray>>)

    private val server = MockWebServer().also { it.dispatcher = this }
    val messages = CopyOnWriteArrayList<JSONObject>()
    val binaryFrames = CopyOnWriteArrayList<ByteArray>()
    val binaryCounts = ConcurrentHashMap<Int, AtomicInteger>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val connections = CopyOnWriteArrayList<String>()
    val closeCodes = CopyOnWriteArrayList<Int>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    @Volatile var device: WebSocket? = null
        private set

    fun start(port: Int = 0): StandInServer = apply { server.start(java.net.InetAddress.getByName("127.0.0.1"), port) }

    fun stop() = server.shutdown()

    /** The base URL that the device is given, such as http://127.0.0.1:8090. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** Serves bytes at path (for update downloads). */
    fun serve(path: String, bytes: ByteArray) {
        files[path] = bytes
    }

    fun send(json: String) = device?.send(json) ?: false

    fun sendBinary(bytes: ByteArray) = device?.send(bytes.toByteString()) ?: false

    fun close(code: Int = 1000) = device?.close(code, "server closed") ?: false

    fun messagesOfType(type: String) = messages.filter { it.optString("type") == type }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return when {
            path == "/ws/device" -> {
                if (request.requestUrl?.queryParameter("token") != token) return MockResponse().setResponseCode(401)
                connections.add(request.requestUrl.toString())
                MockResponse().withWebSocketUpgrade(listener)
            }
            path.startsWith("/api/device/upload-") -> {
                if (request.getHeader("X-Device-Token") != token) return MockResponse().setResponseCode(401)
                uploads.add(Upload(path, request.headers.toMap(), parts(request)))
                println("[server] upload $path")
                MockResponse().setBody("{\"ok\":true}")
            }
            files.containsKey(path) -> MockResponse().setBody(Buffer().write(files.getValue(path)))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun parts(request: RecordedRequest): Map<String, Pair<String?, ByteArray>> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: ""
        val out = LinkedHashMap<String, Pair<String?, ByteArray>>()
        if (boundary.isEmpty()) return out
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                out[name] = filename to part.body.readByteArray()
            }
        }
        return out
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            device = webSocket
            println("[server] device connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            println("[server] $text")
            messages.add(JSONObject(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = bytes.toByteArray()
            binaryFrames.add(data)
            val count = binaryCounts.getOrPut(data[0].toInt()) { AtomicInteger() }.incrementAndGet()
            val key = data[0].toInt() == 4 && data[1].toInt() == 1
            if (count == 1 || count % 100 == 0 || key) {
                println("[server] binary type ${data[0]} #$count: ${data.size} bytes" + if (key) ", key frame" else "")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            println("[server] device closed $code")
            closeCodes.add(code)
            webSocket.close(code, reason)
        }
    }
}

/** Runs the stand-in server by itself: arguments are the port and the pairing token. */
fun main(args: Array<String>) {
    val server = StandInServer(args.getOrElse(1) { "standin-token" }).start(args.getOrElse(0) { "8090" }.toInt())
    println("[server] listening on ${server.url} with token ${server.token}")
    while (true) {
        // Without a terminal (input at its end) the server just keeps serving.
        val line = readLine()?.trim() ?: return Thread.currentThread().join()
        when {
            line == "close" -> server.close()
            line.startsWith("hex ") -> server.sendBinary(
                line.removePrefix("hex ").replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
            )
            line.isNotEmpty() -> println("[server] sent: ${server.send(line)}")
        }
    }
}
