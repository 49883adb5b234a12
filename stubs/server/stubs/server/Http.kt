package stubs.server

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/*
 * Request plumbing for the stand-in library server (LibraryServer): bodies in any of the shapes the
 * app sends (JSON, form fields, multipart parts named "x", "x[]" or "x[0]"), routes with {params},
 * and errors as exceptions that carry their status and JSON body.
 */

/** A handler throws this to answer with an error status and JSON body. */
class HttpError(val code: Int, val body: Any) : Exception(body.toString())

class Upload(val fileName: String, val mime: String, val bytes: ByteArray)

class Req(val ex: HttpExchange, val path: Map<String, String>, val token: String?, val user: User?) {
    val query: Map<String, String> = decodeForm(ex.requestURI.rawQuery ?: "").mapValues { it.value.last() }
    val fields = LinkedHashMap<String, MutableList<String>>()
    val files = LinkedHashMap<String, Upload>()

    init {
        val bytes = ex.requestBody.readBytes()
        val text = String(bytes, Charsets.UTF_8)
        // the body's own shape decides, not the Content-Type header: the app sends
        // "application/json" in its header map also on form posts
        when {
            text.startsWith("--") -> parseMultipart(bytes, text.substringBefore("\r\n").removePrefix("--"))
            text.trimStart().startsWith("{") -> JsonParser.parseString(text).asJsonObject.entrySet().forEach { (k, v) ->
                when {
                    v.isJsonArray -> {
                        fields.getOrPut(k) { mutableListOf() }
                        v.asJsonArray.forEach { add(k, it.asString) }
                    }
                    !v.isJsonNull -> add(k, v.asString)
                }
            }
            else -> decodeForm(text).forEach { (k, vs) -> vs.forEach { add(k, it) } }
        }
    }

    /** A query value, blank taken as absent. */
    fun q(key: String): String? = query[key]?.takeIf { it.isNotBlank() }

    /** A body field (the last one sent under that name), or null. */
    fun f(key: String): String? = fields[key]?.lastOrNull()

    fun has(key: String) = fields.containsKey(key)

    /** A list field: array items, "x[i]" parts and comma-joined values, blanks dropped. */
    fun list(key: String): List<String> =
        fields[key].orEmpty().flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }

    fun id(key: String = "id"): Int = path[key]?.toIntOrNull() ?: throw notFound()

    fun page(): Int = (q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)

    private fun add(key: String, value: String) {
        fields.getOrPut(key.substringBefore('[')) { mutableListOf() }.add(value)
    }

    private fun parseMultipart(bytes: ByteArray, boundary: String) {
        // ISO-8859-1 maps each byte to one char, so file bytes survive the string slicing
        val all = String(bytes, Charsets.ISO_8859_1)
        all.split("--$boundary").drop(1).filter { !it.startsWith("--") }.forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val body = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName == null) add(name, String(body, Charsets.UTF_8))
            else files[name] = Upload(fileName, Regex("(?i)content-type: *(\\S+)").find(head)?.groupValues?.get(1) ?: "", body)
        }
    }
}

fun decodeForm(s: String): Map<String, List<String>> = s.split("&").filter { it.isNotEmpty() }.groupBy(
    { URLDecoder.decode(it.substringBefore("="), "UTF-8") },
    { URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
)

class Route(val method: String, val pattern: String, val handler: (Req) -> Any?) {
    private val parts = pattern.split("/")
    val params = parts.count { it.startsWith("{") }

    fun match(method: String, path: String): Map<String, String>? {
        val segs = path.trim('/').split("/")
        if (method != this.method || segs.size != parts.size) return null
        val found = HashMap<String, String>()
        parts.zip(segs).forEach { (p, s) ->
            if (p.startsWith("{")) found[p.trim('{', '}')] = s else if (p != s) return null
        }
        return found
    }
}

fun message(text: String) = mapOf("message" to text)

fun notFound(what: String = "The item was not found.") = HttpError(404, mapOf("error" to what, "message" to what))

fun forbidden(what: String = "This action is unauthorized.") = HttpError(403, mapOf("error" to what, "message" to what))

/** A 422 in every shape the app parses: "error" (a string), "message", and "errors" per field. */
fun invalid(errors: Map<String, List<String>>) = HttpError(
    422, mapOf("message" to "The given data was invalid.", "error" to errors.values.first().first(), "errors" to errors)
)

/**
 * Laravel answers a failed validation with only message and errors. The error key that both
 * overloads add is extra.
 */
fun invalid(field: String, text: String) = invalid(mapOf(field to listOf(text)))
