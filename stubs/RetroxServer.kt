package com.mivero.retrox.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Clock
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections

/**
 * Stand-in for the service's servers, which can't be had here: an HTTP server on loopback, started
 * by the tests, by AppHost and alone by README's start command.
 * - auth.php is the licence check: it refuses every code, with a message, and issues no token.
 * - channels.php, devices.php, epg.php and logout.php work from stubs/data.json: the account's
 *   tokens and devices, the channels, and their weekday schedules in Costa Rica time.
 * - Any other path is a plain file under stubs/www: announcements, images, logos, stream playlists.
 */
class RetroxServer(port: Int, private val clock: Clock = Clock.systemUTC(), dir: File = File("stubs")) {

    private val data = JSONObject(File(dir, "data.json").readText())
    private val www = File(dir, "www")
    private val cuenta = data.getJSONObject("cuenta")
    private val tokens = cuenta.getJSONArray("tokens").let { a -> MutableList(a.length()) { a.getString(it) } }
    private val dispositivos = cuenta.getJSONArray("dispositivos")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Each request as it came: path and JSON body (empty for a file). */
    val recibidos: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { ex -> try { responder(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun responder(ex: HttpExchange) {
        val path = ex.requestURI.path
        val req = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        recibidos.add(path to req)
        println("${ex.requestMethod} $path $req")
        if (!path.endsWith(".php")) return enviarArchivo(ex, File(www, path))
        val (code, body) = when (path) {
            "/auth.php" -> 401 to error("Código de activación no válido.")
            "/epg.php" -> 200 to epg(req)
            "/channels.php", "/devices.php", "/logout.php" -> synchronized(tokens) {
                when {
                    req.optString("token") !in tokens -> 401 to error("Token inválido o sesión cerrada")
                    path == "/channels.php" -> 200 to canales("http://" + ex.requestHeaders.getFirst("Host") + "/")
                    path == "/devices.php" -> 200 to dispositivos()
                    else -> 200 to logout(req)
                }
            }
            else -> 404 to error("No existe")
        }
        enviar(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    /** Channels as data.json has them, with logo and stream paths made into this server's URLs. */
    private fun canales(base: String): JSONObject {
        val lista = data.getJSONArray("canales")
        val canales = JSONArray()
        for (i in 0 until lista.length()) {
            val canal = JSONObject(lista.getJSONObject(i).toString())
            for (key in listOf("logo", "url", "url2", "url3", "url4")) {
                if (!canal.isNull(key)) canal.put(key, base + canal.getString(key))
            }
            canales.put(canal)
        }
        return JSONObject().put("status", "success").put("total", canales.length()).put("canales", canales)
    }

    private fun dispositivos() = JSONObject().put("status", "success")
        .put("max_dispositivos", cuenta.getInt("max_dispositivos"))
        .put("dispositivos_extra", cuenta.getInt("dispositivos_extra"))
        .put("dispositivos_base", cuenta.getInt("dispositivos_base"))
        .put("en_uso", dispositivos.length())
        .put("dispositivos", dispositivos)

    /** Ends the token and frees the device that sent it. */
    private fun logout(req: JSONObject): JSONObject {
        tokens.remove(req.getString("token"))
        for (i in dispositivos.length() - 1 downTo 0) {
            if (dispositivos.getJSONObject(i).optString("device_id") == req.optString("device_id")) dispositivos.remove(i)
        }
        return JSONObject().put("status", "success").put("logout", true).put("message", "Sesión cerrada")
    }

    /** The programme on air and the next one, from the channel's weekday schedule at Costa Rica's time now. */
    private fun epg(req: JSONObject): JSONObject {
        val ahora = ZonedDateTime.now(clock.withZone(ZoneId.of("America/Costa_Rica")))
        val finDeSemana = ahora.dayOfWeek == DayOfWeek.SATURDAY || ahora.dayOfWeek == DayOfWeek.SUNDAY
        val programas = data.getJSONObject("parrilla").optJSONArray(req.optInt("canal_id").toString())
        val resp = JSONObject().put("status", "success")
            .put("canal_id", req.optInt("canal_id"))
            .put("canal", req.opt("canal"))
            .put("timezone_origen", "America/Costa_Rica")
            .put("ahora_costa_rica", ahora.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            .put("es_fin_de_semana", finDeSemana)
            .put("tiene_epg", programas != null)
        if (finDeSemana) return resp.put("fin_de_semana_mensaje", data.getString("fin_de_semana_mensaje"))
        if (programas == null) return resp
        val minuto = ahora.hour * 60 + ahora.minute
        for (i in 0 until programas.length()) {
            val p = programas.getJSONObject(i)
            if (minutos(p.getString("inicio")) <= minuto && minuto < minutos(p.getString("fin"))) resp.put("en_vivo", p)
            if (minutos(p.getString("inicio")) > minuto && !resp.has("siguiente")) resp.put("siguiente", p)
        }
        return resp
    }

    private fun minutos(hora: String) = hora.substringBefore(':').toInt() * 60 + hora.substringAfter(':').toInt()

    private fun enviarArchivo(ex: HttpExchange, file: File) {
        if (!file.isFile) return enviar(ex, 404, "text/plain", "No existe".toByteArray())
        val tipo = when (file.extension) {
            "json" -> "application/json"
            "png" -> "image/png"
            "m3u8" -> "application/vnd.apple.mpegurl"
            else -> "application/octet-stream"
        }
        enviar(ex, 200, tipo, file.readBytes())
    }

    private fun enviar(ex: HttpExchange, code: Int, tipo: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

/** README's start command: serves on the port given (the app's setting points at 8765) until stopped. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    RetroxServer(port)
    println("Retrox server stand-in on http://127.0.0.1:$port/")
}
