package app.audience

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Posts JSON bodies; every answer is an [HttpResponse], and no answer at all is [Idle]. */
class HttpClient(private val timeoutMillis: Int = 15_000) {

    fun send(url: URL, headers: Map<String, String>, body: String): Phase {
        val connection = try {
            url.openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return Idle
        }
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            HttpResponse(status, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } catch (_: IOException) {
            Idle
        } finally {
            connection.disconnect()
        }
    }
}
