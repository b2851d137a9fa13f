// Stand-in for the com.bigkoo.pickerview library, written for this app, with only the members the
// app calls: a dialog with one wheel of options; submitting calls back with the picked index.
package com.bigkoo.pickerview

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.NumberPicker

class OptionsPickerView<T> private constructor(private val builder: Builder) {
    private var options: List<T> = emptyList()

    fun interface OnOptionsSelectListener {
        fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View)
    }

    fun setPicker(options: List<T>) {
        this.options = options
    }

    fun show() {
        val wheel = NumberPicker(builder.context).apply {
            minValue = 0
            maxValue = options.size - 1
            displayedValues = options.map { it.toString() }.toTypedArray()
            wrapSelectorWheel = false
        }
        // The stub has one wheel, so options2 and options3 always come back as 0. The listener's v
        // is that wheel, not the submit button that the library passes.
        AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setView(wheel)
                .setNegativeButton(builder.cancelText, null)
                .setPositiveButton(builder.submitText) { _, _ ->
                    builder.listener.onOptionsSelect(wheel.value, 0, 0, wheel)
                }
                .show()
    }

    class Builder(internal val context: Context, internal val listener: OnOptionsSelectListener) {
        internal var title = ""
        internal var cancelText = ""
        internal var submitText = ""

        fun setTitleText(text: String): Builder {
            title = text
            return this
        }

        fun setCancelText(text: String): Builder {
            cancelText = text
            return this
        }

        fun setSubmitText(text: String): Builder {
            submitText = text
            return this
        }

        fun <T> build() = OptionsPickerView<T>(this)
    }
}
