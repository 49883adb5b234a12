/*
 * Stand-in for the me.myatminsoe.mdetect library's Rabbit converter (no registry serves it):
 * Unicode <-> Zawgyi Myanmar text, handed on to ICU4J's "my-Zawgyi" and "Zawgyi-my" transforms.
 */
package me.myatminsoe.mdetect

import com.ibm.icu.text.Transliterator

object Rabbit {
    private val toZawgyi by lazy { Transliterator.getInstance("my-Zawgyi") }
    private val toUnicode by lazy { Transliterator.getInstance("Zawgyi-my") }

    @JvmStatic
    fun uni2zg(input: String?): String = if (input == null) "" else toZawgyi.transliterate(input)

    @JvmStatic
    fun zg2uni(input: String?): String = if (input == null) "" else toUnicode.transliterate(input)
}
