// Stand-in for the relay server (the app's https://files.example, https://relay.example and
// https://files.updates.example), which can't be had here. It runs on 127.0.0.1 with one token and
// does the real work of the relay API in ../shared/DESIGN.md: the timetable from a JSON file,
// resumable uploads checked by SHA-256 and kept under term/course/no/fileName, status, moves, and the
// PC's side (take), plus the update files in <root>/apps. install() points the three hosts at it.
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.MessageDigest
import org.json.JSONObject

class Relay(
    private val root: File,
    private val token: String,
    private val timetable: File,
    private val maxBytes: Long = 500L shl 20,
) {
    private class Entry(var term: String, var course: String, var no: Int, var fileName: String) {
        var state = "pending"
        var moveTo: Pair<String, Int>? = null
    }

    private val entries = HashMap<String, Entry>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("error", e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty(PORT, port.toString())
        install()
    }

    fun stop() = server.stop(0)

    /** Where a received recording lies. */
    fun fileOf(term: String, course: String, no: Int, fileName: String) = File(root, "$term/$course/$no/$fileName")

    /** The PC's side: takes every pending file (now delivered) and carries out waiting moves. */
    @Synchronized
    fun take(): List<File> = entries.values.mapNotNull { e ->
        val target = e.moveTo
        if (target != null) {
            place(e, target.first, target.second)
            e.moveTo = null
        }
        if (e.state != "pending") return@mapNotNull null
        e.state = "delivered"
        fileOf(e.term, e.course, e.no, e.fileName)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/apps/")) {
            val file = File(root, path.removePrefix("/"))
            return if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404, ByteArray(0))
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(exchange, 401, JSONObject().put("error", "トークンが違います"))
        }
        if (path == "/api/timetable") return reply(exchange, 200, timetable.readBytes())
        val parts = path.split('/')
        if (parts.size != 5 || parts[1] != "api" || parts[2] != "recordings") {
            return reply(exchange, 404, JSONObject().put("error", "not found"))
        }
        val id = parts[3]
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val entry = entries[id]
        val part = File(root, ".parts/$id")
        when (parts[4]) {
            "status" -> {
                val body = JSONObject().put("state", entry?.state ?: "unknown")
                entry?.let { e ->
                    body.put("course", e.course).put("no", e.no)
                    e.moveTo?.let { body.put("moveTo", JSONObject().put("course", it.first).put("no", it.second)) }
                }
                reply(exchange, 200, body)
            }
            "upload" -> reply(exchange, 200, JSONObject().put("offset", part.length()))
            "chunk" -> {
                if (query["offset"]?.toLongOrNull() != part.length()) {
                    return reply(exchange, 409, JSONObject().put("offset", part.length()))
                }
                part.parentFile.mkdirs()
                part.appendBytes(exchange.requestBody.readBytes())
                reply(exchange, 200, JSONObject().put("offset", part.length()))
            }
            "complete" -> {
                if (entry != null) return reply(exchange, 200, JSONObject().put("state", entry.state))
                val fields = fields(query) ?: return reply(exchange, 400, JSONObject().put("error", "授業名・回・ファイル名が正しくありません"))
                val fileName = query["fileName"].orEmpty()
                if (fileName.isBlank() || fileName.contains('/') || fileName.startsWith(".")) {
                    return reply(exchange, 400, JSONObject().put("error", "ファイル名が正しくありません"))
                }
                if (part.length() > maxBytes) {
                    part.delete()
                    return reply(exchange, 413, JSONObject().put("error", "ファイルが大きすぎます"))
                }
                val sum = MessageDigest.getInstance("SHA-256").digest(if (part.exists()) part.readBytes() else ByteArray(0))
                    .joinToString("") { "%02x".format(it) }
                if (sum != exchange.requestHeaders.getFirst("X-SHA256")) {
                    part.delete()
                    return reply(exchange, 400, JSONObject().put("error", "チェックサムが合いません"))
                }
                val created = Entry(fields.first, fields.second, fields.third, fileName)
                fileOf(created.term, created.course, created.no, fileName).apply { parentFile.mkdirs(); part.renameTo(this) }
                entries[id] = created
                reply(exchange, 200, JSONObject().put("state", created.state))
            }
            "move" -> {
                val e = entry ?: return reply(exchange, 404, JSONObject().put("error", "この録音は届いていません"))
                val fields = fields(query) ?: return reply(exchange, 400, JSONObject().put("error", "授業名・回が正しくありません"))
                if (fields.first != e.term) return reply(exchange, 400, JSONObject().put("error", "学期は変えられません"))
                if (fileOf(e.term, fields.second, fields.third, e.fileName).exists()) {
                    return reply(exchange, 400, JSONObject().put("error", "移動先に同じ名前のファイルがあります"))
                }
                if (e.state == "pending") place(e, fields.second, fields.third) else e.moveTo = fields.second to fields.third
                reply(exchange, 200, JSONObject().put("state", e.state).put("course", e.course).put("no", e.no))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun fields(query: Map<String, String>): Triple<String, String, Int>? {
        val term = query["term"].orEmpty()
        val course = query["course"].orEmpty()
        val no = query["no"]?.toIntOrNull() ?: return null
        if (term.isBlank() || course.isBlank() || no !in 1..99 || "/" in term + course || term.startsWith(".") || course.startsWith(".")) return null
        return Triple(term, course, no)
    }

    private fun place(e: Entry, course: String, no: Int) {
        val from = fileOf(e.term, e.course, e.no, e.fileName)
        e.course = course
        e.no = no
        fileOf(e.term, course, no, e.fileName).apply { parentFile.mkdirs(); from.renameTo(this) }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) = reply(exchange, code, body.toString().toByteArray())

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        private const val PORT = "relay.port"
        private val HOSTS = setOf("files.example", "relay.example", "files.updates.example")

        /**
         * Sends https requests for the relay's hosts to the stand-in running now; the app's URLs stay.
         * The handler can be set once per JVM, so the guard and the port live in System properties.
         */
        @Synchronized
        fun install() {
            if (System.getProperty("relay.installed") != null) return
            System.setProperty("relay.installed", "true")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        if (url.host !in HOSTS) throw IOException("${url.host} には接続できません")
                        // The request goes over plain http to the loopback port stored by the
                        // newest Relay, so no TLS handshake or certificate check happens here,
                        // unlike a real https host; only the path and query of the app's URL are
                        // carried over.
                        return URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), url.file).openConnection()
                    }
                }
            }
        }
    }
}
