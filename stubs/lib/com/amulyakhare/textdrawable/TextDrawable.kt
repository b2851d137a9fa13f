// Stand-in for the com.amulyakhare.textdrawable library, written for this app, with only the
// members the app calls: a round drawable of one colour with a text drawn in its centre.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

class TextDrawable private constructor(private val text: String, color: Int, config: Builder) : ShapeDrawable(OvalShape()) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = config.textColor
        textAlign = Paint.Align.CENTER
        // Without bold, the stub draws with Typeface.DEFAULT, while the library's builder starts
        // from a sans-serif-light font.
        typeface = if (config.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    private val fontSize = config.fontSize

    init {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        textPaint.textSize = if (fontSize > 0) fontSize.toFloat() else Math.min(r.width(), r.height()) / 2f
        val y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, r.exactCenterX(), y, textPaint)
    }

    class Builder {
        internal var textColor = 0xFFFFFFFF.toInt()
        internal var bold = false
        internal var fontSize = -1

        fun beginConfig() = this
        fun endConfig() = this

        fun textColor(color: Int): Builder {
            textColor = color
            return this
        }

        fun bold(): Builder {
            bold = true
            return this
        }

        fun fontSize(size: Int): Builder {
            fontSize = size
            return this
        }

        fun buildRound(text: String, color: Int): TextDrawable = TextDrawable(text, color, this)
    }

    companion object {
        fun builder() = Builder()
    }
}
