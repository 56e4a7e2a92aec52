/*
 * Reads the whole stream into a Gson tree, then maps each array element to the class given to
 * forType, using one Gson shared by every parser.
 */
package jsonparser

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.InputStream
import java.io.InputStreamReader

/** Reads a JSON array of T from a stream (UTF-8). */
class JsonListParser<T> private constructor(private val type: Class<T>) {

    fun parseList(stream: InputStream): List<T> {
        // If the root is not a JSON array, asJsonArray throws.
        val array = JsonParser.parseReader(InputStreamReader(stream, Charsets.UTF_8)).asJsonArray
        return array.map { gson.fromJson(it, type) }
    }

    companion object {
        private val gson = Gson()

        fun <T> forType(type: Class<T>): JsonListParser<T> = JsonListParser(type)
    }
}
