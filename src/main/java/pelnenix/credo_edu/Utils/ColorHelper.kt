/*
 * Loads hex colour strings, one per line, from the raw colors resource and serves them two ways.
 * getFocusedColor cycles through the colours sorted by hue(), wrapping to the start. load maps a
 * string through toASI to a colour in file order, using the index modulo the list size. If the
 * resource cannot be read, both lists stay empty and both methods return null.
 */
package pelnenix.credo_edu.Utils

import android.content.Context
import android.graphics.Color
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.utils.hue
import pelnenix.cpr_training_self.utils.toASI
import java.io.InputStream

class ColorHelper(private val context: Context) {
    private var colorStrings: MutableList<String> = ArrayList()
    private var orderedColor: MutableList<Int> = ArrayList()
    private var pointer = 0

    init {
        try {
            val inputStream: InputStream = context.resources.openRawResource(R.raw.colors)
            val lines = inputStream.bufferedReader().use { it.readText() }.split("\n")
            if (!lines.isNullOrEmpty()) {
                this.colorStrings = lines.toMutableList()
            }
        } catch (e: Exception) {

        }
        if (colorStrings.isNotEmpty()) {
            orderedColor = colorStrings.map { Color.parseColor("#$it") }.toMutableList()
            if (orderedColor.size > 1) {
                orderedColor.sortBy { it.hue() }
            }
        }
    }

    fun getFocusedColor(): Int? {
        return if (orderedColor.isNotEmpty()) {
            // With three colours, successive calls return indices 0, 1, 2, 0.
            if (pointer >= orderedColor.size) {
                pointer = 0
            }
            orderedColor[pointer++]
        } else null
    }

    /**
     * A null hash, a failing toASI, an empty list (modulo zero) or a negative index all throw
     * inside the try and give null; index 7 with 3 colours picks entry 7 % 3 = 1.
     */
    fun load(hash: String?): Int? {
        try {
            val colorIndex = hash!!.toASI()
            return Color.parseColor("#${colorStrings[colorIndex % colorStrings.size]}")
        } catch (e: Exception) {

        }
        return null
    }

    companion object {
        val DEF_GRADIENT = intArrayOf(
                Color.rgb(0x9c, 0x27, 0xb0),
                Color.rgb(0xff, 0x40, 0x81),
                Color.rgb(0x7b, 0x1f, 0xa2))

    }


}
